/*
 * Frame layout that inflates view_ad_switcher and binds an in-house banner and an AdMob banner,
 * then shows one of them depending on the page index. loadAd starts an AdMob request for the
 * profile and hands the listener to the in-house banner, passing an app name when there is one.
 * Its own pause, resume and premium-status callbacks have empty bodies. The banners are paused and
 * resumed only through page changes and cleanup.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.PremiumStatus;
import com.tellalio.android.argus.api.model.UserProfile;

public class AdSwitcherImpl extends FrameLayout implements AdSwitcher, Pausable {
    @BindView(R.id.inhouse_banner)
    protected InhouseAdBanner inhouseAdBanner;
    @BindView(R.id.admob_banner)
    protected AdmobBanner admobBanner;

    /**
     * Stays empty unless the appName constructor set it; while empty, the two-argument loadAd uses
     * the listener-only in-house initialisation.
     */
    private String appName="";

    public AdSwitcherImpl(@NonNull Context context) {
        super(context);
        init();
    }

    public AdSwitcherImpl(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AdSwitcherImpl(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public AdSwitcherImpl(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }


    /**
     * Stores the name that the two-argument loadAd passes to the in-house banner.
     */
    public AdSwitcherImpl(@NonNull Context context, String appName) {
        super(context);
        this.appName = appName;
        init();
    }

    /**
     * The layout is inflated with attachToRoot false and then added. ButterKnife.bind has to come
     * after addView so that the banner ids can be found under this view.
     */
    private void init() {
        View content = LayoutInflater.from(getContext()).inflate(R.layout.view_ad_switcher, this, false);
        addView(content);
        ButterKnife.bind(this);
    }

    @Override
    public void onPremiumStatusUpdate(@Nullable PremiumStatus status) {
    }

    /**
     * Page 0 shows the in-house banner, resumes it and pauses AdMob. Page 1 shows AdMob, resumes
     * it and pauses in-house. Any other page, such as 2, hides both banners and gives admobBanner
     * onResume and then onPause.
     */
    @Override
    public void onPageChanged(int page) {
        inhouseAdBanner.setVisibility(page == 0 ? VISIBLE : INVISIBLE);
        admobBanner.setVisibility(page == 1 ? VISIBLE : INVISIBLE);

        Pausable from = page == 0 ? inhouseAdBanner :  admobBanner;
        Pausable to = page == 1 ?  inhouseAdBanner : admobBanner;
        from.onResume();
        to.onPause();

    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    /**
     * Releases the AdMob banner and only pauses the in-house one.
     */
    @Override
    public void cleanup() {
        admobBanner.release();
        inhouseAdBanner.onPause();
    }

    @Override
    public View asView() {
        return this;
    }

    /**
     * The AdMob request is made on every call. The in-house banner gets appName when it is
     * non-null and non-empty, otherwise only the listener.
     */
    @Override
    public void loadAd(UserProfile profile, AdsListener adsListener) {
        admobBanner.loadAd(profile);
        if (appName != null && appName.length()>0){
            inhouseAdBanner.initializeBannerData(appName, adsListener);
        }
        else {
            inhouseAdBanner.initializeBannerData(adsListener);
        }
    }

    /**
     * The explicit appId is used instead of the stored appName, even if appId is empty.
     */
    @Override
    public void loadAd(UserProfile profile, String appId, AdsListener adsListener) {
        admobBanner.loadAd(profile);
        inhouseAdBanner.initializeBannerData(appId, adsListener);
    }


}
