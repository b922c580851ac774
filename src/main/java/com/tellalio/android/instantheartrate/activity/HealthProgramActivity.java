/*
 * Shows a swipeable pager of health programs with a title, three indicator dots and previous/next
 * arrows, and lets the user pick the program on the current page. onCreate wires the views and
 * starts a user profile retrieval. The select button only gets its click handler once onRetrieved
 * delivers a profile, so tapping it does nothing before then. With a session and a profile, the
 * choice is written into the profile, stored, handed to a sync service and sent as an async update
 * request. Without a session, the choice goes into shared preferences and the main screen opens.
 * Every select or close logs an analytics event.
 */
package com.tellalio.android.instantheartrate.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.UpdateUserProfileRequest;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.authentication.UserProfileManager;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.authentication.UserProfileSources;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.main_menu.MainActivity;
import com.tellalio.android.argus.settings.SettingsHelper;
import com.tellalio.android.argus.settings.UserProfileSyncService;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.Globals;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.instantheartrate.fragment.LoseWeightFragment;
import com.tellalio.android.instantheartrate.fragment.MonitorVitalsFragment;
import com.facebook.appevents.AppEventsLogger;

import junit.framework.Assert;

/**
 * Acts as the profile retriever's listener, so onRetrieved is the hook that enables program
 * selection.
 */
public class HealthProgramActivity extends FragmentActivity implements UserProfileRetriever.UserRetrieveListener {

    /**
     * Keys in the IHR_Preferences file. PREF_SELECTED_PROGRAM and PREF_GET_SELECTED_PROGRAM are
     * written only on the no-session path, and PREF_SELECTED_LOCAL_PROGRAM only on the session
     * path.
     */
    public static final String PREF_SELECTED_PROGRAM = "mSelectedProgram";   // To Keep Track Of Program Selected
    public static final String PREF_GET_SELECTED_PROGRAM = "mGetSelectedProgram";
    public static final String PREF_SELECTED_LOCAL_PROGRAM = "mSelectedLocalProgram";
    public static final String PREF_ON_BOARDING = "mOnBoarding";
    /**
     * Set to false on every select tap, on both the session and no-session paths.
     */
    public static final String PREF_PROGRAM_DIALOG = "mProgramDialog";
    public static final String PREF = "IHR_Preferences";
    /**
     * Event name and parameter keys for the analytics event. Each logged bundle carries all four
     * keys, with Select and Close holding opposite "1"/"0" values: a select tap logs Select "1",
     * Close "0", and the close icon logs the reverse.
     */
    private static final String HEALTH_PROGRAM_SELECT = "AA_HealthProgramSelect";
    private static final String TYPE = "Type";
    private static final String HEART_HEALTH = "Heart Health";
    private static final String PROGRAM_SELECTED = "Program Selected";
    private static final String SELECT = "Select";
    private static final String CLOSE = "Close";

    private PagerAdapter mPagerAdapter;

    /**
     * Last position passed to onPageSelected; the scroll listener reads it when deciding which
     * page state to draw.
     */
    private int mFocusedPage = 0;

    public ImageView mBtnPrevious, mBtnNext;
    private SharedPreferences prefs;

    public ViewPager mViewPager;
    AppEventsLogger mEventsLogger;
    private TextView selectProgram;

    /**
     * Result set on the no-session path before opening the main screen; the session path sets 1007
     * instead.
     */
    private int RESULT_CODE = 1005;

    private LinearLayout bottomLayout;
    public TextView mTextTitle;
    public View mView1;
    public View mView2;
    public View mView3;
    private UserProfile mUserProfile;
    Session session;
    private UserProfileRetriever mUserProfileRetriever;
    private SettingsHelper mSettingsHelper;




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_health_program);
        mEventsLogger = AppEventsLogger.newLogger(this);
        session = SessionController.getDefaultSession();
        mSettingsHelper = new SettingsHelper(this);
        mUserProfileRetriever = new UserProfileRetriever(mSettingsHelper);
        mUserProfileRetriever.setRetrieveListener(this);
        // Profile sources are passed in this order: saved instance state and launching intent,
        // both under the same key, then the logged and not-logged sources. The chosen profile
        // comes back through onRetrieved.
        mUserProfileRetriever.retrieve(UserProfileSources.from(savedInstanceState, "SubSettingsActivity:UserProfile"), UserProfileSources.from(getIntent(),
                        "SubSettingsActivity:UserProfile"), UserProfileSources.LOGGED,
                UserProfileSources.NOT_LOGGED);
        ColorUtils.setStatusBarColor(this, Color.BLACK, Color.WHITE);
        mBtnNext = (ImageView) findViewById(R.id.right_button);
        mBtnPrevious = (ImageView) findViewById(R.id.left_button);
        mTextTitle = (TextView) findViewById(R.id.textTitle);
        mViewPager = (ViewPager) findViewById(R.id.health_progran_viewPager);
        // Close icon: logs a close event with "No Program Selected" and finishes without calling
        // setResult.
        final CenteredCustomFontView cross = (CenteredCustomFontView) findViewById(R.id.cross);
        cross.setText(ArgusIconMap.getInstance().get("close"));
        cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle eventParams = new Bundle();
                eventParams.putString(TYPE, HEART_HEALTH);
                eventParams.putString(PROGRAM_SELECTED, "No Program Selected");
                eventParams.putString(SELECT, "0");
                eventParams.putString(CLOSE, "1");
                mEventsLogger.logEvent(HEALTH_PROGRAM_SELECT, eventParams);
                finish();
            }
        });



        // Holds the preferences read and written by the select handler; it must be set before
        // onRetrieved can run that handler.
        prefs = getSharedPreferences(PREF, MODE_PRIVATE);
        bottomLayout = (LinearLayout) findViewById(R.id.bottomlayout);
        selectProgram = (TextView) findViewById(R.id.select_program);
        mView1 = findViewById(R.id.view1);
        mView2 = findViewById(R.id.view2);
        mView3 = findViewById(R.id.view3);
        // Initial indicator, arrow and title state matches what setViewPager draws for page 0.
        mView1.setBackgroundResource(R.drawable.pageing_indicator_circle);
        mView2.setBackgroundResource(R.drawable.holo_grey_circle);
        mView3.setBackgroundResource(R.drawable.holo_grey_circle);
        mBtnPrevious.setVisibility(View.GONE);
        mTextTitle.setText(R.string.lose_weight);
        mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
        // The listener is attached before the adapter is set.
        mViewPager.addOnPageChangeListener(mOnPageChangeListener);
        mViewPager.setAdapter(mPagerAdapter);
        Globals.changeDrawableBackground(bottomLayout, HealthProgramActivity.this, R.color.buttonColor);
    }

    /**
     * Starts this activity with the given intent flags.
     */
    public static void start(@NonNull Context context, Integer... intentFlags) {
        // Assert is the JUnit check, so a null context throws an assertion error here rather than
        // failing later in the Intent constructor.
        Assert.assertNotNull("context", context);
        Intent intent = new Intent(context, HealthProgramActivity.class);
        // Each flag is ORed into the intent. An empty varargs list starts the activity with no
        // extra flags.
        for (Integer flag : intentFlags) {
            intent.addFlags(flag);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Click handlers are installed on every resume, each time replacing the previous listener
        // on the same button.
        mBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves forward only while the current item is below 2. onPageSelected is called
                // with the target first so mFocusedPage already matches before setCurrentItem.
                // Example: on page 0 a tap sets mFocusedPage to 1, moves to item 1, then
                // setViewPager draws the page-1 state.
                if (mViewPager.getCurrentItem() < 2) {
                    mViewPager.addOnPageChangeListener(mOnPageChangeListener);
                    mOnPageChangeListener.onPageSelected(mViewPager.getCurrentItem() + 1);
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
                    setViewPager();
                }
            }
        });
        mBtnPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the next button: only acts above item 0. It records the lower position
                // in mFocusedPage before moving, then redraws from the new current item.
                if (mViewPager.getCurrentItem() > 0) {
                    mViewPager.addOnPageChangeListener(mOnPageChangeListener);
                    mOnPageChangeListener.onPageSelected(mViewPager.getCurrentItem() - 1);
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
                    setViewPager();
                }
            }
        });
    }

    /**
     * Redraws arrows, title and dots from the pager's current item. Items 0, 1 and 2 each have one
     * state; any other value leaves the views unchanged. Page 0 hides the previous arrow, and
     * pages 1 and 2 hide the next arrow.
     */
    private void setViewPager() {
        if (mViewPager.getCurrentItem() == 0) {
            mBtnPrevious.setVisibility(View.GONE);
            mBtnNext.setVisibility(View.VISIBLE);
            mTextTitle.setText(R.string.lose_weight);
            mView1.setBackgroundResource(R.drawable.pageing_indicator_circle);
            mView2.setBackgroundResource(R.drawable.holo_grey_circle);
            mView3.setBackgroundResource(R.drawable.holo_grey_circle);
        }
        if (mViewPager.getCurrentItem() == 1) {
            mBtnNext.setVisibility(View.GONE);
            mBtnPrevious.setVisibility(View.VISIBLE);
            mTextTitle.setText(R.string.monitor_vitals);
            mView1.setBackgroundResource(R.drawable.holo_grey_circle);
            mView2.setBackgroundResource(R.drawable.pageing_indicator_circle);
            mView3.setBackgroundResource(R.drawable.holo_grey_circle);
        }
        if (mViewPager.getCurrentItem() == 2) {
            mBtnNext.setVisibility(View.GONE);
            mBtnPrevious.setVisibility(View.VISIBLE);
            mTextTitle.setText(R.string.get_active);
            mView1.setBackgroundResource(R.drawable.holo_grey_circle);
            mView2.setBackgroundResource(R.drawable.holo_grey_circle);
            mView3.setBackgroundResource(R.drawable.pageing_indicator_circle);
        }
    }

    /**
     * Keeps the header in step with swipes. onPageSelected only records the position, and the
     * views are redrawn when scrolling settles.
     */
    ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            mFocusedPage = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Only an idle state redraws, so the header changes after a swipe finishes rather than
            // mid-drag. The branches draw the same three states as setViewPager.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                if (mFocusedPage == 0) {
                    mBtnPrevious.setVisibility(View.GONE);
                    mBtnNext.setVisibility(View.VISIBLE);
                    mTextTitle.setText(R.string.lose_weight);
                    mView1.setBackgroundResource(R.drawable.pageing_indicator_circle);
                    mView2.setBackgroundResource(R.drawable.holo_grey_circle);
                    mView3.setBackgroundResource(R.drawable.holo_grey_circle);
                } else if (mFocusedPage == 1) {
                    mBtnNext.setVisibility(View.GONE);
                    mBtnPrevious.setVisibility(View.VISIBLE);
                    mTextTitle.setText(R.string.monitor_vitals);
                    mView1.setBackgroundResource(R.drawable.holo_grey_circle);
                    mView2.setBackgroundResource(R.drawable.pageing_indicator_circle);
                    mView3.setBackgroundResource(R.drawable.holo_grey_circle);
                } else if (mFocusedPage == 2) {
                    mBtnNext.setVisibility(View.GONE);
                    mBtnPrevious.setVisibility(View.VISIBLE);
                    mTextTitle.setText(R.string.get_active);
                    mView1.setBackgroundResource(R.drawable.holo_grey_circle);
                    mView2.setBackgroundResource(R.drawable.holo_grey_circle);
                    mView3.setBackgroundResource(R.drawable.pageing_indicator_circle);
                }
            }
            // Runs for every scroll state change, not only idle, so the pager is moved to
            // mFocusedPage each time.
            mViewPager.setCurrentItem(mFocusedPage);
        }
    };


    @Override
    public void onRetrieved(UserProfile userProfile) {
        // Stores the retrieved profile for the select handler, which checks it for null at tap
        // time.
        mUserProfile = userProfile;

        selectProgram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // session is read once in onCreate, so a login that happens while this screen is
                // open does not change the path taken here.
                if (session != null) {
                    if (mUserProfile != null) {
                        // The three checks are independent ifs, but only one can match because the
                        // current item is a single value; items outside 0–2 set no program and log
                        // nothing.
                        if (mViewPager.getCurrentItem() == 0) {
                            mUserProfile.setHealthProgram("__lose_weight");
                            Bundle eventParams = new Bundle();
                            eventParams.putString(TYPE, HEART_HEALTH);
                            eventParams.putString(PROGRAM_SELECTED, "__lose_weight");
                            eventParams.putString(SELECT, "1");
                            eventParams.putString(CLOSE, "0");
                            mEventsLogger.logEvent(HEALTH_PROGRAM_SELECT, eventParams);
                        }
                        if (mViewPager.getCurrentItem() == 1) {
                            mUserProfile.setHealthProgram("__monitor_your_vitals");
                            Bundle eventParams = new Bundle();
                            eventParams.putString(TYPE, HEART_HEALTH);
                            eventParams.putString(PROGRAM_SELECTED, "__monitor_your_vitals");
                            eventParams.putString(SELECT, "1");
                            eventParams.putString(CLOSE, "0");
                            mEventsLogger.logEvent(HEALTH_PROGRAM_SELECT, eventParams);
                        }
                        if (mViewPager.getCurrentItem() == 2) {
                            mUserProfile.setHealthProgram("__get_active");
                            Bundle eventParams = new Bundle();
                            eventParams.putString(TYPE, HEART_HEALTH);
                            eventParams.putString(PROGRAM_SELECTED, "__get_active");
                            eventParams.putString(SELECT, "1");
                            eventParams.putString(CLOSE, "0");
                            mEventsLogger.logEvent(HEALTH_PROGRAM_SELECT, eventParams);
                        }
                        // After the program is set, the profile goes to the logged-user manager
                        // and the settings helper. A sync service is then started with Action
                        // "Update", and an update request is also sent directly.
                        prefs.edit().putBoolean(PREF_SELECTED_LOCAL_PROGRAM, true).apply();
                        UserProfileManager.setLoggedUserProfile(mUserProfile);
                        mSettingsHelper.setUserProfile(mUserProfile);
                        Intent intent = new Intent(ApplicationContextProvider.getApplicationContext(), UserProfileSyncService.class);
                        intent.putExtra("Action", "Update");
                        ApplicationContextProvider.getApplicationContext().startService(intent);
                        UpdateUserProfileRequest updateUserProfileRequest = new UpdateUserProfileRequest(session, mUserProfile);
                        // An asynchronous request, so it stays off the main thread. An
                        // APIException is only printed, and the screen still closes as if the
                        // save succeeded.
                        API.getInstance().asyncCallRequest(updateUserProfileRequest, new API.OnAPIAsyncResponse<UserProfile>() {

                            @Override
                            public void onAPIRequestSuccess(APIRequest<UserProfile> request, UserProfile userProfile) {
                            }

                            @Override
                            public void onAPIRequestFailure(APIRequest<UserProfile> request, APIException e) {
                                e.printStackTrace();
                            }
                        });
                    }
                    // Result 1007 is set even when the profile is null, in which case nothing was
                    // saved or logged.
                    setResult(1007);
                } else {
                    // No session: the flag and the program name go only into local preferences,
                    // each through its own apply() call.
                    prefs.edit().putBoolean(PREF_SELECTED_PROGRAM, true).apply();
                    if (mViewPager.getCurrentItem() == 0) {
                        prefs.edit().putString(PREF_GET_SELECTED_PROGRAM, "__lose_weight").apply();
                        Bundle eventParams = new Bundle();
                        eventParams.putString(TYPE, HEART_HEALTH);
                        eventParams.putString(PROGRAM_SELECTED, "__lose_weight");
                        eventParams.putString(SELECT, "1");
                        eventParams.putString(CLOSE, "0");
                        mEventsLogger.logEvent(HEALTH_PROGRAM_SELECT, eventParams);
                    }
                    if (mViewPager.getCurrentItem() == 1) {
                        prefs.edit().putString(PREF_GET_SELECTED_PROGRAM, "__monitor_your_vitals").apply();
                        Bundle eventParams = new Bundle();
                        eventParams.putString(TYPE, HEART_HEALTH);
                        eventParams.putString(PROGRAM_SELECTED, "__monitor_your_vitals");
                        eventParams.putString(SELECT, "1");
                        eventParams.putString(CLOSE, "0");
                        mEventsLogger.logEvent(HEALTH_PROGRAM_SELECT, eventParams);
                    }
                    if (mViewPager.getCurrentItem() == 2) {
                        prefs.edit().putString(PREF_GET_SELECTED_PROGRAM, "__get_active").apply();
                        Bundle eventParams = new Bundle();
                        eventParams.putString(TYPE, HEART_HEALTH);
                        eventParams.putString(PROGRAM_SELECTED, "__get_active");
                        eventParams.putString(SELECT, "1");
                        eventParams.putString(CLOSE, "0");
                        mEventsLogger.logEvent(HEALTH_PROGRAM_SELECT, eventParams);
                    }
                    // Opens the main screen with the fromSetUpScreen extra. The result code is set
                    // before this activity finishes.
                    Intent intent = new Intent(HealthProgramActivity.this, MainActivity.class);
                    intent.putExtra("fromSetUpScreen", true);
                    setResult(RESULT_CODE);
                    startActivity(intent);
                }
                // Shared by both paths: clears the program dialog flag, then closes this screen.
                prefs.edit().putBoolean(PREF_PROGRAM_DIALOG, false).apply();
                finish();

            }
        });
    }

    /**
     * Supplies the pager's fragments, with one fragment per program page.
     */
    private class PagerAdapter extends FragmentPagerAdapter {

        int numberOfPages = 2;

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The pager shows only as many pages as this count returns.
            return numberOfPages;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every fragment as removed on
            // notifyDataSetChanged, so the pages are rebuilt.
            return FragmentPagerAdapter.POSITION_NONE;
        }

        @Override
        public Fragment getItem(int pos) {
            // Positions other than 0 and 1 fall through the switch and return null.
            Fragment fragment = null;
            switch (pos) {

                case 0:
                    fragment = LoseWeightFragment.newInstance("LoseWeight");
                    break;
                case 1:
                    MonitorVitalsFragment mMonitorVitalsFragment = MonitorVitalsFragment.newInstance("MonitorVitals");
                    fragment = mMonitorVitalsFragment;
                    break;
            }

            return fragment;
        }
    }

}
