/*
 * Static factories for RxJava transformers, applied with compose, that subscribe the upstream on
 * the io or computation scheduler and deliver results on the Android main thread. Each method
 * pairs one background scheduler with observeOn(mainThread), so downstream callbacks may touch
 * views.
 */
package com.tellalio.android;

import io.reactivex.CompletableTransformer;
import io.reactivex.MaybeTransformer;
import io.reactivex.ObservableTransformer;
import io.reactivex.SingleTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class SchedulersHelper {

    /**
     * For example, source.compose(ioSingle()) runs the source's work on an io thread and calls
     * subscribers on the main thread.
     */
    public static <T> SingleTransformer<T, T> ioSingle() {
        return single -> single
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
    }

    public static CompletableTransformer ioCompletable() {
        return completable -> completable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The computation variants use RxJava's pool sized for CPU-bound work; the io variants use its
     * growing pool meant for blocking calls.
     */
    public static <T> SingleTransformer<T, T> computingSingle() {
        return single -> single
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread());
    }

    public static <T> MaybeTransformer<T, T> computingMaybe() {
        return single -> single
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread());
    }

    public static <T> MaybeTransformer<T, T> ioMaybe() {
        return single -> single
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
    }

    public static <T> ObservableTransformer<T,T> computingObservable(){
        return observable -> observable.subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread());
    }

}
