/*
 * Returns a table's column names without reading any rows.
 */
package com.tellalio.android.argus.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Database helpers.
 */
public final class DatabaseUtils {

    private DatabaseUtils() {
    }

    /**
     * @return the names of the table's columns.
     */
    public static String[] getColumnNames(SQLiteDatabase database, String table) {
        // The limit "0" yields no rows, but the cursor still carries the columns; the finally
        // closes it even if reading them throws.
        final Cursor cursor = database.query(table, null, null, null, null, null, null, "0");
        try {
            return cursor.getColumnNames();
        } finally {
            cursor.close();
        }
    }
}
