/*
 * Represents one row of the object_labels table, which ties an object, identified by objectUuid
 * and objectType, to a label type such as 'favorite', with a sort order, timestamps and a server
 * id used for syncing. The lookup constructors and getDataWithDateRange read rows through
 * toObject, while insert and update write the fields back through getContentValues, so those two
 * methods define the column mapping in both directions. Dates are stored as epoch milliseconds. A
 * deleted_on of 0 marks a live label: toObject turns that 0 into a null deletedOn, and
 * getContentValues turns a null back into 0.
 */
package com.tellalio.android.argus.workoutplan.data.fitness;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.tellalio.android.argus.workoutplan.data.BaseDataEntity;
import com.tellalio.android.argus.workoutplan.data.Database;
import com.tellalio.android.argus.workoutplan.data.IDataSync;
import com.tellalio.android.argus.workoutplan.data.programs.DataFitnessExercise;

import java.util.ArrayList;
import java.util.Date;

public class DataObjectLabel extends BaseDataEntity implements IDataSync {
    private static final String TAG = DataObjectLabel.class.getSimpleName();

    public Integer objectLabelId = -1;
    public String labelType = "";
    public String objectType;
    public String objectUuid;
    public String uuid;
    public Integer sortOrder;
    public Date createdOn;
    public Date updatedOn;
    public Date deletedOn;
    public String serverId;
    public Boolean dirty;
    public DataFitnessExercise exercise;
    public DataFitnessWorkout workout;

    /**
     * Every field starts at a placeholder, but deletedOn starts as the current time rather than
     * null, so saving a fresh object without clearing deletedOn writes that time instead of 0 to
     * deleted_on.
     */
    public DataObjectLabel() {
        objectLabelId = -1;
        objectType = "";
        objectUuid = "";
        uuid = "";
        sortOrder = -1;
        serverId = "";
        dirty = false;
        updatedOn = new Date();
        createdOn = new java.util.Date();
        deletedOn = new java.util.Date();
    }

    /**
     * Loads the favorite label for the given exercise uuid. deleted_on is not filtered here, so a
     * soft-deleted favorite is loaded as well. With no match, or after an exception that is only
     * logged, the object keeps its defaults and objectLabelId stays -1.
     */
    public DataObjectLabel(String exerciseId, Database DB) {
        objectLabelId = -1;
        objectType = "";
        objectUuid = "";
        uuid = "";
        sortOrder = -1;
        serverId = "";
        dirty = false;
        updatedOn = new Date();
        createdOn = new java.util.Date();
        deletedOn = new java.util.Date();

        Cursor c = null;
        try {
            String sql = "Select object_label_id,object_uuid,label_type,object_type,sort_order,created_on,updated_on, deleted_on,server_id,uuid from object_labels where object_uuid=?  and object_type='exercise' and label_type='favorite'";
            c = DB.getReadableDatabase().rawQuery(sql, new String[]{exerciseId});
            if (c.getCount() > 0) {
                c.moveToFirst();
                toObject(c, this);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception: ", ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Same lookup as the favorite constructor, with the object type and label passed in; only the
     * first row the query returns is read.
     */
    public DataObjectLabel(String o_uuid, String o_type, String Label, Database DB) {
        objectLabelId = -1;
        objectType = "";
        objectUuid = "";
        uuid = "";
        sortOrder = -1;
        serverId = "";
        dirty = false;
        updatedOn = new Date();
        createdOn = new java.util.Date();
        deletedOn = new java.util.Date();

        Cursor c = null;
        try {
            String sql = "Select object_label_id,object_uuid,label_type,object_type,sort_order,created_on,updated_on, deleted_on,server_id,uuid from object_labels where object_uuid=?  and object_type=? and label_type=?";
            c = DB.getReadableDatabase().rawQuery(sql, new String[]{o_uuid, o_type, Label});
            if (c.getCount() > 0) {
                c.moveToFirst();
                toObject(c, this);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception: ", ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    public int insert(Database DB) {
        SQLiteDatabase db = DB.getWritableDatabase();
        // object_label_id is not among the content values, so the row id comes from the database;
        // SQLiteDatabase.insert returns -1 on failure, and the cast keeps it as -1.
        long newRowId = db.insert("object_labels", null, getContentValues(false));
        return (int) newRowId;
    }

    @Override
    public boolean update(Database DB) {
        boolean returnValue = true;
        try {
            // When no server id is cached, the stored one is read first, so the update below
            // writes it back rather than replacing server_id with an empty string.
            if (serverId.length() < 1) {
                serverId = getServerId(DB);
            }
            // The count of changed rows is ignored, so an objectLabelId of -1 matches nothing and
            // still returns true; only an exception gives false.
            DB.getWritableDatabase().update("object_labels", getContentValues(true), "object_label_id=?", new String[]{objectLabelId.toString()});
        } catch (Exception e) {
            returnValue = false;
            Log.e(TAG, "Update-object_labels : ", e);
        }
        return returnValue;
    }

    @Override
    public void setPrimaryKey(Integer pk) {
        objectLabelId = pk;
    }

    /**
     * Writes to objectUuid, the id of the labelled object, and leaves the label's own uuid field
     * as it is.
     */
    @Override
    public void setUUID(String UUID) {
        objectUuid = UUID;
    }

    public boolean exerciseExistsInFavorite(String exerciseId, Database DB) {
        // Unlike the lookup constructor, this requires deleted_on=0, so a favorite that was
        // soft-deleted counts as absent.
        String sql = "Select object_label_id from object_labels where object_uuid=? and deleted_on=0 and object_type='exercise' and label_type='favorite'";
        Cursor c = null;
        boolean exerciseExists = false;
        try {
            c = DB.getReadableDatabase().rawQuery(sql, new String[]{exerciseId});
            if (c.getCount() > 0) {
                exerciseExists = true;
            }

        } catch (Exception ex) {
            Log.e(TAG, "Exception to find exercise exists in favorite: ", ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return exerciseExists;
    }


    /**
     * Copies the row the cursor is on into object, so the caller must position the cursor first.
     * Only object_label_id is optional; every other column is read without a check, so the query
     * must select all of them.
     */
    public void toObject(Cursor c, DataObjectLabel object) {
        if (cIndex(c, "object_label_id") > -1) {
            object.setPrimaryKey(c.getInt(cIndex(c, "object_label_id")));
        }
        object.objectUuid = c.getString(cIndex(c, "object_uuid"));
        object.labelType = c.getString(cIndex(c, "label_type"));
        object.objectType = c.getString(cIndex(c, "object_type"));
        object.sortOrder = c.getInt(cIndex(c, "sort_order"));
        object.serverId = c.getString(cIndex(c, "server_id"));
        object.createdOn = new java.util.Date(c.getLong(cIndex(c, "created_on")));
        object.updatedOn = new Date(c.getLong(cIndex(c, "updated_on")));
        object.deletedOn = new java.util.Date(c.getLong(cIndex(c, "deleted_on")));

        // A deleted_on of 0 or less becomes null, replacing the Date built just above, so
        // deletedOn is null exactly for live rows.
        if (c.getLong(cIndex(c, "deleted_on")) <= 0) {
            object.deletedOn = null;
        } else {
            object.deletedOn = new java.util.Date(c.getLong(cIndex(c, "deleted_on")));
        }
        object.serverId = c.getString(cIndex(c, "server_id"));
        object.uuid = c.getString(cIndex(c, "uuid"));

        // server_id may be NULL in the table; it is turned into "" because update calls
        // serverId.length().
        if (object.serverId == null) {
            object.serverId = "";
        }
    }

    @Override
    public boolean deleteAllData(Database db) {
        boolean returnValue = true;
        // Removes every label row regardless of deleted_on; the result is false only if execSQL
        // throws.
        String sql = "delete  from object_labels";
        try {
            db.getWritableDatabase().execSQL(sql);
        } catch (Exception e) {
            returnValue = false;
            Log.e(TAG, String.format("Error occurred while deleting all data from the database (\"%s\")", sql), e);
        }
        return returnValue;
    }

    @Override
    public ArrayList<DataObjectLabel> getDataWithDateRange(Date fromDate, Date toDate, Database DB) {
        ArrayList<DataObjectLabel> returnValue = null;
        // Both bounds are exclusive, so a row whose updated_on equals fromDate or toDate is left
        // out. The result is null if the query throws and an empty list when nothing matches.
        String sql = "Select object_label_id,object_uuid,label_type,object_type,sort_order,created_on,updated_on, deleted_on,server_id, uuid from object_labels where (updated_on>? and updated_on<?)";
        double from = fromDate.getTime();
        double to = toDate.getTime();
        Cursor c = null;
        try {
            c = DB.getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(from), String.valueOf(to)});
            returnValue = new ArrayList<>();
            while (c.moveToNext()) {
                DataObjectLabel log = new DataObjectLabel();
                toObject(c, log);
                returnValue.add(log);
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

    public ContentValues getContentValues(boolean isUpdating) {
        ContentValues cp = new ContentValues();
        cp.put("label_type", labelType);
        cp.put("object_uuid", objectUuid);
        cp.put("object_type", objectType);
        cp.put("sort_order", sortOrder);
        cp.put("updated_on", updatedOn.getTime());
        if (deletedOn != null) {
            cp.put("deleted_on", deletedOn.getTime());
        } else {
            cp.put("deleted_on", 0);
        }

        cp.put("created_on", createdOn.getTime());
        cp.put("server_id", serverId);
        cp.put("uuid", uuid);
        return cp;
    }

    @Override
    public Date getDeletedOn() {
        return deletedOn;
    }

    @Override
    public String getServerId(Database DB) {
        // With no database, the cached serverId is returned as it is. Otherwise the stored
        // server_id for objectLabelId is read, giving "" when the row is missing, the column is
        // NULL or the query fails.
        String sId = "";
        if (DB == null) {
            sId = serverId;
        } else {
            String sql = "SELECT server_id from object_labels where object_label_id=?";
            Cursor c = null;
            try {
                c = DB.getReadableDatabase().rawQuery(sql, new String[]{objectLabelId.toString()});
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    sId = c.getString(cIndex(c, "server_id"));
                    if (sId == null) {
                        sId = "";
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "Exception to get server ID: ", ex);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        return sId;
    }
}
