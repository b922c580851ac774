/*
 * Re-sanitizes stored sleep report check-ins: it reads every check_ins row whose type is
 * sleepreport, newest day first, and passes each one through SleepTimeCheckInSanitizer. Only
 * check-ins the sanitizer replaced are written back, all through the update operation inside one
 * transaction. The read cursor is closed before writing, and the outer finally closes it if an
 * exception interrupts the work. The elapsed time is logged in milliseconds.
 */
package com.tellalio.android.argus.check_ins.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.sanitizers.SleepTimeCheckInSanitizer;
import com.tellalio.android.argus.utils.DatabaseUtils;
import com.tellalio.android.argus.utils.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Database upgrade version 1 to 2: re-sanitizes the stored sleep report check ins.
 */
public class Version1To2DatabaseUpgradeHandler implements DatabaseUpgradeHandler {
    private static final String LOG_TAG = "Version1To2DatabaseUpgradeHandler";

    /**
     * Method-level synchronization serializes upgrades that go through this handler and its one
     * sanitizer instance.
     */
    private final SleepTimeCheckInSanitizer mSleepTimeCheckInSanitizer = new SleepTimeCheckInSanitizer();

    @Override
    public synchronized void upgradeDatabase(SQLiteDatabase sqLiteDatabase) {
        Log.v(LOG_TAG, "Beginning database upgrade from version 1 to 2");

        long nanos = System.nanoTime();
        CheckInsCursor cursor = null;

        try {
            sqLiteDatabase.beginTransaction();
            try {
                StringBuilder selection = new StringBuilder();
                List<String> selectionArgs = new ArrayList<>(2);

                selection.append("type").append("=?");
                selectionArgs.add("sleepreport");

                // All columns currently present in the table are selected, so the cursor reads
                // whatever schema version 1 has.
                String[] columns = DatabaseUtils.getColumnNames(sqLiteDatabase, "check_ins");
                String[] args = new String[selectionArgs.size()];
                selectionArgs.toArray(args);

                // The query runs inside a transaction that is committed right away; rows are then
                // read through CheckInsCursor.
                final Cursor rawCursor = sqLiteDatabase.query("check_ins",
                        columns, selection.toString(), args, null, null,
                        "__timestamp_in_days DESC, timestamp DESC",
                        null);

                sqLiteDatabase.setTransactionSuccessful();

                cursor = new CheckInsCursor(rawCursor);
            } finally {
                sqLiteDatabase.endTransaction();
            }

            int count = cursor.getCount();
            if (count > 0) {
                List<ICheckIn> sanitizedList = new LinkedList<>();
                for (int i = 0; i < count; i++) {
                    CheckIn checkIn = cursor.getObjectAtPosition(i);
                    ICheckIn sanitizedCheckIn = mSleepTimeCheckInSanitizer.sanitizeCheckIn(checkIn);

                    // Reference comparison: a changed check-in is one for which the sanitizer
                    // returned a different object, and the same instance means no change.
                    if (sanitizedCheckIn != checkIn) {
                        sanitizedList.add(sanitizedCheckIn);
                    }
                }

                // close the cursor right away
                if (!cursor.isClosed()) {
                    // Nulling the reference keeps the outer finally from closing the cursor a
                    // second time.
                    cursor.close();
                    cursor = null;
                }

                if (!sanitizedList.isEmpty()) {
                    CheckInsDatabase.UpdateSQLOperation operation = new CheckInsDatabase.UpdateSQLOperation();

                    try {
                        sqLiteDatabase.beginTransaction();

                        for (ICheckIn checkIn : sanitizedList) {
                            final ContentValues contentValues = CheckInsDatabase.extractContentValues(checkIn);

                            // A failing row is logged and skipped; the transaction is still marked
                            // successful, so the other updates commit.
                            try {
                                operation.execute(sqLiteDatabase, contentValues);
                            } catch (SQLException e) {
                                Log.e(LOG_TAG, "Could not insert record!\n" + contentValues, e);
                            }
                        }

                        sqLiteDatabase.setTransactionSuccessful();
                    } finally {
                        sqLiteDatabase.endTransaction();
                    }
                }
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // Nanoseconds become milliseconds; e.g. 2,500,000 ns is logged as 2.5 [ms].
        nanos = System.nanoTime() - nanos;
        Log.v(LOG_TAG, "Finished database upgrade from version 1 to 2 in " + nanos / 1000000.0d + " [ms]");
    }
}
