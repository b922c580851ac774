/*
 * Timer task that counts a ready period down by one each tick, showing what remains as mm:ss on
 * the rest label; ticks during a pause change nothing.
 */
package com.tellalio.android.argus.workoutplan;

import java.util.TimerTask;

class ReadyCountTask extends TimerTask {

    final WorkoutPlayerActivity activity;

    ReadyCountTask(final WorkoutPlayerActivity activity) {
        super();
        this.activity = activity;
    }

    /**
     * The action to be performed by this timer task.
     */
    @Override
    public void run() {
        if (!activity.mIsPaused) {
            // At zero or below, the timer and this task are cancelled, their fields cleared, and
            // exercise 0 is loaded on the UI thread.
            if (activity.mReadyCount <= 0) {
                activity.mCountTimer.cancel();
                activity.countDownReady.cancel();
                activity.countDownReady = null;
                activity.mReadyCount = 0;
                activity.mCountTimer = null;
                activity.runOnUiThread(() -> activity.loadExerciseAtIndex(0));
            }

            // For example, 75 gives 1 minute and 15 seconds, shown as 01:15.
            int minutes = activity.mReadyCount / 60;
            int seconds = activity.mReadyCount - minutes * 60;
            final String txt = String.format("%02d:%02d", minutes, seconds);
            activity.runOnUiThread(() -> activity.mRestLabel.setText(txt));
            activity.mReadyCount--;
        }
    }
}
