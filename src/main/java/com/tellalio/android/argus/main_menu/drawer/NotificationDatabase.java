/*
 * Persists a single value, the time the notification drawer was last closed, in a private
 * SharedPreferences file, through one lazily created shared instance. open must be called with a
 * Context before reads and writes take effect. Before open or after close, writes are dropped with
 * a warning and reads return the epoch default of 0, so every notification counts as newer.
 */
package com.tellalio.android.argus.main_menu.drawer;

import android.content.Context;
import android.content.SharedPreferences;

import com.tellalio.android.argus.utils.Log;

import java.util.Date;

public class NotificationDatabase {

    private static final String LOG_TAG = NotificationDatabase.class.getSimpleName();
    private static final String NOTIFICATION_SHARED_PREFERENCES = "NOTIFICATION_SHARED_PREFERENCES";
    private static final String NOTIFICATION_DRAWER_CLOSE_TIMESTAMP = "NOTIFICATION_DRAWER_CLOSE_TIMESTAMP";
    /**
     * Epoch zero, in milliseconds.
     */
    private static final long DEFAULT_DATE_TIMESTAMP = new Date(0L).getTime();

    private SharedPreferences sharedPreferences;
    private static NotificationDatabase notificationDatabase;

    /**
     * Created on first call; every caller shares this instance and its open/closed state.
     */
    public static NotificationDatabase getInstance() {
        if (notificationDatabase == null) {
            notificationDatabase = new NotificationDatabase();
        }

        return notificationDatabase;
    }

    public void open(Context context) {
        sharedPreferences = context.getSharedPreferences(NOTIFICATION_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    public void close() {
        sharedPreferences = null;
    }

    public void updateTimestamp(long newValue) {
        if (sharedPreferences != null) {
            Log.d(LOG_TAG, "Putting new timestamp into NotificationDatabase: " + newValue);
            // apply queues the write without blocking, while later reads through this
            // SharedPreferences see the new value.
            sharedPreferences.edit().putLong(NOTIFICATION_DRAWER_CLOSE_TIMESTAMP, newValue).apply();
        } else {
            Log.w(LOG_TAG, "SharedPreferences is null! Unable to save new timestamp! : " + newValue);
        }
    }

    public long getTimestamp() {
        long timestamp;
        if (sharedPreferences != null) {
            timestamp = sharedPreferences.getLong(NOTIFICATION_DRAWER_CLOSE_TIMESTAMP, DEFAULT_DATE_TIMESTAMP);
            Log.d(LOG_TAG, "Reading new timestamp from NotificationDatabase: " + timestamp);
        } else {
            timestamp = DEFAULT_DATE_TIMESTAMP;
            Log.w(LOG_TAG, "SharedPreferences is null! Unable to read timestamp! Returning: " + timestamp);
        }

        return timestamp;
    }
}
