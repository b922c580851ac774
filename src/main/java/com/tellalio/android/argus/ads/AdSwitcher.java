/*
 * Contract for the ad view that AdsContainer holds: page switching, premium status, pause and
 * resume, cleanup, the backing View, and ad loading with or without an explicit app id.
 */
package com.tellalio.android.argus.ads;

import android.support.annotation.Nullable;
import android.view.View;

import com.tellalio.android.argus.api.model.PremiumStatus;
import com.tellalio.android.argus.api.model.UserProfile;

public interface AdSwitcher {
    void onPageChanged(int page);
    void onPremiumStatusUpdate(@Nullable PremiumStatus status);

    void onPause();
    void onResume();
    void cleanup();
    View asView();

    void loadAd(UserProfile profile, AdsListener adsListener);

    void loadAd(UserProfile profile, String appId,AdsListener adsListener);
}
