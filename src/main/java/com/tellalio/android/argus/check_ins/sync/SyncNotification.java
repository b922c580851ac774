/*
 * Keeps a single low-importance notification showing how many check-ins are still waiting to sync.
 * Each update call either cancels it or posts it under one fixed id. It cancels when the count is
 * zero or the secret setting is off, so repeated posts replace the shown notification instead of
 * stacking.
 */
package com.tellalio.android.argus.check_ins.sync;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.secret_settings.SecretSettingsPreferences;

/**
 * The developers' sync notification (secret settings, off unless turned on): how many check-ins
 * the sync service still has to send; it goes away when none is left.
 */
final class SyncNotification {
    private static final String CHANNEL_ID = "check_ins_sync";
    /**
     * The fixed id is what lets notify replace the previous count and cancel remove it.
     */
    private static final int NOTIFICATION_ID = 0x5c1;

    private SyncNotification() {
    }

    static void update(final Context context, final int pendingCount) {
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        // The setting is read on every call, so turning it off removes the notification at the
        // next update.
        if (pendingCount == 0 || !SecretSettingsPreferences.getInstance(context).isSyncNotificationEnabled()) {
            manager.cancel(NOTIFICATION_ID);
            return;
        }
        // Channels exist only from API 26; the channel is created before every post there, since
        // notify needs it.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.secret_settings_sync_notification), NotificationManager.IMPORTANCE_LOW));
        }
        // setOnlyAlertOnce keeps later count changes from alerting again while the notification is
        // still shown.
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_argus)
                .setOnlyAlertOnce(true)
                .setContentTitle(context.getString(R.string.secret_settings_sync_notification))
                .setContentText(context.getString(R.string.secret_settings_sync_notification_pending, pendingCount))
                .build());
    }
}
