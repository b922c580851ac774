/*
 * A no-op controller for users who are not shown ads. It never asks to show an interstitial, and
 * showInterstitialAnd does not run the given callback.
 */
package com.tellalio.android.argus.main_menu.ads;

import android.support.annotation.Nullable;

public class EmptyInterstitialAdControllerImpl implements InterstitialAdController {
    @Override
    public void showInterstitialAnd(@Nullable Runnable callback) {

    }

    @Override
    public boolean shouldShowInterstitial() {
        return false;
    }

    @Override
    public long getSinceLastInterstitialShown() {
        return 0;
    }

    @Override
    public void onDestroy() {

    }
}
