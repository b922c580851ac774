/*
 * Stores fitness workout logs as rows of the fitness_workout_logs SQLite table and turns them into
 * sync check-ins. The constructors reset every field with emptyFields and then fill the object
 * from one row through toObject; getDataWithDateRange uses toObject to build a list of objects.
 * insert and update write the row through getContentValues, which stores the exercise list as JSON
 * and the dates as epoch milliseconds, and toObject reads them back the same way. getCheckIn
 * reloads the linked workout, gathers its tracker logs and reshapes them with getFitnessWorkout
 * into the check-in payload.
 */
package com.tellalio.android.argus.workoutplan.data.fitness;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.tellalio.android.argus.workoutplan.data.BaseDataEntity;
import com.tellalio.android.argus.workoutplan.data.Database;
import com.tellalio.android.argus.workoutplan.data.IDataSync;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Fitness Workout Log Db.
 * use to save/update fitness workout logs
 */
public class DataFitnessWorkoutLog extends BaseDataEntity implements IDataSync {

    /**
     * Passed both to the CheckIn constructor and as its "type" property, so the two always agree.
     */
    private static final String TYPE_WORKOUT_LOG = "workout_log";
    private static final String LOG_TAG = DataFitnessWorkoutLog.class.getSimpleName();
    /**
     * Stored in the time_zone column, unlike timeZoneMap below.
     */
    private String timeZone;
    /**
     * Never written to or read from the table, so a loaded object keeps the empty map from
     * emptyFields; it is only serialized into the check-in's timezone_id.
     */
    private HashMap<String, Object> timeZoneMap;
    /**
     * emptyFields does not set these dates, yet getContentValues calls getTime on readingOn,
     * readingOnUtc, createdOn and updatedOn, so all four must be set before insert or update.
     */
    public Date readingOn;
    public Date readingOnUtc;
    public Date createdOn;
    public Date updatedOn;
    /**
     * Null means not deleted; it is stored as 0 and read back as null.
     */
    public Date deletedOn;
    public String serverId;
    public String workoutUuid;
    public String workoutName;
    public DataFitnessWorkout workout;
    public ArrayList<DataFitnessWorkoutExercise> fitnessWorkout;
    /**
     * -1 marks an object that has not been loaded from a row.
     */
    public Integer fitnessWorkoutLogId = -1;
    public String uuid = "";
    public Long userId = -1l;
    public Boolean selected = false;
    public Boolean dirty = false;


    /**
     * Leaves the four required dates null, so callers must set them before writing.
     */
    public DataFitnessWorkoutLog() {
        emptyFields();
    }

    /**
     * The query does not select fitness_workout_log_id, so toObject skips that column and the key
     * set here stays in place. If no row matches, every other field keeps its empty value.
     * Exceptions are only logged, so a failure partway leaves a partly filled object.
     */
    public DataFitnessWorkoutLog(Database DB,
                                 Integer primaryKey) {

        emptyFields();
        this.setPrimaryKey(primaryKey);

        String sql = "Select uuid,user_id,workout_name,fitness_workout_json,time_zone,reading_on,reading_on_utc,created_on,updated_on,deleted_on,server_id,workout_uuid from fitness_workout_logs where fitness_workout_log_id=?";


        Cursor c = null;
        try {
            c = DB.getReadableDatabase().rawQuery(sql, new String[]{primaryKey.toString()});
            if (c.getCount() > 0) {
                c.moveToFirst();
                this.toObject(c, this);
            }
        } catch (Exception exception) {
            Log.e(LOG_TAG, "Exception while get DataFitnessWorkoutLog: ", exception);
        } finally {
            if (c != null) {
                c.close();
            }
        }


    }

    /**
     * This query does select fitness_workout_log_id, so a found row also sets the primary key;
     * with no match it stays -1. Because the lookup sits inside the try block, a null UUID is
     * caught and logged rather than thrown.
     */
    public DataFitnessWorkoutLog(Database DB, String UUID) {
        String sql = "Select fitness_workout_log_id,uuid,user_id,workout_name,fitness_workout_json,time_zone,reading_on,reading_on_utc,created_on,updated_on,deleted_on,server_id,workout_uuid  from fitness_workout_logs  where uuid=?";

        emptyFields();

        Cursor c = null;
        try {
            c = DB.getReadableDatabase().rawQuery(sql, new String[]{UUID.toString()});
            if (c.getCount() > 0) {
                c.moveToFirst();
                this.toObject(c, this);
            }
        } catch (Exception exception) {
            Log.e(LOG_TAG, "Exception: ", exception);
        } finally {
            if (c != null) {
                c.close();
            }
        }

    }

    public Integer getFitnessWorkoutLogId() {
        return fitnessWorkoutLogId;
    }

    public void setFitnessWorkoutLogId(Integer fitnessWorkoutLogId) {
        this.fitnessWorkoutLogId = fitnessWorkoutLogId;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getWorkoutName() {
        return workoutName;
    }

    public void setWorkoutName(String workoutName) {
        this.workoutName = workoutName;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public HashMap<String, Object> getTimeZoneMap() {
        return timeZoneMap;
    }

    public void setTimeZoneMap(HashMap<String, Object> timeZoneMap) {
        this.timeZoneMap = timeZoneMap;
    }

    public Date getReadingOn() {
        return readingOn;
    }

    public void setReadingOn(Date readingOn) {
        this.readingOn = readingOn;
    }

    public Date getReadingOnUtc() {
        return readingOnUtc;
    }

    public void setReadingOnUtc(Date readingOnUtc) {
        this.readingOnUtc = readingOnUtc;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    public Date getUpdatedOn() {
        return updatedOn;
    }

    public void setUpdatedOn(Date updatedOn) {
        this.updatedOn = updatedOn;
    }

    public void setDeletedOn(Date deletedOn) {
        this.deletedOn = deletedOn;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getWorkoutUuid() {
        return workoutUuid;
    }

    public void setWorkoutUuid(String workoutUuid) {
        this.workoutUuid = workoutUuid;
    }

    public DataFitnessWorkout getWorkout() {
        return workout;
    }

    public void setWorkout(DataFitnessWorkout workout) {
        this.workout = workout;
    }

    public void setFitnessWorkout(ArrayList<DataFitnessWorkoutExercise> allCategories) {
        this.fitnessWorkout = allCategories;
    }

    /**
     * Shared by the constructors so a lookup that finds nothing still leaves non-null strings, a
     * -1 key and a fresh workout; fitnessWorkout stays null until a row is loaded or it is set.
     */
    private void emptyFields() {
        fitnessWorkoutLogId = -1;
        uuid = "";
        userId = -1l;
        selected = false;
        workoutName = "";
        fitnessWorkout = null;
        timeZone = "";
        timeZoneMap = new HashMap<String, Object>();
        dirty = false;
        workout = new DataFitnessWorkout();
        serverId = "";
        workoutUuid = "";

    }

    /**
     * Returns logs whose updated_on lies strictly between the two bounds, which are bound as
     * strings built from doubles. Results are sorted by reading_on, and each row becomes a new
     * object filled by toObject. If an exception occurs, the rows read so far are still returned.
     */
    @Override
    public ArrayList<? extends BaseDataEntity> getDataWithDateRange(Date fromDate, Date toDate, Database DB) {

        String sql = "Select fitness_workout_log_id,uuid,user_id,workout_name,fitness_workout_json,time_zone,reading_on,reading_on_utc,created_on,updated_on,deleted_on,server_id,workout_uuid from fitness_workout_logs where updated_on>? and updated_on<? order by reading_on";


        double from = fromDate.getTime();
        double to = toDate.getTime();

        Cursor c = null;

        ArrayList<DataFitnessWorkoutLog> returnValue = new ArrayList<DataFitnessWorkoutLog>();
        try {

            c = DB.getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(from), String.valueOf(to)});

            while (c.moveToNext()) {

                DataFitnessWorkoutLog log = new DataFitnessWorkoutLog();
                this.toObject(c, log);
                returnValue.add(log);
            }
        } catch (Exception exception) {

            Log.e(LOG_TAG, "Exception while get data with date range: ", exception);

        } finally {
            if (c != null) {
                c.close();
            }
        }

        return returnValue;
    }

    /**
     * Removes every row in one statement. Returns true unless execSQL throws.
     */
    @Override
    public boolean deleteAllData(Database db) {
        String sql = "delete  from fitness_workout_logs";
        try {
            SQLiteDatabase writableDb = db.getWritableDatabase();

            writableDb.execSQL(sql);

            return true;

        } catch (Exception exception) {
            Log.e(LOG_TAG, "Error occurred while attempting to delete all data from fitness_workout_logs: " + sql, exception);
        }

        return false;
    }

    @Override
    public Date getDeletedOn() {
        return this.deletedOn;
    }

    /**
     * A null database returns the in-memory value without a query. Otherwise it reads the stored
     * server_id for this primary key and returns "" when there is no row, the column is null, or
     * the query fails.
     */
    @Override
    public String getServerId(Database DB) {

        if (DB == null) return this.serverId;


        String sql = "SELECT server_id from fitness_workout_logs where fitness_workout_log_id=?";
        Cursor c = null;
        String sId = "";
        try {

            c = DB.getReadableDatabase().rawQuery(sql, new String[]{this.fitnessWorkoutLogId.toString()});

            if (c.getCount() > 0) {

                c.moveToFirst();
                sId = c.getString(this.cIndex(c, "server_id"));

                if (sId == null) {
                    sId = "";
                }

            }

        } catch (Exception excpetion) {
            Log.e(LOG_TAG, "Exception while get server ID: ", excpetion);
        } finally {

            if (c != null) {
                c.close();
            }
        }

        return sId;
    }

    /**
     * The row id that SQLiteDatabase.insert returns is discarded, so fitnessWorkoutLogId is not
     * updated. The 1 only means no exception was thrown, and since insert reports failure with -1
     * instead of throwing, 1 can also come back when no row was added.
     */
    @Override
    public int insert(Database db) {

        try {
            SQLiteDatabase sqLiteDatabase = db.getWritableDatabase();
            sqLiteDatabase.insert("fitness_workout_logs", null, getContentValues());
            return 1;
        } catch (Exception exception) {

            Log.e(LOG_TAG, "Error occurred while attempting to insert data into fitness_workout_logs", exception);
        }

        return -1;

    }

    /**
     * Matches the row by fitnessWorkoutLogId, so an unsaved object with key -1 updates nothing yet
     * still returns true.
     */
    @Override
    public boolean update(Database db) {
        try {

            // getContentValues always writes server_id, so an empty in-memory id is first replaced
            // with the stored one; this keeps an id already saved in the row from being cleared.
            if (this.serverId.length() < 1) {
                this.serverId = this.getServerId(db);
            }

            SQLiteDatabase writableDatabase = db.getWritableDatabase();
            writableDatabase.update("fitness_workout_logs", this.getContentValues(), "fitness_workout_log_id=?", new String[]{this.fitnessWorkoutLogId.toString()});
            return true;
        } catch (Exception exception) {

            Log.e(LOG_TAG, "Error occurred while attempting to obtain server ID and update fitness workout logs", exception);
        }

        return false;
    }

    @Override
    public void setPrimaryKey(Integer pk) {
        this.fitnessWorkoutLogId = pk;
    }

    @Override
    public void setUUID(String UUID) {
        this.uuid = UUID;
    }

    /**
     * Fills the given object rather than this one, which lets getDataWithDateRange reuse one
     * instance to build many objects.
     */
    public void toObject(Cursor c, DataFitnessWorkoutLog object) {
        // The guard lets callers whose query leaves this column out, such as the primary-key
        // constructor, keep the key they set.
        if (cIndex(c, "fitness_workout_log_id") > -1) {
            object.setPrimaryKey(c.getInt(cIndex(c, "fitness_workout_log_id")));
        }
        object.setUUID(c.getString(cIndex(c, "uuid")));
        object.userId = c.getLong(cIndex(c, "user_id"));
        object.workoutName = c.getString(cIndex(c, "workout_name"));


        // If the JSON cannot be parsed, readValue throws an IOException and the list falls back to
        // empty instead of staying null.
        String str = c.getString(cIndex(c, "fitness_workout_json"));

        try {

            ObjectMapper mapper = ObjectMapperProvider.getSharedJsonInstance();
            TypeReference<ArrayList<DataFitnessWorkoutExercise>> typeReference = new TypeReference<ArrayList<DataFitnessWorkoutExercise>>() {
            };
            object.fitnessWorkout = mapper.readValue(str, typeReference);

        } catch (IOException e) {
            object.fitnessWorkout = new ArrayList<DataFitnessWorkoutExercise>();
        }

        object.timeZone = c.getString(cIndex(c, "time_zone"));
        object.readingOn = new Date(c.getLong(cIndex(c, "reading_on")));
        object.readingOnUtc = new Date(c.getLong(cIndex(c, "reading_on_utc")));
        object.createdOn = new Date(c.getLong(cIndex(c, "created_on")));
        object.updatedOn = new Date(c.getLong(cIndex(c, "updated_on")));


        // A stored 0, which getContentValues writes for a null date, maps back to null, so
        // repeated saves and loads keep an undeleted log undeleted.
        if (c.getLong(cIndex(c, "deleted_on")) <= 0) {
            object.deletedOn = null;
        } else {
            object.deletedOn = new Date(c.getLong(cIndex(c, "deleted_on")));
        }

        object.workoutUuid = c.getString(cIndex(c, "workout_uuid"));

        // In both queries server_id is not the first column, so this check passes for both; the
        // null check below then turns a null column value into "".
        if (cIndex(c, "server_id") > 0) {
            object.serverId = c.getString(cIndex(c, "server_id"));
        }

        if (object.serverId == null) {
            object.serverId = "";
        }

    }

    /**
     * fitness_workout_log_id is never included, so insert leaves the key to the database and
     * update never changes it.
     */
    private ContentValues getContentValues() {
        ContentValues cp = new ContentValues();
        cp.put("user_id", this.userId);
        cp.put("workout_name", this.workoutName);

        try {

            ObjectMapper mapper = ObjectMapperProvider.getSharedJsonInstance();
            cp.put("fitness_workout_json", mapper.writeValueAsString(this.fitnessWorkout));

        } catch (JsonProcessingException e) {
            Log.e(LOG_TAG, "JsonProcessingException : ", e);
        }

        cp.put("time_zone", this.timeZone);
        cp.put("workout_uuid", this.workoutUuid);
        cp.put("reading_on", this.readingOn.getTime());
        cp.put("reading_on_utc", this.readingOnUtc.getTime());
        cp.put("updated_on", this.updatedOn.getTime());


        if (deletedOn != null) {
            cp.put("deleted_on", this.deletedOn.getTime());
        } else {
            cp.put("deleted_on", 0);
        }
        cp.put("created_on", this.createdOn.getTime());
        cp.put("uuid", this.uuid);
        cp.put("server_id", this.serverId);

        return cp;
    }


    /**
     * Builds the upload payload from the in-memory fields plus data read fresh from the database,
     * including this log's tracker history.
     */
    public CheckIn getCheckIn(Database db) throws com.fasterxml.jackson.core.JsonProcessingException {
        CheckIn checkIn = new CheckIn(TYPE_WORKOUT_LOG);
        checkIn.setProperty("type", TYPE_WORKOUT_LOG);
        checkIn.setProperty("remoteid", this.uuid);
        checkIn.setProperty("alldata", true);

        // The server id is sent only after the server has assigned one; without it the check-in
        // carries only remoteid, the local uuid.
        if (this.serverId.length() > 0) {
            checkIn.setProperty("id", this.serverId);
        }

        checkIn.setProperty("workout_name", this.workoutName);
        checkIn.setProperty("workout_uuid", this.workoutUuid);

        // Replaces the workout field on every call, looking it up again by workoutUuid.
        this.workout = new DataFitnessWorkout(this.workoutUuid, db);

        if (this.workout.workoutJson.length() > 0) {

            JsonNode node = null;
            try {
                node = ObjectMapperProvider.getSharedJsonInstance().readTree(this.workout.workoutJson);

                // The image URL is copied only when the workout's JSON has that key; a JSON null
                // becomes "" through asText("").
                if (node.has("workout_image_url")) {
                    checkIn.setProperty("workout_image_url", node.get("workout_image_url").asText(""));
                }

            } catch (IOException exception) {
                Log.e(LOG_TAG, "IOException while setting property in checkin: ", exception);
            }
        }

        DataLogFitnessTracker log = new DataLogFitnessTracker();

        ArrayList<DataLogFitnessTracker> arr = log.getHistoryForWorkoutLog(this.uuid, true, db);

        ArrayList<HashMap<String, Object>> fitness_logs = new ArrayList<HashMap<String, Object>>();

        HashMap<String, Object> map;
        for (DataLogFitnessTracker l : arr) {
            fitness_logs.add(l.getMapRepresentation());
        }
        // Wraps the tracker logs and the workout description in one map, and getFitnessWorkout
        // reshapes that map into the nested payload.
        map = new HashMap<String, Object>();
        map.put("exercise_logs", fitness_logs);
        map.put("workout_description", this.workout.workoutDescription);
        checkIn.setProperty("fitness_workout_json", this.getFitnessWorkout(map));

        checkIn.setProperty("user_id", this.userId);

        try {
            ObjectMapper objectMapper = ObjectMapperProvider.getSharedJsonInstance();
            // The map is sent as a JSON string, not as a nested object, and it is left out if it
            // cannot be serialized.
            checkIn.setProperty("timezone_id", objectMapper.writeValueAsString(this.timeZoneMap));

        } catch (com.fasterxml.jackson.core.JsonProcessingException t) {
            Log.w(LOG_TAG, "Could not serialize timeZoneMap!", t);

        }

        // Any non-null deletion date marks the check-in deleted; for a Date from epoch
        // milliseconds the year is positive, so this check passes.
        if (this.deletedOn != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(this.deletedOn);

            if (calendar.get(Calendar.YEAR) > 0) {
                checkIn.setProperty("deleted", true);
            }
        }

        return checkIn;
    }


    /**
     * Copies a fixed set of keys from each exercise log map, so extra keys are dropped and absent
     * keys become null entries; "id" and "deleted" are copied only when present. With no
     * "exercise_logs" entry, or on a failed cast, the result is an empty map without
     * workout_description, because the two keys are added only after the loop ends.
     */
    public HashMap<String, Object> getFitnessWorkout(HashMap map) {

        List<HashMap<String, Object>> listData = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> data = new HashMap<String, Object>();
        try {

            ArrayList<HashMap<String, Object>> fitness_logs = (ArrayList<HashMap<String, Object>>) map.get("exercise_logs");

            if (fitness_logs != null) {
                for (int i = 0; i < fitness_logs.size(); i++) {

                    HashMap<String, Object> obj = fitness_logs.get(i);
                    HashMap<String, Object> hashMap = new HashMap<String, Object>();
                    hashMap.put("type", obj.get("type"));
                    hashMap.put("remoteid", obj.get("remoteid"));
                    if (obj.containsKey("id")) hashMap.put("id", obj.get("id"));
                    hashMap.put("exercise_id", obj.get("exercise_id"));
                    hashMap.put("exercise_type", obj.get("exercise_type"));
                    hashMap.put("custom_exercise_uuid", obj.get("custom_exercise_uuid"));
                    hashMap.put("exercise_name", obj.get("exercise_name"));
                    hashMap.put("exercise_params", obj.get("exercise_params"));
                    hashMap.put("values", obj.get("values"));
                    hashMap.put("notes", obj.get("notes"));
                    hashMap.put("workout_log_uuid", obj.get("workout_log_uuid"));
                    hashMap.put("user_id", obj.get("user_id"));
                    hashMap.put("timezone", obj.get("timezone"));
                    hashMap.put("timezone_id", obj.get("timezone_id"));
                    hashMap.put("timestamp", obj.get("timestamp"));
                    if (obj.containsKey("deleted")) hashMap.put("deleted", obj.get("deleted"));
                    listData.add(hashMap);
                }

                data.put("exercise_logs", listData);
                data.put("workout_description", map.get("workout_description"));
            }
        } catch (Exception exception) {
            Log.e(LOG_TAG, "Exception - getFitnessWorkout", exception);
        }

        return data;
    }

    /**
     * Looks only at the most recently updated undeleted log for the given workout uuid and returns
     * true only if that log has tracker history. Older logs for the same workout are not checked,
     * and no match or any exception gives false.
     */
    public boolean logExistsWithExercises(String uid, Database DB) {

        String sql = "Select fitness_workout_log_id,uuid,user_id,workout_name,fitness_workout_json,time_zone,reading_on,reading_on_utc,created_on,updated_on,deleted_on,server_id,workout_uuid  from fitness_workout_logs  where workout_uuid=? and deleted_on=0 order by updated_on desc";

        Cursor c = null;

        boolean returnValue;

        try {
            returnValue = false;
            c = DB.getReadableDatabase().rawQuery(sql, new String[]{uid});

            if (c.getCount() > 0) {
                c.moveToFirst();
                // The lookup that follows uses this log's own uuid, not the workout uuid passed
                // in.
                String _uuid = c.getString(cIndex(c, "uuid"));
                ArrayList<DataLogFitnessTracker> logs = new DataLogFitnessTracker().getHistoryForWorkoutLog(_uuid, false, DB);

                if (logs.size() > 0) {
                    returnValue = true;
                } else {
                    returnValue = false;
                }
            } else {
                returnValue = false;
            }
        } catch (Exception exception) {
            returnValue = false;
            Log.e(LOG_TAG, "Exceptions :", exception);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return returnValue;
    }

}
