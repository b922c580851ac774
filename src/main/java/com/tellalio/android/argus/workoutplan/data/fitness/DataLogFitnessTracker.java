/*
 * Maps rows of the log_fitness_tracker SQLite table to exercise log entries and back. The
 * constructors and query methods run a raw query and copy each cursor row through toObject. They
 * then attach an exercise definition chosen by exerciseType: "Custom" loads it by the custom
 * exercise uuid, and any other value loads it by exercise id. Empty parameter values are then
 * replaced with "-1". getContentValues gives the column set used by insert and update, and
 * getMapRepresentation builds the key/value map used for sync, with type, ids, values, time zone
 * and a deleted flag.
 */
package com.tellalio.android.argus.workoutplan.data.fitness;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.tellalio.android.argus.utils.datetime.DateUtils;
import com.tellalio.android.argus.workoutplan.data.BaseDataEntity;
import com.tellalio.android.argus.workoutplan.data.Database;
import com.tellalio.android.argus.workoutplan.data.IDataSync;
import com.tellalio.android.argus.workoutplan.data.programs.DataFitnessExercise;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * One logged exercise reading; an instance also serves as the receiver for the list queries, which
 * build fresh instances and only borrow this one's toObject.
 */
public class DataLogFitnessTracker extends BaseDataEntity implements IDataSync {
    private static final String TAG = DataLogFitnessTracker.class.getSimpleName();

    /**
     * Stays -1 until a row with log_fitness_id is read or setPrimaryKey is called; update uses it
     * as its where-clause key.
     */
    public Integer logFitnessId = -1;
    public String uuid = "";
    public Long userId = -1L;
    public Integer exerciseId;
    /**
     * Parameter values joined by '|'; the history queries split it and hand the pieces to the
     * exercise's params by position.
     */
    public String values;
    public String notes;

    private String timeZone;
    /**
     * Not stored in any column: getMapRepresentation reads it for the UTC offset and serializes it
     * as timezone_id, while only the timeZone string is persisted.
     */
    private  HashMap<String,Object> timeZoneMap;

    public Date readingOn;
    public Date readingOnUtc;
    public Date createdOn;
    public Date updatedOn;
    /**
     * Null means not deleted; getContentValues stores that as 0, which is what the deleted_on=0
     * filters match.
     */
    public Date deletedOn;
    public String customExericseUuid;
    public String exerciseType;
    public Boolean selected = false;
    public Boolean dirty = false;
    public DataFitnessExercise exercise;
    public String serverId;
    public String workoutLogUuid;

    /**
     * Stored and read back as plain text, separate from the millisecond reading_on column.
     */
    public String readingOnDate;

    public static final String TYPE_EXERCISE_LOG = "exercise_log";

    /**
     * Empty strings and a blank exercise let later length checks and the map builder run on a
     * fresh entry; the timestamps stay null and must be set before getContentValues is called.
     */
    public DataLogFitnessTracker() {
        this.logFitnessId = -1;
        this.uuid = "";
        this.userId = -1l;
        this.exerciseId = -1;
        this.selected = false;
        this.values = "";
        this.notes = "";
        this.timeZone = "";
        this.timeZoneMap = new HashMap<String, Object>();
        this.customExericseUuid = "";
        this.exerciseType = "";
        this.dirty = false;
        this.exercise = new DataFitnessExercise();
        this.serverId = "";
        this.workoutLogUuid ="";
        this.readingOnDate = "";
    }

    /**
     * Loads one row by primary key. If no row matches, only the key is set, and the other fields
     * keep their declared initial values.
     */
    public DataLogFitnessTracker(Database DB, Integer primaryKey) throws IOException {
        super();
        this.setPrimaryKey(primaryKey);
        // log_fitness_id is not selected here, so toObject skips it and the key passed in is kept.
        String sql = "Select uuid,user_id,exercise_id,fitness_values,notes,time_zone,reading_on," +
                "reading_on_utc,created_on,updated_on,deleted_on,custom_exericse_uuid,exercise_type,"
                +"server_id,workout_log_uuid,reading_on_date from " +
                "log_fitness_tracker where log_fitness_id=?";

        Cursor c = null;
        try {
            c = DB.getReadableDatabase().rawQuery(sql, new String[]{
                    primaryKey.toString()});
            if (c.getCount() > 0) {
                c.moveToFirst();
                this.toObject(c, this);
                // Normalizing to "" keeps the equalsIgnoreCase call below from failing on a null
                // column.
                if(this.exerciseType == null){
                    this.exerciseType = "";
                }
                if (this.exerciseType.equalsIgnoreCase("Custom")) {
                    this.exercise = new DataFitnessCustomExercises(this.customExericseUuid, DB);
                } else {
                    this.exercise = new DataFitnessSearchExercises(DB, exerciseId);
                }

                // This path does not copy this row's values string into the params. It only turns
                // empty paramValue strings, as loaded by the exercise, into "-1".
                if(this.exercise.paramDetails.size()>0) {
                    for (DataParamDetail param : this.exercise.paramDetails) {
                        if(param.paramValue.length()<1) {
                            param.paramValue = "-1";
                        }
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
    /**
     * Loads one row by uuid; unlike the key-based constructor, the key comes from the row itself.
     */
    public DataLogFitnessTracker(String uid, Database DB) {
        super();
        String sql = "Select log_fitness_id,uuid,user_id,exercise_id,fitness_values,notes,time_zone,reading_on," +
                "reading_on_utc,created_on,updated_on,deleted_on,custom_exericse_uuid,exercise_type,"
                +"server_id,workout_log_uuid,reading_on_date from " +
                "log_fitness_tracker where uuid=?";
        Cursor c = null;
        try {
            c = DB.getReadableDatabase().rawQuery(sql, new String[]{
                    uid});
            if (c.getCount() > 0) {
                c.moveToFirst();
                this.toObject(c, this);
                if(this.exerciseType == null){
                    this.exerciseType = "";
                }
                if (this.exerciseType.equalsIgnoreCase("Custom")) {
                    this.exercise = new DataFitnessCustomExercises(this.customExericseUuid, DB);
                } else {
                    this.exercise = new DataFitnessSearchExercises(DB, exerciseId);
                }
                if(this.exercise.paramDetails.size()>0) {
                    for (DataParamDetail param : this.exercise.paramDetails) {
                        if(param.paramValue.length()<1) {
                            param.paramValue = "-1";
                        }
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public HashMap<String,Object> getTimeZoneMap(){
        return this.timeZoneMap;
    }
    public void setTimeZoneMap(HashMap<String,Object> timeZonemap){
        this.timeZoneMap = timeZonemap;
    }

    public String getTimeZone(){
        return this.timeZone;
    }
    public void setTimeZone(String _timeZone){
        this.timeZone = _timeZone;
    }

    /**
     * Returns rows that are not deleted and whose reading_on lies within the inclusive range. They
     * are grouped by custom exercise uuid, then exercise id, newest first. No rows gives an empty
     * list; an exception is logged and returns whatever was collected before it.
     */
    public ArrayList<DataLogFitnessTracker> getHistoryData(Date from, Date to, Database DB) {
        String sql = "Select log_fitness_id,uuid,user_id,exercise_id,fitness_values,notes,time_zone,reading_on," +
                "reading_on_utc,created_on,updated_on,deleted_on,custom_exericse_uuid,exercise_type," +
                "server_id,workout_log_uuid,reading_on_date from log_fitness_tracker where (reading_on>=? " +
                "and reading_on<=?) and deleted_on=0 order by custom_exericse_uuid,exercise_id,reading_on desc";
        // Millisecond times are widened to double, so they are bound as text such as "1500.0" for
        // 1500 ms.
        double _from = from.getTime();
        double _to = to.getTime();
        Cursor c = null;
        ArrayList<DataLogFitnessTracker> returnValue = new ArrayList<DataLogFitnessTracker>();
        try {
            c = DB.getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(_from), String.valueOf(_to)});
            while (c.moveToNext()) {
                DataLogFitnessTracker log = new DataLogFitnessTracker();
                this.toObject(c, log);

                if (log.exerciseType == null) {
                    log.exerciseType = "";
                }
                if (log.exerciseType.equalsIgnoreCase("Custom")) {
                    log.exercise = new DataFitnessCustomExercises(log.customExericseUuid, DB);
                } else {
                    log.exercise = new DataFitnessSearchExercises(DB, log.exerciseId);
                }
                // split takes a regex, so the pipe is escaped. "10|20" gives ["10","20"]. Trailing
                // empties are dropped, so "10||" gives ["10"], and "" gives [""], which the check
                // below turns into "-1".
                String[] param_Values = log.values.split("\\|");

                if(log.exercise.paramDetails.size()>0) {
                    for (int i = 0; i < log.exercise.paramDetails.size(); i++) {
                        DataParamDetail param = log.exercise.paramDetails.get(i);
                        // Params past the end of the split array keep whatever value the exercise
                        // loader gave them.
                        if (param_Values.length > i) {
                            param.paramValue = param_Values[i];
                        }
                        // A null value counts as empty, so it also becomes "-1".
                        String temp = param.paramValue == null ? "" : param.paramValue;
                        if(temp.length()<1) {
                            param.paramValue = "-1";
                        }
                    }
                }
                returnValue.add(log);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception while get history data: ", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return returnValue;
    }
    /**
     * With deletedLogs true, rows with a deleted_on time are included; otherwise only rows with
     * deleted_on=0 are returned. Both versions are newest first.
     */
    public ArrayList<DataLogFitnessTracker> getHistoryForWorkoutLog(String log_uuid,boolean deletedLogs, Database DB) {
        String sql;
        // deletedLogs includes logs that were marked as deleted
        if(deletedLogs){
             sql = "Select log_fitness_id,uuid,user_id,exercise_id,fitness_values,notes,time_zone,reading_on," +
                    "reading_on_utc,created_on,updated_on,deleted_on,custom_exericse_uuid,exercise_type," +
                    "server_id,workout_log_uuid,reading_on_date from log_fitness_tracker where  workout_log_uuid=? " +
                    "order by reading_on desc";
        }
        else {
             sql = "Select log_fitness_id,uuid,user_id,exercise_id,fitness_values,notes,time_zone,reading_on," +
                    "reading_on_utc,created_on,updated_on,deleted_on,custom_exericse_uuid,exercise_type," +
                    "server_id,workout_log_uuid,reading_on_date from log_fitness_tracker where  deleted_on=0 and workout_log_uuid=? order by reading_on desc";
        }
        Cursor c = null;
        // The list is created only after rawQuery succeeds, so a failing query returns null, while
        // a query with no matches returns an empty list.
        ArrayList<DataLogFitnessTracker> returnValue = null;
        try {
            c = DB.getReadableDatabase().rawQuery(sql, new String[]{log_uuid});
            returnValue = new ArrayList<DataLogFitnessTracker>();
            while (c.moveToNext()) {
                    DataLogFitnessTracker log = new DataLogFitnessTracker();
                    this.toObject(c, log);

                    if (log.exerciseType == null) {
                        log.exerciseType = "";
                    }
                    if (log.exerciseType.equalsIgnoreCase("Custom")) {
                        log.exercise = new DataFitnessCustomExercises(log.customExericseUuid, DB);
                    } else {
                        log.exercise = new DataFitnessSearchExercises(DB, log.exerciseId);
                    }
                    String[] param_Values = log.values.split("\\|");

                    if(log.exercise.paramDetails.size()>0) {
                        for (int i = 0; i < log.exercise.paramDetails.size(); i++) {
                            DataParamDetail param = log.exercise.paramDetails.get(i);
                            if (param_Values.length > i) {
                                param.paramValue = param_Values[i];
                            }
                            String temp = param.paramValue == null ? "" : param.paramValue;
                            if(temp.length()<1) {
                                param.paramValue = "-1";
                            }
                        }
                    }
                    returnValue.add(log);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: ", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return returnValue;
    }

    @Override
    public int insert(Database DB) {
        try {
            DB.getWritableDatabase().insert("log_fitness_tracker", null, this.getContentValues(false));
            return 1;
        } catch (Exception e) {
            Log.e(TAG, "Insert-log_fitness_tracker", e);
            return -1;
        }
    }

    @Override
    public boolean update(Database DB) {
        try {
            DB.getWritableDatabase().update("log_fitness_tracker",
                    this.getContentValues(true), "log_fitness_id=?",
                    new String[]{logFitnessId.toString()});

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void setPrimaryKey(Integer pk) {
        this.logFitnessId = pk;
    }

    @Override
    public void setUUID(String UUID) {
        this.uuid = UUID;
    }

    /**
     * Fills the given object, not this, from the cursor's current row, so the cursor must already
     * be on a row. Columns are looked up by name through cIndex, so the order of the select list
     * does not matter.
     */
    public void toObject(Cursor c, DataLogFitnessTracker object) {
        // The key is copied only when the query selected it; otherwise the object's existing key
        // is kept.
        if (this.cIndex(c, "log_fitness_id") > -1) {
            object.setPrimaryKey(c.getInt(this.cIndex(c, "log_fitness_id")));
        }
        object.setUUID(c.getString(this.cIndex(c, "uuid")));
        object.userId = c.getLong(this.cIndex(c, "user_id"));
        object.exerciseId = c.getInt(this.cIndex(c, "exercise_id"));
        object.values = c.getString(this.cIndex(c, "fitness_values"));
        object.notes = c.getString(this.cIndex(c, "notes"));
        object.timeZone = c.getString(this.cIndex(c, "time_zone"));
        object.readingOn = new Date(c.getLong(this.cIndex(c, "reading_on")));
        object.readingOnUtc = new Date(c.getLong(this.cIndex(c, "reading_on_utc")));
        object.createdOn = new Date(c.getLong(this.cIndex(c, "created_on")));
        object.updatedOn = new Date(c.getLong(this.cIndex(c, "updated_on")));
        // A stored 0 or negative value means not deleted and maps to null.
        if (c.getLong(this.cIndex(c, "deleted_on")) <= 0) {
            object.deletedOn = null;
        } else
            object.deletedOn = new Date(c.getLong(this.cIndex(c, "deleted_on")));
        object.customExericseUuid = c.getString(this.cIndex(c, "custom_exericse_uuid"));
        object.exerciseType = c.getString(this.cIndex(c, "exercise_type"));

        // These three columns are read only when the query selected them. The range-by-update
        // query omits them, so there they keep the "" set by the no-argument constructor.
        if (this.cIndex(c, "server_id") > 0) {
            object.serverId = c.getString(this.cIndex(c, "server_id"));
        }
        if (this.cIndex(c, "workout_log_uuid") > 0) {
            object.workoutLogUuid = c.getString(this.cIndex(c, "workout_log_uuid"));
        }
        if (this.cIndex(c, "reading_on_date") > 0) {
            object.readingOnDate = c.getString(this.cIndex(c, "reading_on_date"));
        }
        // Null columns are turned into "" so getMapRepresentation's serverId.length() check and
        // the stored values stay non-null.
        if (object.serverId == null) {
            object.serverId = "";
        }
        if (object.workoutLogUuid == null) {
            object.workoutLogUuid = "";
        }
    }

    /**
     * log_fitness_id is left out, so insert lets the table assign the key and update never changes
     * it. readingOn, readingOnUtc, updatedOn and createdOn must be non-null, since getTime is
     * called on each.
     */
    public ContentValues getContentValues(boolean isUpdating) throws JsonProcessingException {
        ContentValues cp = new ContentValues();
        cp.put("user_id", this.userId);
        cp.put("exercise_id", this.exerciseId);
        cp.put("fitness_values", this.values);
        cp.put("notes", this.notes);
        cp.put("time_zone", this.timeZone);
        cp.put("custom_exericse_uuid", this.customExericseUuid);
        cp.put("exercise_type", this.exerciseType);
        cp.put("reading_on", this.readingOn.getTime());
        cp.put("reading_on_utc", this.readingOnUtc.getTime());
        cp.put("updated_on", this.updatedOn.getTime());
        if (this.deletedOn != null) {
            cp.put("deleted_on", this.deletedOn.getTime());
        } else {
            // 0 marks the row as not deleted, matching the deleted_on=0 filters in the history
            // queries.
            cp.put("deleted_on", 0);
        }
        cp.put("created_on", this.createdOn.getTime());
        cp.put("uuid", this.uuid);
        cp.put("server_id", this.serverId);
        cp.put("workout_log_uuid", this.workoutLogUuid);
        cp.put("reading_on_date",this.readingOnDate);
        return cp;
    }

    @Override
    public ArrayList<? extends BaseDataEntity> getDataWithDateRange(Date fromDate, Date toDate, Database DB) {
        String sql = "Select log_fitness_id,uuid,user_id,exercise_id,fitness_values,notes,time_zone,reading_on," +
                "reading_on_utc,created_on,updated_on,deleted_on,custom_exericse_uuid,exercise_type from log_fitness_tracker where " +
                "updated_on>? and updated_on<?";
        double _from = fromDate.getTime();
        double _to = toDate.getTime();
        Cursor c = null;
        ArrayList<DataLogFitnessTracker> returnValue = null;
        try {
            c = DB.getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(_from), String.valueOf(_to)});
            if (c.getCount() > 0) {

                returnValue = new ArrayList<DataLogFitnessTracker>();

                while (c.moveToNext()) {

                    DataLogFitnessTracker log = new DataLogFitnessTracker();
                    this.toObject(c, log);

                    if (log.exerciseType == null) {
                        log.exerciseType = "";
                    }
                    if (log.exerciseType.equalsIgnoreCase("Custom")) {
                        log.exercise = new DataFitnessCustomExercises(log.customExericseUuid, DB);
                    } else {
                        log.exercise = new DataFitnessSearchExercises(DB, log.exerciseId);
                    }
                    if(log.exercise.paramDetails.size()>0) {
                        for (DataParamDetail param : log.exercise.paramDetails) {
                            if(param.paramValue.length()<1) {
                                param.paramValue = "-1";
                            }
                        }
                    }
                    returnValue.add(log);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception while get data with date range: ", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return returnValue;
    }

    /**
     * Builds the map sent for sync. serverId, exercise, readingOn and timeZoneMap must be
     * non-null, because each one is dereferenced.
     */
    public HashMap<String,Object> getMapRepresentation() throws JsonProcessingException {
        HashMap<String,Object> map = new HashMap<String,Object>();
        map.put("type",TYPE_EXERCISE_LOG);
        map.put("remoteid",uuid);
        // "id" is added only once a server id is known; otherwise only the local uuid goes out as
        // remoteid.
        if(serverId.length()>0)
            map.put("id",serverId);
        map.put("exercise_id",exerciseId);
        map.put("exercise_type",exerciseType);
        map.put("custom_exercise_uuid",customExericseUuid);
        map.put("exercise_name",exercise.exerciseName);
        map.put("exercise_params", exercise.params);
        map.put("values", values);
        map.put("notes", notes);
        map.put("workout_log_uuid", workoutLogUuid);
        map.put("user_id", userId);

        // The offset seconds are truncated to int and then divided as a double. 19800 seconds
        // gives 5.5, and %g renders it as "5.50000"; -18000 gives "-5.00000".
        Double t = DateUtils.getTimeZoneSeconds(timeZoneMap).intValue()/3600.0;
        map.put("timezone", String.format(Locale.US, "%g", t));
        try {
            ObjectMapper objectMapper = ObjectMapperProvider.getSharedJsonInstance();
            // If serialization fails, timezone_id is left out, and the rest of the map is still
            // returned.
            map.put("timezone_id", objectMapper.writeValueAsString(timeZoneMap));
        } catch (JsonProcessingException jpe) {
            Log.w(TAG, "Could not serialize timeZoneMap!", jpe);
        }

        map.put("timestamp",readingOn.getTime());
        // "deleted" is added only when deletedOn is set and its calendar year is positive.
        // Otherwise the key is absent rather than false.
        if(deletedOn != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(deletedOn);
            if (calendar.get(Calendar.YEAR) > 0)
                map.put("deleted", true);
        }
        return map;
    }

    /**
     * Delete all fitness log tracker data
     * @param db the Database
     */
    @Override
    public boolean deleteAllData(Database db) {

        // Removes every row with no filter, including rows not yet marked deleted.
        String sql = "delete  from log_fitness_tracker";
        try
        {
            db.getWritableDatabase().execSQL(sql);
            return true;
        }
        catch (Exception e)
        {
            Log.e(TAG, String.format("Error occurred while deleting all data from the database (\"%s\")", sql), e);
            return false;
        }
    }

    @Override
    public Date getDeletedOn() {
        // Null when the entry is not deleted.
        return deletedOn;
    }

    @Override
    public String getServerId(Database DB) {
        // Returns the cached field without querying; it is "" when no server id was stored.
        return serverId;
    }
}
