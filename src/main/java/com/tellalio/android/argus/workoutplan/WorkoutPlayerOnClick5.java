/*
 * Click listener that sends each click, with the clicked view, to the activity's
 * lambda$onCreate$678 method; it keeps only the activity reference and has no other state.
 */
package com.tellalio.android.argus.workoutplan;

import android.view.View;

final class WorkoutPlayerOnClick5 implements View.OnClickListener{
    private final WorkoutPlayerActivity activity;

    private WorkoutPlayerOnClick5(final WorkoutPlayerActivity activity) { this.activity = activity; }

    private static View.OnClickListener get(final WorkoutPlayerActivity activity) { return new WorkoutPlayerOnClick5(activity); }

    public static View.OnClickListener create(final WorkoutPlayerActivity activity) { return new WorkoutPlayerOnClick5(activity); }

    @Override
    public void onClick(final View view) {
        activity.lambda$onCreate$678(view);
    }
}
