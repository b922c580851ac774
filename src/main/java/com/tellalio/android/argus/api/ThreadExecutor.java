package com.tellalio.android.argus.api;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * An executor running tasks on a fixed pool with one thread per available processor.
 */
public class ThreadExecutor extends ThreadPoolExecutor {

    /**
     * Read once when the class loads; later changes to the processor count do not resize pools.
     */
    private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();

    public ThreadExecutor() {
        // Core and maximum sizes are equal, and the queue is unbounded, so tasks queue instead of
        // being rejected. The keep-alive only affects threads beyond the core size, which never
        // exist.
        super(NUMBER_OF_CORES, NUMBER_OF_CORES, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }

    /** Add a task to the executor class
     * @param r runnable task to be ran
     */
    public void addTask(Runnable r){
        this.execute(r);
    }

}
