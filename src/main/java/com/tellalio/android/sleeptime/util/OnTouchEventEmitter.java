/*
 * Touch listener that repeats an action while a view is held down. On press it disposes the
 * previous observer and subscribes a new one to an Rx interval stream that ticks every interval
 * (250 ms by default); each tick posts the action to the activity's UI thread. On release or
 * cancel, if no tick has fired yet, the action runs once so a short tap still counts. It then
 * disposes every subscription and runs onFinish. The current observer and the composite disposable
 * carry state from one touch event to the next.
 */
package com.tellalio.android.sleeptime.util;

import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;

import java.util.concurrent.TimeUnit;

public class OnTouchEventEmitter implements View.OnTouchListener{


    private final long interval;
    private final TimeUnit mUnit;
    private final Runnable action;
    private final Runnable onFinish;
    private final Activity activity;
    private static final String LOG_TAG = "Emitter";


    public OnTouchEventEmitter(long interval, TimeUnit mUnit, Runnable action, Runnable onFinish, Activity activity) {
        this.interval = interval;
        this.mUnit = mUnit;
        this.action = action;
        this.onFinish = onFinish;
        this.activity = activity;
    }


    public OnTouchEventEmitter(Runnable action, Runnable onFinish, Activity activity) {
       this(250, TimeUnit.MILLISECONDS, action, onFinish, activity);
    }

    private Observable observable = Observable.empty();
    /**
     * Starts with an unsubscribed observer so the first ACTION_DOWN can dispose it without a null
     * check.
     */
    private CustomSubscriber suscriber = createNew();
    private final CompositeDisposable subs = new CompositeDisposable();


    @Override
    public boolean onTouch(View view, MotionEvent event) {


        boolean toRet;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.d(LOG_TAG, "Action Down");
                // dispose previous instance.
                suscriber.dispose();

                // The first tick comes only after one full interval, so a press shorter than 250
                // ms produces no tick.
                observable = Observable.interval(interval, mUnit);
                observable = observable.repeat();

                // Create new observable with a new observer.
                suscriber = createNew();

                // Interval ticks are delivered off the main thread by RxJava's default scheduler,
                // which is why onNext goes through runOnUiThread.
                observable.subscribe(suscriber);
                subs.add(suscriber);

                // Returning true for the press is what makes the view deliver the later UP or
                // CANCEL events to this listener.
                toRet = true;
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                Log.d(LOG_TAG, "Up or Cancel event: " + event);
                // was just clicked, not emmitted events.
                if(suscriber.emmitted == 0)
                    suscriber.onNext(System.currentTimeMillis());

                // Clearing disposes every held subscription and stops the ticks, while leaving the
                // composite usable for the next press.
                subs.clear();
                onFinish.run();

                toRet = true;
                break;
            default:
                // Other actions, such as moves, return false and leave the ticks running.
                Log.d(LOG_TAG, "Default event: " + event);
                toRet = false;
                break;
        }
        return toRet;
    }


    private CustomSubscriber createNew(){
        return new CustomSubscriber();
    }

    private class CustomSubscriber extends DisposableObserver<Long> {

        /**
         * Counts the ticks for the current press; it starts at zero because each press creates a
         * new observer.
         */
        private long emmitted = 0;

        @Override
        public void onNext(Long aLong) {
            com.tellalio.android.argus.utils.Log.d("Emmitted");
            activity.runOnUiThread(action);
            emmitted++;
        }

        @Override
        public void onError(Throwable e) {}

        @Override
        public void onComplete() {}
    }


}
