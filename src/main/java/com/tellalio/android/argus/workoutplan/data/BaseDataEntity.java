/*
 * Abstract serializable base for data entities, with a helper that looks up a cursor column by
 * name.
 */
package com.tellalio.android.argus.workoutplan.data;

import android.database.Cursor;

import java.io.Serializable;

public abstract class BaseDataEntity implements IDataEntity, Serializable {

    public int cIndex(Cursor c, String columnName) {
        return c.getColumnIndex(columnName);
    }

}
