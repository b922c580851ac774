/*
 * Static UI helpers that convert density-independent units to whole pixels, disable a view for a
 * while and re-enable it on the main thread through an RxJava timer, and make an activity
 * fullscreen without a title bar.
 */
package com.tellalio.android.argus.utils.viewpagerindicator;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class UiUtils {

    /**
     * Multiplies by the display density and rounds up. For example, 10 dp at density 1.5 gives 15,
     * and 10.2 dp gives 16 because 15.3 rounds up. The result is always a whole number returned as
     * a float.
     */
    public static float px(Context context, float dp) {
        Resources r = context.getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        float px = dp * metrics.density;
        return (int) Math.ceil(px);
    }

    public static void temporaryLockView(final View view) {
        temporaryLockView(view, 1, TimeUnit.SECONDS);
    }

    /**
     * The view stays disabled until the delay ends. The timer runs on the computation scheduler
     * and the re-enable is delivered on the main thread, where view state must be changed.
     */
    public static void temporaryLockView(final View view, int timeValue, TimeUnit timeUnit) {
        view.setEnabled(false);
        Observable.just(1)
            .delay(timeValue, timeUnit)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.computation())
            .subscribe(integer -> {
                    if (view != null) {
                        view.setEnabled(true);
                    }
            });
    }

    public static void setupFullscreen(Activity activity) {
        // requestWindowFeature has to run before the activity sets its content view, so call this
        // early in onCreate.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

}
