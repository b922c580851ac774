/*
 * Click listener that forwards each click to the activity's lambda$onCreate$680 method, passing
 * one RelativeLayout fixed at creation and the clicked view.
 */
package com.tellalio.android.argus.workoutplan;

import android.view.View;
import android.widget.RelativeLayout;

final class WorkoutPlayerOnClick7 implements View.OnClickListener{
    private final WorkoutPlayerActivity activity;
    /**
     * Set once by create and never replaced, so every click refers to the same layout object,
     * whatever happens to the activity's own fields later.
     */
    private final RelativeLayout layout;

    private WorkoutPlayerOnClick7(final WorkoutPlayerActivity activity,
                                  final RelativeLayout layout) {
        this.activity = activity;
        this.layout = layout;
    }

    private static View.OnClickListener get(final WorkoutPlayerActivity activity,
                                            final RelativeLayout layout) {
        return new WorkoutPlayerOnClick7(activity, layout);
    }

    public static View.OnClickListener create(final WorkoutPlayerActivity activity, final RelativeLayout layout) { return new WorkoutPlayerOnClick7(activity, layout);}

    @Override
    public void onClick(final View view) {
        activity.lambda$onCreate$680(layout, view);
    }
}
