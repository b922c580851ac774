/*
 * Broadcasts app-wide events as Intents that carry only an action string through
 * LocalBroadcastManager, so they stay inside this app's process. Receivers register for the action
 * constants. Each public method picks an action and goes through sendIntent, which drops the event
 * when the context is null.
 */
package com.tellalio.android;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class TellalioEventBus {
    public final static String CHECKIN_REFRESH_NEEDED = "checkin";
    public final static String CHECKIN_LOAD_FINISHED = "checkinLoadFinished";
    public final static String PROFILE_UPDATED = "profileUpdated";
    private static final String TAG = TellalioEventBus.class.getSimpleName();

    public static void settingsDownloaded(final Context context){
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one. The broadcast is sent 4000 ms later on that thread.
        final Handler handler = new Handler();
        handler.postDelayed(() -> {
            sendIntent("settingsDownloadedEvent", context);
        },4000);
    }

    public static void checkinSyncRequired (Context context) {
        sendIntent(CHECKIN_REFRESH_NEEDED, context);
    }

    public static void initialCheckinLoadFinished (Context context) {
        sendIntent(CHECKIN_LOAD_FINISHED, context);
    }

    private static void sendIntent(String action, Context context){
        if (context != null) {
            Intent intent = new Intent();
            intent.setAction(action);
            Log.d(TAG, "sendIntent: " + action);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    public static void profileUpdated (Context context) {
        sendIntent(PROFILE_UPDATED, context);
    }
}
