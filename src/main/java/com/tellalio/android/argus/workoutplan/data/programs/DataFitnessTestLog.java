/*
 * Maps fitness_test_result rows to and from objects. The uuid constructor and the list queries
 * read rows through toObject, while insert and update write rows built by getContentValues. Dates
 * are stored as epoch milliseconds, and a deleted_on of 0 means not deleted and comes back as a
 * null deletedOn. The time zone map travels as JSON through the shared ObjectMapper. The query
 * methods log and swallow exceptions and return null rather than an empty list when nothing
 * matches, so callers must check for null.
 */
package com.tellalio.android.argus.workoutplan.data.programs;

import android.content.ContentValues;
import android.database.Cursor;

import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.tellalio.android.argus.workoutplan.data.BaseDataEntity;
import com.tellalio.android.argus.workoutplan.data.Database;
import com.tellalio.android.argus.workoutplan.data.IDataEntity;
import com.tellalio.android.argus.workoutplan.data.IDataSync;
import com.tellalio.android.argus.workoutplan.data.fitness.DataFitnessSearchExercises;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/*
 Stores a single fitness test result (table fitness_test_result).
 */
public class DataFitnessTestLog extends DataFitnessExercise implements IDataEntity, IDataSync {

    private static final String TAG = DataFitnessTestLog.class.getSimpleName();
    /**
     * Raw HashMap target type used when reading the time_zone JSON column.
     */
    private static final TypeReference<HashMap> HASH_MAP_TYPE_REFERENCE = new TypeReference<HashMap>() {
    };

    public Integer fittestId;
    /**
     * Hides the inherited uuid; setUUID and getContentValues in this class use this field, not the
     * one set in DataFitnessExercise.
     */
    public String uuid;
    public Integer exerciseId;
    public Integer reps;
    public String feedback;
    public String scheduleId;
    public String workoutId;
    /**
     * Written as JSON to the time_zone column; the no-arg constructor starts it as an empty map.
     */
    public HashMap<String, Object> timeZone;
    public Date readingOn;
    public Date readingOnUtc;
    public Date createdOn;
    public Date updatedOn;


    /**
     * Null means not deleted and is stored as 0.
     */
    public Date deletedOn;
    public Boolean dirty;
    public String serverId;

    public DataFitnessTestLog() {
        super();
        fittestId = -1;
        uuid = "";
        exerciseId = -1;
        reps = 0;
        feedback = "";
        scheduleId = "";
        workoutId = "";
        timeZone = new HashMap<String, Object>();
        dirty = false;
        serverId = "";
    }

    /**
     * Loads the row whose uuid matches, if any. This constructor does not run the no-arg one, so
     * when no row matches or the query fails the fields declared here stay null; errors are only
     * logged.
     */
    public DataFitnessTestLog(String uid, Database DB) {
        String sql = "Select fittest_id,uuid,exercise_id,reps,feedback,schedule_id,workout_id,created_on,updated_on," +
                "deleted_on,server_id,reading_on,time_zone from fitness_test_result where uuid=?";

        Cursor c = null;
        try {
            c = DB.getReadableDatabase().rawQuery(sql, new String[]{uid});

            if (c.getCount() > 0) {
                c.moveToFirst();
                toObject(c, this);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception: ", ex);
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Copies the cursor's current row into object, so the cursor must already be positioned on a
     * row. fittest_id is set only when cIndex returns more than -1, and server_id only when it
     * returns more than 0.
     */
    public void toObject(Cursor c, DataFitnessTestLog object) throws IOException {
        if (cIndex(c, "fittest_id") > -1)
            object.setPrimaryKey(c.getInt(cIndex(c, "fittest_id")));

        object.setUUID(c.getString(cIndex(c, "uuid")));
        object.exerciseId = c.getInt(cIndex(c, "exercise_id"));

        object.reps = c.getInt(cIndex(c, "reps"));
        object.feedback = c.getString(cIndex(c, "feedback"));

        object.scheduleId = c.getString(cIndex(c, "schedule_id"));

        object.workoutId = c.getString(cIndex(c, "workout_id"));

        object.createdOn = new Date(c.getLong(cIndex(c, "created_on")));
        object.updatedOn = new Date(c.getLong(cIndex(c, "updated_on")));
        // A stored 0 restores a null deletedOn, matching what getContentValues writes for a live
        // row.
        if (c.getLong(cIndex(c, "deleted_on")) > 0) {
            object.deletedOn = new Date(c.getLong(cIndex(c, "deleted_on")));
        } else {
            object.deletedOn = null;
        }
        if (cIndex(c, "server_id") > 0) {
            object.serverId = c.getString(cIndex(c, "server_id"));
        }


        object.readingOn = new Date(c.getLong(cIndex(c, "reading_on")));
        final ObjectMapper objectMapper = ObjectMapperProvider.getSharedJsonInstance();
        try {
            // If time_zone is missing or is not valid JSON, the error is logged and timeZone keeps
            // its prior value.
            object.timeZone = objectMapper.readValue(c.getString(cIndex(c, "time_zone")), HASH_MAP_TYPE_REFERENCE);
        } catch (Throwable t) {
            Log.w(TAG, "Could not deserialize time_zone property!", t);
        }
        // Turns a null server_id column into an empty string, which getServerId returns.
        if (object.serverId == null) object.serverId = "";
    }


    @Override
    public String getServerId(Database DB) {
        return serverId;
    }

    @Override
    public void setPrimaryKey(Integer pk) {
        this.fittestId = pk;
    }

    public void setUUID(String UUID) {
        this.uuid = UUID;
    }

    /**
     * Returns rows whose updated_on lies strictly between the two bounds, so rows equal to either
     * bound are left out. Returns null when nothing matches or the query throws.
     */
    public ArrayList<? extends BaseDataEntity> getDataWithDateRange(final Date fromDate, final Date toDate, final Database DB) {
        String sql = "Select fittest_id,uuid,exercise_id,reps,feedback,schedule_id,workout_id,created_on,updated_on," +
                "deleted_on,server_id,reading_on,time_zone from fitness_test_result where (updated_on>? and updated_on<?)";

        // The millisecond values become doubles and are passed to the query as their
        // String.valueOf text.
        final double from = fromDate.getTime();
        final double to = toDate.getTime();

        ArrayList<DataFitnessTestLog> returnValue = null;
        Cursor c = null;
        try {
            c = DB.getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(from), String.valueOf(to)});

            if (c.getCount() > 0) {
                returnValue = new ArrayList<>(c.getCount());
                while (c.moveToNext()) {
                    final DataFitnessTestLog log = new DataFitnessTestLog();
                    toObject(c, log);
                    returnValue.add(log);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception while get data with date range: ", ex);
        } finally {
            if (c != null) c.close();
        }
        return returnValue;

    }

    @Override
    public boolean deleteAllData(Database DB) {
        boolean returnValue = false;
        try {
            String sql = "delete  from fitness_test_result";
            DB.getWritableDatabase().execSQL(sql);

            returnValue = true;
        } catch (Exception e) {
        }
        return returnValue;
    }

    @Override
    public Date getDeletedOn() {
        return deletedOn;
    }

    /**
     * Reports 1 once the insert call returns without throwing, and -1 if building the values or
     * the call throws.
     */
    public int insert(Database DB) {
        int returnValue = -1;
        try {
            DB.getWritableDatabase().insert("fitness_test_result", null, getContentValues(false));

            returnValue = 1;
        } catch (Exception e) {
        }
        return returnValue;
    }

    public boolean update(Database DB) {
        boolean returnValue = false;
        try {
            // Matches the row on fittestId; a null fittestId throws inside the try and yields
            // false.
            DB.getWritableDatabase().update("fitness_test_result", getContentValues(true), "fittest_id=?", new String[]{fittestId.toString()});
            returnValue = true;
        } catch (Exception e) {
        }
        return returnValue;
    }

    /*
     Get all non-deleted results for a schedule and exercise, ordered by reading time.
     */
    public ArrayList<DataFitnessTestLog> getHistoryData(String schedule_Id, Integer ex_id, Database DB) {
        // The deleted_on=0 filter relies on getContentValues writing 0 for rows that are not
        // deleted. Returns null when no row matches.
        String sql = "Select fittest_id,uuid,exercise_id,reps,feedback,schedule_id,workout_id,created_on,updated_on," +
                "deleted_on,server_id,reading_on,time_zone from fitness_test_result where " +
                "deleted_on=0 and schedule_id=? and exercise_id=?  order by reading_on";
        ArrayList<DataFitnessTestLog> returnValue = null;

        Cursor c = null;
        try {
            c = DB.getReadableDatabase().rawQuery(sql, new String[]{schedule_Id, ex_id.toString()});

            if (c.getCount() > 0) {
                returnValue = new ArrayList<>(c.getCount());
                while (c.moveToNext()) {
                    final DataFitnessTestLog log = new DataFitnessTestLog();
                    toObject(c, log);
                    returnValue.add(log);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception while get history data: ", ex);
        } finally {
            if (c != null) c.close();
        }
        return returnValue;
    }

    /**
     * Leaves out fittest_id, so the database assigns the key on insert and an update does not
     * change it. readingOn, updatedOn and createdOn must be non-null or this throws
     * NullPointerException.
     */
    public ContentValues getContentValues(boolean isUpdating) throws JsonProcessingException {
        ContentValues cp = new ContentValues();
        cp.put("uuid", uuid);
        cp.put("exercise_id", exerciseId);
        cp.put("reps", reps);
        cp.put("feedback", feedback);
        cp.put("schedule_id", scheduleId);
        cp.put("workout_id", workoutId);
        try {
            ObjectMapper objectMapper = ObjectMapperProvider.getSharedJsonInstance();
            // A serialization failure is logged, and the time_zone key is then left out of the
            // values.
            cp.put("time_zone", objectMapper.writeValueAsString(timeZone));
        } catch (Throwable t) {
            Log.w(TAG, "Could not serialize timeZone!", t);
        }

        cp.put("reading_on", readingOn.getTime());
        cp.put("updated_on", updatedOn.getTime());
        if (deletedOn != null)
            cp.put("deleted_on", deletedOn.getTime());
        else
            cp.put("deleted_on", 0);

        cp.put("created_on", createdOn.getTime());
        cp.put("server_id", serverId);

        return cp;

    }

    /**
     * Lists each distinct exercise_id among the schedule's non-deleted results and loads each one
     * from the database as a DataFitnessSearchExercises; returns null when there are none.
     */
    public ArrayList<DataFitnessExercise> getExercisesForSchedule(String schedule_Id, Database DB) {
        String sql = "Select distinct exercise_id  from fitness_test_result " +
                "where  deleted_on=0 and schedule_id=?  order by created_on desc";
        ArrayList<DataFitnessExercise> returnValue = null;
        Cursor c = null;
        try {
            c = DB.getReadableDatabase().rawQuery(sql, new String[]{schedule_Id});

            if (c.getCount() > 0) {
                returnValue = new ArrayList<DataFitnessExercise>(c.getCount());
                while (c.moveToNext()) {
                    Integer exercise_id = c.getInt(cIndex(c, "exercise_id"));
                    final DataFitnessExercise log = new DataFitnessSearchExercises(DB, exercise_id);
                    returnValue.add(log);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception while get exercises for schedule: ", ex);
        } finally {
            if (c != null) c.close();
        }
        return returnValue;
    }

}
