/*
 * Runs commands on the main thread's looper after a delay, and cancel drops any of them still
 * waiting.
 */
package com.tellalio.android.argus.utils;

import android.os.Handler;
import android.os.Looper;

public class MainThreadExecutorService {

    private final Handler handler;

    public MainThreadExecutorService() {
        handler = new Handler(Looper.getMainLooper());
    }

    public void scheduleAtFixedRate(Runnable command, long milisecondsDelay) {
        // Posts the command once, so it runs a single time after the delay unless cancel comes
        // first.
        handler.postDelayed(command, milisecondsDelay);
    }

    public void cancel() {
        // A null token removes every callback and message still queued on this handler.
        handler.removeCallbacksAndMessages(null);
    }
}
