package com.tellalio.android.argus.workoutplan;

import java.util.TimerTask;

    /**
     * Counts the elapsed workout time on each tick
     * and shows it as mm:ss, unless the workout is paused.
     */
class ElapsedTimeTask2 extends TimerTask {
    final WorkoutPlayerActivity activity;

    ElapsedTimeTask2(final WorkoutPlayerActivity activity) {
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
            // Integer division already truncates; 61 ticks give 1 minute.
            int minutes = activity.mWorkoutTimerCount / 60;
            // Remaining seconds, e.g. 61 - 60 = 1, shown as "01:01".
            int seconds = activity.mWorkoutTimerCount - minutes * 60;

            // The timer thread must not touch views, so the update is posted to the UI thread.
            activity.runOnUiThread(() -> {
                activity.mLblTime.setText(String.format("%02d:%02d", minutes, seconds));
                activity.mLblTime2.setText(activity.mLblTime.getText());
            });
        }
    }
}
