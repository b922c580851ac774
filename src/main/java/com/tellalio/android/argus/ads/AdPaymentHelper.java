/*
 * Connects an activity to the ad container and the payment manager. The constructors build a
 * PaymentManager, a Facebook AppEventsLogger and a PremiumLogger for the activity. initialize()
 * and onUserUpdated() then build the ad views, and onUserUpdated() also starts an ad load. The
 * listener it hands to the ads sends purchase requests to PaymentManager, named events to the
 * Facebook logger and premium events to PremiumLogger. The activity forwards its lifecycle and
 * activity results through this class, and onDestroy releases both collaborators.
 */
package com.tellalio.android.argus.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.utils.AZB;
import com.tellalio.android.argus.utils.ContextUtils;
import com.facebook.appevents.AppEventsLogger;

public class AdPaymentHelper {
    private final PaymentManager paymentManager;
    private final AdsContainer adsContainer;
    private final AppEventsLogger mEventsLogger;
    private final PremiumLogger premiumLogger;
    private Activity activity;
    /**
     * An empty value makes both setup paths call setupAds() with no name; only the three-argument
     * constructor replaces it.
     */
    private String appName = "";

    public AdPaymentHelper(AdsContainer adsContainer,
                           Activity activity
    ) {
        this.adsContainer = adsContainer;
        this.activity = activity;
        this.paymentManager = new PaymentManager(activity);
        this.mEventsLogger = AppEventsLogger.newLogger(activity);
        this.premiumLogger = new PremiumLogger();
    }

    public AdPaymentHelper(AdsContainer adsContainer,
                           Activity activity,
                           String appName
    ) {
        this.adsContainer = adsContainer;
        this.activity = activity;
        this.appName = appName;
        this.paymentManager = new PaymentManager(activity);
        this.mEventsLogger = AppEventsLogger.newLogger(activity);
        this.premiumLogger = new PremiumLogger();
    }

    /**
     * Payments are initialised before the ad view is built; a non-empty appName picks
     * setupAds(appName), otherwise setupAds().
     */
    public void initialize() {
        this.paymentManager.init();
        if (appName.length() > 0){
            adsContainer.setupAds(appName);
        }
        else {
            adsContainer.setupAds();
        }
    }

    public void onUserUpdated(UserProfile profile) {
        onUserUpdated(profile, null);
    }

    public void onUserUpdated(
            UserProfile profile,
            Runnable optionalCallback
    ) {
        // Everything below runs inside the callback given to AZB.syncAppSettingsIfNeeded, so its
        // timing depends on that call.
        AZB.syncAppSettingsIfNeeded(() -> {
            // Returns early when ContextUtils reports the activity gone or finishing, so no views
            // are rebuilt for a closing screen; this check also runs after onDestroy has cleared
            // the field.
            if (ContextUtils.isGoneOrFinishing(activity)) {
                return;
            }

            // Rebuilds the container's provider before loading, so loadAd below always targets the
            // view created by this setupAds call.
            if (appName.length() > 0){
                adsContainer.setupAds(appName);
            }
            else {
                adsContainer.setupAds();
            }
            // Each update creates a new listener, and the listener keeps using this helper's
            // paymentManager, event logger and activity field.
            adsContainer.loadAd(profile, new AdsListener() {
                @Override
                public void purchaseProduct(String productId) {
                    paymentManager.purchaseProduct(productId);
                }

                @Override
                public void logEvent(String eventId, Bundle extra) {
                    mEventsLogger.logEvent(eventId, extra);
                }

                @Override
                public void logPremiumEvent() {
                    premiumLogger.logEvent(activity);
                }
            });

            // The callback runs only after the load has been started; on the early return above it
            // never runs.
            if (optionalCallback != null) {
                optionalCallback.run();
            }
        });
    }

    /**
     * The activity is cleared first so that a sync callback arriving later stops at the activity
     * check in onUserUpdated.
     */
    public void onDestroy() {
        activity = null;
        adsContainer.release();
        paymentManager.release();
    }

    public void changePage(int page) {
        adsContainer.changePage(page);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        paymentManager.onActivityResult(requestCode, resultCode, data);
    }

    public void onPause() {
        adsContainer.pause();
    }

    public void onResume() {
        adsContainer.resume();
    }
}
