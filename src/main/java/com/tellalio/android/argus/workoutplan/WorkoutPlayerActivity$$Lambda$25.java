/*
 * Runnable that invokes the activity's _lambda$playInitalizeRep$710 method. run forwards no
 * arguments; all it keeps is the bound activity.
 */
package com.tellalio.android.argus.workoutplan;

final class WorkoutPlayerActivity$$Lambda$25 implements Runnable {
    private final WorkoutPlayerActivity arg$1;

    private WorkoutPlayerActivity$$Lambda$25(WorkoutPlayerActivity workoutPlayerActivity) {
        this.arg$1 = workoutPlayerActivity;
    }

    private static Runnable get$Lambda(WorkoutPlayerActivity workoutPlayerActivity) {
        return new WorkoutPlayerActivity$$Lambda$25(workoutPlayerActivity);
    }

    /**
     * Each call wraps the given activity in a fresh Runnable.
     */
    public static Runnable lambdaFactory$(WorkoutPlayerActivity workoutPlayerActivity) {
        return new WorkoutPlayerActivity$$Lambda$25(workoutPlayerActivity);
    }

    @Override
    public void run() {
        this.arg$1._lambda$playInitalizeRep$710();
    }
}
