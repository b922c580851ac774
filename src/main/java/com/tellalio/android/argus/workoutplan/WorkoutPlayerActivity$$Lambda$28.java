/*
 * Forwards clicks to the activity along with two RelativeLayouts captured at creation. onClick
 * calls _lambda$musicViewActionBar$713 with the first layout, then the second, then the clicked
 * View.
 */
package com.tellalio.android.argus.workoutplan;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;

final class WorkoutPlayerActivity$$Lambda$28 implements OnClickListener {
    private final WorkoutPlayerActivity arg$1;
    /**
     * The layouts are passed on in the order they were given to lambdaFactory$. Swapping them at
     * the call site swaps which layout the handler gets in each position.
     */
    private final RelativeLayout arg$2;
    private final RelativeLayout arg$3;

    private WorkoutPlayerActivity$$Lambda$28(WorkoutPlayerActivity workoutPlayerActivity, RelativeLayout relativeLayout, RelativeLayout relativeLayout2) {
        this.arg$1 = workoutPlayerActivity;
        this.arg$2 = relativeLayout;
        this.arg$3 = relativeLayout2;
    }

    private static OnClickListener get$Lambda(WorkoutPlayerActivity workoutPlayerActivity, RelativeLayout relativeLayout, RelativeLayout relativeLayout2) {
        return new WorkoutPlayerActivity$$Lambda$28(workoutPlayerActivity, relativeLayout, relativeLayout2);
    }

    /**
     * Each call captures the activity and both layouts in a new listener. Separate calls never
     * share an instance.
     */
    public static OnClickListener lambdaFactory$(WorkoutPlayerActivity workoutPlayerActivity, RelativeLayout relativeLayout, RelativeLayout relativeLayout2) {
        return new WorkoutPlayerActivity$$Lambda$28(workoutPlayerActivity, relativeLayout, relativeLayout2);
    }

    @Override
    public void onClick(View view) {
        this.arg$1._lambda$musicViewActionBar$713(this.arg$2, this.arg$3, view);
    }
}
