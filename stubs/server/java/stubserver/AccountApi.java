/*
 * Part of the stand-in for the app's own server (see StubServer): sign-in and sessions, the user
 * profile, public user records and pictures, photos, premium assets and receipts, referral
 * credits, push registration and the device/app connections.
 */
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import stubserver.StubServer.ApiError;
import stubserver.StubServer.Raw;
import stubserver.Store.Account;

final class AccountApi implements StubServer.Api {

    private static final String PREMIUM = "com.fitnessbuddy.premium";
    private static final long DAY = 24L * 3600 * 1000;

    private final Store s;
    private final Map<String, String> externalLogins = new HashMap<>();
    private final Map<String, String> tempCodes = new HashMap<>();
    private final Map<String, Integer> recoveryRequests = new HashMap<>();

    AccountApi(Store store) {
        s = store;
    }

    @Override
    public Object handle(Req r) throws Exception {
        if (r.on("POST", "v2/token")) {
            return signIn(r);
        } else if (r.on("DELETE", "v2/token")) {
            s.sessions.remove(r.token);
            return obj();
        } else if (r.on("GET", "v2/token/tempcode")) {
            Account me = s.user(r);
            String code = s.secret();
            tempCodes.put(code, me.id);
            return obj().put("user_id", me.id).put("code", code);
        } else if (r.on("GET", "v2/utils") && r.p("recoverPassword") != null) {
            Account a = s.accountByEmail(r.p("recoverPassword"));
            if (a == null) {
                throw new ApiError(404, "No account with this e-mail address");
            }
            recoveryRequests.merge(a.id, 1, Integer::sum);
            return obj();
        } else if (r.on("GET", "v2/users/me")) {
            return profile(s.user(r));
        } else if (r.on("POST", "v2/users/me") || r.on("PUT", "v2/users/me")) {
            return updateProfile(r, s.user(r));
        } else if (r.on("GET", "v2/users")) {
            return search(r, s.user(r));
        } else if (r.on("GET", "v2/users/*/picture")) {
            return image(s.photoOf(s.account(r.arg(0)).profile.path("picture").asText(null)));
        } else if (r.on("GET", "v2/users/*")) {
            return user(r, s.user(r), s.account(r.arg(0)));
        } else if (r.on("POST", "v2/photos")) {
            s.user(r);
            Req.Part image = r.parts.get("image");
            if (image == null || image.bytes.length == 0) {
                throw new ApiError(400, "The multipart part \"image\" is missing");
            }
            String id = s.newId("p");
            s.photos.put(id, image);
            return obj().put("id", id).put("href", r.base + "v2/photos/" + id);
        } else if (r.on("GET", "v2/photos/*")) {
            return image(s.photos.get(r.arg(0)));
        } else if (r.on("GET", "v2/assets/branchredeem/credits")) {
            return obj().put("credits", s.user(r).credits);
        } else if (r.on("GET", "v2/assets/branchredeem/history")) {
            return Store.with("data", Store.array(s.user(r).rewards));
        } else if (r.on("POST", "v2/assets/branchredeem")) {
            return redeem(s.user(r));
        } else if (r.on("GET", "v2/assets/*")) {
            return premiumStatus(r, s.user(r), r.arg(0));
        } else if (r.on("POST", "v2/assets")) {
            return storeReceipt(r, s.user(r));
        } else if (r.on("POST", "v1/registerforpush")) {
            Account me = s.userOrNull(r);
            if (me != null) {
                me.pushToken = r.obj().path("token").asText(null);
            }
            return Store.with("meta", obj().put("code", 200));
        } else if (r.on("GET", "v2/connect")) {
            Account me = s.user(r);
            ArrayNode list = StubServer.JSON.createArrayNode();
            for (JsonNode def : s.data(r, "connect.json").path("services")) {
                list.add(service(r, me, def.path("service").asText()));
            }
            return Store.with("services", list);
        } else if (r.on("GET", "v2/connect/*")) {
            Account me = s.user(r);
            ObjectNode status = me.connections.get(r.arg(0));
            if (status != null) {
                status.put("last_sync_time", s.stamp());
            }
            return service(r, me, r.arg(0));
        } else if (r.on("GET", "v2/connect/*/authorize")) {
            return authorize(r, s.user(r), r.arg(0));
        }
        return null;
    }

    private static Raw image(Req.Part photo) {
        if (photo == null) {
            throw new ApiError(404, "No such picture");
        }
        return new Raw(200, photo.contentType, photo.bytes);
    }

    private ObjectNode signIn(Req r) throws Exception {
        Account a;
        String grant = r.p("grant_type");
        if (r.p("code") != null) {
            String id = tempCodes.remove(r.p("code"));
            if (id == null) {
                throw new ApiError(401, "Unknown or used sign-in code");
            }
            a = s.accounts.get(id);
        } else if ("password".equals(grant)) {
            String email = r.p("email");
            String password = r.p("password");
            if (email == null || !email.contains("@") || password == null || password.isEmpty()) {
                throw new ApiError(400, "E-mail and password are required");
            }
            a = s.accountByEmail(email);
            if ("true".equals(r.p("createAccount"))) {
                if (a != null) {
                    throw new ApiError(409, "An account with this e-mail address already exists");
                }
                a = s.createAccount(email.trim(), password);
            } else if (a == null) {
                throw new ApiError(404, "No account with this e-mail address");
            } else if (!a.password.equals(password)) {
                throw new ApiError(401, "Wrong password");
            }
        } else if ("client_credentials".equals(grant) && (r.p("facebook") != null || r.p("google") != null)) {
            String provider = r.p("facebook") != null ? "facebook" : "google";
            String token = StubServer.JSON.readTree(r.p(provider)).path("token").asText("");
            if (token.isEmpty()) {
                throw new ApiError(400, "The " + provider + " token is missing");
            }
            String id = externalLogins.get(provider + ":" + token);
            a = id != null ? s.accounts.get(id) : s.createAccount(null, null);
            externalLogins.put(provider + ":" + token, a.id);
        } else {
            throw new ApiError(400, "Unsupported grant_type: " + grant);
        }
        return obj().put("user_id", a.id).put("access_token", s.openSession(a));
    }

    private ObjectNode profile(Account a) {
        ObjectNode p = a.profile.deepCopy();
        p.put("id", a.id);
        if (a.email != null) {
            p.put("email", a.email);
        }
        return p;
    }

    /** Merges the posted difference into the stored profile (a null value removes the field). */
    private ObjectNode updateProfile(Req r, Account me) throws Exception {
        ObjectNode diff = r.obj();
        String email = diff.path("email").asText(null);
        if (email != null && !email.equalsIgnoreCase(String.valueOf(me.email))) {
            if (s.accountByEmail(email) != null) {
                throw new ApiError(409, "An account with this e-mail address already exists");
            }
            me.email = email;
        }
        for (Iterator<Map.Entry<String, JsonNode>> it = diff.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> field = it.next();
            if (field.getValue().isNull()) {
                me.profile.remove(field.getKey());
            } else if (!"id".equals(field.getKey())) {
                me.profile.set(field.getKey(), field.getValue());
            }
        }
        return Store.with("general", profile(me));
    }

    private ObjectNode search(Req r, Account me) {
        String q = r.p("s") == null ? "" : r.p("s").trim().toLowerCase();
        ObjectNode answer = obj();
        ArrayNode data = answer.putArray("data");
        for (Account a : s.accounts.values()) {
            if (a != me && !q.isEmpty() && (s.name(a).toLowerCase().contains(q)
                    || (a.email != null && a.email.toLowerCase().contains(q))) && data.size() < 50) {
                data.add(s.pointer(a));
            }
        }
        return answer;
    }

    /** The public record of a user as seen by the signed-in one (User in the app). */
    private ObjectNode user(Req r, Account me, Account a) {
        ObjectNode u = obj().put("id", a.id).put("name", s.name(a));
        for (String key : new String[]{"first_name", "about", "gender", "background"}) {
            if (a.profile.hasNonNull(key)) {
                u.set(key, a.profile.get(key));
            }
        }
        if (s.photoOf(a.profile.path("picture").asText(null)) != null) {
            u.put("picture", s.pictureUrl(r, a));
        }
        long followers = s.accounts.values().stream().filter(other -> other.following.contains(a.id)).count();
        u.set("following", obj().put("count", a.following.size()));
        u.set("followers", obj().put("count", followers));
        u.set("friends", obj().put("count", a.friends.size()));
        u.put("isFollowing", me.following.contains(a.id)).put("isFriend", me.friends.contains(a.id));
        u.put("incomingFriendRequest", SocialApi.pending(s, a.id, me.id) ? a.id : "");
        u.put("outgoingFriendRequest", SocialApi.pending(s, me.id, a.id) ? a.id : "");
        return u;
    }

    private ObjectNode asset(Account a, String productId, long start, long end) {
        return obj().put("id", a.id + "-" + productId + "-" + start).put("type", PREMIUM)
                .put("clientId", "").put("userId", a.id).put("status", "active")
                .put("startDate", start).put("endDate", end).put("created", start).put("productId", productId);
    }

    /** Premium answers "inactive" unless set from Java (setPremium) or earned by redeemed credits. */
    private ObjectNode premiumStatus(Req r, Account me, String type) {
        long now = System.currentTimeMillis();
        ObjectNode answer = obj();
        ArrayNode assets = answer.putArray("assets");
        if (PREMIUM.equals(type)) {
            if (me.premium) {
                assets.add(asset(me, PREMIUM, me.premiumSince, me.premiumSince + 365 * DAY));
            }
            for (ObjectNode reward : me.rewards) {
                if (reward.path("endDate").asLong() > now) {
                    assets.add(asset(me, "branchredeem", reward.path("startDate").asLong(), reward.path("endDate").asLong()));
                }
            }
        }
        return answer.put("status", assets.size() > 0 ? "active" : "inactive");
    }

    /** Keeps the receipt; it is never verified here, so it grants nothing. */
    private ObjectNode storeReceipt(Req r, Account me) throws Exception {
        ObjectNode receipt = r.obj();
        long now = s.stamp();
        long start = receipt.path("starttime").asLong(now);
        ObjectNode answer = obj().put("id", s.newId("receipt")).put("type", receipt.path("type").asText(PREMIUM))
                .put("clientId", r.clientId == null ? "" : r.clientId).put("userId", me.id).put("status", "unverified")
                .put("startDate", start).put("endDate", start).put("created", now)
                .put("productId", receipt.path("productId").asText(""));
        ObjectNode stored = answer.deepCopy();
        stored.set("receipt", receipt);
        me.receipts.add(stored);
        return answer;
    }

    /** Spends one referral credit on one month of premium, after any month already granted. */
    private ObjectNode redeem(Account me) {
        if (me.credits <= 0) {
            throw new ApiError(400, "No referral credits to redeem");
        }
        long now = s.stamp();
        long start = now;
        for (ObjectNode reward : me.rewards) {
            start = Math.max(start, reward.path("endDate").asLong());
        }
        me.credits--;
        me.rewards.add(obj().put("id", s.newId("reward")).put("userId", me.id).put("productId", PREMIUM)
                .put("startDate", start).put("endDate", start + 30 * DAY).put("created", now).put("amountSpent", 1)
                .put("referredMonths", 1).put("referrerMonths", 0).put("totalSingleCredits", me.credits));
        return obj();
    }

    private ObjectNode service(Req r, Account me, String service) throws Exception {
        JsonNode file = s.data(r, "connect.json");
        for (JsonNode def : file.path("services")) {
            if (service.equals(def.path("service").asText())) {
                ObjectNode answer = def.deepCopy();
                ObjectNode status = me.connections.get(service);
                answer.put("is_connected", status != null);
                answer.set("status", status != null ? status.deepCopy()
                        : obj().put("code", 1).put("message", file.path("notConnected").asText()));
                return answer;
            }
        }
        throw new ApiError(404, "No such service: " + service);
    }

    /** The web page that connects or disconnects a service; once acted on it answers the service JSON. */
    private Object authorize(Req r, Account me, String service) throws Exception {
        JsonNode file = s.data(r, "connect.json");
        ObjectNode def = service(r, me, service);
        String action = r.p("action");
        if ("connect".equals(action)) {
            me.connections.put(service, obj().put("code", 0).put("message", file.path("connected").asText())
                    .put("last_sync_time", s.stamp()));
            return service(r, me, service);
        } else if ("disconnect".equals(action)) {
            me.connections.remove(service);
            return service(r, me, service);
        }
        boolean connected = def.path("is_connected").asBoolean();
        String page = Store.fill(file.path("authorizePage").asText(), "title", def.path("title").asText(),
                "details", def.path("details").asText(), "token", r.token,
                "action", connected ? "disconnect" : "connect",
                "button", file.path(connected ? "disconnectButton" : "connectButton").asText());
        return new Raw(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static ObjectNode obj() {
        return StubServer.JSON.createObjectNode();
    }
}
