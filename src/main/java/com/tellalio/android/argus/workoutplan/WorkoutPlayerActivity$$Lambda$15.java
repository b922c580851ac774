/*
 * Packages a call to the activity's _lambda$initialize$692 method as a Runnable, so it can be
 * passed to anything that accepts one. run needs no input beyond the bound activity.
 */
package com.tellalio.android.argus.workoutplan;

final class WorkoutPlayerActivity$$Lambda$15 implements Runnable {
    private final WorkoutPlayerActivity arg$1;

    private WorkoutPlayerActivity$$Lambda$15(WorkoutPlayerActivity workoutPlayerActivity) {
        this.arg$1 = workoutPlayerActivity;
    }

    private static Runnable get$Lambda(WorkoutPlayerActivity workoutPlayerActivity) {
        return new WorkoutPlayerActivity$$Lambda$15(workoutPlayerActivity);
    }

    /**
     * Each call wraps the given activity in a new Runnable.
     */
    public static Runnable lambdaFactory$(WorkoutPlayerActivity workoutPlayerActivity) {
        return new WorkoutPlayerActivity$$Lambda$15(workoutPlayerActivity);
    }

    @Override
    public void run() {
        this.arg$1._lambda$initialize$692();
    }
}
