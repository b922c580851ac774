/*
 * Decides whether app settings are due for syncing by keeping the time of the last sync in shared
 * preferences and comparing its age against a one-day threshold.
 */
package com.tellalio.android.argus.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SyncHelper {
    /**
     * 1000 ms × 60 × 60 × 24 = 86,400,000 ms, one day.
     */
    private static final long APP_SETTINGS_TIME_TRESHOLD = 1000L * 60 * 60 * 24;
    private static final String APP_SETTINGS_LAST_SYNCED = "appSettingsLastSynced";
    private static final String PREFS_NAME = "prefsName";

    private final SharedPreferences prefs;

    public SyncHelper(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public boolean shouldSyncAppSettings() {
        long now = System.currentTimeMillis();
        // A missing key reads as 0, so settings that have never been synced are always due.
        long lastSaveTime = prefs.getLong(APP_SETTINGS_LAST_SYNCED, 0);

        return now - lastSaveTime > APP_SETTINGS_TIME_TRESHOLD;
    }

    public void setAppSettingsSynced() {
        // apply() writes to disk asynchronously, but the new value is visible in memory right away
        // to shouldSyncAppSettings.
        prefs.edit().putLong(APP_SETTINGS_LAST_SYNCED, System.currentTimeMillis()).apply();
    }

    public static SyncHelper newInstance(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return new SyncHelper(preferences);
    }

}
