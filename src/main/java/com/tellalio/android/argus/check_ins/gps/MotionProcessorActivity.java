/*
 * Runs an activity-tracking session as a three-page pager (map, record, splits) with tabs, a map
 * container and a settings button. On create, the definition and the GPS, step-counter and
 * heart-rate flags come from saved state or intent extras, or else from private preferences;
 * without a definition the screen finishes. The pages report back through
 * OnMotionProcessorFragmentAction. Starting stores the definition as JSON with the flags in those
 * preferences, and stopping clears them. Results from other screens are routed to the pages, and
 * new locations reach the map only when they are newer than the last point drawn.
 */
package com.tellalio.android.argus.check_ins.gps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.tellalio.android.argus.MapContainer;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.CheckInSocialDataBundle;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.tellalio.android.argus.utils.ToastUtils;
import com.tellalio.android.argus.utils.WindowUtils;
import com.tellalio.android.argus.view.BasicFragmentsViewPagerAdapter;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.SelectedFragmentEventPassingViewPager;
import com.tellalio.matlab.MotionProcessorLocation;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;

/**
 * Pages receive their settings through createArguments. They call back into this activity for
 * start, stop, new locations, centering and locking.
 */
public class MotionProcessorActivity extends AppCompatActivity implements AbstractMotionProcessorFragment.OnMotionProcessorFragmentAction {
    /**
     * One preferences file, named after the class, is shared by setupDataFromExtras,
     * setupActivityDefinitionData, onMotionProcessorStart and onMotionProcessorStop.
     */
    private static final String SHARED_PREFERENCES_NAME = MotionProcessorActivity.class.getSimpleName();

    public static final String EXTRA_ACTIVITY_DEFINITION_KEY = "ACTIVITY DEFINITION";
    public static final String EXTRA_GPS_ENABLED_KEY = "GPS ENABLED";
    public static final String EXTRA_STOP = "STOP";
    public static final String EXTRA_STEP_COUNTER_ENABLED_KEY = "STEP COUNTER ENABLED";
    public static final String EXTRA_HEART_RATE_ENABLED_KEY = "HEART RATE ENABLED";
    private static final String LOG_TAG = MotionProcessorActivity.class.getSimpleName();

    private static final String MOTION_PROCESSOR_FRAGMENT_TAG = "MotionProcessorFragment";
    /**
     * Index of the record page in getFragmentsDefinitions. onActivityResult also compares the raw
     * request code against this value.
     */
    private static final int RECORD_FRAGMENT_ID = 1;
    /**
     * Index of the map page, which is the first entry in getFragmentsDefinitions.
     */
    private static final int MAP_FRAGMENT_POSITION = 0;
    private ActivityDefinition mActivityDefinition;
    private boolean mGPSEnabled;
    private boolean mStepCounterEnabled;
    private boolean mHeartRateEnabled;
    private BasicFragmentsViewPagerAdapter mBasicFragmentsViewPagerAdapter;
    private MapContainer mMapContainer;
    /**
     * Newest timestamp already sent to the map. It starts at 0, so the first location with a
     * positive timestamp is always drawn.
     */
    private long mLastDrawnLocationTimestamp;
    private TabLayout tabLayout;
    private SelectedFragmentEventPassingViewPager viewPager;
    private SelectedFragmentTabLayoutListener selectedFragmentTabLayoutListener;
    private MyTabSelectedListener myTabSelectedListener;
    /**
     * True only between onResume and onPause. It gates handleStopFlag.
     */
    private boolean mActivityRunning;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with clearing the same flags in onDetachedFromWindow, so the flags are held only
        // while the window is attached.
        WindowUtils.addKeyguardFlags(getWindow());
    }

    @Override
    public void onDetachedFromWindow() {
        WindowUtils.clearKeyguardFlags(getWindow());
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // These null checks matter because onCreate can finish before setupUi runs, which leaves
        // the adapter, tabs and pager unset.
        if (mBasicFragmentsViewPagerAdapter != null) {
            mBasicFragmentsViewPagerAdapter.onDestroy();
        }
        if (tabLayout != null) {
            tabLayout.removeOnTabSelectedListener(myTabSelectedListener);
        }

        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(selectedFragmentTabLayoutListener);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The support FragmentActivity puts a fragment index in the upper 16 bits of request codes
        // started from fragments. Masking keeps the lower 16, so 0x000108A6 becomes 0x08A6, which
        // is 2214.
        int shortRequestCode = (requestCode & 0x0000ffff);
        if (shortRequestCode == 2214 && resultCode == Activity.RESULT_OK) {
            // The social data goes to the first page whose getItem returns non-null, and the loop
            // then stops. At most one page receives it.
            for (int i = 0; i < mBasicFragmentsViewPagerAdapter.getCount(); i++) {
                AbstractMotionProcessorFragment abstractMotionProcessorFragment = (AbstractMotionProcessorFragment) mBasicFragmentsViewPagerAdapter.getItem(i);
                if (abstractMotionProcessorFragment != null) {
                    Bundle dataExtras = data.getExtras();
                    CheckInSocialDataBundle checkInSocialDataBundle = dataExtras.getParcelable("CHECKIN_SOCIAL_DATA_KEY");
                    abstractMotionProcessorFragment.onCompletionFragmentSuccess(checkInSocialDataBundle);
                    break;
                }
            }
        }
        if (shortRequestCode == 5822 && resultCode == Activity.RESULT_OK) {
            // If the extra is missing, R.layout.tab_custom_gps_3 is used.
            int val = data.getIntExtra("REQUEST_CUSTOM_GPS_SCREEN_LAYOUT_ID",R.layout.tab_custom_gps_3);
            // Unlike the case above, every page that is an AbstractMotionProcessorFragment
            // switches to the returned layout.
            for (int i = 0; i < mBasicFragmentsViewPagerAdapter.getCount(); i++) {
                Fragment fragment = (Fragment) mBasicFragmentsViewPagerAdapter.getItem(i);
                if (fragment instanceof AbstractMotionProcessorFragment) {
                    AbstractMotionProcessorFragment abstractMotionProcessorFragment = (AbstractMotionProcessorFragment) fragment;
                    abstractMotionProcessorFragment.changeLayout(val);
                }
            }
        }

        // Every result except raw request code 1 is passed to the superclass. The superclass
        // dispatches results carrying a fragment index to that fragment, after the handling above
        // has run.
        if (requestCode != RECORD_FRAGMENT_ID) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Only timestamps above the mark are drawn. For a mark of 100 and a batch timestamped 90, 110
     * and 105, only 110 is drawn and the mark becomes 110.
     */
    public void onNewMotionProcessorLocations(MotionProcessorLocation[] newMotionProcessorLocations) {
        // Every recorder page forwards each batch, so a fix is drawn only the first time it comes.
        for (MotionProcessorLocation location : newMotionProcessorLocations) {
            if (location.getTimestamp() > mLastDrawnLocationTimestamp) {
                mLastDrawnLocationTimestamp = location.getTimestamp();
                mMapContainer.addNewPoint(location);
            }
        }
    }

    /**
     * Relies on setupUi having created mMapContainer. isSelected is passed through, and the second
     * argument is always true.
     */
    public void centerOnMyLocation(boolean isSelected) {
        mMapContainer.moveCameraToNewPlace(isSelected, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the intent extras, so a recreated screen keeps its own values
        // rather than the launch extras.
        Bundle bundle = null;
        if(savedInstanceState != null){
            bundle = savedInstanceState;
        }else{
            if(getIntent() != null)
            bundle = getIntent().getExtras();
        }
        // Extras are read first. The preferences are consulted only when no definition came from
        // the bundle.
        setupDataFromExtras(bundle);
        setupActivityDefinitionData();
        // Calling finish inside onCreate sends the activity straight to onDestroy. The UI fields
        // stay null, which is why onDestroy checks them.
        if(mActivityDefinition == null){
            Log.e(LOG_TAG, "Started without activity definition! The activity will force finish...");
            finish();
        }
        else{
            setupUi();
        }


    }

    private void setupUi() {
        setContentView(R.layout.activity_motion_processor);
        View container = findViewById(R.id.container);
        // The definition's icon color is used as the screen background.
        int backgroundColor = mActivityDefinition.getIconColor();
        // A color with zero alpha would make the background fully transparent, so such a color
        // is made opaque.
        if((backgroundColor & 0xff000000) == 0){
            backgroundColor |= 0xff000000;
        }
        container.setBackgroundColor(backgroundColor);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ColorUtils.setStatusBarColor(this, Color.BLACK);

        Log.v(LOG_TAG, "No MotionProcessorFragment. Creating new one...");

        final CenteredCustomFontView settingsButton = (CenteredCustomFontView) findViewById(R.id.activity_motion_processor_settings);
        // The button text is the ArgusIconMap entry for this key. Tapping the button opens
        // SelectCustomGpsScreensActivity for a result.
        settingsButton.setText(ArgusIconMap.getInstance().get("FB-maschine"));
        settingsButton.setTextColor(Color.WHITE);
        settingsButton.setOnClickListener(view -> SelectCustomGpsScreensActivity.startActivityFoResult(MotionProcessorActivity.this, mActivityDefinition));
        tabLayout = (TabLayout) findViewById(R.id.activity_motion_processor_tab_layout);
        // Unselected tabs are white with alpha 0x4D, about 30 percent. The selected tab is opaque
        // white.
        tabLayout.setTabTextColors(0x4DFFFFFF, Color.WHITE);
        viewPager = (SelectedFragmentEventPassingViewPager) findViewById(R.id.activity_main_view_pager);
        // With three pages and a limit of 3, no page is destroyed when off screen. The loops over
        // getItem and the per-page location forwarding can rely on this.
        viewPager.setOffscreenPageLimit(3);
        mBasicFragmentsViewPagerAdapter = new BasicFragmentsViewPagerAdapter(MOTION_PROCESSOR_FRAGMENT_TAG, getSupportFragmentManager(), getFragmentsDefinitions());
        viewPager.setAdapter(mBasicFragmentsViewPagerAdapter);
        // Both jumps happen before the page-change listener is added below. Neither reaches
        // SelectedFragmentTabLayoutListener, so setIsMapFragment is not called for this initial
        // selection.
        viewPager.setCurrentItem(RECORD_FRAGMENT_ID, false);
        viewPager.setCurrentItem(MAP_FRAGMENT_POSITION, false);
        // Pager changes update the tabs and tell the pager whether the map is showing. Tab taps
        // move the pager with animation.
        selectedFragmentTabLayoutListener = new SelectedFragmentTabLayoutListener(tabLayout);
        selectedFragmentTabLayoutListener.setSelectedFragmentEventPassingViewPager(viewPager);
        myTabSelectedListener = new MyTabSelectedListener(viewPager);
        viewPager.addOnPageChangeListener(selectedFragmentTabLayoutListener);
        tabLayout.addOnTabSelectedListener(myTabSelectedListener);
        tabLayout.setupWithViewPager(viewPager);
        // The map container is created last. onNewMotionProcessorLocations, centerOnMyLocation and
        // setForceLock all dereference it.
        mMapContainer = MapContainer.newInstance();
        mMapContainer.setActivityDefinition(mActivityDefinition);
        mMapContainer.attachMapFragment(getSupportFragmentManager(), false);
    }

    /**
     * Restores a session stored by onMotionProcessorStart when the bundle gave no definition.
     * Flags missing here default to false, unlike the true default used for extras. If parsing
     * fails, the definition stays null and onCreate finishes.
     */
    private void setupActivityDefinitionData() {
        if(mActivityDefinition == null){
            SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            if(sharedPreferences.contains(EXTRA_ACTIVITY_DEFINITION_KEY)){
                ObjectMapper objectMapper = ObjectMapperProvider.getSharedJsonInstance();
                String definitionSerialized = sharedPreferences.getString(EXTRA_ACTIVITY_DEFINITION_KEY, null);
                if(definitionSerialized != null){
                    try{
                        mActivityDefinition = objectMapper.readValue(definitionSerialized, ActivityDefinition.class);
                        mGPSEnabled = sharedPreferences.getBoolean(EXTRA_GPS_ENABLED_KEY, false);
                        mHeartRateEnabled = sharedPreferences.getBoolean(EXTRA_HEART_RATE_ENABLED_KEY, false);
                        mStepCounterEnabled = sharedPreferences.getBoolean(EXTRA_STEP_COUNTER_ENABLED_KEY, false);
                    }
                    catch (Throwable throwable){
                        Log.e(LOG_TAG, "Could not read state from shared preferences!", throwable);
                    }
                }
            }
        }

    }

    /**
     * Missing flags default to true. Whenever the bundle carries a definition, whether from extras
     * or saved state, the stored preferences are cleared.
     */
    private void setupDataFromExtras(Bundle bundle) {
        if (bundle != null) {
            mActivityDefinition = bundle.getParcelable(EXTRA_ACTIVITY_DEFINITION_KEY);
            mGPSEnabled = bundle.getBoolean(EXTRA_GPS_ENABLED_KEY, true);
            mStepCounterEnabled = bundle.getBoolean(EXTRA_STEP_COUNTER_ENABLED_KEY, true);
            mHeartRateEnabled = bundle.getBoolean(EXTRA_HEART_RATE_ENABLED_KEY, true);

            if (mActivityDefinition != null) {
                getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit().clear().apply();
            }
        }
    }

    /**
     * The order sets the indices: map at 0 (MAP_FRAGMENT_POSITION) and record at 1
     * (RECORD_FRAGMENT_ID, and the getItem(1) in handleStopFlag). Splits is at 2.
     */
    private ArrayList<BasicFragmentsViewPagerAdapter.FragmentDefinition> getFragmentsDefinitions() {
        ArrayList<BasicFragmentsViewPagerAdapter.FragmentDefinition> fragmentDefinitionList = new ArrayList<>();

        fragmentDefinitionList.add(newMapGpsFragmentDefinition());
        fragmentDefinitionList.add(newMotionProcessorFragment());
        fragmentDefinitionList.add(newSplitFragment());
        return fragmentDefinitionList;
    }



    private BasicFragmentsViewPagerAdapter.FragmentDefinition newMapGpsFragmentDefinition() {
        final Context context = ApplicationContextProvider.getApplicationContext();
        return new BasicFragmentsViewPagerAdapter.FragmentDefinition(context.getString(R.string.activity_tracking_title_map_fragment), MapGpsFragment.class, createArguments());
    }
    private BasicFragmentsViewPagerAdapter.FragmentDefinition newMotionProcessorFragment() {
        final Context context = ApplicationContextProvider.getApplicationContext();
        return new BasicFragmentsViewPagerAdapter.FragmentDefinition(context.getString(R.string.activity_tracking_title_record_fragment), MotionProcessorFragment.class, createArguments());
    }
    private BasicFragmentsViewPagerAdapter.FragmentDefinition newSplitFragment() {
        final Context context = ApplicationContextProvider.getApplicationContext();
        return new BasicFragmentsViewPagerAdapter.FragmentDefinition(context.getString(R.string.activity_tracking_title_split_fragment), SplitsFragment.class, createArguments());
    }

    /**
     * Each page gets a new Bundle with the same values. The bundle is empty when there is no
     * definition.
     */
    private Bundle createArguments() {
        Bundle bundle = new Bundle();
        if (mActivityDefinition != null) {
            bundle.putParcelable(MotionProcessorActivity.EXTRA_ACTIVITY_DEFINITION_KEY, mActivityDefinition);
            bundle.putBoolean(EXTRA_GPS_ENABLED_KEY, mGPSEnabled);
            bundle.putBoolean(EXTRA_STEP_COUNTER_ENABLED_KEY, mStepCounterEnabled);
            bundle.putBoolean(EXTRA_HEART_RATE_ENABLED_KEY, mHeartRateEnabled);
        }
        return bundle;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mActivityRunning = true;
        // Checking the current intent on resume handles a stop extra in the launching intent. It
        // also handles one delivered by onNewIntent while the activity was paused.
        handleStopFlag(getIntent());
    }

    @Override
    protected void onPause() {
        mActivityRunning = false;
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent lets a later onResume see this intent. handleStopFlag removes the extra once
        // handled, so a following resume does not show the dialog again.
        setIntent(intent);
        handleStopFlag(intent);
    }

    private void handleStopFlag(Intent intent) {
        // While the activity is not running, the extra stays on the intent and is handled at the
        // next onResume.
        if (mActivityRunning && intent != null && intent.getBooleanExtra(EXTRA_STOP, false)) {
            intent.removeExtra(EXTRA_STOP);
            // Position 1 is the record page built by newMotionProcessorFragment.
            AbstractMotionProcessorFragment abstractMotionProcessorFragment = (AbstractMotionProcessorFragment) mBasicFragmentsViewPagerAdapter.getItem(1);
            if (abstractMotionProcessorFragment != null) {
                abstractMotionProcessorFragment.showStopArgusMotionProcessorDialog();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys match the launch extras, so setupDataFromExtras reads them back after
        // recreation.
        outState.putBoolean(MotionProcessorActivity.EXTRA_GPS_ENABLED_KEY, mGPSEnabled);
        outState.putBoolean(MotionProcessorActivity.EXTRA_STEP_COUNTER_ENABLED_KEY, mStepCounterEnabled);
        outState.putBoolean(MotionProcessorActivity.EXTRA_HEART_RATE_ENABLED_KEY, mHeartRateEnabled);
        outState.putParcelable(MotionProcessorActivity.EXTRA_ACTIVITY_DEFINITION_KEY, mActivityDefinition);
    }

    @Override
    public void onBackPressed() {
        // super is never called, so back never closes the screen. Only a toast is shown.
        ToastUtils.makeInfoToast(this, getString(R.string.toast_activity_in_progress_please_finish_to_exit), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onMotionProcessorStart(AbstractMotionProcessorFragment abstractMotionProcessorFragment) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        ObjectMapper objectMapper = ObjectMapperProvider.getSharedJsonInstance();
        try{
            // If serialization throws, nothing is put. The apply below then commits an empty edit
            // and leaves any earlier values in place.
            String activityDefinitionSerialized = objectMapper.writeValueAsString(mActivityDefinition);
            editor.putString(EXTRA_ACTIVITY_DEFINITION_KEY, activityDefinitionSerialized);
            editor.putBoolean(EXTRA_GPS_ENABLED_KEY, mGPSEnabled);
            editor.putBoolean(EXTRA_HEART_RATE_ENABLED_KEY, mHeartRateEnabled);
            editor.putBoolean(EXTRA_STEP_COUNTER_ENABLED_KEY, mStepCounterEnabled);
        }
        catch (Throwable throwable){
            Log.e(LOG_TAG, "Could not stash state to shared preferences!", throwable);
        }
        editor.apply();
    }

    @Override
    public void onMotionProcessorStop(AbstractMotionProcessorFragment abstractMotionProcessorFragment) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Once the store is cleared, a later launch without a definition finishes instead of
        // restoring this session.
        editor.clear().apply();
    }

    /**
     * Locking the pager and disabling map gestures always happen together, as opposite states of
     * the same flag.
     */
    public void setForceLock(boolean isLocked) {
        viewPager.setForceLocked(isLocked);
        mMapContainer.setAllGesturesEnabled(!isLocked);
    }

    /**
     * setSelectedFragmentEventPassingViewPager must be called before any page is selected.
     * Otherwise onPageSelected dereferences a null pager.
     */
    private static class SelectedFragmentTabLayoutListener extends TabLayout.TabLayoutOnPageChangeListener {
        private SelectedFragmentEventPassingViewPager mSelectedFragmentEventPassingViewPager;

        public SelectedFragmentTabLayoutListener(TabLayout tabLayout) {
            super(tabLayout);
        }


        public void setSelectedFragmentEventPassingViewPager(SelectedFragmentEventPassingViewPager selectedFragmentEventPassingViewPager) {
            mSelectedFragmentEventPassingViewPager = selectedFragmentEventPassingViewPager;
        }

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            // The pager is told whether position 0, the map page, is now showing.
            mSelectedFragmentEventPassingViewPager.setIsMapFragment(position == MAP_FRAGMENT_POSITION);
        }
    }

    /**
     * Tab taps scroll the pager with animation. Unselect and reselect events are ignored.
     */
    private static class MyTabSelectedListener implements TabLayout.OnTabSelectedListener {
        private final ViewPager viewPager;

        public MyTabSelectedListener(ViewPager viewPager) {
            this.viewPager = viewPager;
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            this.viewPager.setCurrentItem(tab.getPosition(), true);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    }
}
