/*
 * AdSwitcher that shows nothing, installed by AdsContainer when the paid-features policy disables
 * ads. It is a plain FrameLayout with no children, and every callback body is empty. asView
 * returns the layout itself, so the container can still add it and forward page, lifecycle and
 * load calls to it.
 */
package com.tellalio.android.argus.ads;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.tellalio.android.argus.api.model.PremiumStatus;
import com.tellalio.android.argus.api.model.UserProfile;

public class EmptyAdSwitcherImpl extends FrameLayout implements AdSwitcher {

    public EmptyAdSwitcherImpl(Context context) {
        super(context);
        init();
    }

    public EmptyAdSwitcherImpl(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EmptyAdSwitcherImpl(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public EmptyAdSwitcherImpl(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
    }

    @Override
    public void onPageChanged(int page) {
    }

    @Override
    public void onPremiumStatusUpdate(@Nullable PremiumStatus status) {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void cleanup() {
    }

    @Override
    public View asView() {
        return this;
    }

    /**
     * Both loadAd overloads ignore their arguments, so no request is made and the listener is
     * never called.
     */
    @Override
    public void loadAd(UserProfile profile, AdsListener adsListener) {

    }

    @Override
    public void loadAd(UserProfile profile, String os, AdsListener eventsLogger) {

    }
}
