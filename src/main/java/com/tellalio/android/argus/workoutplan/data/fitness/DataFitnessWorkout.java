/*
 * Maps rows of the fitness_workout SQLite table to and from a plain object with public fields.
 * Reads run a raw SQL select whose column list feeds toObject, which copies each cursor column
 * into the fields and turns null server id, JSON and originator uuid into empty strings. Writes
 * build ContentValues from the fields with getContentValues and hand them to insert or update.
 * Dates are stored as epoch milliseconds, with 0 meaning not deleted. Each database method catches
 * its own exceptions and returns a fallback (empty or partial list, -1, 0, "" or false) instead of
 * throwing.
 */
package com.tellalio.android.argus.workoutplan.data.fitness;

import android.content.ContentValues;
import android.database.Cursor;

import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.workoutplan.data.BaseDataEntity;
import com.tellalio.android.argus.workoutplan.data.Database;
import com.tellalio.android.argus.workoutplan.data.IDataSync;

import java.util.ArrayList;
import java.util.Date;

/**
 * this class is an entity class for table fitness_workout
 */
public class DataFitnessWorkout extends BaseDataEntity implements IDataSync{
    private static final String TAG = DataFitnessWorkout.class.getSimpleName();

    public Date createdOn;
    public Date deletedOn;
    public String icon;
    public Date updatedOn;
    /**
     * -1 marks a workout with no stored row yet; insert replaces it with the row id that SQLite
     * assigns.
     */
    public Integer fitnessWorkoutId = -1;
    public String workoutName = "";
    public String workoutDescription = "";
    public Boolean dirty = false;
    public String uuid = "";
    public String workoutType = "";
    public String originatorUuid = "";
    public String workoutJson = "";
    public Boolean isCircuit = false;
    public String workoutCategory = "";
    public String workoutImage = "";
    public String workoutNote = "";
    public Integer workoutSeries = 0;
    public Integer workoutDuration = 0;
    public String serverId = "";
    public Integer sortOrder = 0;
    public Long userId = (long) -1;
    public Boolean pro = false;


    public DataFitnessWorkout() {

    }

    /**
     * Loads the row whose workout_uuid matches; when no row matches or the query fails, every
     * field keeps its default, so fitnessWorkoutId stays -1.
     */
    public DataFitnessWorkout(String _uuid, Database DB) {
        // ifnull(pro,0) is selected as pro, so toObject reads it into the pro field.
        String sql = "Select workout_id,workout_name,workout_uuid,workout_description,workout_type,originator_uuid,workout_json,isCircuit,workout_category,workout_image,  workout_note,workout_series,workout_duration,server_id,sort_order,created_on,updated_on,deleted_on,user_id,ifnull(pro,0) as pro from fitness_workout where workout_uuid =?";
        Cursor c = null;
        try {
            c = DB.getReadableDatabase().rawQuery(sql, new String[]{_uuid});
            // Only the first matching row is read, even if several rows share the uuid.
            if (c.getCount() > 0) {
                c.moveToFirst();
                toObject(c, this);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: ", e);
        } finally{
            if(c != null) c.close();
        }

    }

    @Override
    public ArrayList<DataFitnessWorkout> getDataWithDateRange(Date fromDate, Date toDate, Database DB){

    	// Only Custom, Program and Freeplay workouts are returned, and both bounds are exclusive:
    	// a row updated exactly at fromDate or toDate is left out.
    	String sql = "Select workout_id,workout_name,workout_uuid,workout_description,workout_type,originator_uuid,workout_json,isCircuit,workout_category,workout_image,workout_note,workout_series,workout_duration,server_id,sort_order,created_on,updated_on,deleted_on,user_id,ifnull(pro,0) as pro from fitness_workout  where (workout_type='Custom' or workout_type='Program' or workout_type='Freeplay') and (updated_on>? and updated_on<?)";
    	Cursor c = null;
        // The epoch-millisecond bounds are bound as text arguments and compared against
        // updated_on.
        double from = (fromDate).getTime();
        double to = (toDate).getTime();
        ArrayList<DataFitnessWorkout> returnValue = new ArrayList<DataFitnessWorkout>();
        try {
        	c = DB.getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(from),String.valueOf(to)});
            while (c.moveToNext()) {
                DataFitnessWorkout log = new DataFitnessWorkout();
                toObject(c, log);
                returnValue.add(log);
            }
            // On success the full list is returned here; if reading fails partway, the return
            // after the finally block hands back the rows read before the error.
            return returnValue;
        }
        
    	catch(Exception exception){
    		Log.e(TAG, "Error while get data with date range: ", exception);
    	}
         finally{
            if(c != null)c.close();
        }
        return returnValue;
    }

    /**
     * Takes the maximum over every row regardless of workout_type. The aggregate query always
     * yields one row, so the count check passes even on an empty table, where that row holds NULL.
     */
    public Integer getMaxSortOrder(Database DB){
        Integer ret = 0;
        String sql = "SELECT max(sort_order) as sort_order  FROM fitness_workout";
        Cursor c =null;
        try {
            c = DB.getReadableDatabase().rawQuery(sql, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                ret = c.getInt(cIndex(c, "sort_order"));
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception while get maximum sortorder: ", e);

        }finally{
            if(c != null)c.close();
        }
        return ret;
    }

    @Override
    public String getServerId(Database DB) {
        // Without a database the in-memory serverId is returned. Otherwise the stored value for
        // this fitnessWorkoutId is read, giving "" when the row is missing, the column is NULL or
        // the query fails.
        if (DB == null)
            return serverId;
        else {
            String sql = "SELECT server_id from fitness_workout where workout_id=?";
            String sId = "";
            Cursor c = null;
            try {
                c = DB.getReadableDatabase().rawQuery(sql,new String[]{fitnessWorkoutId.toString()});
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    sId = c.getString(cIndex(c, "server_id"));
                    if (sId == null) sId = "";
                }
            } catch (Exception exception) {
                // Failures are logged only at verbose level.
                Log.v(TAG, "Exception while get server ID: ",  exception);

            } finally{
                if(c != null)c.close();
            }
            return sId;
        }
    }

    @Override
    public int insert(Database DB) {
        int insertedId = -1;
        try {

            // The insert values carry no workout_id, so SQLite assigns the row id. The returned
            // long is cast to int, and a failed insert's -1 passes through unchanged.
            fitnessWorkoutId = (int) DB.getWritableDatabase().insert("fitness_workout",null,getContentValues(false));
            insertedId = fitnessWorkoutId;
        }catch (Exception e){

        }
        return insertedId;
    }

    @Override
    public boolean update(Database DB) {
        boolean success = true;
        try {
            // An empty serverId would overwrite the stored server_id, because getContentValues
            // always writes that column, so the stored value is fetched first and kept.
            if(serverId.length() < 1 ){
                serverId = getServerId(DB);
            }
            // Success means only that no exception was thrown; an update that matches no row still
            // returns true, because the affected-row count is ignored.
            DB.getWritableDatabase().update("fitness_workout",getContentValues(true),"workout_id=?",new String[]{fitnessWorkoutId.toString()});
        }catch (Exception e){
            success = false;
        }
        return success;
    }


    @Override
    public void setPrimaryKey(Integer pk) {
        fitnessWorkoutId = pk;
    }

    @Override
    public void setUUID(String UUID) {
        uuid = UUID;
    }

	/**
	 * Columns missing from the cursor give index -1; only workout_id and pro are guarded, so each other
	 * column must be in the select list.
	 */
	public void toObject(Cursor c, DataFitnessWorkout object) {
        if(cIndex(c,"workout_id") > -1) object.fitnessWorkoutId = c.getInt(cIndex(c, "workout_id"));
        object.workoutName = c.getString(cIndex(c, "workout_name"));
        object.workoutDescription = c.getString(cIndex(c, "workout_description"));
        object.uuid = c.getString(cIndex(c, "workout_uuid"));
        object.workoutType = c.getString(cIndex(c, "workout_type"));
        object.originatorUuid = c.getString(cIndex(c, "originator_uuid"));
        object.workoutJson = c.getString(cIndex(c, "workout_json"));
        // isCircuit is stored as an integer, and any nonzero value reads as true.
        object.isCircuit = c.getInt(cIndex(c, "isCircuit")) != 0;
        object.workoutCategory = c.getString(cIndex(c, "workout_category"));
        object.workoutImage = c.getString(cIndex(c, "workout_image"));
        object.workoutNote = c.getString(cIndex(c, "workout_note"));
        object.workoutSeries = c.getInt(cIndex(c, "workout_series"));
        object.workoutDuration = c.getInt(cIndex(c, "workout_duration"));
        object.serverId = c.getString(cIndex(c, "server_id"));
        object.sortOrder = c.getInt(cIndex(c,"sort_order"));
        object.createdOn = new Date(c.getLong(cIndex(c, "created_on")));
        object.updatedOn = new Date(c.getLong(cIndex(c, "updated_on")));
        // A deleted_on of 0 or less means not deleted and becomes null. This matches
        // getContentValues, which writes 0 for a null deletedOn.
        if (c.getLong(cIndex(c, "deleted_on")) <= 0) {
            object.deletedOn = null;
        } else {
            object.deletedOn = new Date(c.getLong(cIndex(c, "deleted_on")));
        }

        object.userId = c.getLong(cIndex(c,"user_id"));
        if (cIndex(c, "pro") > -1) object.pro = c.getInt(cIndex(c, "pro")) != 0;

        // Only these three text fields are guarded against NULL; workoutName, description and the
        // other text fields can still come back null.
        if (object.serverId == null) {  object.serverId = ""; }
        if (object.workoutJson == null) {  object.workoutJson = ""; }
        if (object.originatorUuid == null) { object.originatorUuid = ""; }

    }


    @Override
    public int cIndex(Cursor c, String column) {
        return c.getColumnIndex(column);
    }


    /**
     * workout_id is never put, so the primary key is left to SQLite on insert and is not changed
     * on update. updatedOn and createdOn must be non-null, or getTime throws; insert and update
     * catch that and report -1 or false.
     */
    public ContentValues getContentValues(boolean isUpdating){
        ContentValues cp = new ContentValues();
        cp.put("workout_name",workoutName);
        cp.put("workout_uuid",uuid);
        cp.put("workout_description",workoutDescription);
        cp.put("workout_type",workoutType);
        cp.put("originator_uuid",originatorUuid);
        cp.put("workout_json",workoutJson);
        cp.put("isCircuit",isCircuit);
        cp.put("workout_category",workoutCategory);
        cp.put("workout_image",workoutImage);
        cp.put("workout_note",workoutNote);
        cp.put("workout_series",workoutSeries);
        cp.put("workout_duration",workoutDuration);
        cp.put("server_id",serverId);
        cp.put("sort_order",sortOrder);
        cp.put("user_id",userId);
        // isCircuit and pro are put as booleans, which toObject reads back with getInt and a
        // nonzero test.
        cp.put("pro",pro);
        cp.put("updated_on",updatedOn.getTime());
        if(deletedOn != null){
            cp.put("deleted_on",deletedOn.getTime());
        }else{
            // 0 stands for not deleted, the value that toObject maps back to null and that the
            // exercise queries filter on with deleted_on=0.
            cp.put("deleted_on",0);
        }

        cp.put("created_on",createdOn.getTime());
        return cp;
    }
    
    @Override
    public boolean deleteAllData(Database DB){
    	boolean success = false;
    	try{
    		// Only the three workout types that getDataWithDateRange returns are removed; rows of
    		// any other type stay.
    		String sql ="delete from fitness_workout where workout_type in ('Custom','Program','Freeplay')";
    		DB.getWritableDatabase().execSQL(sql);
    		success = true;
    	}catch(Exception e){
    		
    	}
    	
    	return success;
    }

	@Override
	public Date getDeletedOn() {
		// Null when the workout is not deleted, as set by toObject for a stored deleted_on of 0.
		return deletedOn;
	}
    
}
