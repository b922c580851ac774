/*
 * Runnable that invokes the activity's _lambda$playSetEnd$706 method on the activity bound at
 * creation, passing no arguments.
 */
package com.tellalio.android.argus.workoutplan;

final class WorkoutPlayerActivity$$Lambda$23 implements Runnable {
    private final WorkoutPlayerActivity arg$1;

    private WorkoutPlayerActivity$$Lambda$23(WorkoutPlayerActivity workoutPlayerActivity) {
        this.arg$1 = workoutPlayerActivity;
    }

    private static Runnable get$Lambda(WorkoutPlayerActivity workoutPlayerActivity) {
        return new WorkoutPlayerActivity$$Lambda$23(workoutPlayerActivity);
    }

    /**
     * Each call creates a separate Runnable for the given activity.
     */
    public static Runnable lambdaFactory$(WorkoutPlayerActivity workoutPlayerActivity) {
        return new WorkoutPlayerActivity$$Lambda$23(workoutPlayerActivity);
    }

    @Override
    public void run() {
        this.arg$1._lambda$playSetEnd$706();
    }
}
