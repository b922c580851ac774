/*
 * On any broadcast it receives, calls StepCounterService.startStepCounter with a true flag, then
 * starts the daily streak monitor and daily reminder from a new StreakService. A throw in any of
 * these is logged, and the calls after it are skipped.
 */
package com.tellalio.android.argus.tracking.steps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tellalio.android.argus.streak.StreakService;
import com.tellalio.android.argus.utils.Log;

public class OnBootCompletedReceiver extends BroadcastReceiver {
    public OnBootCompletedReceiver() {
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {

            StepCounterService.startStepCounter(context, true);

            // start daily streak monitor here
            final StreakService streakService = new StreakService(context);
            streakService.startDailyStreakMonitor();

            // start daily reminder too
            streakService.startDailyReminder();

        } catch (final Throwable t) {

            Log.e("OnBootCompletedReceiver",
                    "StepCounterStarter failure!", t);
        }
    }
}
