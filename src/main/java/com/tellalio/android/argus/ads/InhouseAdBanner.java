/*
 * Shows a pager of in-house ad banners built from a remote banner set, picks the banner list for
 * the current app, and can rotate through them on a timer. initializeBannerData loads the set
 * once, which also fixes the randomize flag, rotation rule and period. setupAdsAdapter then builds
 * the adapter, restores the saved start page and starts the timer. The timer is a self-reposting
 * Runnable on one Handler. onPause cancels it and, under the open/revisit rules, stores the next
 * page index in shared preferences for the next adapter setup to read back.
 */
package com.tellalio.android.argus.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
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
import com.tellalio.android.argus.main_menu.ads.AdsAdapter;
import com.tellalio.android.argus.main_menu.ads.RotationalRule;
import com.tellalio.android.argus.utils.AZB;
import com.tellalio.android.argus.utils.viewpagerindicator.CirclePageIndicator;
import com.tellalio.android.instantheartrate.CustomViewPager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;

public class InhouseAdBanner extends FrameLayout implements Pausable {

    /**
     * Preference key for the page the next adapter setup opens on; written in onPause, read in
     * setupAdsAdapter.
     */
    private static final String NEXT_AD_INDEX_KEY = "nextAdIndexKey";
    /**
     * Preference key holding the randomize flag from the previous setup, so a change between
     * setups can be detected.
     */
    private static final String RANDOMIZE_ADS_KEY = "randomizeAdsKey";
    private static final String ARGUS = "argus";
    private static final String IHR = "IHR";
    private static final String ST = "ST";
    private static final String ST_BANNER = "st_banner";
    private static final String IHR_BANNER = "ihr_banner";

    @BindView(R.id.inhouse_ad_pager)
    protected CustomViewPager pager;

    @BindView(R.id.inhouse_ad_page_indicator)
    protected CirclePageIndicator pageIndicator;

    /**
     * Whole banner set, loaded on the first initialization and reused afterwards, so later calls
     * keep the first rule and period.
     */
    private HashMap<String, Object> bannerSet;
    /**
     * Banner list for the current app; while it stays null no adapter is set.
     */
    private ArrayList<HashMap<String, Object>> bannerData = null;
    /**
     * randomize equal to 1 turns on random order; rotationPeriod is in seconds and stays 0 unless
     * the rule is carousel.
     */
    private int randomize, rotationPeriod;
    private RotationalRule rotationalRule;
    private Handler timerHandler;
    private AdsAdapter adapter;
    /**
     * Selects between the ST and IHR banner lists, compared case-insensitively; the empty default
     * matches neither.
     */
    private String appName = "";

    private SharedPreferences prefs;

    public InhouseAdBanner(@NonNull Context context) {
        super(context);
        init();
    }

    public InhouseAdBanner(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InhouseAdBanner(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public InhouseAdBanner(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Next page with wraparound, e.g. current 2 of 3 pages gives (2 + 1) % 3 = 0. Needs an adapter
     * with at least one page because of the modulo by the count, so callers check that first.
     */
    private int getNextAdPage(int current) {
        return (current + 1) % (pager.getAdapter().getCount());
    }

    private void init() {
        // Inflated without attaching so it can be added explicitly, and ButterKnife then binds the
        // pager and indicator from that inflated view.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.view_inhouse_banner, this, false);
        addView(v);
        ButterKnife.bind(this, v);

        // One handler carries every rotation callback, so stopRotatingBanner can clear them all at
        // once.
        timerHandler = new Handler();

        prefs = getContext().getSharedPreferences("IHR_Preferences", Context.MODE_PRIVATE);
    }

    @Override
    public void onPause() {
        // Rotation is cancelled first so no page change runs while paused.
        stopRotatingBanner();
        EnumSet<RotationalRule> rulesContainingWhenAppClosedOrResumed = EnumSet.of(
                RotationalRule.ON_APP_OPEN,
                RotationalRule.ON_VIEW_REVISITED);

        // Under these two rules the next ad is remembered across pauses: showing page 1 of 3
        // stores 2, so the next setup opens there. The adapter checks keep getNextAdPage away from
        // a zero count.
        if (rulesContainingWhenAppClosedOrResumed.contains(rotationalRule)
                && pager.getAdapter() != null && pager.getAdapter().getCount() > 0) {
            saveNextAdIndexToDisplay();
        }
    }

    private void saveNextAdIndexToDisplay() {
        prefs.edit()
                .putInt(NEXT_AD_INDEX_KEY, getNextAdPage(pager.getCurrentItem()))
                .apply();
    }

    @Override
    public void onResume() {
        // Reposts the rotation timer; under any rule other than carousel this only clears pending
        // callbacks.
        startRotatingBanner(switchAdTask);
    }

    /**
     * Initialize the banner view
     * @param adsListener - listener handed to the ads adapter
     */
    public void initializeBannerData(AdsListener adsListener) {

        // Loaded once; later calls reuse the cached set and its settings.
        if (bannerSet == null) {
            loadBannerData();
        }

        if (bannerSet != null && bannerSet.containsKey("banners")) {
            String appname_argus = "argus";
            if(ARGUS.equalsIgnoreCase(appname_argus)) {
                HashMap<String, ArrayList<HashMap<String,Object>>> bannerValues = (HashMap<String, ArrayList<HashMap<String, Object>>>) bannerSet.get("banners");
                if(bannerValues != null && bannerValues.size() > 0) {
                    // Only ST or IHR selects a list; any other appName leaves bannerData as it
                    // was.
                    if (appName.equalsIgnoreCase(ST)) {
                        if (bannerValues.containsKey(ST_BANNER)) {
                            bannerData = bannerValues.get(ST_BANNER);
                        }
                    } else if(appName.equalsIgnoreCase(IHR)) {
                        if (bannerValues.containsKey(IHR_BANNER)) {
                            bannerData = bannerValues.get(IHR_BANNER);
                        }
                    }
                }
            } else {
                bannerData = (ArrayList<HashMap<String, Object>>) bannerSet.get("banners");
            }
        }

        if (bannerData != null) {
            setupAdsAdapter(adsListener, new ArrayList<>(bannerData));
        }
    }

    private void setupAdsAdapter(AdsListener adsListener, ArrayList<HashMap<String, Object>> adUnits) {
        // The old flag is read before the new one is stored, so the adapter's last argument is
        // true only when the setting changed, e.g. stored false and randomize now 1.
        boolean randomizeEnabled = randomize == 1;
        boolean wasRandomizeEnabledPreviously = prefs.getBoolean(RANDOMIZE_ADS_KEY, false);
        prefs.edit().putBoolean(RANDOMIZE_ADS_KEY, randomizeEnabled).apply();

        //Display the banners
        adapter = new AdsAdapter(
                getContext(), adUnits, prefs, adsListener,
                randomizeEnabled, rotationalRule,
                appName, randomizeEnabled != wasRandomizeEnabledPreviously);
        pager.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        pager.disableScroll(true);
        // Opens on the page saved at the last pause, or on page 0 if none was saved.
        int nextAdIndex = prefs.getInt(NEXT_AD_INDEX_KEY, 0);
        pager.setCurrentItem(nextAdIndex);
        // The timer starts only after the pager has its adapter and start page.
        startRotatingBanner(switchAdTask);

    }

    /**
     * Initialize the banner view
     * @param appName - "ST" for SleepTime,
     *                "IHR" for InstantHeartRate
     * @param adsListener - listener handed to the ads adapter
     */
    public void initializeBannerData(String appName, AdsListener adsListener) {

        // Stored before delegating because the other overload reads it to pick the banner list; it
        // also stays set for later calls.
        this.appName = appName;

        initializeBannerData(adsListener);
    }


    private void startRotatingBanner(Runnable task){
        // Clearing first keeps at most one rotation pending, even when setup and resume both start
        // it.
        stopRotatingBanner();
        if (rotationalRule == RotationalRule.CAROUSEL) {
            // The period is in seconds, e.g. 5 gives a 5000 ms delay; a period of 0 posts with no
            // delay.
            timerHandler.postDelayed(task, 1000 * rotationPeriod);
        }
    }

    private void stopRotatingBanner(){
        // A null token removes every callback and message queued on this handler.
        timerHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Advances one page, wrapping to the first, then reposts itself through startRotatingBanner,
     * so it repeats until the handler is cleared. With no pages it reselects the current page.
     */
    private Runnable switchAdTask = new Runnable() {
        @Override
        public void run() {
            if (pager != null) {
                int currentAdIndex = pager.getCurrentItem();
                if (pager.getAdapter() != null && pager.getAdapter().getCount() > 0) {
                    currentAdIndex = getNextAdPage(currentAdIndex);
                }
                pager.setCurrentItem(currentAdIndex);
            }
            startRotatingBanner(this);
        }
    };

    private void loadBannerData(){

        bannerSet = AZB.getMonitorBannerSet();


        if(bannerSet != null) {
            // Missing keys default to 0; the values are cast to int, so they must be stored as
            // Integer.
            randomize = bannerSet.containsKey("randomize") ? (int) bannerSet.get("randomize") : 0;
            rotationalRule = RotationalRule.fromInt(
                    bannerSet.containsKey("rotationRule") ? (int) bannerSet.get("rotationRule") : 0);
            if (rotationalRule == RotationalRule.CAROUSEL) {
                // The period is read only for carousel; other rules leave it unchanged.
                rotationPeriod = bannerSet.containsKey("rotationPeriod") ? (int) bannerSet.get("rotationPeriod") : 0;
            }
        }
    }

}
