/*
 * Handles the broadcasts fired when a notification built by MyGcmListenerService is tapped or
 * dismissed. It first updates the notification records kept in the shared GcmNotifications
 * preferences. If the id is the social summary's, the whole summary state is cleared; otherwise
 * the id is dropped from the stored list of other notification ids. Only on a tap does it then
 * open the deep link, or the launcher screen when the intent has no URI.
 */
package com.tellalio.android.argus.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.tellalio.android.argus.deeplink.ParseDeepLinkActivity;
import com.tellalio.android.argus.main_menu.LaunchHelper;
import com.tellalio.android.argus.utils.Log;

import java.util.LinkedList;

/**
 * Implementation of the listener for the click/cancel action of the android's notifications that originated from
 * GCM push notifications.
 */
public class GcmOnNotificationActionReceiver extends BroadcastReceiver {

    /**
     * Intent action used for appointing that the notification was clicked on.
     */
    public final static String ACTION_NOTIFICATION_CLICKED = "com.tellalio.android.argus.NotificationClicked";

    /**
     * Intent action used for appointing that the notification was cancelled.
     */
    public final static String ACTION_NOTIFICATION_CANCELLED = "com.tellalio.android.argus.NotificationCancelled";

    /**
     * Key for "extras" bundle under which notification id is stored.
     */
    public final static String EXTRA_NOTIFICATION_ID = "notification_id";

    private final static String LOG_TAG = "GcmOnNotificationActionReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent!=null) {
            // This must be the same private store and keys that MyGcmListenerService writes, or
            // the bookkeeping below reads nothing.
            SharedPreferences sharedPreferences = context.getSharedPreferences(MyGcmListenerService.SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);

            int socialNotificationId = sharedPreferences.getInt(
                MyGcmListenerService.SHARED_PREFERENCES_KEY_SOCIAL_MESSAGES_ID, 0);

            // A missing extra gives -1 and the stored default is 0, so an intent without an id
            // never matches the social id; it falls to the else branch, where removing -1 changes
            // nothing.
            int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);

            if(socialNotificationId==notificationId) {
                // Clears the summary's lines, count and id together, so the next social push
                // starts a fresh summary under a new id.
                sharedPreferences.edit()
                    .remove(MyGcmListenerService.SHARED_PREFERENCES_KEY_NEW_SOCIAL_MESSAGES)
                    .remove(MyGcmListenerService.SHARED_PREFERENCES_KEY_NEW_SOCIAL_MESSAGES_COUNT)
                    .remove(MyGcmListenerService.SHARED_PREFERENCES_KEY_SOCIAL_MESSAGES_ID)
                    .apply();
            } else {
                LinkedList<Integer> integers = new LinkedList<>();
                MyGcmListenerService.getIntArrayIntoListFromSharedPreferences(sharedPreferences,
                    MyGcmListenerService.SHARED_PREFERENCES_KEY_OTHER_NOTIFICATIONS_IDS, integers);

                // The cast selects List.remove(Object), which deletes the first element equal to
                // the id; remove(int) would treat the id as an index.
                integers.remove((Integer)notificationId);

                SharedPreferences.Editor editor = sharedPreferences.edit();
                MyGcmListenerService.putListAsIntArrayIntoSharedPreference(editor,
                    MyGcmListenerService.SHARED_PREFERENCES_KEY_OTHER_NOTIFICATIONS_IDS, integers);
                editor.apply();
            }

            // A cancel broadcast ends after the bookkeeping above, and only a click opens a
            // screen.
            if(ACTION_NOTIFICATION_CLICKED.equals(intent.getAction())) {
                Uri uri = intent.getData();
                if(uri!=null) {
                    Intent deepLinkIntent = new Intent(context, ParseDeepLinkActivity.class);
                    deepLinkIntent.setData(intent.getData());
                    // Starting an activity from a receiver's context requires a new task.
                    deepLinkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(deepLinkIntent);
                } else {
                    //we always should have the data...(it's probably a bug if we don't) lets give the user where to go
                    Log.w(LOG_TAG, "Notification without data received... Launching MainActivity instead of DeepLinkActivity!");
                    Intent deepLinkIntent = new Intent(context, LaunchHelper.getLauncherClass());
                    deepLinkIntent.setData(intent.getData());
                    // CLEAR_TOP with SINGLE_TOP brings an existing launcher activity forward with
                    // this intent instead of stacking a second copy.
                    deepLinkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(deepLinkIntent);
                }

                // This logs only when the intent carries a bundle under the "push" extra;
                // otherwise it does nothing.
                FacebookCampaignHelper.logPushNotificationOpened(intent, context);
            }
        }
    }
}
