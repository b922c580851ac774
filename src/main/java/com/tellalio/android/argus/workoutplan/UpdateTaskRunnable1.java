/*
 * Wraps a WorkoutPlayerActivity.UpdateTask in a Runnable whose run calls the task's lambda$run$704
 * method, so that call can be passed wherever a Runnable is expected.
 */
package com.tellalio.android.argus.workoutplan;

final class UpdateTaskRunnable1 implements Runnable {
    private final WorkoutPlayerActivity.UpdateTask task;

    private UpdateTaskRunnable1(final WorkoutPlayerActivity.UpdateTask task) { this.task = task; }

    private static Runnable get(final WorkoutPlayerActivity.UpdateTask task) { return new UpdateTaskRunnable1(task);
    }

    public static Runnable create(final WorkoutPlayerActivity.UpdateTask task) {
        return new UpdateTaskRunnable1(task);
    }

    /**
     * Holds no logic of its own; all behaviour lives in the task.
     */
    @Override
    public void run() {
        task.lambda$run$704();
    }
}
