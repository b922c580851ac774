// Stand-in for com.google.android.gms.ads.AdView of play-services-ads (not served by any registry here).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A banner placeholder: a plain grey strip of banner height (50dp). There is no ad network, so a
 * load ends at once with nothing to show; the last request is kept.
 */
public final class AdView extends View {
    private static final int BANNER_HEIGHT_DP = 50;
    private static final int PLACEHOLDER_COLOR = 0xffdddddd;

    private AdRequest lastRequest;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinimumHeight((int) (BANNER_HEIGHT_DP * context.getResources().getDisplayMetrics().density + 0.5f));
        setBackgroundColor(PLACEHOLDER_COLOR);
    }

    /** False: no load is ever in flight, as a load ends at once without a network. */
    public boolean isLoading() {
        return false;
    }

    /**
     * No ad size or unit ID check here, unlike the real AdView.
     */
    public void loadAd(AdRequest request) {
        lastRequest = request;
    }
}
