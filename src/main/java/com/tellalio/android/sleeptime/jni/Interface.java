/*
 * Loads the native sleep-algorithm library at most once per process.
 */
package com.tellalio.android.sleeptime.jni;

public class Interface {
    public static boolean isLoaded = false;

    /*
     * Loads "libsleep-algorithm.so" once
     */
    public static synchronized void load() {
        if (!isLoaded) {
            System.loadLibrary("sleep-algorithm");
            // The flag is set only after loadLibrary returns, so a failed load throws and leaves
            // it false, and a later call tries again.
            isLoaded = true;
        }
    }
}
