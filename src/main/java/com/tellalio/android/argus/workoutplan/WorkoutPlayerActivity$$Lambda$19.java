/*
 * Runnable that calls the activity's _lambda$timeObserver$700 method with a list captured at
 * creation. The same list object goes to the handler on every run.
 */
package com.tellalio.android.argus.workoutplan;

import java.util.ArrayList;

final class WorkoutPlayerActivity$$Lambda$19 implements Runnable {
    private final WorkoutPlayerActivity arg$1;
    /**
     * The list is kept by reference and not copied. Changes made to it after this Runnable is
     * built are visible when run executes.
     */
    private final ArrayList arg$2;

    private WorkoutPlayerActivity$$Lambda$19(WorkoutPlayerActivity workoutPlayerActivity, ArrayList arrayList) {
        this.arg$1 = workoutPlayerActivity;
        this.arg$2 = arrayList;
    }

    private static Runnable get$Lambda(WorkoutPlayerActivity workoutPlayerActivity, ArrayList arrayList) {
        return new WorkoutPlayerActivity$$Lambda$19(workoutPlayerActivity, arrayList);
    }

    /**
     * Each call creates a new Runnable holding the given activity and list.
     */
    public static Runnable lambdaFactory$(WorkoutPlayerActivity workoutPlayerActivity, ArrayList arrayList) {
        return new WorkoutPlayerActivity$$Lambda$19(workoutPlayerActivity, arrayList);
    }

    @Override
    public void run() {
        this.arg$1._lambda$timeObserver$700(this.arg$2);
    }
}
