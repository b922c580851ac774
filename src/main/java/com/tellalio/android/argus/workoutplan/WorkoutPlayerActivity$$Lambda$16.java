/*
 * Wraps the activity's _lambda$initializeFitnessTest$694 method in a Runnable. Calling run invokes
 * that method on the activity captured at creation, with no arguments.
 */
package com.tellalio.android.argus.workoutplan;

final class WorkoutPlayerActivity$$Lambda$16 implements Runnable {
    private final WorkoutPlayerActivity arg$1;

    private WorkoutPlayerActivity$$Lambda$16(WorkoutPlayerActivity workoutPlayerActivity) {
        this.arg$1 = workoutPlayerActivity;
    }

    private static Runnable get$Lambda(WorkoutPlayerActivity workoutPlayerActivity) {
        return new WorkoutPlayerActivity$$Lambda$16(workoutPlayerActivity);
    }

    /**
     * Each call returns a fresh Runnable bound to the given activity.
     */
    public static Runnable lambdaFactory$(WorkoutPlayerActivity workoutPlayerActivity) {
        return new WorkoutPlayerActivity$$Lambda$16(workoutPlayerActivity);
    }

    @Override
    public void run() {
        this.arg$1._lambda$initializeFitnessTest$694();
    }
}
