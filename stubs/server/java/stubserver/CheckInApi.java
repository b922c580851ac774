/*
 * Part of the stand-in for the app's own server (see StubServer): check-ins (insert or update,
 * pages, single check-ins, fragment properties, delete), steps pings and weather requests.
 */
package stubserver;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.StubServer.ApiError;
import stubserver.Store.Account;

final class CheckInApi implements StubServer.Api {

    /** Large properties sent apart from the check-in unless it is expanded (APIObjectUtils in the app). */
    static final Set<String> FRAGMENTS = new HashSet<>(Arrays.asList("steps_profile", "charts", "workout",
            "wavedata", "other", "heartrate_profile", "pace_profile", "speed_profile", "distance_profile",
            "cadence_profile", "calorie_profile", "walktest", "scatterPlot", "fitness_workout_json", "path", "splits"));

    private final Store s;
    final Map<String, ObjectNode> checkIns = new LinkedHashMap<>();

    CheckInApi(Store store) {
        s = store;
    }

    @Override
    public Object handle(Req r) throws Exception {
        if (r.on("GET", "v2/checkins")) {
            return page(r, s.user(r));
        } else if (r.on("POST", "v2/checkins")) {
            return view(save(s.user(r), r.obj()), true);
        } else if (r.on("GET", "v2/checkins/*")) {
            return view(visible(s.user(r), r.arg(0)), !"none".equals(r.p("_expand")));
        } else if (r.on("GET", "v2/checkins/*/*") && FRAGMENTS.contains(r.arg(1))) {
            ObjectNode checkIn = visible(s.user(r), r.arg(0));
            if (!checkIn.has(r.arg(1))) {
                throw new ApiError(404, "The check-in has no " + r.arg(1));
            }
            return StubServer.JSON.createObjectNode().set(r.arg(1), checkIn.get(r.arg(1)));
        } else if (r.on("DELETE", "v2/checkins/*")) {
            Account me = s.user(r);
            ObjectNode checkIn = checkIns.get(r.arg(0));
            if (checkIn == null || !me.id.equals(checkIn.path("user_id").asText())) {
                throw new ApiError(404, "No such check-in");
            }
            checkIn.put("deleted", true).put("modified", s.stamp());
            return StubServer.JSON.createObjectNode();
        } else if (r.on("POST", "v2/ping")) {
            s.user(r).lastPing = r.obj().path("steps");
            return StubServer.JSON.createObjectNode();
        } else if (r.on("GET", "v2/myweather")) {
            s.user(r);
            return StubServer.JSON.createObjectNode();
        }
        return null;
    }

    /**
     * Inserts a check-in, or updates the one with the same id or (for the same user) remoteid.
     * Fragment properties the update leaves out (sent as "#name") keep their stored value.
     */
    ObjectNode save(Account me, ObjectNode in) {
        ObjectNode old = in.hasNonNull("id") ? checkIns.get(in.get("id").asText()) : null;
        if (old != null && !me.id.equals(old.path("user_id").asText())) {
            throw new ApiError(403, "This check-in belongs to another user");
        }
        for (ObjectNode c : checkIns.values()) {
            if (old == null && in.hasNonNull("remoteid") && me.id.equals(c.path("user_id").asText())
                    && in.get("remoteid").asText().equals(c.path("remoteid").asText())) {
                old = c;
            }
        }
        if (!in.has("timestamp")) {
            throw new ApiError(400, "A check-in needs a timestamp");
        }
        ObjectNode checkIn = in.deepCopy();
        long now = s.stamp();
        if (old != null) {
            for (String fragment : FRAGMENTS) {
                if (!checkIn.has(fragment) && old.has(fragment)) {
                    checkIn.set(fragment, old.get(fragment));
                }
            }
            checkIn.set("id", old.get("id"));
            checkIn.set("created", old.get("created"));
        } else {
            checkIn.put("id", s.newId("c"));
            checkIn.put("created", in.path("created").asLong(now));
        }
        for (Iterator<String> it = checkIn.fieldNames(); it.hasNext(); ) {
            if (it.next().startsWith("#")) {
                it.remove();
            }
        }
        checkIn.put("user_id", me.id).put("modified", now);
        checkIns.put(checkIn.get("id").asText(), checkIn);
        return checkIn;
    }

    /** The check-in as sent: whole, or with each fragment property replaced by a "#name" marker. */
    static ObjectNode view(ObjectNode checkIn, boolean expand) {
        ObjectNode copy = checkIn.deepCopy();
        if (!expand) {
            for (String fragment : FRAGMENTS) {
                if (copy.remove(fragment) != null) {
                    copy.put("#" + fragment, 0);
                }
            }
        }
        return copy;
    }

    /**
     * Who may see a check-in: its owner always; others not when deleted; everyone for privacy 1
     * (public); friends for 2 (friends) and for 0 (not set); nobody else (family, private, hidden).
     */
    boolean canSee(Account viewer, ObjectNode checkIn) {
        String owner = checkIn.path("user_id").asText();
        if (viewer.id.equals(owner)) {
            return true;
        }
        int privacy = checkIn.path("privacy").asInt(0);
        return !checkIn.path("deleted").asBoolean(false)
                && (privacy == 1 || ((privacy == 0 || privacy == 2) && viewer.friends.contains(owner)));
    }

    ObjectNode visible(Account viewer, String id) {
        ObjectNode checkIn = checkIns.get(id);
        if (checkIn == null || !canSee(viewer, checkIn)) {
            throw new ApiError(404, "No such check-in");
        }
        return checkIn;
    }

    /**
     * A page of one user's check-ins. With only modifiedAfter it runs oldest change first (for
     * syncing); otherwise newest timestamp first (for the timeline). hasMore tells whether the
     * limit cut the list.
     */
    private ObjectNode page(Req r, Account me) {
        Account owner = r.p("userId") == null ? me : s.account(r.p("userId"));
        boolean includeDeleted = owner == me && "true".equals(r.p("_includeDeleted"));
        Long before = r.longParam("beforeTimestamp");
        Long after = r.longParam("afterTimestamp");
        Long modifiedAfter = r.longParam("modifiedAfter");
        Long limitParam = r.longParam("limit");
        int limit = limitParam == null || limitParam <= 0 ? 100 : limitParam.intValue();
        List<ObjectNode> found = new ArrayList<>();
        for (ObjectNode c : checkIns.values()) {
            long ts = c.path("timestamp").asLong();
            if (owner.id.equals(c.path("user_id").asText()) && canSee(me, c)
                    && (includeDeleted || !c.path("deleted").asBoolean(false))
                    && (r.p("type") == null || r.p("type").equals(c.path("type").asText()))
                    && (r.p("subtype") == null || r.p("subtype").equals(c.path("subtype").asText()))
                    && (before == null || ts < before) && (after == null || ts > after)
                    && (modifiedAfter == null || c.path("modified").asLong() > modifiedAfter)) {
                found.add(c);
            }
        }
        if (modifiedAfter != null && before == null && after == null) {
            found.sort(Comparator.comparingLong(c -> c.path("modified").asLong()));
        } else {
            found.sort(Comparator.comparingLong((ObjectNode c) -> c.path("timestamp").asLong()).reversed());
        }
        if (r.p("_registerForPushWithToken") != null) {
            me.pushToken = r.p("_registerForPushWithToken");
        }
        boolean expand = !"none".equals(r.p("_expand"));
        ObjectNode answer = StubServer.JSON.createObjectNode().put("hasMore", found.size() > limit);
        ArrayNode list = answer.putArray("checkins");
        for (ObjectNode c : found.subList(0, Math.min(limit, found.size()))) {
            list.add(view(c, expand));
        }
        return answer;
    }
}
