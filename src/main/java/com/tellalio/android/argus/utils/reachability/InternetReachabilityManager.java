/*
 * Checks connectivity through the application context's ConnectivityManager. When an observer is
 * added, it registers one connectivity-change receiver that re-runs isOnline and pushes the result
 * through a shared observable. The observable notifies only when the state differs from the last
 * one it sent, so repeated broadcasts with the same result reach observers once.
 */
package com.tellalio.android.argus.utils.reachability;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tellalio.android.argus.utils.ApplicationContextProvider;

import java.util.Observable;
import java.util.Observer;

/**
 * Tells whether the device is online, and notifies observers (with a Boolean) when that changes.
 */
public final class InternetReachabilityManager {

    private static final ReachabilityObservable OBSERVABLE = new ReachabilityObservable();

    private static Context sRegisteredContext;

    private InternetReachabilityManager() {
    }

    public static boolean isOnline() {
        final Context context = ApplicationContextProvider.getApplicationContext();

        // Without an application context the device is reported offline.
        if (context == null) {
            return false;
        }
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static synchronized void addObserver(Observer observer) {
        registerReceiverIfNeeded();
        OBSERVABLE.addObserver(observer);
    }

    public static synchronized void deleteObserver(Observer observer) {
        OBSERVABLE.deleteObserver(observer);
    }

    private static void registerReceiverIfNeeded() {
        final Context context = ApplicationContextProvider.getApplicationContext();

        // Registers at most once per application context; if none is available yet, a later
        // addObserver call tries again.
        if (context == null || context == sRegisteredContext) {
            return;
        }
        sRegisteredContext = context;
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                OBSERVABLE.notifyState(isOnline());
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static final class ReachabilityObservable extends Observable {
        private Boolean mLastState;

        synchronized void notifyState(boolean online) {
            // The first state always goes out because mLastState starts null; after that, only
            // flips between online and offline are passed on.
            if (mLastState == null || mLastState != online) {
                mLastState = online;
                setChanged();
                notifyObservers(online);
            }
        }
    }
}
