/*
 * Static usage counters backed by AppParams.preferences. startSession loads the stored usage
 * total, and endSession increments the stored session counter and saves the total, so calls are
 * expected in that order around a session. Usages count only after markMeasureStart has been
 * called. The class also stores whether the rate dialog was shown.
 */
package com.tellalio.android.instantheartrate.utils;

import android.content.SharedPreferences;

import com.tellalio.android.instantheartrate.view.AppParams;

public class Statistics {

    public static int successfullUsages = 0;
    public static int successfullUsagesThisSession = 0;

    public static void startSession(){
        // The default is the in-memory value, so a missing key leaves the counter as it is.
        successfullUsages = AppParams.preferences.getInt("successfullUsages", successfullUsages);
    }


    public static int getSessionCount() {
        return AppParams.preferences.getInt("sessionCounter", 0);
    }

    public static void endSession(){
        SharedPreferences.Editor e = AppParams.preferences.edit();
        // Reads the stored counter and writes it back plus one; for example, 4 becomes 5.
        e.putInt("sessionCounter", (getSessionCount() + 1));
        e.putInt("successfullUsages", successfullUsages);
        e.apply();
    }

    /**
     * Only ever set to true here, so once a measurement has started every later
     * markSuccesfullUsage call counts.
     */
    private static boolean measurmentRunning;

    public static void markSuccesfullUsage(){
        /**
         * A successfull usage is defined to be a measurement that was initiated via markMeasureStart()
         */
        if(measurmentRunning){
            successfullUsages++;
            // This per-session counter is neither persisted nor reset by this class.
            successfullUsagesThisSession++;
        }
    }


    public static void markRateDialogShowed() {
        SharedPreferences.Editor e = AppParams.preferences.edit();
        e.putBoolean("rateDialogShowed", true);
        e.apply();
    }

    public static boolean wasRateDialogShowed() {
        return AppParams.preferences.getBoolean("rateDialogShowed", false);
    }

    public static void markMeasureStart(){
        measurmentRunning = true;
    }
}
