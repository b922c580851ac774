/*
 * Chooses the controller from the paid-features policy. Users without ads get the no-op
 * controller. Everyone else gets the real one, which starts loading an ad when it is built, using
 * resId as the ad unit, prefName for storage and showDelay in minutes.
 */
package com.tellalio.android.argus.main_menu.ads;

import android.content.Context;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.main_menu.PaidFeaturesPolicyProvider;

public class InterstitatialAdFactory {
    public static InterstitialAdController newInstance(@NonNull Context context, int resId, String prefName, int showDelay) {
        boolean shouldShowAds = PaidFeaturesPolicyProvider.from(context).shouldShowAds();
        return !shouldShowAds ?
                new EmptyInterstitialAdControllerImpl() :
                new InterstitialAdControllerImpl(context, resId, prefName, showDelay);
    }
}
