/*
 * Binds to CheckInsSyncService through the application context and hands the service object to a
 * single listener once connected. connect answers at once from the cached reference if there is
 * one; otherwise it stores the callback and starts a bind. The connection callback then reads the
 * service out of the returned binder, which must be a CheckInsSyncServiceBinder, and calls the
 * listener. After a disconnect it binds again, and unbindService clears the cached references.
 */
package com.tellalio.android.argus.check_ins.sync;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.tellalio.android.argus.utils.Log;

public class CheckinsSyncServiceConnectionHelper {
    private final Context context;
    private static final String LOG_TAG = "TAG";

    private CheckInsSyncService mCheckInsSyncService;
    private ServiceConnection mServiceConnection;
    private CheckInsSyncServiceBinder mSyncServiceBinder;



    //Helps to work with services independent from activities and other stuff.
    //you will get a call when service is ready.
    public interface  OnServiceReadyListener {
        void onServiceReady(CheckInsSyncService checkInsSyncService);
    }

    /**
     * Only one listener is kept: a second connect before the first bind completes replaces the
     * first callback, which then never fires.
     */
    private OnServiceReadyListener listener;

    public CheckinsSyncServiceConnectionHelper(Context context) {
        this.context = context;
        mServiceConnection = new ServiceConnectionImplementation();
    }

    public void connect(OnServiceReadyListener callback) {
        //Check if we already have a reference
        if (mCheckInsSyncService != null) {
            callback.onServiceReady(mCheckInsSyncService);
        } else {
            setOnServiceReadyListener(callback);
            bindService();
        }
    }


    public void setOnServiceReadyListener(OnServiceReadyListener listener) {
        this.listener = listener;
    }

    public void bindService() {
        // Binding via the application context ties the binding to the application rather than to
        // the passed context; BIND_AUTO_CREATE starts the service if it is not already running.
        context.getApplicationContext().bindService(new Intent(context, CheckInsSyncService.class), mServiceConnection, Context.BIND_ADJUST_WITH_ACTIVITY
                | Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
    }

    public void unbindService() {
        context.getApplicationContext().unbindService(mServiceConnection);

        mCheckInsSyncService = null;
        mSyncServiceBinder = null;
    }

    private class ServiceConnectionImplementation implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(LOG_TAG, "ServiceConnection.onServiceConnected(ComponentName, IBinder)");

            if (mServiceConnection != null) {
                // The cast holds only for a binder in the same process; a proxy from another
                // process would throw ClassCastException.
                mSyncServiceBinder = (CheckInsSyncServiceBinder)service;
                // getService can return null if the service has been collected, and that null is
                // cached and passed to the listener.
                final CheckInsSyncService syncService = ((CheckInsSyncServiceBinder)service).getService();
                mCheckInsSyncService = syncService;

                if (listener != null) {
                    listener.onServiceReady(mCheckInsSyncService);
                }

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(LOG_TAG, "ServiceConnection.onServiceDisconnected(ComponentName)");

            mSyncServiceBinder = null;
            mCheckInsSyncService = null;

            // Rebinding after a disconnect means onServiceConnected, and so the stored listener,
            // fires again when the service comes back.
            if (mServiceConnection != null) {
                bindService();
            }
        }
    }


}
