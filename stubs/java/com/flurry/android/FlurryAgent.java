// Stand-in for com.flurry.android.FlurryAgent of the Flurry analytics SDK (not served by any registry here).
package com.flurry.android;

import android.util.Log;

/**
 * Analytics events go to the log only; nothing is sent anywhere.
 */
public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void logEvent(String eventId) {
        Log.d(TAG, "event: " + eventId);
    }
}
