// Stand-in for com.google.android.gms.ads.doubleclick.AppEventListener of play-services-ads (not served by any registry here).
package com.google.android.gms.ads.doubleclick;

/**
 * Hears app events sent by an ad; the placeholder ads send none.
 */
public interface AppEventListener {
}
