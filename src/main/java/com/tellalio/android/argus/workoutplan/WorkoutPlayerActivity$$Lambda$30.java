/*
 * Adapts a dialog click to the activity. onClick forwards the dialog and the int that
 * DialogInterface supplies, which is the pressed button or the chosen item position, to
 * _lambda$showDialog$715.
 */
package com.tellalio.android.argus.workoutplan;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

final class WorkoutPlayerActivity$$Lambda$30 implements OnClickListener {
    private final WorkoutPlayerActivity arg$1;

    private WorkoutPlayerActivity$$Lambda$30(WorkoutPlayerActivity workoutPlayerActivity) {
        this.arg$1 = workoutPlayerActivity;
    }

    private static OnClickListener get$Lambda(WorkoutPlayerActivity workoutPlayerActivity) {
        return new WorkoutPlayerActivity$$Lambda$30(workoutPlayerActivity);
    }

    /**
     * Each call returns a new dialog listener bound to the given activity.
     */
    public static OnClickListener lambdaFactory$(WorkoutPlayerActivity workoutPlayerActivity) {
        return new WorkoutPlayerActivity$$Lambda$30(workoutPlayerActivity);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.arg$1._lambda$showDialog$715(dialogInterface, i);
    }
}
