/*
 * Binds a WorkoutPlayerActivity.MyTask and two int values into a Runnable; running it calls
 * lambda$run$709 with those values, in the order given to create.
 */
package com.tellalio.android.argus.workoutplan;

final class MyTaskRunnable2 implements Runnable{
    private final WorkoutPlayerActivity.MyTask task;
    /**
     * Fixed at creation, so each run passes the values as they stood when create was called, not
     * any later ones.
     */
    private final int first;
    private final int second;

    private MyTaskRunnable2(final WorkoutPlayerActivity.MyTask task,int first, int second) {
        this.task = task;
        this.first = first;
        this.second = second;
    }

    private static Runnable get(final WorkoutPlayerActivity.MyTask task,int first, int second) {
        return new MyTaskRunnable2(task,first,second);
    }

    public static Runnable create(final WorkoutPlayerActivity.MyTask task,int first, int second) { return new MyTaskRunnable2(task,first,second);
    }

    @Override
    public void run() {
        task.lambda$run$709(first,second);
    }
}
