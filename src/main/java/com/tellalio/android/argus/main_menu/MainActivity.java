/*
 * Runs the main screen that a signed-in user lands on, and hands control elsewhere when needed. It
 * can send a result code back to a caller that only wanted a session, send users with no session
 * to onboarding or sign-in, or build a toolbar with left and right drawers, a three-page
 * ViewPager, a floating button and an optional premium button. On first creation it asks the
 * motion monitor and sleep time services whether a session is running and jumps to their screens
 * if so. It then loads the user profile, which drives analytics, the newsletter prompt and a
 * one-time starter-kit screen. Premium status updates arrive through update only between onResume
 * and onPause.
 */
package com.tellalio.android.argus.main_menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.tellalio.android.argus.HandleBridgeActivity;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.PremiumStatus;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.AuthenticationActivity;
import com.tellalio.android.argus.authentication.PremiumStatusHandler;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.authentication.UserProfileSources;
import com.tellalio.android.argus.check_ins.CheckInsFragment;
import com.tellalio.android.argus.check_ins.gps.MotionProcessorActivity;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.gcm.FacebookCampaignHelper;
import com.tellalio.android.argus.main_menu.drawer.ApplicationSettingFragment;
import com.tellalio.android.argus.main_menu.drawer.LeftDrawerFragment;
import com.tellalio.android.argus.main_menu.drawer.NotificationDrawerFragment;
import com.tellalio.android.argus.main_menu.drawer.NotificationDrawerListener;
import com.tellalio.android.argus.main_menu.elements.MenuElement;
import com.tellalio.android.argus.newsfeed.DiscoverFragment;
import com.tellalio.android.argus.newsfeed.NewsFeedsFragment;
import com.tellalio.android.argus.onboarding.ArgusParameters;
import com.tellalio.android.argus.onboarding.GetStartedActivity;
import com.tellalio.android.argus.premium.PremiumPurchaseActivity;
import com.tellalio.android.argus.rate.RateUsController;
import com.tellalio.android.argus.rate.TechnicalSupportPresenter;
import com.tellalio.android.argus.sensor.IMotionMonitorService;
import com.tellalio.android.argus.sensor.MotionMonitorService;
import com.tellalio.android.argus.settings.OneTimeMessagesPreferencesHelper;
import com.tellalio.android.argus.settings.SettingsHelper;
import com.tellalio.android.argus.utils.AZB;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.LooperAwareObservable;
import com.tellalio.android.argus.utils.ViewUtils;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.TitledViewPagerAdapter;
import com.tellalio.android.argus.view.ViewPagerTabView;
import com.tellalio.android.instantheartrate.activity.HealthlineNewsletter;
import com.tellalio.android.instantheartrate.activity.UpgradeStarterKitActivity;
import com.tellalio.android.instantheartrate.view.MainViewGroupNew;
import com.tellalio.android.sleeptime.NightActivity;
import com.tellalio.android.sleeptime.service.ISleepTimeService;
import com.tellalio.android.sleeptime.service.SleepTimeService;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.notifications.NotificationsManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The activity that is presented after the successful login into the application. It contains
 * three fragments (tabs): News Feeds, Check Ins and Discover Fragments, that are managed by
 * the ViewPager, and left drawer to navigate between main application screens
 * and right drawer to show notification list.
 */
public class MainActivity extends BaseMainActivity
        implements DrawerLayout.DrawerListener, ApplicationSettingFragment.OnPostMenuElementClickListener,
        ViewPager.OnPageChangeListener, TechnicalSupportPresenter.Screen, PremiumStatusHandler.PremiumWatcher,
        NotificationDrawerListener,
        UserProfileRetriever.UserRetrieveListener {
    /**
     * PREF names the SharedPreferences file opened in onCreate. PREF_PREMIUM_KIT is the flag in it
     * that records the starter-kit screen has been shown.
     */
    public static final String PREF = "Argus_Preferences";
    public static final String PREF_PREMIUM_KIT = "ARGUS_PREMIUM_KIT";
    private static final String LOG_TAG = MainActivity.class.getSimpleName();
    /**
     * Stays null until initViewPagerAndSlidingTabLayout runs, which is why every tab-switching
     * method checks it first.
     */
    public ViewPager viewPager;
    public boolean showPager = false;
    /**
     * Static, so it is shared by every instance. It keeps the last non-empty referrer passed to
     * postReferrerFromIHR.
     */
    public static String referrerValue = "";
    /**
     * GET_SESSION_FROM_IHR is read in onCreate and resolveActiveTabFromIntent. FROM_FB_GPLUS and
     * ACCOUNT_CREATION_METHOD are read in onRetrieved. The *_KEY names are the extras handed to
     * HealthlineNewsletter.
     */
    private static String GET_SESSION_FROM_IHR = "GetSessionFromIHR";
    private static String FROM_FB_GPLUS = "FromFBGPlus";
    private static String ACCOUNT_CREATION_METHOD = "AccountCreationMethod";
    private static String ENROLLED_HEALTH_LINE = "EnrolledHealthLine";
    private static String HEALTHLINE_EMAIL_SIGNUP_COMPLETE = "HealthLine_email_signUp_Complete";
    private static String EMAIL_KEY = "email";
    private static String DEFAULT_CHECKBOX_KEY = "defaultCheckbox";
    private static String HEALTHLINE_TEXT_FROM_AZB_KEY = "healthLineTextFromAZB";
    private static String ACCOUNT_CREATION_METHOD_KEY = "accountCreationMethod";
    private static final String OPENED_FROM = "openedFrom";
    private SettingsHelper mSettingsHelper;
    private UserProfile mUserProfile;
    private UserProfileRetriever mUserProfileRetriever;
    /**
     * Returns true only when the package manager has a launch intent for the package and
     * startActivity returns normally. A package that is not installed gives a null intent and
     * false. Any exception is swallowed and also yields false.
     */
    public static boolean openApp(Context context, String packageName) {
        boolean result = false;
        PackageManager manager = context.getPackageManager();
        try {
            Intent i = manager.getLaunchIntentForPackage(packageName);
            if (i != null) {
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                context.startActivity(i);
                result = true;
            }
        } catch (Exception e) {};
        return result;
    }
    @Override
    public void checkLoginState() {
        ArgusParameters params = new ArgusParameters(this);
        if (SessionController.getDefaultSession() == null) {
            if (params.isFirstLaunch()) {
                Intent i = new Intent(this, GetStartedActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // A non-empty launchedFrom asks the next screen to show its dialog through the
                // "ShowDialog" extra.
                if (!launchedFrom.equalsIgnoreCase("")) {
                    i.putExtra("ShowDialog", true);
                } else {
                    if (launchedFrom.length() > 0) {
                        i.putExtra("LaunchedFrom", launchedFrom);
                    }
                }
                // The first-launch flag is cleared before leaving, so the get-started screen
                // appears once and later sessionless launches go straight to authentication.
                params.setIsFirstLaunch(false);
                startActivity(i);
                finish();
            }else {
                Intent i = new Intent(this, AuthenticationActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                if (!launchedFrom.equalsIgnoreCase("")) {
                    i.putExtra("ShowDialog", true);
                } else {
                    if (launchedFrom.length() > 0) {
                        i.putExtra("LaunchedFrom", launchedFrom);
                    }
                }
                params.setIsFirstLaunch(false);
                startActivity(i);
                finish();
            }
        }
    }

    /**
     * Stores the referrer received from IHR and forwards it to the HandleBridgeActivity.
     * @param context calling activity context
     */
    public static void postReferrerFromIHR(Context context, String referrerURL){
        // An empty referrer is ignored. A non-empty one is stored in the static field and
        // forwarded to HandleBridgeActivity. Calling length on a null referrerURL throws
        // NullPointerException.
        if(referrerURL.length() > 0) {
            Log.i(LOG_TAG, "Referrer value from postReferrerFromIHR: " + referrerURL);
            referrerValue = referrerURL;
            HandleBridgeActivity.startWithReferrer(referrerValue, context);
        }
    }
    /**
     * Builds a fresh controller each time and records an app-open event. It is called from
     * onStart, so every time the screen becomes visible counts as an open.
     */
    private void reportRaterApplicationOpen() {
        final RateUsController rateUsController = new RateUsController(this);
        rateUsController.reportApplicatoinOpenEvent();
    }

    /**
     * Shows the unread notification count on the toolbar bell. It is set up in
     * initViewPagerAndSlidingTabLayout and updated by setNotificationAmount.
     */
    private CenteredCustomFontView badge;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private NotificationDrawerFragment rightDrawerFragment;
    /**
     * openedFrom, showDialog and setResultToIHR are filled from launch extras at the top of
     * onCreate.
     */
    private String openedFrom = "";
    private boolean showDialog = false;
    private boolean setResultToIHR = false;
    /**
     * isFromFbGPlus and accountCreationMethod come from the intent in onRetrieved.
     * defaultCheckBox, healthlinetextfromAZB and showEnrollmentToggle come from AZB in
     * displayHealthlineNewletterView. onRetrieved combines all of them.
     */
    private boolean isFromFbGPlus = false;
    private String accountCreationMethod;
    private boolean defaultCheckBox;
    private String healthlinetextfromAZB;
    private boolean showEnrollmentToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate, so these fields already hold their values while
        // the base class's onCreate runs.
        Bundle arg = getIntent().getExtras();
        if (arg != null) {
            if (arg.containsKey("LaunchedFrom")) {
                launchedFrom = arg.getString("LaunchedFrom");
            }
            if (arg.containsKey("ShowDialog")) {
                showDialog = arg.getBoolean("ShowDialog");
            }
            if (arg.containsKey(GET_SESSION_FROM_IHR)) {
                setResultToIHR = arg.getBoolean(GET_SESSION_FROM_IHR);
            }
            if (arg.containsKey(OPENED_FROM)) {
                openedFrom = arg.getString(OPENED_FROM);
            }
        }

        super.onCreate(savedInstanceState);
        // A silent push notification opens this screen with its bundle as the "push" extra; the
        // open is logged once, when the user taps it.
        if (savedInstanceState == null) {
            FacebookCampaignHelper.logPushNotificationOpened(getIntent(), this);
        }
        premiumLastChance = AZB.getPremiumLastChanceOverride();
        // With no default session, no layout is set and nothing below runs.
        if(SessionController.getDefaultSession() != null) {
            // Handoff case: the caller only wanted a session. The result code is picked from
            // openedFrom, ignoring case: "hydration" gives 101, "steps" gives 103, and anything
            // else, including the default empty string, gives 105. For example, openedFrom "Steps"
            // yields 103, and finish then returns control to the caller.
            if(SessionController.getDefaultSession() != null && setResultToIHR) {
                if(openedFrom.equalsIgnoreCase("hydration")){
                    setResult(101);
                }else if(openedFrom.equalsIgnoreCase("steps")){
                    setResult(103);
                }else{
                    setResult(105);
                }
                finish();
            }else {
                // The layout must be set before initFields, because every findViewById there
                // depends on it.
                setContentView(R.layout.activity_main);
                initFields();

                // prefs must be assigned here, because showStarterKit reads it from both update
                // and onRetrieved, and a null prefs would throw there.
                prefs = getSharedPreferences(PREF, 0);

                // If the intent named no known tab or drawer, the left drawer highlights the
                // my-activity entry. The cast assumes the fragment tagged left_drawer_tag is a
                // LeftDrawerFragment already in the layout.
                if (!resolveActiveTabFromIntent(getIntent())) {
                    // initial selection
                    final LeftDrawerFragment leftDrawerFragment =
                            (LeftDrawerFragment) getSupportFragmentManager().findFragmentByTag(getString(R.string.left_drawer_tag));
                    leftDrawerFragment.setSelectedUri(DeepLinkUtils.URI_MY_ACTIVITY);
                }

                // One-shot connection. It reads the service state once and, if the monitor is
                // neither IDLE nor STOPPING, brings MotionProcessorActivity to the front. It then
                // unbinds itself, so the binding lasts only for this check. Because nothing is
                // held, onServiceDisconnected has nothing to do.
                ServiceConnection motionMonitorServiceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        IMotionMonitorService monitorService = IMotionMonitorService.Stub.asInterface(service);
                        if (monitorService != null) {
                            try {
                                // The int from getState is used as an enum ordinal. An
                                // out-of-range value throws, and the Throwable catch below logs it
                                // and skips the redirect.
                                MotionMonitorService.State state = MotionMonitorService.State.values()[monitorService.getState()];
                                if (state != MotionMonitorService.State.IDLE && state != MotionMonitorService.State.STOPPING) {
                                    Intent intent = new Intent(MainActivity.this, MotionProcessorActivity.class);
                                    // CLEAR_TOP reuses an existing instance of the activity and
                                    // removes any activities stacked above it.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                            } catch (Throwable t) {
                                Log.e(LOG_TAG, "Could not check motion monitor state!", t);
                            }
                        }
                        unbindService(this);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                };
                Intent motionMonitorIntent = new Intent(this, MotionMonitorService.class);
                // BIND_AUTO_CREATE starts the service if it is not running, so the state check can
                // always be answered.
                bindService(motionMonitorIntent, motionMonitorServiceConnection, BIND_AUTO_CREATE | BIND_ABOVE_CLIENT | BIND_IMPORTANT);

                // Same one-shot pattern as the motion monitor connection: a running sleep-time
                // session redirects to NightActivity, and the connection then unbinds itself.
                ServiceConnection sleepTimeServiceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        ISleepTimeService sleepTimeService = ISleepTimeService.Stub.asInterface(service);
                        if (sleepTimeService != null) {
                            try {
                                SleepTimeService.State state = SleepTimeService.State.values()[sleepTimeService.getState()];
                                if (state != SleepTimeService.State.IDLE && state != SleepTimeService.State.STOPPING) {
                                    Intent intent = new Intent(MainActivity.this, NightActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                            } catch (Throwable t) {
                                Log.e(LOG_TAG, "Could not check motion monitor state!", t);
                            }
                        }
                        unbindService(this);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                };
                Intent sleepTimeServiceIntent = new Intent(this, SleepTimeService.class);
                bindService(sleepTimeServiceIntent, sleepTimeServiceConnection, BIND_AUTO_CREATE | BIND_ABOVE_CLIENT | BIND_IMPORTANT);

                // Show motox temp error message dialog if needed
                OneTimeMessagesPreferencesHelper oneTimeMessagesPreferencesHelper = new OneTimeMessagesPreferencesHelper(this);
                if(oneTimeMessagesPreferencesHelper.shouldShowMotoXErrorMessage()) {
                    oneTimeMessagesPreferencesHelper.showMotoXErrorMessageDialog(this);
                }

                // The "ShowDialog" extra starts the congratulations dialog. Its OK button chains
                // to the second dialog (see showDialog).
                if (showDialog) {
                    showDialog(false);
                }
                // Runs before the profile retrieval below, so the enrollment fields are filled
                // even if onRetrieved is called synchronously.
                displayHealthlineNewletterView();
                NotificationsManager.presentCardFromNotification(this);
                // Starts a status check for the current session. Results reach this activity
                // through update once onResume has registered it as an observer.
                final PremiumStatusHandler premiumStatusHandler = new PremiumStatusHandler();
                premiumStatusHandler.checkUserStatus(SessionController.getDefaultSession());

                mSettingsHelper = new SettingsHelper(MainActivity.this);
                mUserProfileRetriever = new UserProfileRetriever(mSettingsHelper);
                mUserProfileRetriever.setRetrieveListener(this);
                // The saved state and the launch intent are read under the same key, and the
                // logged and not-logged sources are passed after them in that order. The listener
                // set above receives the result in onRetrieved.
                mUserProfileRetriever.retrieve(UserProfileSources.from(savedInstanceState, "SubSettingsActivity:UserProfile"), UserProfileSources.from(getIntent(), "SubSettingsActivity:UserProfile"), UserProfileSources.LOGGED, UserProfileSources.NOT_LOGGED);
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // In the handoff case launched from "IHR", the screen closes again on every resume.
        if(setResultToIHR && launchedFrom.equalsIgnoreCase("IHR")) {
            finish();
        }
        // Paired with the removal in onPause, so premium updates are handled only while the screen
        // is in the foreground.
        PremiumStatusHandler.addPremiumObserver(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PremiumStatusHandler.removePremiumObserver(this);
    }
    private SharedPreferences prefs;
    private Button mPremiumButton;

    @Override
    public void update(LooperAwareObservable<PremiumStatus> observable, PremiumStatus data) {
        // Every update re-runs the starter-kit check. The premium button is hidden once the user
        // is premium; nothing here shows it again.
        final Boolean isPremium = PremiumStatus.isPremium(data);
        showStarterKit(isPremium);
        if (isPremium && mPremiumButton != null){
            mPremiumButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The tab is resolved from the new intent before setIntent. setIntent then makes later
        // getIntent calls, such as the one in onRetrieved, see the new extras.
        resolveActiveTabFromIntent(intent);
        super.onNewIntent(intent);
        setIntent(intent);
        NotificationsManager.presentCardFromNotification(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        reportRaterApplicationOpen();
        // When AZB supplies a two-step rater config, both the controller and the dialog use it;
        // otherwise the default controller and dialog are used.
        final HashMap<String, Object> argusRater = AZB.getTwoStepRater();
        final RateUsController rateUsController = argusRater != null ? new RateUsController(this, argusRater) : new RateUsController(this);
        if (rateUsController.shouldShowRateUsDialog()) {
            if(argusRater != null)
                rateUsController.showRateUsDialog(this, argusRater);
            else
                rateUsController.showRateUsDialog(this);
        }
    }

    private boolean premiumKit = false;

    /**
     * Shows the upgrade starter kit at most once per preference store, and only to non-premium
     * users. The flag is written before launching: the first non-premium call finds false, stores
     * true and starts the screen, and every later call skips it.
     */
    private void showStarterKit(final boolean isPremium) {
        premiumKit = prefs.getBoolean(PREF_PREMIUM_KIT, false);

        if (!premiumKit && !isPremium){
            prefs.edit().putBoolean(PREF_PREMIUM_KIT, true).apply();
            UpgradeStarterKitActivity.start(this);
        }
    }

    /**
     * Sets up toolbar and drawers, then the pager and badge, then the floating button. The premium
     * button may be absent from the layout, hence the null check.
     */
    private void initFields() {
        initToolbarAndDrawerLayout();
        initViewPagerAndSlidingTabLayout();
        initFab();
        mPremiumButton = (Button) findViewById(R.id.action_premium);
        if (mPremiumButton != null) {
            mPremiumButton.setOnClickListener(view -> {
                AppEventsLogger mEventsLogger = AppEventsLogger.newLogger(MainActivity.this);
                Bundle bundle = new Bundle();
                bundle.putString(MainViewGroupNew.SELECTION_SCREEN, "Argus Premium Tab");
                mEventsLogger.logEvent(MainViewGroupNew.APPLICATION_PREMIUM_SELECT_EVENT,bundle);

                PremiumPurchaseActivity.start(MainActivity.this);
            });
        }

        ColorUtils.setStatusBarColor(this, Color.BLACK, Color.WHITE);
    }

    /**
     * Returns true when the intent was handled by finishing, switching tab or opening a drawer,
     * which lets onCreate skip its default drawer selection. The handoff check comes first. Tab
     * and drawer values are compared case-sensitively, for example "discover" selects page 2. An
     * unrecognised value is removed so it is not applied again if this intent is re-read.
     */
    private boolean resolveActiveTabFromIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        // Only the presence of the extra matters here, not its boolean value as in onCreate. If
        // OPENED_FROM is absent, the screen finishes without setting a result.
        if (intent.hasExtra(GET_SESSION_FROM_IHR) && SessionController.getDefaultSession() != null) {
            if(intent.hasExtra(OPENED_FROM)){
                if(intent.getStringExtra(OPENED_FROM).equalsIgnoreCase("hydration")){
                    setResult(101);
                }else if(intent.getStringExtra(OPENED_FROM).equalsIgnoreCase("steps")){
                    setResult(103);
                }else{
                    setResult(105);
                }
            }
            finish();
            return true;
        }

        if (intent.hasExtra("active tab")) {
            final String activeTab = intent.getStringExtra("active tab");

            if ("discover".equals(activeTab)) {
                showDiscovery();
                return true;
            }

            if ("my activity".equals(activeTab)) {
                showCheckIns();
                return true;
            }

            if ("news feed".equals(activeTab)) {
                showNewsFeed();
                return true;
            }

            intent.removeExtra("active tab");
        }

        if (intent.hasExtra("active drawer")) {
            final String activeDrawer = intent.getStringExtra("active drawer");

            if ("notifications".equals(activeDrawer)) {
                showRightDrawer();
                return true;
            }

            if ("menu".equals(activeDrawer)) {
                showLeftDrawer();
                return true;
            }

            intent.removeExtra("active drawer");
        }

        return false;
    }

    protected void initToolbarAndDrawerLayout() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_slider);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.main_menu_toolbar);


        // Ties the toolbar's navigation icon to the drawer layout. app_name serves as both the
        // open and close accessibility description.
        drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                mToolbar,
                R.string.app_name,
                R.string.app_name
        );
        drawerLayout.setDrawerListener(drawerToggle);
        drawerLayout.setDrawerListener(this);

        final CenteredCustomFontView rightDrawerButton =
                (CenteredCustomFontView) findViewById(R.id.main_menu_toolbar_notification);
        // The bell glyph comes from the icon map and is drawn as text by the custom-font view.
        final String bellIcon = String.valueOf(MaterialDesignIconMap.getInstance().get("bell"));
        rightDrawerButton.setText(bellIcon);

        rightDrawerButton.setOnClickListener(v -> drawerLayout.openDrawer(Gravity.RIGHT));

        //TODO externalize
        int scrimColor = 0xCC091332;
        // The scrim is the overlay drawn over the main content while a drawer is open.
        drawerLayout.setScrimColor(scrimColor);
    }

    private void initViewPagerAndSlidingTabLayout() {
        viewPager =(ViewPager) findViewById(R.id.activity_main_view_pager);
        // The pager has three pages, so a limit of 3 keeps every page's fragment alive while
        // switching.
        viewPager.setOffscreenPageLimit(3);
        // Pages follow the order of getFragments. showCheckIns, showNewsFeed, showDiscovery and
        // onPageSelected all depend on that order.
        TitledViewPagerAdapter adapter = new TitledViewPagerAdapter(getSupportFragmentManager(), getFragments());
        viewPager.setAdapter(adapter);
        ViewPagerTabView pagerTabView = (ViewPagerTabView) findViewById(R.id.toolbar_tab_view);
        pagerTabView.setViewPager(viewPager);
        pagerTabView.setOnPageChangeListener(this);
        badge = (CenteredCustomFontView)findViewById(R.id.main_menu_toolbar_notification_badge);
        final int badgeRoundedCornerRadius = getResources().getDimensionPixelSize(R.dimen.badge_rounded_corner_radius);
        ViewUtils.setRoundedBackgroundToView(badge, badgeRoundedCornerRadius, ContextCompat.getColor(this, R.color.badge_color));

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        // A new notification fragment is placed with replace on every call.
        // commitAllowingStateLoss lets the commit proceed even after state is saved. The listener
        // is set on the instance, so it does not matter that the commit has not yet run.
        rightDrawerFragment = new NotificationDrawerFragment();
        transaction.replace(R.id.fragment_right_drawer, rightDrawerFragment);

        transaction.commitAllowingStateLoss();

        rightDrawerFragment.setListener(this);
    }

    @Override
    public void setNotificationAmount(int size) {

        if (badge != null){
            if (size > 0){
                badge.setVisibility(View.VISIBLE);
                badge.setText(String.valueOf(size));
            } else {
                badge.setVisibility(View.GONE);
            }
        }

    }

    private void initFab() {
        // Opens SelectActivity with a fade in and fade out instead of the default transition.
        final View fabButton = findViewById(R.id.activity_main_fab);
        fabButton.setOnClickListener(
                view -> {
                    final Intent launchSelectActivity = new Intent(view.getContext(), SelectActivity.class);
                    startActivity(launchSelectActivity);
                    overridePendingTransition(R.anim.abc_fade_in,R.anim.abc_fade_out);
                }
        );
    }

    /**
     * @return Fragments to be displayed within the ViewPager.
     */
    private ArrayList<TitledFragment> getFragments() {
        // Index 0 is check-ins, 1 is the news feed and 2 is discover.
        final ArrayList<TitledFragment> fragments = new ArrayList<>();
        fragments.add(new CheckInsFragment());
        fragments.add(new NewsFeedsFragment());
        fragments.add(new DiscoverFragment());
        return fragments;
    }

    /**
     * Switches tab with a smooth scroll. The null check covers calls made before the pager is
     * created.
     */
    private void showCheckIns() {
        if (viewPager != null) {
            viewPager.setCurrentItem(0, true);
        }
    }

    private void showNewsFeed() {
        if (viewPager != null) {
            viewPager.setCurrentItem(1, true);
        }
    }

    private void showDiscovery() {
        if (viewPager != null) {
            viewPager.setCurrentItem(2, true);
        }
    }

    @Override
    public void onPostLeftDrawerMenuElementClick(ApplicationSettingFragment fragment, MenuElement menuElement) {
        hideLeftDrawer();
    }

    private void hideLeftDrawer() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    private void hideRightDrawer() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        }
    }

    /**
     * Closes the other drawer first, so only one drawer is open at a time; showLeftDrawer mirrors
     * this.
     */
    private void showRightDrawer() {
        hideLeftDrawer();
        if (drawerLayout != null && !drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.openDrawer(Gravity.RIGHT);
        }
    }

    private void showLeftDrawer() {
        hideRightDrawer();
        if (drawerLayout != null && !drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open left drawer, then an open right drawer, and only with neither open
        // falls through to the default back behaviour.
        if (drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(Gravity.LEFT)){
                drawerLayout.closeDrawer(Gravity.LEFT);
                return;
            }

            if (drawerLayout.isDrawerOpen(Gravity.RIGHT)){
                drawerLayout.closeDrawer(Gravity.RIGHT);
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null){
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null){
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    @Override
    public void onDrawerOpened(View drawerView) {

    }

    @Override
    public void onDrawerClosed(View drawerView) {
        final String rightDrawerTag = getString(R.string.right_drawer_tag);
        if (rightDrawerTag.equals(drawerView.getTag())){
            rightDrawerFragment.onNotificationDrawerClose();
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        final ApplicationSettingFragment leftDrawerFragment =
                (ApplicationSettingFragment) getSupportFragmentManager().findFragmentByTag(getString(R.string.left_drawer_tag));
        switch(position) {
            case 0:
            case 1:
                leftDrawerFragment.setSelectedUri(DeepLinkUtils.URI_MY_ACTIVITY);
                break;
            case 2:
                leftDrawerFragment.setSelectedUri(DeepLinkUtils.URI_DISCOVER);
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public Activity getActivity() {
        return this;
    }

    public boolean hasBannerAd() {
        return PaidFeaturesPolicyProvider.from(this).shouldShowAds();
    }
    private HashMap<String, Object> premiumLastChance;

    /**
     * With false, shows a congratulations dialog whose OK button reopens this method with true.
     * With true, No cancels the dialog and Yes tries to launch another installed app through
     * openApp, which does nothing if that app is absent.
     */
    private void showDialog(boolean isrecalled){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        if(isrecalled) {
            alertDialogBuilder.setTitle(R.string.back_to_ihr);
            alertDialogBuilder.setMessage(R.string.succesfully_set_health_program);
            alertDialogBuilder.setNegativeButton(getString(R.string.action_no), (dialog, id) -> dialog.cancel());
            alertDialogBuilder.setPositiveButton(getString(R.string.action_yes), (dialog, which) -> {
                dialog.dismiss();
                MainActivity.openApp(MainActivity.this, "com.tellalio.instantheartrate.full");
            });
        } else{
            alertDialogBuilder.setTitle(R.string.congrats_on_unlocking);
            alertDialogBuilder.setMessage(R.string.visualize_health_data);
            alertDialogBuilder.setPositiveButton(getString(R.string.action_ok), (dialog, which) -> {
                dialog.dismiss();
                showDialog(true);
            });
        }
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards every activity result to NotificationsManager after the default handling.
        NotificationsManager.handleActivityResult(requestCode,resultCode,data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the listener set in initViewPagerAndSlidingTabLayout, so the fragment no longer
        // points at this destroyed activity.
        if (rightDrawerFragment != null) {
            rightDrawerFragment.setListener(null);
        }
    }

    /**
     * Reads an optional nested map under KEY_HEALTHLINE_ARTICLES. Each key is optional, and
     * missing keys or a missing map leave the defaults (false, null, false). The values are cast
     * to Boolean. With showEnrollmentToggle false, neither newsletter branch in onRetrieved runs.
     */
    private void displayHealthlineNewletterView() {
        final HashMap<String, Object> healthlineArticles = AZB.getHealthlineArticles();
        if (healthlineArticles != null &&healthlineArticles.containsKey(AZB.KEY_HEALTHLINE_ARTICLES)) {
            HashMap<String, Object> healthlineValues =
                    (HashMap<String, Object>) healthlineArticles.get(AZB.KEY_HEALTHLINE_ARTICLES);
            if (healthlineValues.containsKey("show_enrollment_toggle"))
                showEnrollmentToggle = (Boolean) healthlineValues.get("show_enrollment_toggle");
            if (healthlineValues.containsKey("title"))
                healthlinetextfromAZB = healthlineValues.get("title").toString();
            if (healthlineValues.containsKey("default"))
                defaultCheckBox = (Boolean) healthlineValues.get("default");
        }
    }

    /**
     * Taken from the static UserProfile.getPremiumStatus, not from the profile passed to
     * onRetrieved.
     */
    private boolean isPremium = false;
    @Override
    public void onRetrieved(UserProfile userProfile){
        mUserProfile = userProfile;
        if(getIntent().getExtras()!=null){
            if ((getIntent().getExtras().containsKey(FROM_FB_GPLUS))) {
                isFromFbGPlus = getIntent().getExtras().getBoolean(FROM_FB_GPLUS);
            }
            if(getIntent().getExtras().containsKey(ACCOUNT_CREATION_METHOD)){
                accountCreationMethod = getIntent().getExtras().getString(ACCOUNT_CREATION_METHOD);
            }
        }

        isPremium = PremiumStatus.isPremium(UserProfile.getPremiumStatus());
        if (mUserProfile != null) {
            if ((!isFromFbGPlus) && showEnrollmentToggle && (userProfile.mHealthlineArticles != null)) {
                AppEventsLogger mEventsLogger = AppEventsLogger.newLogger(MainActivity.this);
                Bundle bundle = new Bundle();
                bundle.putString(ACCOUNT_CREATION_METHOD,accountCreationMethod);
                bundle.putString(ENROLLED_HEALTH_LINE,mUserProfile.getHealthlineArticles().toString());
                mEventsLogger.logEvent(HEALTHLINE_EMAIL_SIGNUP_COMPLETE, bundle);
            }

            if ((SessionController.getDefaultSession() != null) &&
                    (isFromFbGPlus) && (userProfile.mHealthlineArticles == null)&&(showEnrollmentToggle)) {
                Intent launchNewsletter = new Intent(this, HealthlineNewsletter.class);
                launchNewsletter.putExtra(EMAIL_KEY,userProfile.getEmail());
                launchNewsletter.putExtra(DEFAULT_CHECKBOX_KEY,defaultCheckBox);
                launchNewsletter.putExtra(HEALTHLINE_TEXT_FROM_AZB_KEY,healthlinetextfromAZB);
                launchNewsletter.putExtra(ACCOUNT_CREATION_METHOD_KEY,accountCreationMethod);
                startActivity(launchNewsletter);
            }
            // update can also trigger this check; the stored flag keeps the starter kit to a
            // single launch.
            showStarterKit(isPremium);
        }
    }

}
