package com.tellalio.android.argus.main_menu;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Knows when interstitial ads were last shown. Each interstitial controller keeps the time of its
 * last impression under "InterstitialLastShown" in its own preferences.
 */
public class BasicInterstitialAdController {

    private static final String KEY_INTERSTITIAL_LAST_SHOWN = "InterstitialLastShown";
    /** The preferences of the app's interstitial placements (sleep, GPS and heart rate screens). */
    private static final String[] INTERSTITIAL_PREFERENCES = {
            "SLEEP_TIME_INTERSTITIAL_PREFERENCE",
            "GPS_INTERSTITIAL_PREFERENCE",
            "HEARTRATE_INTERSTITIAL_PREFERENCE"
    };

    protected Context mContext;

    public BasicInterstitialAdController(Context context) {
        mContext = context;
    }

    /**
     * @return the time (ms) an interstitial was last shown by the controller with these
     * preferences, 0 if never
     */
    public long getInterstitialLastShown(SharedPreferences preferences) {
        return preferences.getLong(KEY_INTERSTITIAL_LAST_SHOWN, 0L);
    }

    /**
     * @return the time (ms) any interstitial of the app was last shown, 0 if never
     */
    public long getLastIntestitialAdShownTimestamp() {
        long last = 0L;
        // Keeps the maximum starting from 0. For example, stored times of 1000 and 5000 give 5000.
        // A placement not listed here is never counted.
        for (String name : INTERSTITIAL_PREFERENCES) {
            last = Math.max(last, getInterstitialLastShown(mContext.getSharedPreferences(name, Context.MODE_PRIVATE)));
        }
        // 0 only if no listed placement has stored a time.
        return last;
    }
}
