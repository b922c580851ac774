package com.tellalio.android;

import io.reactivex.Scheduler;

/**
 * Allow providing different types of {@link Scheduler}s.
 */
public interface BaseScheduler {
    /**
     * Implementations supply the scheduler used to deliver results.
     */
    Scheduler mainThread();

    Scheduler backgroundThread();
}
