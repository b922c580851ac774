/*
 * Turns a click on a View into a call on the activity. The instance keeps one
 * WorkoutPlayerActivity and passes the clicked View on to its _lambda$onCreate$683 method.
 */
package com.tellalio.android.argus.workoutplan;

import android.view.View;
import android.view.View.OnClickListener;

final class WorkoutPlayerActivity$$Lambda$10 implements OnClickListener {
    private final WorkoutPlayerActivity arg$1;

    private WorkoutPlayerActivity$$Lambda$10(WorkoutPlayerActivity workoutPlayerActivity) {
        this.arg$1 = workoutPlayerActivity;
    }

    private static OnClickListener get$Lambda(WorkoutPlayerActivity workoutPlayerActivity) {
        return new WorkoutPlayerActivity$$Lambda$10(workoutPlayerActivity);
    }

    /**
     * This is the public way to obtain the listener. Each call returns a fresh object tied to the
     * given activity, so two calls never share an instance.
     */
    public static OnClickListener lambdaFactory$(WorkoutPlayerActivity workoutPlayerActivity) {
        return new WorkoutPlayerActivity$$Lambda$10(workoutPlayerActivity);
    }

    @Override
    public void onClick(View view) {
        this.arg$1._lambda$onCreate$683(view);
    }
}
