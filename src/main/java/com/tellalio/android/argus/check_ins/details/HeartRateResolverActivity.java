/*
 * Hosts a heart-rate check-in screen. onCreate reads an ActivityDefinition and optional tags from
 * the saved state or the launching intent, and finishes if no definition is found. Otherwise it
 * may start a first-launch tutorial, requests the current user profile, and sets up the toolbar,
 * status bar, back arrow and ad helper. Two callbacks end the screen: onLogClick builds a CheckIn
 * from the log fragment's option values and hands it to CheckInsSyncService, while
 * onMeasurementComplete passes the measured rate, possibly after an interstitial ad, to
 * HeartRateMeasurementController. AppParams.manualClickStatus is a static flag that the back arrow
 * reads and that onLogClick and onBackPressed reset.
 */
package com.tellalio.android.argus.check_ins.details;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.ads.AdPaymentHelper;
import com.tellalio.android.argus.ads.AdsContainer;
import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.model.ValueDefinition;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.check_ins.CheckinDetailActivity;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.heartrateinfo.InstantHeartRateInfoActivity;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.main_menu.ads.InterstitatialAdFactory;
import com.tellalio.android.argus.main_menu.ads.InterstitialAdController;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.view.BasicFragmentsViewPagerAdapter;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.FillingView;
import com.tellalio.android.instantheartrate.InstantHeartRateFragment;
import com.tellalio.android.instantheartrate.InstantHeartRateParameters;
import com.tellalio.android.instantheartrate.OnHeartMeasurementCompleteListener;
import com.tellalio.android.instantheartrate.dsp.HeartBeat;
import com.tellalio.android.instantheartrate.view.AppParams;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

public class HeartRateResolverActivity extends AppCompatActivity implements LogUserActivityFragment.OnLogClickListener,
        OnHeartMeasurementCompleteListener, UserProfileRetriever.UserRetrieveListener {

    private static final String LOG_TAG = HeartRateResolverActivity.class.getSimpleName();    // Used for loggin the output
    public static final String EXTRA_ACTIVITY_DEFINITION_KEY = "ACTIVITY DEFINITION";
    public static final String EXTRA_TAGS_KEY = "TAGS";
    /**
     * Tag passed to AdPaymentHelper in initAds.
     */
    private static final String IHR = "IHR";

    /**
     * Request code for the tutorial; onActivityResult clears mShowingTutorial only when this code
     * comes back with RESULT_OK.
     */
    public static final int SHOW_TUTORIAL_REQUEST_CODE = 2;
    private FillingView mToolbar;
    private FrameLayout mFrameLayout;
    private ViewPager mViewPager;
    private InterstitialAdController mInterstitialAdController;
    private AdPaymentHelper adPaymentHelper;
    /**
     * Set from isFirstLaunch in onCreate and read through isShowingTutorial.
     */
    private boolean mShowingTutorial;
    private ActivityDefinition mActivityDefinition;
    private ArrayList<String> mInitialTags;
    public SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the intent extras, so a recreated activity gets back what
        // onSaveInstanceState wrote under the same keys; if both are missing, bundle is null and
        // mActivityDefinition stays null.
        Bundle bundle = savedInstanceState != null ? savedInstanceState :
                getIntent() != null ? getIntent().getExtras() : null;
        InstantHeartRateParameters ihrParams = new InstantHeartRateParameters(this);
        prefs = getSharedPreferences("IHR_Preferences", MODE_PRIVATE);

        if (bundle != null) {
            mActivityDefinition = bundle.getParcelable(EXTRA_ACTIVITY_DEFINITION_KEY);
            mInitialTags = bundle.getStringArrayList(EXTRA_TAGS_KEY);
        }

        // On this path no layout is set and adPaymentHelper is never created, which is why
        // onDestroy checks it for null.
        if (mActivityDefinition == null) {
            Log.e(LOG_TAG, "Started without activity definition! The activity will force finish...");
            finish();
        } else {
            // The tutorial is started before setContentView, and the rest of the setup below still
            // runs while it is shown.
            mShowingTutorial = ihrParams.isFirstLaunch();
            if (mShowingTutorial) {
                Intent intent = new Intent(this, InstantHeartRateInfoActivity.class);
                startActivityForResult(intent, SHOW_TUTORIAL_REQUEST_CODE);
            }
            setContentView(R.layout.activity_heartrate_activity_resolver);

            // This activity is the listener, so the profile is delivered to onRetrieved, which
            // forwards it to the ad helper.
            UserProfileRetriever profileRetriever = new UserProfileRetriever();
            profileRetriever.setRetrieveListener(this);
            profileRetriever.retrieveCurrentProfile();

            // The delay resource is in minutes; with the preference key it configures the
            // controller that onMeasurementComplete consults.
            int interstitialdelay = this.getResources().getInteger(R.integer.interstitial_show_delay_in_minutes);
            mInterstitialAdController = InterstitatialAdFactory.newInstance(this,
                    R.string.ad_interstitial_id_ihr, "HEARTRATE_INTERSTITIAL_PREFERENCE", interstitialdelay);

            mViewPager = (ViewPager) findViewById(R.id.view_pager_motion_processor_launcher);
            initToolbar();
            // The status bar gets the toolbar's navigation color darkened by
            // ColorUtils.darkerColor with a factor of 0.2f.
            int statusBarColor = ColorUtils.darkerColor(this.getResources().getColor(R.color.instant_heart_rate_navigation_color), 0.2f);
            setStatusBarColor(statusBarColor);
            initBackArrow();
            initAds();
        }
    }


    /**
     * Binds the ad helper to the layout's ads container; the lifecycle callbacks, onActivityResult
     * and onRetrieved all forward to this instance.
     */
    private void initAds() {
        AdsContainer adsContainer = (AdsContainer) findViewById(R.id.my_ads_container);
        adPaymentHelper = new AdPaymentHelper(adsContainer, this, IHR);
        adPaymentHelper.initialize();
    }

    /**
     * Also caches mFrameLayout, which the back arrow's click handler later makes visible.
     */
    private void initToolbar() {
        mToolbar = (FillingView) findViewById(R.id.main_menu_toolbars);
        mFrameLayout = (FrameLayout) findViewById(R.id.frame_layout);
        mToolbar.setVisibility(View.VISIBLE);

        TextView title = (TextView) mToolbar.findViewById(R.id.activity_with_fragment_toolbar_textview);
        title.setText(getResources().getString(R.string.instant_heart_rate));
        mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.instant_heart_rate_navigation_color));
    }

    @Override
    protected void onResume() {
        super.onResume();
        adPaymentHelper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        adPaymentHelper.onPause();
    }

    @Override
    protected void onDestroy() {
        // Not set when the activity finished early in onCreate
        if (adPaymentHelper != null) {
            adPaymentHelper.onDestroy();
        }
        super.onDestroy();
    }


    /**
     * Window.setStatusBarColor exists only from Lollipop on; below that the runtime check makes
     * this method do nothing.
     */
    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    private void setStatusBarColor(int statusBarColor) {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(statusBarColor);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for request code 1 are dropped here: neither the superclass nor the ad helper
        // receives them. A tutorial result other than RESULT_OK leaves mShowingTutorial true.
        if (requestCode != 1) {
            super.onActivityResult(requestCode, resultCode, data);

            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode) {
                    case SHOW_TUTORIAL_REQUEST_CODE:
                        mShowingTutorial = false;
                        break;
                }
            }
            adPaymentHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Uses the same keys that onCreate reads, so both values survive recreation.
        super.onSaveInstanceState(outState);
        outState.putParcelable(EXTRA_ACTIVITY_DEFINITION_KEY, mActivityDefinition);
        outState.putStringArrayList(EXTRA_TAGS_KEY, mInitialTags);
    }

    @Override
    public void onLogClick(LogUserActivityFragment sender, View v) {
        // Starting from createCheckIn means the check-in already carries the definition and
        // initial tags before option values are added.
        CheckIn checkIn = createCheckIn();

        Map<Integer, Object> options = sender.getOptions();
        ValueDefinition[] values = sender.getValueDefinitions();

        // options is keyed by index into values, so values[i]'s tag receives options.get(i). For
        // example, two definitions with options {0: 72} set only the first tag to 72. Missing or
        // null entries are skipped, and a failing setProperty is logged while the loop goes on.
        if (values != null && values.length > 0) {
            for (int i = 0; i < values.length; ++i) {
                ValueDefinition valueDefinition = values[i];
                Object value = options.get(i);
                if (value != null) {
                    try {
                        checkIn.setProperty(valueDefinition.getTag(), value);
                    } catch (Exception ex) {
                        String errorMessage = String.format("Error occurred while trying to set \"%s\" to \"%s\" on %s",
                                valueDefinition != null ? valueDefinition.getTag() : "null!",
                                value, checkIn);
                        Log.e(LOG_TAG, errorMessage, ex);
                    }
                }
            }
        }
        // The insert runs in CheckInsSyncService; the flag is then reset and this screen finished
        // before the detail screen is opened for the same check-in.
        Intent insertWorkout = new Intent(this, CheckInsSyncService.class);
        insertWorkout.putExtra("ACTION TYPE", "INSERT");
        insertWorkout.putExtra("CHECK IN", checkIn);
        startService(insertWorkout);
        AppParams.setManualClickStatus(false);
        finish();
        CheckinDetailActivity.start(checkIn);

    }

    @Override
    public void onMeasurementComplete(InstantHeartRateFragment instantHeartRateFragment, int heartRateValue) {
        // The runnable carries the rate, the initial tags and the fragment's hb; it runs after the
        // interstitial when one is due, otherwise right away.
        HeartRateMeasurementEndRunnable postAdRunnable = new HeartRateMeasurementEndRunnable(heartRateValue, HeartRateResolverActivity.this,
                mInitialTags, instantHeartRateFragment.hb);
        if (mInterstitialAdController.shouldShowInterstitial()) {
            mInterstitialAdController.showInterstitialAnd(postAdRunnable);
        } else {
            postAdRunnable.run();
        }
    }


    @Override
    public void onRetrieved(UserProfile userProfile) {
        adPaymentHelper.onUserUpdated(userProfile);
    }


    /**
     * Holds the activity weakly, so a runnable still waiting behind an ad does not keep it
     * reachable; if the activity is gone when run is called, the measurement is not handled.
     */
    private static class HeartRateMeasurementEndRunnable implements Runnable {
        private int heartRateValue;
        private final WeakReference<Activity> activityReference;
        private final ArrayList<String> mInitialTags;
        private final HeartBeat heartBeat;


        public HeartRateMeasurementEndRunnable(int heartRateValue, Activity activityReference, ArrayList<String> mInitialTags, HeartBeat heartBeat) {
            this.heartRateValue = heartRateValue;
            this.activityReference = new WeakReference<Activity>(activityReference);
            this.mInitialTags = mInitialTags;
            this.heartBeat = heartBeat;
        }

        @Override
        public void run() {
            Activity activity = activityReference.get();

            if (activity != null) {
                // The controller receives a ContextWrapper around the activity; the activity is
                // finished only after the measurement has been handled.
                HeartRateMeasurementController measurementController = new HeartRateMeasurementController(new ContextWrapper(activity), mInitialTags, heartBeat);
                measurementController.handleHeartRateMeasurement(heartRateValue);
                activity.finish();
            }
        }
    }

    /**
     * Tags are applied only when the list is non-null and non-empty; otherwise the check-in keeps
     * whatever createCheckInWithCurrentUserId set.
     */
    private CheckIn createCheckIn() {

        CheckIn checkIn = APIObjectUtils.createCheckInWithCurrentUserId(mActivityDefinition);
        if (mInitialTags != null && !mInitialTags.isEmpty()) {
            checkIn.setTags(mInitialTags);
        }
        return checkIn;
    }

    /**
     * Builds the log tab's definition, passing the activity definition in the fragment arguments
     * under the same key this activity uses; the title comes from the application context.
     */
    private BasicFragmentsViewPagerAdapter.FragmentDefinition newLogFragmentDefinition() {

        Context ctx = ApplicationContextProvider.getApplicationContext();
        Bundle logArgs = new Bundle();
        if (mActivityDefinition != null) {
            logArgs.putParcelable(EXTRA_ACTIVITY_DEFINITION_KEY, mActivityDefinition);
        }
        return new BasicFragmentsViewPagerAdapter.FragmentDefinition(ctx.getText(
                R.string.activity_launcher_log_title
        ), LogUserActivityFragment.class, logArgs);
    }

    /**
     * Uses the same title string as the log tab, but the fragment class is
     * InstantHeartRateFragment.
     */
    private BasicFragmentsViewPagerAdapter.FragmentDefinition newInstantHeartRateDefinition() {

        Context ctx = ApplicationContextProvider.getApplicationContext();
        Bundle logArgs = new Bundle();
        if (mActivityDefinition != null) {
            logArgs.putParcelable(EXTRA_ACTIVITY_DEFINITION_KEY, mActivityDefinition);
        }
        return new BasicFragmentsViewPagerAdapter.FragmentDefinition(ctx.getText(
                R.string.activity_launcher_log_title
        ), InstantHeartRateFragment.class, logArgs);
    }

    /**
     * The list holds only the log fragment definition.
     */
    private ArrayList<BasicFragmentsViewPagerAdapter.FragmentDefinition> getFragmentsDefinitions() {
        ArrayList<BasicFragmentsViewPagerAdapter.FragmentDefinition> defs = new ArrayList<>();

        defs.add(newLogFragmentDefinition());

        return defs;
    }

    /**
     * The arrow glyph comes from MaterialDesignIconMap under "arrow_left". While manualClickStatus
     * is set, a tap shows mFrameLayout, hides the pager and clears the flag, so the next tap
     * finishes the activity.
     */
    private void initBackArrow() {
        CenteredCustomFontView backArrow = (CenteredCustomFontView) mToolbar.findViewById(R.id.activity_with_fragment_arrow);
        backArrow.setText(MaterialDesignIconMap.getInstance().get("arrow_left"));
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppParams.manualClickStatus) {
                    mFrameLayout.setVisibility(View.VISIBLE);
                    mViewPager.setVisibility(View.GONE);
                    AppParams.setManualClickStatus(false);
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The flag is cleared after the default back handling, so a later screen reading it does
        // not find it still set.
        super.onBackPressed();
        AppParams.setManualClickStatus(false);
    }

    /**
     * True from a first launch until the tutorial returns RESULT_OK.
     */
    public boolean isShowingTutorial() {
        return mShowingTutorial;
    }

}
