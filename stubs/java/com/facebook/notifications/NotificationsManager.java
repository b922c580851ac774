// Stand-in for com.facebook.notifications.NotificationsManager of Facebook's in-app notifications library (not served by any registry here).
package com.facebook.notifications;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Card pushes: a push whose data holds a card ({@value #KEY_CARD}, JSON, with an optional
 * "alert" object of "title" and "body") is shown as a system notification that opens the given
 * intent with the push attached. There is no card screen: presenting a card from that intent
 * only takes the push off it.
 */
public final class NotificationsManager {
    private static final String KEY_CARD = "fb_push_card";
    private static final String EXTRA_PUSH = "fb_push";

    private NotificationsManager() {
    }

    public static boolean canPresentCard(Bundle notificationBundle) {
        return notificationBundle != null && notificationBundle.containsKey(KEY_CARD);
    }

    public static void presentNotification(Context context, Bundle notificationBundle, Intent launchIntent) {
        CharSequence title = context.getApplicationInfo().loadLabel(context.getPackageManager());
        String body = null;
        try {
            JSONObject alert = new JSONObject(notificationBundle.getString(KEY_CARD)).optJSONObject("alert");
            if (alert != null) {
                title = alert.optString("title", title.toString());
                body = alert.optString("body", null);
            }
        } catch (JSONException | NullPointerException e) {
            android.util.Log.w("NotificationsManager", "Card push without a readable card", e);
        }
        int id = (int) System.currentTimeMillis();
        Intent intent = new Intent(launchIntent).putExtra(EXTRA_PUSH, notificationBundle);
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, builder.build());
    }

    /** True if the activity was opened from a card notification; the push is then taken off its intent. */
    public static boolean presentCardFromNotification(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent == null || !intent.hasExtra(EXTRA_PUSH)) {
            return false;
        }
        intent.removeExtra(EXTRA_PUSH);
        return true;
    }

    /** False: no card screen is ever opened for a result. */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
