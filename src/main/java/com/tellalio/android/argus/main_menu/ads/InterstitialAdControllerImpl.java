/*
 * Wraps one PublisherInterstitialAd that begins loading in the constructor and reloads after each
 * close. showInterstitialAnd shows the ad if it has loaded and records the time in private
 * SharedPreferences. The caller's callback runs when the ad closes, after a 30-second timeout from
 * opening, or immediately if nothing is loaded. shouldShowInterstitial compares the time since
 * that record with the configured delay in minutes and rechecks the ad policy. onDestroy detaches
 * the listeners and drops the ad and the context.
 */
package com.tellalio.android.argus.main_menu.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.main_menu.BasicInterstitialAdController;
import com.tellalio.android.argus.main_menu.PaidFeaturesPolicyProvider;
import com.tellalio.android.argus.utils.Log;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings("WeakerAccess")
public final class InterstitialAdControllerImpl extends BasicInterstitialAdController implements InterstitialAdController {
    private static final String LOG_TAG = InterstitialAdControllerImpl.class.getSimpleName();
    private static final long DEFAULT_AD_TIMEOUT = 30000;
    static final Runnable DO_NOTHING = () -> {
    };

    /**
     * Created on the constructing thread's Looper, so the timeout runs on that thread. It is used
     * only for the open-timeout post, which is why clearing all its messages is safe.
     */
    Handler delayHandler = new Handler();
    private int mShowDelay;
    private PublisherInterstitialAd mPublisherInterstitialAd;
    private final SharedPreferences mSharedPreferences;

    InterstitialAdControllerImpl(@NonNull Context context, int resId, String prefName, int showDelay) {
        super(context);

        mShowDelay = showDelay;

        mPublisherInterstitialAd = new PublisherInterstitialAd(context.getApplicationContext());
        mSharedPreferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        String adUnitID = context.getString(resId);
        mPublisherInterstitialAd.setAdUnitId(adUnitID);
        requestNewInterstitial();
    }

    @Override
    public void showInterstitialAnd(@Nullable Runnable callback) {

        // An AtomicReference lets the timeout swap the callback for DO_NOTHING after running it,
        // so a later close does not run it a second time.
        AtomicReference<Runnable> callbackRef = new AtomicReference<>(callback == null ? DO_NOTHING : callback);

        // The listener is replaced on every call and captures that call's callback only.
        mPublisherInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
                // Cancels a timeout that has not yet fired, so the callback does not run again
                // after the close.
                delayHandler.removeCallbacksAndMessages(null);
                callbackRef.get().run();
            }

            @Override
            public void onAdOpened() {
                delayHandler.postDelayed(() -> {
                    callbackRef.get().run();
                    callbackRef.set(DO_NOTHING);
                }, DEFAULT_AD_TIMEOUT);
            }
        });

        if (mPublisherInterstitialAd.isLoaded()) {
            mPublisherInterstitialAd.show();
            rememberItWasShown();
        } else {
            String format = String.format("Interstitial \"%s\" not loaded", mPublisherInterstitialAd.getAdUnitId());
            Log.d(LOG_TAG, format);
            callbackRef.get().run();
            callbackRef.set(DO_NOTHING);
        }
    }

    @Override
    public boolean shouldShowInterstitial() {
        // mShowDelay is in minutes. For example, 5 gives 300000 ms, and the check is strictly
        // greater than that.
        int presetThresholdInMillis = mShowDelay * 60 * 1000;
        return getSinceLastInterstitialShown() > presetThresholdInMillis &&
                PaidFeaturesPolicyProvider.from(mContext).shouldShowAds();
    }

    @Override
    public long getSinceLastInterstitialShown() {
        return System.currentTimeMillis() - getInterstitialLastShown();
    }

    final void requestNewInterstitial() {
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
                .addTestDevice("84FCBA8AD4DC8D49505DBC6E8261BA0D")
                .build();

        // Guards against a call after onDestroy has set the ad to null.
        if (mPublisherInterstitialAd != null) {
            mPublisherInterstitialAd.loadAd(adRequest);
        }
    }

    private void rememberItWasShown() {
        long now = System.currentTimeMillis();
        // Stored under "InterstitialLastShown" in this controller's preference file. apply()
        // writes in the background.
        mSharedPreferences.edit().putLong("InterstitialLastShown", now).apply();
    }

    private long getInterstitialLastShown() {
        // Delegates to the inherited overload, passing this instance's preferences.
        return getInterstitialLastShown(mSharedPreferences);
    }

    @Override
    public void onDestroy() {

        if (mPublisherInterstitialAd != null) {
            mPublisherInterstitialAd.setAdListener(null);
            mPublisherInterstitialAd.setAppEventListener(null);
            mPublisherInterstitialAd = null;
        }

        mContext = null;
    }
}
