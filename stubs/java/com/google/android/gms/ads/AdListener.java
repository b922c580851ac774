// Stand-in for com.google.android.gms.ads.AdListener of play-services-ads (not served by any registry here).
package com.google.android.gms.ads;

/**
 * Hears an ad open and close; both do nothing unless overridden.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdOpened() {
    }
}
