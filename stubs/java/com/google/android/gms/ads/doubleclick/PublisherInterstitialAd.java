// Stand-in for com.google.android.gms.ads.doubleclick.PublisherInterstitialAd of play-services-ads (not served by any registry here).
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;

/**
 * A full-screen ad placeholder. There is no ad network: a load ends at once with no ad, so the ad
 * is never loaded and {@link #show} has nothing to show (the listeners are kept but never called).
 */
public final class PublisherInterstitialAd {
    private String adUnitId;
    private AdListener adListener;
    private AppEventListener appEventListener;
    private PublisherAdRequest lastRequest;

    public PublisherInterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        if (this.adUnitId != null) {
            throw new IllegalStateException("The ad unit ID can only be set once on InterstitialAd.");
        }
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setAppEventListener(AppEventListener appEventListener) {
        this.appEventListener = appEventListener;
    }

    public void loadAd(PublisherAdRequest request) {
        if (adUnitId == null) {
            throw new IllegalStateException("The ad unit ID must be set on InterstitialAd before loadAd is called.");
        }
        lastRequest = request;
    }

    /** False: without a network no load ever fills. */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
        Log.w("Ads", "The interstitial has not loaded.");
    }
}
