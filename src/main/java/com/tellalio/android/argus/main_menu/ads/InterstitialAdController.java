/*
 * Contract for showing interstitials with a completion callback, checking whether one is due, and
 * releasing resources.
 */
package com.tellalio.android.argus.main_menu.ads;

import android.support.annotation.Nullable;

public interface InterstitialAdController {
    void showInterstitialAnd(@Nullable Runnable callback);

    boolean shouldShowInterstitial();

    long getSinceLastInterstitialShown();

    void onDestroy();
}
