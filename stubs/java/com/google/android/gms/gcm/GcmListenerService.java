// Stand-in for com.google.android.gms.gcm.GcmListenerService of play-services-gcm (not served by any registry here).
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Base of a push receiver. A message reaches it as an Intent started at the service (from a
 * test, or a run: "com.google.android.c2dm.intent.RECEIVE" with the data as extras and the
 * sender in the extra "from"); it is handed to {@link #onMessageReceived} with the sender taken
 * out of the data.
 */
public abstract class GcmListenerService extends Service {
    private static final String EXTRA_FROM = "from";

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null) {
                Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
                String from = data.getString(EXTRA_FROM);
                data.remove(EXTRA_FROM);
                onMessageReceived(from, data);
            }
        } finally {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
