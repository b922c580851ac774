/*
 * Dialog click listener that holds no activity. It passes the dialog and the button or item value
 * straight to the static _lambda$showDialog$716.
 */
package com.tellalio.android.argus.workoutplan;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

final class WorkoutPlayerActivity$$Lambda$31 implements OnClickListener {
    /**
     * The listener keeps no state, so one shared instance serves every caller.
     */
    private static final WorkoutPlayerActivity$$Lambda$31 instance = new WorkoutPlayerActivity$$Lambda$31();

    private WorkoutPlayerActivity$$Lambda$31() {
    }

    /**
     * Always returns the same shared instance and never creates a new one.
     */
    public static OnClickListener lambdaFactory$() {
        return instance;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        WorkoutPlayerActivity._lambda$showDialog$716(dialogInterface, i);
    }
}
