/*
 * Maps rows of the fitness_custom_exercises table to exercise objects, writes them back, and
 * supports sync with date-range reads, server id lookup and a full wipe. The UUID constructor,
 * getCustomExercises and getDataWithDateRange all copy a row through the shared toObject step. The
 * first two then turn the pipe-separated params string into DataParamDetail objects loaded from
 * the database. insert and update run the superclass version first and then write the columns
 * built by getContentValues. Custom rows get fixed category values ("Custom", id -1) instead of
 * joined category data. Dates are stored as epoch milliseconds, and 0 in deleted_on means the row
 * is not deleted.
 */
package com.tellalio.android.argus.workoutplan.data.fitness;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.workoutplan.data.BaseDataEntity;
import com.tellalio.android.argus.workoutplan.data.Database;
import com.tellalio.android.argus.workoutplan.data.IDataEntity;
import com.tellalio.android.argus.workoutplan.data.IDataSync;
import com.tellalio.android.argus.workoutplan.data.programs.DataFitnessExercise;

import java.util.ArrayList;
import java.util.Date;

public class DataFitnessCustomExercises extends DataFitnessExercise implements IDataEntity, IDataSync
{
    private static final String TAG = DataFitnessCustomExercises.class.getSimpleName();
    /**
     * Mirrors the primary key through setPrimaryKey; -1 means the object has no stored row yet,
     * and update uses it in its WHERE clause.
     */
    public Integer exerciseId;
    /**
     * -1 acts as "unset": getContentValues leaves user_id out of an update while it holds -1.
     */
    public Long userId;
    /**
     * Holds an empty string when the row has no server id, because toObject and getServerId turn a
     * null column into ""; update looks for that empty value.
     */
    public String serverId;
    public Boolean dirty;
    public Date createdOn;
    public Date updatedOn;
    public Date deletedOn;
    
    /**
     * Blank target for toObject in the list methods; the dates and serverId stay null until a row
     * is copied in.
     */
    public DataFitnessCustomExercises()
    {
        exerciseId=-1;
        userId=-1L;
        dirty=false;
    }
    
    /**
     * Loads the row whose custom_exercise_uuid equals UUID. If no row matches, it fills in
     * placeholder values that keep the given uuid and set both dates, so getContentValues can run
     * and the object can be inserted later.
     */
    public DataFitnessCustomExercises(String UUID, Database DB)
    {
        exerciseId=-1;
        userId=-1L;
        dirty=false;
        
        String sql="Select custom_exercise_id,exercise_name,exercise_desc," +
                "params,exercise_image,custom_exercise_uuid,created_on,updated_on,deleted_on,server_id from fitness_custom_exercises "
                + "  where custom_exercise_uuid=?";
        
        Cursor c=null;
        try {
            c = DB.getReadableDatabase().rawQuery(sql, new String[]{UUID});
              
            if (c.getCount() > 0) {
                c.moveToFirst();
                // Get values
                toObject(c,this);

                // params holds detail ids joined by "|". For example, "3|7" adds DataParamDetail
                // objects for ids 3 and 7. A null or non-numeric value throws, and the catch below
                // logs it, leaving paramDetails partly built.
                if(params.length()>0){
                    paramDetails=new ArrayList<DataParamDetail>();
                    // split takes a regular expression, so the pipe is escaped; left bare, it
                    // would split between every character.
                    String[] ps=params.split("\\|");
                    for (String val : ps)
                    {
                        Integer detailId=Integer.parseInt(val);
                        paramDetails.add(new DataParamDetail(DB, detailId));
                    }
                }
            }
            else
            {
                exerciseId=-1;
                exId=-1;
                exerciseName="Empty";
                exerciseDesc="";
                params="";
                img="";
                uuid=UUID;
                categoryId=-1;
                categoryImage="Custom";
                primaryCategory="Custom";
                otherCategories="";
                difficulty="";
                // Both dates are set here because getContentValues calls getTime() on them.
                createdOn=new java.util.Date();
                updatedOn=new java.util.Date();
                deletedOn=null;
            }
        } catch (Exception E) {
            Log.e(TAG, "Exception in DataFitnessCustomExercises Constructor: ", E);
        } finally {
            if (c != null)
            {
                c.close();
            }
        }             
    }
    
    @Override
    public int insert(Database DB)
    {
        int returnValue = -1;
        
        // The superclass result is discarded; the value returned is the new row id from
        // SQLiteDatabase.insert, which is -1 on failure, and any exception also leaves -1.
        super.insert(DB);

        // Insert
        try
        {
            SQLiteDatabase sq = DB.getWritableDatabase();
            // The row id is cast to int and becomes exerciseId, so later updates target this row.
            exerciseId = (int)sq.insert("fitness_custom_exercises", null, getContentValues(false));
            returnValue = exerciseId;
        }
        catch (Exception e)
        {
        }
        
        // Return value
        return returnValue;
    }

    @Override
    public boolean update(Database db)
    {
        boolean returnValue = true;
        
        super.update(db);

        try
        {
            SQLiteDatabase sq = db.getWritableDatabase();
            
            // getContentValues writes server_id, so an empty in-memory value is first replaced by
            // the stored one to keep the update from blanking it.
            if(this.serverId.length()<1){
                this.serverId=this.getServerId(db);
            }
            
            // Matches on exerciseId, so the object must carry its stored key. The count of changed
            // rows is not checked, so true comes back even when no row matched; only an exception
            // gives false.
            sq.update("fitness_custom_exercises", getContentValues(true), "custom_exercise_id" + "=?", new String[]
            { this.exerciseId.toString() });
        }
        catch (Exception e)
        {
            returnValue = false;
        }
        
        return returnValue;
    }

    @Override
    public void setPrimaryKey(Integer pKey)
    {
        super.setPrimaryKey(pKey);
        // Keeps exerciseId in step with the key held by the base class.
        this.exerciseId = pKey;
    }
    
    //region Selection Methods
    // *******************************
    // ****** Selection Methods ******
    // *******************************
    public ArrayList<DataFitnessCustomExercises> getCustomExercises(Database DB)
    {
        // Stays null only if the query itself throws; a failure while reading rows returns the
        // rows gathered up to that point.
        ArrayList<DataFitnessCustomExercises> returnValue = null;
        
        // deleted_on=0 keeps only rows that are not soft-deleted, matching the 0 getContentValues
        // writes for a null deletedOn; upper() makes the name order ignore case.
        String sql="Select custom_exercise_id,exercise_name,exercise_desc," +
                "params,exercise_image,custom_exercise_uuid,created_on,updated_on,deleted_on,server_id  from fitness_custom_exercises where deleted_on=0 "  
        		+ "  order by upper(exercise_name)";
        
        Cursor c = null;
        try
        {
            c = DB.getReadableDatabase().rawQuery(sql, null);
            returnValue = new ArrayList<DataFitnessCustomExercises>();

            while (c.moveToNext())
            {
                DataFitnessCustomExercises log = new DataFitnessCustomExercises();
                
                // Add results
                toObject(c, log);                
                // Same params parsing as the UUID constructor; here an exception ends the whole
                // loop, so later rows are missing from the result.
                if(log.params.length()>0){
                    log.paramDetails=new ArrayList<DataParamDetail>();
                    String[] ps=log.params.split("\\|");
                    for (String val : ps)
                    {
                        Integer detailId=Integer.parseInt(val);
                        log.paramDetails.add(new DataParamDetail(DB, detailId));
                    }
                }
                returnValue.add(log);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception in get custom exercises: ", e);
        }
        finally
        {
            if (c != null)
                c.close();
        }
        
        return returnValue;
    }
    
    @Override
    public void setUUID(String UUID)
    {
        super.setUUID(UUID);
    }
    //endregion
    
    public void toObject(Cursor c,DataFitnessCustomExercises object){
        
        // Copies the current cursor row into object, not into this. exId is copied from exerciseId
        // after setPrimaryKey has set it. The columns after this guard are read without a check,
        // so the query must select them all.
        if (this.cIndex(c, "custom_exercise_id") > -1) {
            object.setPrimaryKey(c.getInt(this.cIndex(c, "custom_exercise_id")));
            object.exId=object.exerciseId;
        }
        
        object.exerciseName=c.getString(this.cIndex(c, "exercise_name"));
        object.exerciseDesc=c.getString(this.cIndex(c, "exercise_desc"));
        object.params=c.getString(this.cIndex(c, "params"));
        object.img=c.getString(this.cIndex(c, "exercise_image"));
        object.createdOn=new Date(c.getLong(this.cIndex(c, "created_on")));
        object.updatedOn=new Date(c.getLong(this.cIndex(c, "updated_on")));
        // A stored 0, or any negative value, means the row is not deleted and reads back as null.
        if(c.getLong(this.cIndex(c, "deleted_on"))<=0){
            object.deletedOn=null;
        }
        else{
            object.deletedOn=new Date(c.getLong(this.cIndex(c, "deleted_on")));
        }
        object.setUUID(c.getString(this.cIndex(c, "custom_exercise_uuid")));
        
        // Custom rows have no category data in this table, so fixed values are used.
        object.categoryId=-1;
        object.categoryImage="Custom";
        object.primaryCategory="Custom";
        object.otherCategories="";
        object.difficulty="";
        
        object.serverId=c.getString(this.cIndex(c, "server_id"));
        if(object.serverId==null)object.serverId="";
    }
    
    /**
     * On update, user_id is left out while userId is still -1, so a loaded row keeps its stored
     * owner; otherwise insert and update write the same columns. updatedOn and createdOn
     * must not be null, because getTime() is called on them. A default-constructed object leaves
     * both null, and the exception is swallowed by the caller.
     */
    public ContentValues getContentValues(boolean isUpdating)
    {
        ContentValues cp = new ContentValues();
        cp.put("custom_exercise_uuid", this.uuid);
        if(!isUpdating || this.userId==null || this.userId!=-1L){
            cp.put("user_id", this.userId);
        }
        
        cp.put("exercise_name", this.exerciseName);
        cp.put("exercise_desc", this.exerciseDesc);
        cp.put("params", this.params);
        cp.put("exercise_image", this.img);
        
        cp.put("updated_on", updatedOn.getTime());
        // A null deletedOn is stored as 0, which the deleted_on=0 filter and toObject both read as
        // not deleted.
        if(this.deletedOn!=null){
            cp.put("deleted_on",this.deletedOn.getTime()); 
        }
        else{
            cp.put("deleted_on",0);
        }
        
        cp.put("created_on",createdOn.getTime());  
        
        cp.put("server_id",this.serverId);
        
        // Return
        return cp;
    }
    
    // **************************
    // ****** Sync methods ******
    // **************************
    @Override
    public ArrayList<? extends BaseDataEntity> getDataWithDateRange(java.util.Date fromDate, java.util.Date toDate, Database db)
    {
        // Both bounds are exclusive. Soft-deleted rows are included, and paramDetails is not
        // filled for these rows. The method returns null only if the query throws.
        ArrayList<DataFitnessCustomExercises> returnValue = null;
        String sql = "Select custom_exercise_id,exercise_name,exercise_desc," +
                "params,exercise_image,custom_exercise_uuid,created_on,updated_on,deleted_on,server_id " +
                "from fitness_custom_exercises " +
                "where updated_on>? and updated_on<?";
        double from = fromDate.getTime();
        double to = toDate.getTime();
        
        Cursor c = null;
        try
        {
            c = db.getReadableDatabase().rawQuery(sql, new String[]
            { String.valueOf(from), String.valueOf(to) });
            returnValue = new ArrayList<DataFitnessCustomExercises>();
            // Each row gets only toObject, with no params lookup.
            while (c.moveToNext())
            {
                DataFitnessCustomExercises log = new DataFitnessCustomExercises();
                
                // Add results
                toObject(c, log);
                returnValue.add(log);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception while get data with date range: ", e);

        }
        finally
        {
            if (c != null)
                c.close();
        }
        return returnValue;
    }

    
    @Override
    public boolean deleteAllData(Database db)
    {
        boolean returnValue = true;
        try
        {
            // Removes every row with no condition; false comes back only if execSQL throws.
            String sql = "delete  from fitness_custom_exercises";

            SQLiteDatabase sq = db.getWritableDatabase();
            sq.execSQL(sql);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Delete-log_bp_tracker", e);
            returnValue = false;
        }
        return returnValue;
    }



    @Override
    public Date getDeletedOn()
    {
        return this.deletedOn;
    }

    @Override
    public String getServerId(Database db)
    {
        String returnValue="";
        // With no database, the cached field is returned as it stands.
        if(db==null){
            returnValue=this.serverId;
            return returnValue;
        }
        
        String sql="SELECT server_id from fitness_custom_exercises where custom_exercise_id=?";
        
        Cursor c = null;
        try
        {
            // Looks the row up by exerciseId; with no matching row, or a null column, the result
            // is "".
            c = db.getReadableDatabase().rawQuery(sql, new String[]{this.exerciseId.toString()});
            
            if (c.getCount() > 0)
            {
                c.moveToFirst();
                returnValue=c.getString(this.cIndex(c, "server_id"));
                if(returnValue==null)returnValue="";
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception while get server id: ", e);
        }
        finally
        {
            if (c != null)
                c.close();
        }
        
        return returnValue;
    }

}
