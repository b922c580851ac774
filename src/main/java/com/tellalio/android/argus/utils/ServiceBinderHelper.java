/*
 * Binds to the check-ins sync service through the application context and hands the service
 * instance to a caller-supplied callback once the binding is up. connect() stores a fresh
 * ServiceConnectionImplementation and binds with it, and disconnect() unbinds that stored
 * connection, then puts back the no-op NULL connection and clears the connected flag. The
 * serviceConnected flag is shared between the helper and its inner connection class, and a lost
 * connection clears it and notifies the disconnect callback.
 */
package com.tellalio.android.argus.utils;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncServiceBinder;

public class ServiceBinderHelper {
    private static final String LOG_TAG = "ServiceBinderHelper";

    /**
     * No-op placeholder so serviceConnection is never null before connect() or after disconnect().
     */
    private static final ServiceConnection NULL = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };
    private boolean serviceConnected;
    private ServiceConnection serviceConnection = NULL;
    private final Context applicationContext;
    private final OnServiceConnectedCallback connectedCallback;
    private final OnServiceDisconnectedCallback dcCallback;

    /**
     * Constructor with callback param that will be triggered when service connected.
     * @param connectedCallback callback that will be triggered after service connected
     */
    public ServiceBinderHelper(OnServiceConnectedCallback<CheckInsSyncService> connectedCallback) {
        // Falls back to the shared no-op disconnect callback, so callers need no disconnect
        // listener.
        this(connectedCallback, OnServiceDisconnectedCallback.NULL);
    }

    public ServiceBinderHelper(OnServiceConnectedCallback connectedCallback, OnServiceDisconnectedCallback dcCallback) {
        this.serviceConnected = false;
        this.connectedCallback = connectedCallback;
        this.dcCallback = dcCallback;
        // Binding and unbinding both go through this one context, so connect() and disconnect()
        // always pair on the same context.
        applicationContext = ApplicationContextProvider.getApplicationContext();
    }

    /**
     * Establishes connection with service.
     */
    public void connect() {
        // disconnect() unbinds whichever connection object is stored here, so the two calls work
        // as a pair.
        serviceConnection = new ServiceConnectionImplementation();
        // BIND_AUTO_CREATE starts the service if it is not already running; the other two flags
        // raise the service's importance relative to this client.
        int bindFlags = Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT | Context.BIND_IMPORTANT;
        applicationContext.bindService(new Intent(applicationContext, CheckInsSyncService.class), serviceConnection, bindFlags);
    }

    /**
     * Disconnects from service.
     * Should be called before {@link ServiceBinderHelper} object's lost of scope.
     */
    public void disconnect() {
        // The stored connection must be unbound before it is swapped for NULL, or the real binding
        // would lose its handle.
        applicationContext.unbindService(serviceConnection);
        serviceConnection = NULL;
        serviceConnected = false;
    }

    private class ServiceConnectionImplementation implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(LOG_TAG, "ServiceConnection.onServiceConnected(ComponentName, IBinder)");
            // The flag limits the callback to one call until onServiceDisconnected or disconnect resets it.
            if (!serviceConnected) {
                serviceConnected = true;
                // The cast requires the service's binder to be a CheckInsSyncServiceBinder; any
                // other binder throws ClassCastException here.
                CheckInsSyncServiceBinder binder = (CheckInsSyncServiceBinder) service;
                CheckInsSyncService syncService = binder.getService();
                connectedCallback.onServiceConnected(syncService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d(LOG_TAG, "ServiceConnection.onServiceDisconnected(ComponentName)");
            // Clearing the flag lets a later reconnection invoke the connected callback again.
            serviceConnected = false;
            dcCallback.onServiceDisconnected();
        }
    }

    public interface OnServiceConnectedCallback<T extends Service> {
        void onServiceConnected(T service);
    }

    public interface OnServiceDisconnectedCallback {
        OnServiceDisconnectedCallback NULL = () -> {

        };

        void onServiceDisconnected();
    }
}
