/*
 * Loads the native "sleep-algorithm" library when the class initializes, then exposes one native
 * method that maps a double array to another.
 */
package com.tellalio.android.instantheartrate.jni;

public class HRInterface {
    static {
        System.loadLibrary("sleep-algorithm");
    }

    public native double[] filterForDisplay(double[] data);

}
