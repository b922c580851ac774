/*
 * Holds one parameter definition from the param_details table: its id, name and data type, plus a
 * value and selection flags. The loading constructor reads a row by id and fills the fields
 * through toObject.
 */
package com.tellalio.android.argus.workoutplan.data.fitness;

import android.database.Cursor;

import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.workoutplan.data.BaseDataEntity;
import com.tellalio.android.argus.workoutplan.data.Database;

public class DataParamDetail extends BaseDataEntity{
    private static final String TAG = DataParamDetail.class.getSimpleName();
    public Integer paramId = -1;
    public String paramName = "";
    public String paramDataType = "";
    public String paramValue = "";
    public Boolean selected = false;
    public Boolean dirty = false;

    public DataParamDetail(){
        paramId = -1;
        paramName = "";
        paramDataType = "";
        paramValue = "";
        selected = false;
        dirty = false;
    }

    /**
     * The id is set before the query, so paramId equals primaryKey even when no row matches and
     * the name and type stay "". A query failure is only logged, and the object keeps those
     * defaults.
     */
    public DataParamDetail(Database DB, Integer primaryKey){
        setPrimaryKey(primaryKey);
        String sql = "Select param_id,param_name,param_data_type from param_details where param_id=?";
        Cursor c = null;
        try{
            c = DB.getReadableDatabase().rawQuery(sql, new String[]{primaryKey.toString()});
            if(c.getCount() > 0){
                c.moveToFirst();
                toObject(c,this);
            }
        }catch(Exception ex){
            Log.e(TAG, "Exception: ", ex);
        }finally {
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    public int insert(Database DB) {
        return 0;
    }

    @Override
    public boolean update(Database DB) {
        return false;
    }

    @Override
    public void setPrimaryKey(Integer pk) {
        paramId = pk;
    }

    @Override
    public void setUUID(String UUID) {

    }

    public void toObject(Cursor c, DataParamDetail object)
    {
        // param_name and param_data_type are read without a check, so any query whose cursor is
        // passed in must select them.
        if(cIndex(c,"param_id")>-1){
            object.setPrimaryKey(c.getInt(cIndex(c,"param_id")));
        }
        object.paramName = c.getString(cIndex(c,"param_name"));
        object.paramDataType = c.getString(cIndex(c,"param_data_type"));
        // param_value is read only when the cursor has that column. The constructor's query does
        // not select it, so objects it loads keep paramValue as "".
        if(cIndex(c,"param_value")>-1){
            object.paramValue = c.getString(cIndex(c,"param_value"));
        }
    }

}
