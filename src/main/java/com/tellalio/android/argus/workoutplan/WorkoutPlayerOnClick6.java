/*
 * Click listener that only hands each click, together with the clicked view, to the activity's
 * lambda$onCreate$679 method, holding a reference to the activity and nothing else.
 */
package com.tellalio.android.argus.workoutplan;

import android.view.View;

final class WorkoutPlayerOnClick6 implements View.OnClickListener{
    private final WorkoutPlayerActivity activity;

    private WorkoutPlayerOnClick6(final WorkoutPlayerActivity activity) {
        this.activity = activity;
    }

    private static View.OnClickListener get(final WorkoutPlayerActivity activity) {
        return new WorkoutPlayerOnClick6(activity);
    }

    public static View.OnClickListener create(final WorkoutPlayerActivity activity) { return new WorkoutPlayerOnClick6(activity); }

    @Override
    public void onClick(final View view) {
        activity.lambda$onCreate$679(view);
    }
}
