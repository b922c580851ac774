/*
 * Click listener that passes each click, with the clicked view, straight to the activity's
 * lambda$onCreate$681 method; its only state is the activity reference given to create.
 */
package com.tellalio.android.argus.workoutplan;

import android.view.View;

final class WorkoutPlayerOnClick8 implements View.OnClickListener{
    private final WorkoutPlayerActivity activity;

    private WorkoutPlayerOnClick8(final WorkoutPlayerActivity activity) {
        this.activity = activity;
    }

    private static View.OnClickListener get(final WorkoutPlayerActivity activity) {
        return new WorkoutPlayerOnClick8(activity);
    }

    public static View.OnClickListener create(final WorkoutPlayerActivity activity) { return new WorkoutPlayerOnClick8(activity); }

    @Override
    public void onClick(final View view) {
        activity.lambda$onCreate$681(view);
    }
}
