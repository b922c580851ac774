package com.tellalio.android.argus.workoutplan;

import java.util.TimerTask;

    /**
     * Counts the elapsed workout time on each tick
     * and shows it as mm:ss, unless the workout is paused.
     */
class ElapsedTimeTask extends TimerTask {
    final WorkoutPlayerActivity activity;

    ElapsedTimeTask(final WorkoutPlayerActivity activity){
        super();
        this.activity = activity;
    }
    /**
     * The action to be performed by this timer task.
     */
    @Override
    public void run() {
        if (!activity.mIsPaused) {
            activity.mWorkoutTimerCount++;
            // Integer division truncates; 125 ticks give 2 minutes.
            int minutes = activity.mWorkoutTimerCount / 60;
            // Remaining seconds, e.g. 125 - 2*60 = 5, shown as "02:05".
            int seconds = activity.mWorkoutTimerCount - minutes * 60;

            // The timer runs on a background thread, so view updates are posted to the UI thread.
            activity.runOnUiThread(() -> {
                activity.mLblTime.setText(String.format("%02d:%02d", minutes, seconds));
                activity.mLblTime2.setText(activity.mLblTime.getText());
            });
        }
    }
}
