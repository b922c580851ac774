/*
 * Binds a WorkoutPlayerActivity.UpdateTask and two int values into a Runnable; running it calls
 * lambda$run$705 with those values, in the same order they were passed to create.
 */
package com.tellalio.android.argus.workoutplan;

final class UpdateTaskRunnable2 implements Runnable {
    private final WorkoutPlayerActivity.UpdateTask task;
    /**
     * Final and set once, so every run of this instance passes the same pair, even if the source
     * values change later.
     */
    private final int first;
    private final int second;

    private UpdateTaskRunnable2(final WorkoutPlayerActivity.UpdateTask task,int first, int second) {
        this.task = task;
        this.first = first;
        this.second = second;
    }

    private static Runnable get(final WorkoutPlayerActivity.UpdateTask task,int first, int second) {
        return new UpdateTaskRunnable2(task,first,second);
    }

    public static Runnable create(final WorkoutPlayerActivity.UpdateTask task,int first, int second) { return new UpdateTaskRunnable2(task,first,second);
    }

    @Override
    public void run() {
        task.lambda$run$705(first,second);
    }
}
