/*
 * Builds and posts one ongoing, low-priority notification under the id the caller passes in.
 * Today's step count is read from the step counter service's shared preferences each time a
 * notification is built, so posting again refreshes the number. The channel is created once in the
 * constructor on API 26 and up, before any notification can use it. Because every post uses the
 * same id, each new one replaces the previous one.
 */
package com.tellalio.android.argus.tracking.steps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.deeplink.ParseDeepLinkActivity;

/**
 * The step counter's ongoing notification: today's steps and the step source, or that counting
 * is off. Tapping it opens the timeline.
 */
class ArgusNotificationManager {
    /**
     * Notifications built here always use this channel id; on API 26 and up the channel made in
     * the constructor gives them low importance.
     */
    private static final String CHANNEL_ID = "step_counter";

    private final Context mContext;
    private final int mNotificationId;
    private final NotificationManager mNotificationManager;

    ArgusNotificationManager(@NonNull final Context context, final int notificationId) {
        mContext = context.getApplicationContext();
        mNotificationId = notificationId;
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; below that the builder's priority is what counts. A
        // missing NotificationManager skips channel creation, and posting is skipped for the same
        // reason.
        if (Build.VERSION.SDK_INT >= 26 && mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    mContext.getString(R.string.step_counter_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * @param enabled    whether steps are being counted
     * @param methodName the name of the step source
     */
    Notification buildForegroundNotification(final boolean enabled, final String methodName) {
        final Intent intent = new Intent(mContext, ParseDeepLinkActivity.class);
        intent.setData(DeepLinkUtils.URI_MY_ACTIVITY);
        // Read fresh on every build; 0 when the service has never stored a count.
        final int steps = mContext.getSharedPreferences(StepCounterService.SHARED_PREF_NAME, Context.MODE_PRIVATE)
                .getInt(StepCounterService.STEPS_TODAY_COUNT_KEY, 0);
        // Being ongoing keeps it from being swiped away, and alerting only once keeps later
        // updates from sounding or vibrating again.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_argus)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        if (enabled) {
            // The plural form is chosen by steps and steps is also formatted into it, so 1 and
            // 1200 get different wording.
            builder.setContentTitle(mContext.getResources().getQuantityString(R.plurals.step_counter_notification_steps, steps, steps))
                    .setContentText(mContext.getString(R.string.step_counter_notification_method, methodName));
        } else {
            // With counting off only a title is set; methodName is not shown.
            builder.setContentTitle(mContext.getString(R.string.step_counter_notification_disabled));
        }
        return builder.build();
    }

    /** Shows the notification of a running step counter, with today's steps. */
    void showActiveStepsNotification(final String methodName) {
        showStepsNotification(true, methodName);
    }

    void showStepsNotification(final boolean enabled, final String methodName) {
        if (mNotificationManager != null) {
            // Without a NotificationManager nothing is posted.
            mNotificationManager.notify(mNotificationId, buildForegroundNotification(enabled, methodName));
        }
    }
}
