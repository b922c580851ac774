/*
 * Click listener whose onClick calls the activity's lambda$onCreate$682 method with the clicked
 * view; it stores only the activity reference passed to create.
 */
package com.tellalio.android.argus.workoutplan;

import android.view.View;

final class WorkoutPlayerOnClick9 implements View.OnClickListener{
    private final WorkoutPlayerActivity activity;

    private WorkoutPlayerOnClick9(final WorkoutPlayerActivity activity) {
        this.activity = activity;
    }

    private static View.OnClickListener get(final WorkoutPlayerActivity activity) {
        return new WorkoutPlayerOnClick9(activity);
    }

    public static View.OnClickListener create(final WorkoutPlayerActivity activity) { return new WorkoutPlayerOnClick9(activity); }

    @Override
    public void onClick(final View view) {
        activity.lambda$onCreate$682(view);
    }
}
