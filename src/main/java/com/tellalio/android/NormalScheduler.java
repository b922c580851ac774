package com.tellalio.android;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The schedulers of the running app: Android's main thread and RxJava's I/O threads.
 */
public class NormalScheduler implements BaseScheduler {

    @Override
    public Scheduler mainThread() {
        return AndroidSchedulers.mainThread();
    }

    @Override
    public Scheduler backgroundThread() {
        // RxJava's io() pool grows as needed and reuses idle threads, which suits blocking work.
        return Schedulers.io();
    }
}
