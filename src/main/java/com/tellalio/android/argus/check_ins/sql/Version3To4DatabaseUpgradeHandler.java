/*
 * Adds a privacy column to check_ins inside a transaction, taking its SQL type from the
 * property-type maps of CheckInsDatabaseHelper. Any error is logged and swallowed, so the
 * transaction ends without a commit and the upgrade continues.
 */
package com.tellalio.android.argus.check_ins.sql;

import android.database.sqlite.SQLiteDatabase;

import com.tellalio.android.argus.utils.Log;

/**
 * Database upgrade version 3 to 4: adds the privacy column to the check ins table.
 */
public class Version3To4DatabaseUpgradeHandler implements DatabaseUpgradeHandler {
    private static final String LOG_TAG = Version3To4DatabaseUpgradeHandler.class.getSimpleName();

    @Override
    public synchronized void upgradeDatabase(SQLiteDatabase sqLiteDatabase) {
        Log.v(LOG_TAG, "Beginning database upgrade from version 3 to 4");

        long nanos = System.nanoTime();

        try {
            sqLiteDatabase.beginTransaction();

            // The type is resolved in three steps: property name to Java class, Java class to SQL
            // type, SQL type to its SQL name string.
            Class<?> type = CheckInsDatabaseHelper.MAIN_PROPERTIES_TYPES_MAP.get("privacy");
            String sqlType = CheckInsDatabaseHelper.SQL_TYPE_TO_STRING.get(CheckInsDatabaseHelper.CLASS_TO_SQL_TYPE.get(type));
            String sql = "ALTER TABLE check_ins ADD COLUMN privacy " + sqlType;

            sqLiteDatabase.execSQL(sql);

            sqLiteDatabase.setTransactionSuccessful();
        }
        catch(Throwable t) {
            // Because setTransactionSuccessful is skipped on error, endTransaction rolls the
            // change back.
            Log.e(LOG_TAG, "Error while attempting to upgrade the database from version 3 to 4", t);
        }
        finally {
            sqLiteDatabase.endTransaction();
        }

        nanos = System.nanoTime() - nanos;
        Log.v(LOG_TAG, "Finished database upgrade from version 3 to 4 in " + nanos / 1000000.0d + " [ms]");
    }
}
