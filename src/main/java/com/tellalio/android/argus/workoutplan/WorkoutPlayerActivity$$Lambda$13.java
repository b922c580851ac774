/*
 * Forwards clicks to the activity together with a RelativeLayout captured when the listener was
 * made. onClick calls _lambda$onCreate$686 with that layout first and the clicked View second.
 */
package com.tellalio.android.argus.workoutplan;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;

final class WorkoutPlayerActivity$$Lambda$13 implements OnClickListener {
    private final WorkoutPlayerActivity arg$1;
    /**
     * The layout is bound once at creation and passed on every click. The handler therefore always
     * gets this same layout, whichever view was actually clicked.
     */
    private final RelativeLayout arg$2;

    private WorkoutPlayerActivity$$Lambda$13(WorkoutPlayerActivity workoutPlayerActivity, RelativeLayout relativeLayout) {
        this.arg$1 = workoutPlayerActivity;
        this.arg$2 = relativeLayout;
    }

    private static OnClickListener get$Lambda(WorkoutPlayerActivity workoutPlayerActivity, RelativeLayout relativeLayout) {
        return new WorkoutPlayerActivity$$Lambda$13(workoutPlayerActivity, relativeLayout);
    }

    /**
     * Each call captures the given activity and layout in a new listener. Instances are not
     * reused.
     */
    public static OnClickListener lambdaFactory$(WorkoutPlayerActivity workoutPlayerActivity, RelativeLayout relativeLayout) {
        return new WorkoutPlayerActivity$$Lambda$13(workoutPlayerActivity, relativeLayout);
    }

    @Override
    public void onClick(View view) {
        this.arg$1._lambda$onCreate$686(this.arg$2, view);
    }
}
