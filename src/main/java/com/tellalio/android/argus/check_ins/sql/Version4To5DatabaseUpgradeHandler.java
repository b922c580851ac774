package com.tellalio.android.argus.check_ins.sql;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tellalio.android.argus.utils.Log;

/**
 * Database upgrade version 4 to 5: adds the groupRemoteId column to the check ins table.
 */
public class Version4To5DatabaseUpgradeHandler implements DatabaseUpgradeHandler {
    private static final String LOG_TAG = Version4To5DatabaseUpgradeHandler.class.getSimpleName();

    @Override
    public synchronized void upgradeDatabase(SQLiteDatabase sqLiteDatabase) {
        Log.v(LOG_TAG, "Beginning database upgrade from version 4 to 5");

        long nanos = System.nanoTime();

        // Running the upgrade twice must not fail on a duplicate column; the check comes before
        // the try, so the finally block only ends a transaction that was begun.
        if(columnExists(sqLiteDatabase, "check_ins", "groupRemoteId"))
            return; // database is already upgraded

        try {
            sqLiteDatabase.beginTransaction();

            Class<?> type = CheckInsDatabaseHelper.MAIN_PROPERTIES_TYPES_MAP.get("groupRemoteId");
            String sqlType = CheckInsDatabaseHelper.SQL_TYPE_TO_STRING.get(CheckInsDatabaseHelper.CLASS_TO_SQL_TYPE.get(type));
            String sql = "ALTER TABLE check_ins ADD COLUMN groupRemoteId " + sqlType;

            sqLiteDatabase.execSQL(sql);

            sqLiteDatabase.setTransactionSuccessful();
        }
        catch(Throwable t) {
            Log.e(LOG_TAG, "Error while attempting to upgrade the database from version 4 to 5", t);
        }
        finally {
            sqLiteDatabase.endTransaction();
        }

        nanos = System.nanoTime() - nanos;
        Log.v(LOG_TAG, "Finished database upgrade from version 4 to 5 in " + nanos / 1000000.0d + " [ms]");
    }

    public boolean columnExists(SQLiteDatabase sqLiteDatabase, String tableName, String columnName) {
        Cursor cursor = sqLiteDatabase.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        if(cursor != null) {
            while(cursor.moveToNext()) {
                String currentColumnName = cursor.getString(cursor.getColumnIndex("name"));
                if(columnName.equalsIgnoreCase(currentColumnName))
                    return true;
            }
        }
        return false;
    }
}
