/*
 * Click listener that forwards each click to the activity's lambda$onCreate$677 method, passing
 * two RelativeLayouts fixed at creation along with the clicked view; it adds no logic of its own.
 */
package com.tellalio.android.argus.workoutplan;

import android.view.View;
import android.widget.RelativeLayout;

final class WorkoutPlayerOnClick4 implements View.OnClickListener{
    private final WorkoutPlayerActivity activity;
    /**
     * Stored as given and passed on in the same order, layout first and then secondLayout, so
     * swapping the create arguments swaps them in the activity method.
     */
    private final RelativeLayout layout;
    private final RelativeLayout secondLayout;

    private WorkoutPlayerOnClick4(final WorkoutPlayerActivity activity,
                                  final RelativeLayout layout,
                                  final RelativeLayout secondLayout) {
        this.activity = activity;
        this.layout = layout;
        this.secondLayout = secondLayout;
    }

    private static View.OnClickListener get(final WorkoutPlayerActivity activity,
                                            final RelativeLayout layout,
                                            RelativeLayout secondLayout) {
        return new WorkoutPlayerOnClick4(activity, layout, secondLayout);
    }

    public static View.OnClickListener create(final WorkoutPlayerActivity activity, final RelativeLayout layout, final RelativeLayout secondLayout) { return new WorkoutPlayerOnClick4(activity, layout, secondLayout);}

    @Override
    public void onClick(final View view) {
        // The clicked view goes last, after the two stored layouts.
        activity.lambda$onCreate$677(layout, secondLayout, view);
    }
}
