/*
 * Wraps a WorkoutPlayerActivity.MyTask in a Runnable whose run calls the task's lambda$run$708
 * method, so that call can go to any API that takes a Runnable.
 */
package com.tellalio.android.argus.workoutplan;

final class MyTaskRunnable1 implements Runnable{
    private final WorkoutPlayerActivity.MyTask task;

    private MyTaskRunnable1( final WorkoutPlayerActivity.MyTask task) { this.task = task; }

    private static Runnable get(final WorkoutPlayerActivity.MyTask task) { return new MyTaskRunnable1(task);
    }

    public static Runnable create(final WorkoutPlayerActivity.MyTask task) {
        return new MyTaskRunnable1(task);
    }

    @Override
    public void run() {
        task.lambda$run$708();
    }
}
