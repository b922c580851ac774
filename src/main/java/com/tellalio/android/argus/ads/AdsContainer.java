/*
 * Frame layout that hosts a single AdSwitcher picked by PaidFeaturesPolicyProvider.shouldShowAds.
 * It uses AdSwitcherImpl when ads are allowed and EmptyAdSwitcherImpl otherwise. setupAds clears
 * the children and installs a fresh provider. Page, pause, resume, load and release calls are then
 * forwarded to that provider. changePage, resume and pause tolerate a missing provider, while
 * loadAd and release use it directly and need setupAds to have run first.
 */
package com.tellalio.android.argus.ads;

import android.content.Context;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.main_menu.PaidFeaturesPolicyProvider;

public class AdsContainer extends FrameLayout {

    /**
     * Stays null until a setupAds call, and each setupAds call replaces it.
     */
    @Nullable
    private AdSwitcher currentAdProvider;
    /**
     * Only setupAds(String) writes this, so after setupAds() the name from any earlier call is
     * still used by loadAd.
     */
    private String appName="";

    public AdsContainer(@NonNull Context context) {
        super(context);
        initialize();
    }

    public AdsContainer(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public AdsContainer(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public AdsContainer(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    private void initialize() {

    }

    /**
     * Views are removed before adding, so repeated setup calls leave exactly one provider view in
     * the container.
     */
    public void setupAds(String appName) {
        this.appName=appName;
        final boolean showAdsByVersion = PaidFeaturesPolicyProvider.from(getContext()).shouldShowAds();
        removeAllViews();
        if (showAdsByVersion) {
            // A non-empty name goes to the AdSwitcherImpl constructor that stores it; an empty
            // name uses the plain constructor.
            if (appName.length()>0) {
                currentAdProvider = new AdSwitcherImpl(getContext(),appName);
            }
            else {
                currentAdProvider = new AdSwitcherImpl(getContext());
            }
        } else {
            currentAdProvider = new EmptyAdSwitcherImpl(getContext());
        }
        addView(currentAdProvider.asView());
    }

    public void setupAds() {
        final boolean showAdsByVersion = PaidFeaturesPolicyProvider.from(getContext()).shouldShowAds();
        removeAllViews();
        if (showAdsByVersion) {
            currentAdProvider = new AdSwitcherImpl(getContext());
        } else {
            currentAdProvider = new EmptyAdSwitcherImpl(getContext());
        }
        addView(currentAdProvider.asView());
    }


    public void changePage(int page) {
        if (currentAdProvider != null){
            currentAdProvider.onPageChanged(page);
        }
    }

    public void loadAd(UserProfile profile, AdsListener adsListener) {
        // The policy is read again at load time. When it says no ads, AdsListener.NULL replaces
        // the caller's listener, so purchases and events are dropped. For example, with appName
        // "x" and ads disabled, the provider receives (profile, "x", NULL).
        final boolean showAdsByVersion = PaidFeaturesPolicyProvider.from(getContext()).shouldShowAds();
        if (appName.length()>0){
            currentAdProvider.loadAd(profile, appName, !showAdsByVersion ? AdsListener.NULL : adsListener);
        }
        else {
            currentAdProvider.loadAd(profile, !showAdsByVersion ? AdsListener.NULL : adsListener);

        }
    }

    public void release() {
        currentAdProvider.cleanup();
    }

    public void resume() {
        if (currentAdProvider != null){
            currentAdProvider.onResume();
        }

    }

    public void pause() {
        if (currentAdProvider != null){
            currentAdProvider.onPause();
        }
    }
}
