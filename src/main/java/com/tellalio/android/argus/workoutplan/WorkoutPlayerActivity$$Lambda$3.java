/*
 * Sends View clicks to the activity. The stored WorkoutPlayerActivity receives each clicked View
 * through its _lambda$new$690 method.
 */
package com.tellalio.android.argus.workoutplan;

import android.view.View;
import android.view.View.OnClickListener;

final class WorkoutPlayerActivity$$Lambda$3 implements OnClickListener {
    private final WorkoutPlayerActivity arg$1;

    private WorkoutPlayerActivity$$Lambda$3(WorkoutPlayerActivity workoutPlayerActivity) {
        this.arg$1 = workoutPlayerActivity;
    }

    private static OnClickListener get$Lambda(WorkoutPlayerActivity workoutPlayerActivity) {
        return new WorkoutPlayerActivity$$Lambda$3(workoutPlayerActivity);
    }

    /**
     * Each call returns a new listener bound to the given activity. Two calls never share an
     * instance.
     */
    public static OnClickListener lambdaFactory$(WorkoutPlayerActivity workoutPlayerActivity) {
        return new WorkoutPlayerActivity$$Lambda$3(workoutPlayerActivity);
    }

    @Override
    public void onClick(View view) {
        this.arg$1._lambda$new$690(view);
    }
}
