/*
 * Reads the step count from the Smotion pedometer library and forwards non-zero counts to one
 * listener. start registers a change listener with the pedometer once, stores the listener and
 * calls forceTrigger. Counts reach the listener by two paths: the pedometer's change callbacks,
 * and forceTrigger's one-off Maybe that reads the pedometer's info. stop cancels the executor,
 * stops the pedometer and resets the listener and flags so a later start registers again.
 * isRunning makes repeated starts return early, and mChangeListenerRegistered tracks whether the
 * pedometer holds the change listener.
 */
package com.tellalio.android.argus.tracking.steps.interfaces;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Looper;

import com.tellalio.android.SchedulersHelper;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.MainThreadExecutorService;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.motion.Smotion;
import com.samsung.android.sdk.motion.SmotionPedometer;

import io.reactivex.Maybe;
import io.reactivex.MaybeEmitter;
import io.reactivex.MaybeOnSubscribe;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * SMotion implementation of the step counter.
 *
 */
public class StepCounterSmotion implements StepCounterInterface {

    public static final String TAG = StepCounterSmotion.class.getSimpleName();

    //region members
    private SmotionPedometer mPedometer = null;
    /**
     * Wall-clock time sent with each count; set on every change callback and when forceTrigger is
     * requested, so a forced read reports the request time rather than the delivery time.
     */
    private long mLastUpdateTime;
    //region volatile
    private volatile OnStepCounterInterfaceChangedListener mOnStepCounterInterfaceChangedListener;
    //endregion
    //endregion

    //region flags
    private AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Touched only by start and stop; it keeps start from passing the change listener to the
     * pedometer twice.
     */
    private boolean mChangeListenerRegistered = false;
    //endregion

    private SmotionPedometer.ChangeListener changeListener = new SmotionPedometer.ChangeListener() {

        @Override
        public void onChanged(SmotionPedometer.Info info) {
            logMethod("onChanged");
            mLastUpdateTime = System.currentTimeMillis();
            long count = info.getCount(0);
            Log.i(TAG, "[ChangeListener] Steps count since boot: " + count);
            // Copying the volatile field to a local means stop clearing it between the null check
            // and the call cannot cause a NullPointerException.
            final OnStepCounterInterfaceChangedListener listener = mOnStepCounterInterfaceChangedListener;
            // A count of zero is not forwarded, so listeners receive no zero total from either
            // path in this class.
            if (listener != null && count != 0) {
                listener.onStepCounterInterfaceChanged(StepCounterSmotion.this, mLastUpdateTime, count);
            }
        }
    };

    private final MainThreadExecutorService threadExecutor = new MainThreadExecutorService();

    /**
     * The pedometer is given the main looper.
     */
    @TargetApi(18)
    @SuppressWarnings({"ResultOfMethodCallIgnored"})
    public StepCounterSmotion(Context context) {
        Log.i(TAG, "Created smotion counter");
        if (mPedometer == null) {
            mPedometer = new SmotionPedometer(Looper.getMainLooper(), createSmotion(context));
        }
    }

    /**
     * Returns true if the current device supports smotion for step counting
     *
     * @param context    the context
     * @return the current device supports smotion for step counting
     */
    @TargetApi(18)
    @SuppressWarnings({"SimplifiableIfStatement"})
    public static boolean isSupported(Context context) {
        // Returns false when Smotion cannot be created, when the feature check is false, or when
        // anything throws along the way, which is logged.
        try {
            Smotion smotion = createSmotion(context);
            if (smotion != null) {
                return smotion.isFeatureEnabled(1);
            }
        } catch (Throwable ex) {
            Log.e(TAG, "Smotion initialization failed", ex);
        }
        return false;
    }

    private static Smotion createSmotion(Context context) {
        logMethod("createSmotion");
        Smotion smotion = new Smotion();
        try {
            // Probes for this platform class first; if it is absent, ClassNotFoundException is
            // caught and null is returned before initialize is attempted.
            Class.forName("android.hardware.scontext.SContextManager");
            smotion.initialize(context);
        } catch (ClassNotFoundException | IllegalArgumentException | SsdkUnsupportedException | SecurityException e1) {
            smotion = null;
        }
        return smotion;
    }

    private static void logMethod(String s) {
    }

    /**
     * Labels the calling thread by comparing its looper with the main looper; a thread without a
     * looper counts as not main.
     */
    private static String getThreadName() {
        return Looper.myLooper() == Looper.getMainLooper() ? "Main Thread" : "NonManThread ";
    }

    @Override
    public void start(final OnStepCounterInterfaceChangedListener listener) {
        // A start while already running is ignored, including its listener; stop must come first
        // to switch listeners.
        if (!isRunning.get()) {
            logMethod("start");
            Log.i(TAG, "started smotion counter");
            try {
                mOnStepCounterInterfaceChangedListener = listener;
                // isRunning is set before the pedometer starts, so if mPedometer.start throws, the
                // exception is logged while the counter stays marked running and later starts
                // return immediately.
                isRunning.set(true);
                if (!mChangeListenerRegistered) {
                    mPedometer.start(changeListener);
                    mChangeListenerRegistered = true;
                }

                mLastUpdateTime = System.currentTimeMillis();
                // Delivers a count right away instead of waiting for the first change callback.
                forceTrigger();
            } catch (Throwable ex) {
                Log.e(TAG, "Failed to start smotion pedometer", ex);
            }
        }
    }

    @Override
    public void stop() {
        threadExecutor.cancel();
        isRunning.set(false);
        mPedometer.stop();
        mChangeListenerRegistered = false;
        mOnStepCounterInterfaceChangedListener = null;
    }

    @Override
    public void forceTrigger() {
        logMethod("forceTrigger");
        mLastUpdateTime = System.currentTimeMillis();
        final CompositeDisposable disposable = new CompositeDisposable();
        // The CompositeDisposable holds only this subscription; if neither info nor completion
        // arrives within 5 seconds, the timeout error goes to the error consumer.
        disposable.add(Maybe.create(getInfo())
                .compose(SchedulersHelper.<SmotionPedometer.Info>computingMaybe())
                .timeout(5, TimeUnit.SECONDS)
                .subscribe(new Consumer<SmotionPedometer.Info>() {
                    @Override
                    public void accept(SmotionPedometer.Info info) throws Exception {
                        long count = info.getCount(0);
                        Log.i(TAG, "[Forced] Steps count since boot: " + count);
                        final OnStepCounterInterfaceChangedListener listener = mOnStepCounterInterfaceChangedListener;
                        if (listener != null && count != 0) {
                            listener.onStepCounterInterfaceChanged(StepCounterSmotion.this, mLastUpdateTime, count);
                        }
                        // Clearing disposes the subscription once the count has been handled.
                        disposable.clear();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Errors, including the timeout, are only logged; the listener receives
                        // nothing.
                        Log.e(TAG, "Failed to get Smotion info", throwable);
                    }
                }));
    }


    private MaybeOnSubscribe<SmotionPedometer.Info> getInfo() {
        return new MaybeOnSubscribe<SmotionPedometer.Info>() {
            @Override
            public void subscribe(MaybeEmitter<SmotionPedometer.Info> subscriber) throws Exception {
                // the info may be null, in which case the Maybe only completes
                SmotionPedometer.Info info = mPedometer.getInfo();
                if (info != null) {
                    subscriber.onSuccess(info);
                }
                // When onSuccess has already run, this onComplete is ignored by the Maybe emitter.
                subscriber.onComplete();
            }
        };
    }

    @Override
    public String getName() {
        return "SMotion";
    }

}
