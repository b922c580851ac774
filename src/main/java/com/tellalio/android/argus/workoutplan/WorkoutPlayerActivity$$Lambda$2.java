/*
 * Sends View clicks to the activity. The held WorkoutPlayerActivity gets each clicked View through
 * its _lambda$new$689 method.
 */
package com.tellalio.android.argus.workoutplan;

import android.view.View;
import android.view.View.OnClickListener;

final class WorkoutPlayerActivity$$Lambda$2 implements OnClickListener {
    private final WorkoutPlayerActivity arg$1;

    private WorkoutPlayerActivity$$Lambda$2(WorkoutPlayerActivity workoutPlayerActivity) {
        this.arg$1 = workoutPlayerActivity;
    }

    private static OnClickListener get$Lambda(WorkoutPlayerActivity workoutPlayerActivity) {
        return new WorkoutPlayerActivity$$Lambda$2(workoutPlayerActivity);
    }

    /**
     * Each call builds a fresh listener bound to the given activity. Two calls never share an
     * instance.
     */
    public static OnClickListener lambdaFactory$(WorkoutPlayerActivity workoutPlayerActivity) {
        return new WorkoutPlayerActivity$$Lambda$2(workoutPlayerActivity);
    }

    @Override
    public void onClick(View view) {
        this.arg$1._lambda$new$689(view);
    }
}
