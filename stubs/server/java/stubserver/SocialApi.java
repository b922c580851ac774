/*
 * Part of the stand-in for the app's own server (see StubServer): friends, friend requests and
 * e-mail invitations, following, news feeds built from check-ins, comments, likes, hashtags,
 * social notifications and shared check-ins. Texts and links come from data/social.json.
 */
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer.ApiError;
import stubserver.Store.Account;

final class SocialApi implements StubServer.Api {

    private static final Pattern HASHTAG = Pattern.compile("#([\\p{L}\\p{N}_]+)");

    private final Store s;
    private final CheckInApi checkIns;
    private final Map<String, List<ObjectNode>> comments = new HashMap<>();
    private final Map<String, List<ObjectNode>> likes = new HashMap<>();
    private final Map<String, String> shareCodes = new HashMap<>();

    SocialApi(Store store, CheckInApi checkIns) {
        s = store;
        this.checkIns = checkIns;
    }

    /** Whether a pending friend request runs from one user to the other. */
    static boolean pending(Store s, String from, String to) {
        for (ObjectNode fr : s.friendRequests) {
            if (from.equals(fr.path("from").asText()) && to.equals(fr.path("to").asText())
                    && "pending".equals(fr.path("status").asText())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object handle(Req r) throws Exception {
        if (r.on("GET", "s/*")) {
            return shared(r.arg(0));
        }
        if (!r.path.startsWith("v2/")) {
            return null;
        }
        boolean onParent = r.seg.size() >= 4 && ("checkins".equals(r.seg.get(1)) || "newsfeed".equals(r.seg.get(1)));
        if (r.on("GET", "v2/friends") || r.on("GET", "v2/users/*/friends")) {
            return Store.with("data", s.pointers(who(r).friends));
        } else if (r.on("GET", "v2/following") || r.on("GET", "v2/users/*/following")) {
            return Store.with("data", s.pointers(who(r).following));
        } else if (r.on("GET", "v2/followers") || r.on("GET", "v2/users/*/followers")) {
            String who = who(r).id;
            return Store.with("data", s.pointers(() -> s.accounts.values().stream()
                    .filter(a -> a.following.contains(who)).map(a -> a.id).iterator()));
        } else if (r.on("POST", "v2/following")) {
            Account me = s.user(r);
            Account other = s.account(r.obj().path("followUserId").asText(null));
            if (me.following.add(other.id)) {
                s.notify(r, other, me, "follow", alert(r, "followAlert", me, ""), Store.fill(texts(r).path("userLink").asText(), "id", me.id));
            }
            return obj().put("id", other.id);
        } else if (r.on("DELETE", "v2/following/*")) {
            s.user(r).following.remove(r.arg(0));
            return obj();
        } else if (r.on("GET", "v2/friendrequests")) {
            Account me = s.user(r);
            ArrayNode list = StubServer.JSON.createArrayNode();
            for (ObjectNode fr : s.friendRequests) {
                Account from = s.accounts.get(fr.path("from").asText());
                if (me.id.equals(fr.path("to").asText()) && "pending".equals(fr.path("status").asText()) && from != null) {
                    list.add(obj().put("id", from.id).put("from", from.id).put("status", "pending").put("name", s.name(from)));
                }
            }
            return Store.with("data", list);
        } else if (r.on("POST", "v2/friendrequests")) {
            return requestFriend(r, s.user(r));
        } else if (r.on("PUT", "v2/friendrequest/*")) {
            decide(r, s.user(r), r.arg(0), r.obj().path("status").asText(""));
            return obj();
        } else if (r.on("DELETE", "v2/friend/*")) {
            Account me = s.user(r);
            me.friends.remove(r.arg(0));
            s.account(r.arg(0)).friends.remove(me.id);
            return obj();
        } else if (r.on("GET", "v2/newsfeed")) {
            return feed(r, s.user(r), "friends", null);
        } else if (r.on("GET", "v2/newsfeed/public")) {
            return feed(r, s.user(r), "public", null);
        } else if (r.on("GET", "v2/discover")) {
            return feed(r, s.user(r), "discover", null);
        } else if (r.on("GET", "v2/users/*/newsfeed")) {
            return feed(r, s.user(r), "user", s.account(r.arg(0)).id);
        } else if (r.on("GET", "v2/newsfeed/*")) {
            Account me = s.user(r);
            return item(r, me, parent(me, "newsfeed", r.arg(0)), texts(r));
        } else if (onParent && r.on("GET", "v2/*/*/comments,likes")) {
            ObjectNode c = parent(s.user(r), r.arg(0), r.arg(1));
            return Store.with("likes", Store.array(listOf(likes, c)), "comments", Store.array(listOf(comments, c)));
        } else if (onParent && r.on("GET", "v2/*/*/comments")) {
            return Store.with("comments", Store.array(listOf(comments, parent(s.user(r), r.arg(0), r.arg(1)))));
        } else if (onParent && r.on("GET", "v2/*/*/likes")) {
            return Store.with("likes", Store.array(listOf(likes, parent(s.user(r), r.arg(0), r.arg(1)))));
        } else if (onParent && r.on("POST", "v2/*/*/comments")) {
            return comment(r, s.user(r), parent(s.user(r), r.arg(0), r.arg(1)));
        } else if (onParent && r.on("DELETE", "v2/*/*/comments/*")) {
            Account me = s.user(r);
            ObjectNode c = parent(me, r.arg(0), r.arg(1));
            boolean ownsCheckIn = me.id.equals(c.path("user_id").asText());
            boolean removed = listOf(comments, c).removeIf(cm -> r.arg(2).equals(cm.path("id").asText())
                    && (ownsCheckIn || me.id.equals(cm.path("from").path("id").asText())));
            if (!removed) {
                throw new ApiError(404, "No such comment of yours");
            }
            return obj();
        } else if (onParent && r.on("POST", "v2/*/*/likes")) {
            return like(r, s.user(r), parent(s.user(r), r.arg(0), r.arg(1)));
        } else if (onParent && r.on("DELETE", "v2/*/*/likes")) {
            Account me = s.user(r);
            listOf(likes, parent(me, r.arg(0), r.arg(1))).removeIf(l -> me.id.equals(l.path("from").path("id").asText()));
            return obj();
        } else if (r.on("GET", "v2/hashtags")) {
            return hashtags(r, s.user(r));
        } else if (r.on("GET", "v2/notifications/social")) {
            return Store.with("social", Store.array(s.user(r).notifications));
        } else if (r.on("POST", "v2/share")) {
            Account me = s.user(r);
            String link = shareLink(r, checkIns.visible(me, r.obj().path("checkin").path("id").asText("")));
            return obj().put("link", link).put("shortlink", link);
        } else if (r.on("GET", "v2/share/socialmessage/*")) {
            ObjectNode c = checkIns.visible(s.user(r), r.arg(0));
            String message = Store.fill(texts(r).path("shareMessage").asText(), "activity", activity(c),
                    "link", shareLink(r, c));
            return obj().put("message", message);
        }
        return null;
    }

    private Account who(Req r) {
        Account me = s.user(r);
        return r.seg.size() == 4 ? s.account(r.arg(0)) : me;
    }

    /** Sends a friend request to each "id:<user>" in "to", or with no "to" makes an e-mail invitation. */
    private ObjectNode requestFriend(Req r, Account me) throws Exception {
        JsonNode to = r.obj().path("to");
        JsonNode texts = texts(r);
        if (to.size() == 0) {
            String token = s.secret();
            s.friendRequests.add(obj().put("id", s.newId("fr")).put("from", me.id).putNull("to")
                    .put("token", token).put("status", "pending").put("created", s.stamp()));
            String link = Store.fill(texts.path("inviteLink").asText(), "userId", me.id, "token", token);
            ObjectNode answer = obj().put("id", token).put("from", me.id).put("status", "pending").put("name", s.name(me));
            answer.set("template", obj().put("subject", Store.fill(texts.path("inviteSubject").asText(), "name", s.name(me)))
                    .put("body", Store.fill(texts.path("inviteBody").asText(), "name", s.name(me), "link", link)));
            return answer;
        }
        ObjectNode answer = null;
        for (JsonNode target : to) {
            String key = target.asText();
            Account other = key.startsWith("email:") ? s.accountByEmail(key.substring(6))
                    : s.account(key.startsWith("id:") ? key.substring(3) : key);
            if (other == null || other == me) {
                throw new ApiError(404, "No such user: " + key);
            }
            String status = "pending";
            if (me.friends.contains(other.id)) {
                status = "accepted";
            } else if (pending(s, other.id, me.id)) {
                decide(r, me, other.id, "accepted");
                status = "accepted";
            } else if (!pending(s, me.id, other.id)) {
                s.friendRequests.add(obj().put("id", s.newId("fr")).put("from", me.id).put("to", other.id)
                        .putNull("token").put("status", "pending").put("created", s.stamp()));
                s.notify(r, other, me, "friendrequest", alert(r, "friendRequestAlert", me, ""), texts.path("friendsLink").asText());
            }
            answer = obj().put("id", other.id).put("from", me.id).put("status", status).put("name", s.name(other));
        }
        return answer;
    }

    /**
     * Accepts or ignores a request to the user, or revokes one from the user. The key is an
     * invitation token, a request id, or the other user's id.
     */
    private void decide(Req r, Account me, String key, String decision) {
        boolean revoke = "revoked".equals(decision);
        if (!revoke && !"accepted".equals(decision) && !"ignored".equals(decision)) {
            throw new ApiError(400, "status must be accepted, ignored or revoked");
        }
        for (ObjectNode fr : s.friendRequests) {
            String from = fr.path("from").asText();
            String to = fr.path("to").asText(null);
            boolean invitation = to == null && key.equals(fr.path("token").asText()) && !revoke && !from.equals(me.id);
            boolean incoming = me.id.equals(to) && (key.equals(from) || key.equals(fr.path("id").asText())) && !revoke;
            boolean outgoing = me.id.equals(from) && (key.equals(to) || key.equals(fr.path("id").asText())) && revoke;
            if ("pending".equals(fr.path("status").asText()) && (invitation || incoming || outgoing)) {
                fr.put("status", decision);
                Account requester = s.accounts.get(from);
                if ("accepted".equals(decision) && requester != null) {
                    me.friends.add(from);
                    requester.friends.add(me.id);
                    s.notify(r, requester, me, "friendaccept", alert(r, "friendAcceptAlert", me, ""),
                            texts(r).path("friendsLink").asText());
                }
                return;
            }
        }
        throw new ApiError(404, "No pending friend request for " + key);
    }

    private ObjectNode feed(Req r, Account me, String kind, String userId) throws Exception {
        JsonNode texts = texts(r);
        Set<String> excluded = new LinkedHashSet<>();
        texts.path("feedExcludedTypes").forEach(t -> excluded.add(t.asText()));
        String tag = r.p("tag") == null ? null : r.p("tag").replace("#", "").toLowerCase();
        Long before = r.longParam("modifiedBefore");
        Long after = r.longParam("modifiedAfter");
        Long limit = r.longParam("limit");
        List<ObjectNode> found = new ArrayList<>();
        for (ObjectNode c : checkIns.checkIns.values()) {
            String owner = c.path("user_id").asText();
            boolean isPublic = c.path("privacy").asInt(0) == 1;
            long modified = c.path("modified").asLong();
            boolean wanted = "friends".equals(kind) ? owner.equals(me.id) || me.friends.contains(owner) || me.following.contains(owner)
                    : "public".equals(kind) ? owner.equals(me.id) && isPublic
                    : "user".equals(kind) ? owner.equals(userId) : isPublic;
            if (wanted && checkIns.canSee(me, c) && !c.path("deleted").asBoolean(false)
                    && !excluded.contains(c.path("type").asText()) && (tag == null || hashtagsOf(c).contains(tag))
                    && (before == null || modified < before) && (after == null || modified > after)) {
                found.add(c);
            }
        }
        found.sort(Comparator.comparingLong((ObjectNode c) -> c.path("modified").asLong()).reversed());
        ArrayNode news = StubServer.JSON.createArrayNode();
        for (ObjectNode c : found.subList(0, Math.min(found.size(), limit == null ? 20 : limit.intValue()))) {
            news.add(item(r, me, c, texts));
        }
        return Store.with("news", news);
    }

    /** One news-feed entry for a check-in; its id "nf_<checkin>_<user>" is what the deep links split. */
    private ObjectNode item(Req r, Account me, ObjectNode c, JsonNode texts) {
        Account owner = s.accounts.get(c.path("user_id").asText());
        String id = "nf_" + c.path("id").asText() + "_" + owner.id;
        String note = c.path("note").asText("");
        String message = Store.fill(texts.path(note.isEmpty() ? "newsfeedMessage" : "newsfeedMessageWithNote").asText(),
                "name", s.name(owner), "activity", activity(c), "note", note);
        String subtype = c.path("subtype").asText("");
        ObjectNode item = obj().put("id", id).put("parentId", c.path("id").asText()).put("from", owner.id)
                .put("message", message).put("timestamp", c.path("timestamp").asLong())
                .put("modified", c.path("modified").asLong()).put("icon", c.path("type").asText() + (subtype.isEmpty() ? "" : "-" + subtype))
                .put("url", Store.fill(texts.path("newsfeedLink").asText(), "id", id, "type", c.path("type").asText(), "subtype", subtype))
                .put("canFollow", !owner.id.equals(me.id) && !me.following.contains(owner.id)).put("push", false);
        List<ObjectNode> liked = listOf(likes, c);
        item.set("likes", obj().put("count", liked.size())
                .put("userLiked", liked.stream().anyMatch(l -> me.id.equals(l.path("from").path("id").asText()))));
        item.set("comments", obj().put("count", listOf(comments, c).size()));
        ArrayNode images = item.putArray("images");
        c.path("photos").forEach(p -> images.add(p.path("href").asText()));
        ArrayNode tags = item.putArray("tags");
        for (JsonNode with : c.path("with")) {
            tags.add(obj().put("text", with.path("name").asText()).put("url", "/user/" + with.path("id").asText()));
        }
        for (String tag : hashtagsOf(c)) {
            tags.add(obj().put("text", "#" + tag).put("url", Store.fill(texts.path("hashtagLink").asText(), "tag", tag)));
        }
        for (String key : new String[]{"place", "with"}) {
            if (c.has(key)) {
                item.set(key, c.get(key));
            }
        }
        return item;
    }

    private ObjectNode comment(Req r, Account me, ObjectNode c) throws Exception {
        ObjectNode in = r.obj();
        String text = in.path("comment").asText("").trim();
        if (text.isEmpty()) {
            throw new ApiError(400, "The comment is empty");
        }
        ObjectNode cm = obj().put("id", s.newId("cm")).put("comment", text).put("timestamp", s.stamp());
        cm.set("from", s.pointer(me));
        cm.set("tags", in.has("tags") ? in.get("tags") : StubServer.JSON.createArrayNode());
        listOf(comments, c).add(cm);
        Account owner = s.accounts.get(c.path("user_id").asText());
        s.notify(r, owner, me, "comment", alert(r, "commentAlert", me, activity(c)), checkInLink(r, c));
        return cm;
    }

    private ObjectNode like(Req r, Account me, ObjectNode c) {
        for (ObjectNode l : listOf(likes, c)) {
            if (me.id.equals(l.path("from").path("id").asText())) {
                return l;
            }
        }
        ObjectNode l = obj().put("id", s.newId("lk")).put("timestamp", s.stamp());
        l.set("from", s.pointer(me));
        listOf(likes, c).add(l);
        Account owner = s.accounts.get(c.path("user_id").asText());
        s.notify(r, owner, me, "like", alert(r, "likeAlert", me, activity(c)), checkInLink(r, c));
        return l;
    }

    /** Hashtags (without the "#", which the app adds) used in visible check-ins and their comments that start with the search text. */
    private ObjectNode hashtags(Req r, Account me) {
        String prefix = r.p("s") == null ? "" : r.p("s").replace("#", "").toLowerCase();
        Set<String> found = new TreeSet<>();
        for (ObjectNode c : checkIns.checkIns.values()) {
            if (checkIns.canSee(me, c) && !c.path("deleted").asBoolean(false)) {
                for (String tag : hashtagsOf(c)) {
                    if (tag.startsWith(prefix)) {
                        found.add(tag);
                    }
                }
            }
        }
        ArrayNode list = StubServer.JSON.createArrayNode();
        for (Iterator<String> it = found.iterator(); it.hasNext() && list.size() < 20; ) {
            list.add(it.next());
        }
        return Store.with("hashtags", list);
    }

    private Set<String> hashtagsOf(ObjectNode c) {
        StringBuilder text = new StringBuilder(c.path("note").asText(""));
        c.path("tags").forEach(t -> text.append(' ').append(t.asText()));
        listOf(comments, c).forEach(cm -> text.append(' ').append(cm.path("comment").asText()));
        Set<String> tags = new LinkedHashSet<>();
        for (Matcher m = HASHTAG.matcher(text); m.find(); ) {
            tags.add(m.group(1).toLowerCase());
        }
        return tags;
    }

    /** A public link to a check-in; GET s/<code> then answers it without fragments. */
    private String shareLink(Req r, ObjectNode c) {
        String code = shareCodes.get(c.path("id").asText());
        if (code == null) {
            code = s.secret().substring(0, 10);
            shareCodes.put(c.path("id").asText(), code);
        }
        return r.base + "s/" + code;
    }

    private ObjectNode shared(String code) {
        for (Map.Entry<String, String> entry : shareCodes.entrySet()) {
            ObjectNode c = checkIns.checkIns.get(entry.getKey());
            if (entry.getValue().equals(code) && c != null && !c.path("deleted").asBoolean(false)) {
                return Store.with("checkin", CheckInApi.view(c, false),
                        "from", s.pointer(s.accounts.get(c.path("user_id").asText())));
            }
        }
        throw new ApiError(404, "No such shared check-in");
    }

    /** The check-in a comment or like is about: given directly, or by its news-feed entry id. */
    private ObjectNode parent(Account me, String kind, String id) {
        String[] parts = id.split("_");
        return checkIns.visible(me, "newsfeed".equals(kind) && parts.length == 3 ? parts[1] : id);
    }

    private static List<ObjectNode> listOf(Map<String, List<ObjectNode>> map, ObjectNode c) {
        return map.computeIfAbsent(c.path("id").asText(), k -> new ArrayList<>());
    }

    private static String activity(ObjectNode c) {
        String subtype = c.path("subtype").asText("");
        return (subtype.isEmpty() ? c.path("type").asText() : subtype).replace('_', ' ');
    }

    private String checkInLink(Req r, ObjectNode c) {
        return Store.fill(texts(r).path("checkinCommentsLink").asText(), "id", c.path("id").asText(),
                "type", c.path("type").asText(), "subtype", c.path("subtype").asText(""));
    }

    private String alert(Req r, String key, Account from, String activity) {
        return Store.fill(texts(r).path(key).asText(), "name", s.name(from), "activity", activity);
    }

    private JsonNode texts(Req r) {
        return s.data(r, "social.json");
    }

    private static ObjectNode obj() {
        return StubServer.JSON.createObjectNode();
    }
}
