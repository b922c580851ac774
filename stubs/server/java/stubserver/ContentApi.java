/*
 * Part of the stand-in for the app's own server (see StubServer): app settings, static files
 * (meal plans), timeline tiles, articles, the food database and recipes, reports, and workout
 * programs with their schedules. The held content is read from the data directory.
 */
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.ApiError;
import stubserver.StubServer.Raw;
import stubserver.Store.Account;

final class ContentApi implements StubServer.Api {

    private final Store s;
    /** Foods and recipes made by users; "owner" is kept beside each and never sent. */
    private final Map<String, ObjectNode> foods = new LinkedHashMap<>();
    private final Map<String, String> foodOwners = new LinkedHashMap<>();
    private final List<ObjectNode> searchTerms = new ArrayList<>();
    private final Map<String, ObjectNode> reports = new LinkedHashMap<>();
    private final Map<Long, ObjectNode> schedules = new LinkedHashMap<>();
    private final CheckInApi checkInApi;
    private long scheduleSequence;

    ContentApi(Store store, CheckInApi checkIns) {
        s = store;
        checkInApi = checkIns;
    }

    @Override
    public Object handle(Req r) throws Exception {
        if (r.on("GET", "appsupport/*/*/settings")) {
            return s.data(r, "appsettings.json");
        } else if (r.method.equals("GET") && r.seg.size() > 1 && "static".equals(r.seg.get(0))) {
            return staticFile(r);
        } else if (r.on("GET", "v2/notifications/tile")) {
            s.user(r);
            return s.data(r, "tiles.json");
        } else if (r.on("GET", "v2/page")) {
            return pages(r);
        } else if (r.on("GET", "v2/food") && r.p("upc") != null) {
            for (JsonNode food : allFoods(r)) {
                if (r.p("upc").equals(food.path("barcode").asText()) && !food.path("deleted").asBoolean(false)) {
                    return food;
                }
            }
            throw new ApiError(404, "No food with this barcode");
        } else if (r.on("GET", "v2/food/search")) {
            return results(search(r, String.valueOf(r.p("q"))));
        } else if (r.on("GET", "v2/food/*")) {
            for (JsonNode food : allFoods(r)) {
                if (r.arg(0).equals(food.path("id").asText()) && !food.path("deleted").asBoolean(false)) {
                    return food;
                }
            }
            throw new ApiError(404, "No such food: " + r.arg(0));
        } else if (r.on("POST", "v2/food")) {
            return saveFood(r, s.user(r), null, "food");
        } else if (r.on("POST", "v2/food/searchterm")) {
            searchTerms.add(r.obj().put("user_id", s.user(r).id));
            return obj();
        } else if (r.on("GET", "v2/data/recipes")) {
            Account me = s.user(r);
            ArrayNode list = StubServer.JSON.createArrayNode();
            for (ObjectNode food : foods.values()) {
                if ("recipe".equals(food.path("type").asText()) && me.id.equals(foodOwners.get(food.path("id").asText()))
                        && !food.path("deleted").asBoolean(false)) {
                    list.add(food);
                }
            }
            return results(list);
        } else if (r.on("POST", "v2/data/recipes")) {
            return saveFood(r, s.user(r), null, "recipe");
        } else if (r.on("PUT", "v2/data/recipes/*")) {
            return results(StubServer.JSON.createArrayNode().add(saveFood(r, s.user(r), r.arg(0), "recipe")));
        } else if (r.seg.size() == 2 && "v2".equals(r.seg.get(0)) && r.seg.get(1).endsWith("report")
                && (r.method.equals("GET") || r.method.equals("POST"))) {
            return report(r, s.user(r), r.seg.get(1));
        } else if (r.on("GET", "v2/reports/*")) {
            return reportSummary(r, r.arg(0));
        } else if (r.path.startsWith("programs/v1/")) {
            return programs(r, s.user(r));
        }
        return null;
    }

    private Object staticFile(Req r) throws Exception {
        File file = new File(s.dataDir, r.path);
        if (r.seg.contains("..") || !file.isFile()) {
            throw new ApiError(404, "No such file: " + r.path);
        }
        if (file.getName().endsWith(".json")) {
            return s.data(r, r.path);
        }
        String type = Files.probeContentType(file.toPath());
        return new Raw(200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
    }

    /** Articles from data/articles.json, those carrying the tag (if one is asked for), up to limit. */
    private ObjectNode pages(Req r) throws Exception {
        Long limit = r.longParam("limit");
        ObjectNode answer = obj();
        ArrayNode pages = answer.putArray("pages");
        for (JsonNode page : s.data(r, "articles.json").path("pages")) {
            boolean tagged = r.p("tag") == null;
            for (JsonNode tag : page.path("tags")) {
                tagged |= tag.asText().equalsIgnoreCase(r.p("tag"));
            }
            if (tagged && (limit == null || pages.size() < limit)) {
                pages.add(page);
            }
        }
        return answer;
    }

    /** The shared food database: data/foods.json plus the foods users created (not recipes). */
    private List<JsonNode> allFoods(Req r) throws Exception {
        List<JsonNode> all = new ArrayList<>();
        s.data(r, "foods.json").path("foods").forEach(all::add);
        for (ObjectNode food : foods.values()) {
            if (!"recipe".equals(food.path("type").asText())) {
                all.add(food);
            }
        }
        return all;
    }

    /** Foods whose name and brand contain every word of the query. */
    private ArrayNode search(Req r, String query) throws Exception {
        ArrayNode found = StubServer.JSON.createArrayNode();
        String[] words = query.toLowerCase().trim().split("\\s+");
        for (JsonNode food : allFoods(r)) {
            String text = (food.path("name").asText("") + " " + food.path("brand").asText("")).toLowerCase();
            boolean all = !query.trim().isEmpty() && !food.path("deleted").asBoolean(false);
            for (String word : words) {
                all &= text.contains(word);
            }
            if (all && found.size() < 50) {
                found.add(food);
            }
        }
        return found;
    }

    /** Creates a food or recipe (form field json=), or updates one of the user's own by id. */
    private ObjectNode saveFood(Req r, Account me, String id, String type) throws Exception {
        ObjectNode in = r.obj();
        if (id == null && in.hasNonNull("id") && foods.containsKey(in.get("id").asText())) {
            id = in.get("id").asText();
        }
        ObjectNode food;
        if (id != null) {
            food = ownFood(me, id);
            food.setAll(in);
            food.put("id", id);
        } else {
            if (in.path("name").asText("").trim().isEmpty()) {
                throw new ApiError(400, "A " + type + " needs a name");
            }
            food = in.deepCopy();
            food.put("id", s.newId(type));
            foodOwners.put(food.get("id").asText(), me.id);
        }
        if (!food.hasNonNull("type")) {
            food.put("type", type);
        }
        food.put("modified", s.stamp());
        foods.put(food.get("id").asText(), food);
        return food;
    }

    private ObjectNode ownFood(Account me, String id) {
        ObjectNode food = foods.get(id);
        if (food == null || !me.id.equals(foodOwners.get(id))) {
            throw new ApiError(404, "No such food or recipe of yours");
        }
        return food;
    }

    private static ObjectNode results(ArrayNode list) {
        return Store.with("results", list, "data", list.deepCopy());
    }

    /**
     * POST makes a report over the user's check-ins of the kind's type between from and to (at
     * once, so it is available); GET lists the user's reports of that kind.
     */
    private ObjectNode report(Req r, Account me, String kind) throws Exception {
        JsonNode def = s.data(r, "reports.json").path(kind);
        if (def.isMissingNode()) {
            throw new ApiError(404, "No such report kind: " + kind);
        }
        if (r.method.equals("GET")) {
            ObjectNode answer = obj();
            ArrayNode data = answer.putArray("data");
            for (ObjectNode report : reports.values()) {
                if (me.id.equals(report.path("userId").asText()) && kind.equals(report.path("kind").asText())) {
                    data.add(report);
                }
            }
            return answer;
        }
        Long from = r.longParam("from");
        Long to = r.longParam("to");
        if (from == null || to == null || r.p("email") == null) {
            throw new ApiError(400, "from, to and email are required");
        }
        String id = s.newId("report");
        ObjectNode report = obj().put("id", id).put("kind", kind).put("userId", me.id).put("fromDate", from)
                .put("toDate", to).put("created", s.stamp()).put("name", r.p("name")).put("email", r.p("email"))
                .put("gender", r.p("gender")).put("birthday", r.p("birthday")).put("status", 0)
                .put("shareLink", r.base + "v2/reports/" + id);
        reports.put(id, report);
        return report;
    }

    /** What a report's shareLink shows: its measurements in the range and their lowest, average and highest value. */
    private ObjectNode reportSummary(Req r, String id) throws Exception {
        ObjectNode report = reports.get(id);
        if (report == null) {
            throw new ApiError(404, "No such report");
        }
        ArrayNode measurements = StubServer.JSON.createArrayNode();
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, sum = 0;
        JsonNode def = s.data(r, "reports.json").path(report.path("kind").asText());
        for (ObjectNode c : checkInsOf(report.path("userId").asText(), def.path("type").asText())) {
            long ts = c.path("timestamp").asLong();
            double v = c.path("value").asDouble();
            if (ts >= report.path("fromDate").asLong() && ts <= report.path("toDate").asLong()) {
                measurements.add(obj().put("timestamp", ts).put("value", v));
                min = Math.min(min, v);
                max = Math.max(max, v);
                sum += v;
            }
        }
        int n = measurements.size();
        ObjectNode summary = Store.with("report", report, "title", def.path("title"), "measurements", measurements).put("count", n);
        return n == 0 ? summary : summary.put("lowest", min).put("average", sum / n).put("highest", max);
    }

    private List<ObjectNode> checkInsOf(String userId, String type) {
        List<ObjectNode> list = new ArrayList<>();
        for (ObjectNode c : checkInApi.checkIns.values()) {
            if (userId.equals(c.path("user_id").asText()) && type.equals(c.path("type").asText())
                    && !c.path("deleted").asBoolean(false)) {
                list.add(c);
            }
        }
        return list;
    }

    private Object programs(Req r, Account me) throws Exception {
        JsonNode programs = s.data(r, "programs.json").path("programs");
        if (r.on("GET", "programs/v1/programs")) {
            ArrayNode data = StubServer.JSON.createArrayNode();
            for (JsonNode p : programs) {
                ObjectNode summary = ((ObjectNode) p).deepCopy();
                summary.remove("workouts");
                data.add(summary.put("workout_count", p.path("workouts").size()));
            }
            return Store.with("data", data);
        } else if (r.on("GET", "programs/v1/programs/*/workouts")) {
            return Store.with("data", program(programs, r.arg(0)).path("workouts"));
        } else if (r.on("GET", "programs/v1/programs/*/workouts/*")) {
            return workout(programs, r.arg(0), r.arg(1));
        } else if (r.on("GET", "programs/v1/programs/*/workouts/*/details")) {
            JsonNode program = program(programs, r.arg(0));
            JsonNode w = workout(programs, r.arg(0), r.arg(1));
            ObjectNode details = obj().put("workout_id", w.path("id").asLong()).put("program_id", program.path("id").asLong())
                    .put("workout_uuid", w.path("workout_uuid").asText());
            details.set("workout_met", w.path("workout_met"));
            details.set("workout_duration", w.path("workout_duration"));
            details.set("workout_cal_default", w.path("workout_cal_default"));
            details.set("exercises", w.path("exercises"));
            details.set("data", w.path("exercises"));
            return details;
        } else if (r.on("POST", "programs/v1/schedules") || r.on("PUT", "programs/v1/schedules/*")) {
            ObjectNode in = r.obj();
            JsonNode program = program(programs, in.path("program_id").asText());
            ObjectNode schedule = r.seg.size() == 4 ? schedule(me, r.arg(0)) : obj();
            if (r.seg.size() == 3) {
                for (ObjectNode other : schedules.values()) {
                    if (me.id.equals(other.path("user_id").asText()) && "active".equals(other.path("status").asText())) {
                        other.put("status", "canceled");
                    }
                }
                schedule.put("id", ++scheduleSequence).put("user_id", me.id).put("status", "active").putArray("log");
            }
            schedule.setAll(in);
            schedule.put("program_id", program.path("id").asLong());
            schedules.put(schedule.get("id").asLong(), schedule);
            String id = schedule.get("id").asText();
            return obj().put("id", id).put("schedule_id", id);
        } else if (r.on("GET", "programs/v1/schedules/active")) {
            ArrayNode data = StubServer.JSON.createArrayNode();
            for (ObjectNode sc : schedules.values()) {
                if (me.id.equals(sc.path("user_id").asText()) && "active".equals(sc.path("status").asText())) {
                    JsonNode program = program(programs, sc.path("program_id").asText());
                    ObjectNode active = obj().put("id", sc.get("id").asLong()).put("program_id", program.path("id").asLong())
                            .put("program_name", program.path("name").asText()).put("program_desc", program.path("description").asText())
                            .put("experience", sc.path("experience").asText()).put("goal", sc.path("goal").asText())
                            .put("start_date", sc.path("start_date").asText().replaceFirst("\\.\\d+Z$", "Z"));
                    ArrayNode days = active.putArray("workout_days");
                    sc.path("workout_days").forEach(d -> days.add(d.asText()));
                    data.add(active);
                }
            }
            return Store.with("data", data);
        } else if (r.on("GET", "programs/v1/schedules/*/next")) {
            return next(r, me, schedule(me, r.arg(0)), programs);
        } else if (r.on("POST", "programs/v1/schedules/*/log")) {
            ObjectNode sc = schedule(me, r.arg(0));
            ((ArrayNode) sc.get("log")).add(obj().put("workout_id", r.obj().path("workout_id").asText()).put("timestamp", s.stamp()));
            return obj();
        } else if (r.on("PUT", "programs/v1/schedules/*/cancel")) {
            ObjectNode sc = schedule(me, r.arg(0));
            boolean wasActive = "active".equals(sc.path("status").asText());
            sc.put("status", "canceled");
            return obj().put("canceled", wasActive);
        }
        return null;
    }

    private static JsonNode program(JsonNode programs, String id) {
        for (JsonNode p : programs) {
            if (id.equals(p.path("id").asText()) || id.equals(p.path("program_id").asText())) {
                return p;
            }
        }
        throw new ApiError(404, "No such program: " + id);
    }

    private static JsonNode workout(JsonNode programs, String programId, String workoutId) {
        for (JsonNode w : program(programs, programId).path("workouts")) {
            if (workoutId.equals(w.path("id").asText()) || workoutId.equals(w.path("workout_uuid").asText())) {
                return w;
            }
        }
        throw new ApiError(404, "No such workout: " + workoutId);
    }

    private ObjectNode schedule(Account me, String id) {
        ObjectNode sc = id.matches("\\d{1,18}") ? schedules.get(Long.valueOf(id)) : null;
        if (sc == null || !me.id.equals(sc.path("user_id").asText())) {
            throw new ApiError(404, "No such schedule: " + id);
        }
        return sc;
    }

    /**
     * The schedule's next workout: the n-th workout after n logged ones, due on the first workout
     * day (0 = Sunday) on or after the start day and after the day of the last log, counted in the
     * schedule's time zone. next_workout_timestamp is that day's midnight in seconds.
     */
    private ObjectNode next(Req r, Account me, ObjectNode sc, JsonNode programs) {
        JsonNode program = program(programs, sc.path("program_id").asText());
        JsonNode workouts = program.path("workouts");
        JsonNode log = sc.path("log");
        int done = log.size();
        ZoneId zone;
        try {
            zone = ZoneId.of(sc.path("timezone").asText("UTC"));
        } catch (Exception e) {
            zone = ZoneOffset.ofTotalSeconds((int) (sc.path("offset").asDouble(0) * 3600));
        }
        LocalDate day;
        try {
            day = Instant.parse(sc.path("start_date").asText()).atZone(zone).toLocalDate();
        } catch (Exception e) {
            day = LocalDate.now(zone);
        }
        LocalDate lastLog = done == 0 ? null
                : Instant.ofEpochMilli(log.get(done - 1).path("timestamp").asLong()).atZone(zone).toLocalDate();
        if (lastLog != null && !lastLog.isBefore(day)) {
            day = lastLog.plusDays(1);
        }
        List<Integer> days = new ArrayList<>();
        sc.path("workout_days").forEach(d -> days.add(d.asInt()));
        for (int i = 0; i < 7 && !days.isEmpty() && !days.contains(day.getDayOfWeek().getValue() % 7); i++) {
            day = day.plusDays(1);
        }
        boolean completed = done >= workouts.size();
        JsonNode w = completed ? null : workouts.get(done);
        ObjectNode state = obj().put("id", sc.get("id").asText()).put("schedule_id", sc.get("id").asText())
                .put("user_id", me.id).put("program_id", program.path("id").asLong())
                .put("status", completed ? "completed" : sc.path("status").asText())
                .put("workout_number", Math.min(done + 1, workouts.size())).put("workout_count", workouts.size())
                .put("workout_completed", String.valueOf(lastLog != null && lastLog.equals(LocalDate.now(zone))))
                .put("workout_date", day.toString()).put("timestamp", System.currentTimeMillis());
        state.putArray("checkins");
        if (w != null) {
            state.put("next_workout_timestamp", day.atStartOfDay(zone).toEpochSecond())
                    .put("next_workout_id", w.path("id").asLong())
                    .put("workout", "programs/v1/programs/" + program.path("id").asText() + "/workouts/" + w.path("id").asText());
        }
        return state;
    }

    private static ObjectNode obj() {
        return StubServer.JSON.createObjectNode();
    }
}
