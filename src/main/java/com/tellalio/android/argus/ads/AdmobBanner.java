/*
 * Frame layout that wraps an AdMob AdView and a close button from view_admob_banner. Setup binds
 * both views, creates a Facebook event logger and makes the close button open
 * PremiumPurchaseActivity. loadAd builds a request for the user profile through AdUtils. The
 * Pausable callbacks and release have empty bodies, so pausing or releasing this banner changes
 * nothing.
 */
package com.tellalio.android.argus.ads;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.premium.PremiumPurchaseActivity;
import com.tellalio.android.argus.utils.AdUtils;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdView;

public class AdmobBanner extends FrameLayout implements Pausable {

    @BindView(R.id.ad_view_banner)
    protected AdView adView;

    @BindView(R.id.ad_view_banner_close)
    protected View closeButton;

    private AppEventsLogger eventLogger;

    public AdmobBanner(Context context) {
        super(context);
        init();
    }

    public AdmobBanner(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AdmobBanner(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public AdmobBanner(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * bind must follow addView so that ad_view_banner and ad_view_banner_close are found; the
     * click listener needs closeButton to be bound already.
     */
    private void init() {
        View content = LayoutInflater.from(getContext()).inflate(R.layout.view_admob_banner, this, false);
        addView(content);
        ButterKnife.bind(this);
        eventLogger = AppEventsLogger.newLogger(getContext());
        // A tap opens the purchase screen and then calls callEventLogged, whose body is empty, so
        // no event is recorded here.
        closeButton.setOnClickListener(v -> {
            PremiumPurchaseActivity.start(this.getContext());
            callEventLogged(this.getContext());
        });
    }

    private void callEventLogged(Context context) {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    /**
     * A request is skipped while the AdView is still loading, so a second update arriving mid-load
     * adds no request.
     */
    public void loadAd(UserProfile profile) {
        if (!adView.isLoading()) {
            adView.loadAd(AdUtils.buildAdRequestForCurrentUser(profile));
        }
    }

    public void release() {
    }

}
