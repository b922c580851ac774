/*
 * Lets the user edit the body data used for calorie estimates, then returns the edited profile to
 * the caller. Startup is asynchronous: onCreate asks a UserProfileRetriever for a profile,
 * onRetrieved stores it in the SettingsHelper and binds CheckInsSyncService, and
 * onServiceConnected refreshes the weight, fills the settings fragment and swaps the progress view
 * for the settings. The SettingsHelper owns the profile, and each option change is routed to it
 * before the accuracy label and Done button are refreshed. Done returns the profile as the
 * activity result and, when no profile was handed in, also stores it as the logged-in one and
 * starts a sync.
 */
package com.tellalio.android.argus.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileManager;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.authentication.UserProfileSources;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncServiceBinder;
import com.tellalio.android.argus.fragments.OptionsFragment;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.TintDrawableHelper;
import com.tellalio.android.argus.view.CenteredCustomFontView;

public class CaloriesSettingsActivity extends AppCompatActivity implements OptionsFragment.OnOptionValueChangeListener, UserProfileRetriever.UserRetrieveListener {
    private static final String LOG_TAG = "CaloriesSettingsActivity";
    private SettingsHelper mSettingsHelper;
    private CheckInsSyncServiceBinder mCheckInsSyncServiceBinder;
    private TextView mCaloriesAccuracyTextView;
    private CenteredCustomFontView mDoneActionView;
    /**
     * Child 0 shows progress while the profile and service load; child 1 shows the settings once
     * the service is connected.
     */
    private ViewSwitcher mProgressSettingsSwitcher;
    /**
     * Bundle key under which mUsesDefaultProfile survives a restart.
     */
    private static final String SAVED_INSTANCE_USES_DEFAULT_PROFILE = "DefaultUserProfileUsed";
    /**
     * True when the caller's intent carried no profile, so the edited one must also be written
     * back as the logged-in profile.
     */
    private boolean mUsesDefaultProfile;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCheckInsSyncServiceBinder = (CheckInsSyncServiceBinder) service;
            // The weight is taken from the check-ins sync service before the rows are built, so
            // the weight row shows it from the start.
            mSettingsHelper.updateProfileWeight(mCheckInsSyncServiceBinder.getService());
            updateCaloriesAccuracy();
            build();
            // Switching to the settings only here keeps the user from editing before the profile
            // and service are ready.
            mProgressSettingsSwitcher.setDisplayedChild(1);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_calories_settings);

        mSettingsHelper = new SettingsHelper(this);
        // The default profile is used when no caller hands one in; the flag is kept across a
        // restart, so that Done still writes it back as the logged-in profile.
        mUsesDefaultProfile = savedInstanceState != null ? savedInstanceState.getBoolean(SAVED_INSTANCE_USES_DEFAULT_PROFILE, false) : !getIntent().hasExtra("SubSettingsActivity:UserProfile");

        UserProfileRetriever retriever = new UserProfileRetriever();
        retriever.setRetrieveListener(this);
        // The sources are passed in this order: the saved state, the launching intent, the
        // logged-in profile and then the not-logged fallback; the result comes back through
        // onRetrieved.
        retriever.retrieve(
                UserProfileSources.from(savedInstanceState, "SubSettingsActivity:UserProfile"),
                UserProfileSources.from(getIntent(), "SubSettingsActivity:UserProfile"),
                UserProfileSources.LOGGED, UserProfileSources.NOT_LOGGED);



        final TintDrawableHelper tintHelper = new TintDrawableHelper(this);

        mDoneActionView = (CenteredCustomFontView) findViewById(R.id.toolbar_done);

        if(mDoneActionView != null) {
            // Hidden until updateCaloriesAccuracy finds the setup complete enough.
            mDoneActionView.setVisibility(View.INVISIBLE);
            mDoneActionView.setOnClickListener(view -> {
                final Intent returnData = new Intent();
                // With no profile, Done only finishes, and no result is set.
                final UserProfile userProfile = mSettingsHelper != null ? mSettingsHelper.getUserProfile() : null;
                if (userProfile != null) {
                    returnData.putExtra("SubSettingsActivity:UserProfile", (Parcelable) userProfile);
                    setResult(RESULT_OK, returnData);

                    if (mUsesDefaultProfile) {
                        // Only in the default-profile case is the profile stored as the logged-in
                        // one and UserProfileSyncService started with the "Update" action.
                        UserProfileManager.setLoggedUserProfile(userProfile);
                        final Intent userProfileIntent = new Intent(this, UserProfileSyncService.class);
                        userProfileIntent.putExtra("Action", "Update");
                        startService(userProfileIntent);
                    }
                }

                finish();

            });
        }

        mCaloriesAccuracyTextView = (TextView) findViewById(R.id.text_view_calories_accuracy);
        // If the profile has not been set yet, accuracy counts as 0, so the label reads 0% and
        // Done stays hidden.
        updateCaloriesAccuracy();

        final TextView title = (TextView) findViewById(R.id.toolbar_text_view_title);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        mProgressSettingsSwitcher = (ViewSwitcher) findViewById(R.id.view_switcher_progress_settings);

        title.setText(R.string.activity_title_calories_settings);

        //Set the toolbar
        setSupportActionBar(toolbar);
        tintHelper.setupToolbarBackgroundFromTheme(toolbar);
        tintHelper.setupStatusBarBackgroundFromTheme(this);

        title.setTextColor(tintHelper.getToolbarColorStateList());
        mDoneActionView.setTextColor(tintHelper.getToolbarColorStateList());

        final Drawable backDrawable = tintHelper.getToolbarDrawable(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationIcon(backDrawable);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        setOnOptionValueChangeListenerToFragments(this);

        // Starts on the progress child; onServiceConnected moves to the settings.
        mProgressSettingsSwitcher.setDisplayedChild(0);
        final AlphaAnimation inAnimation = new AlphaAnimation(0.0f, 1.0f);
        final AlphaAnimation outAnimation = new AlphaAnimation(1.0f, 0.0f);
        // Both switcher changes fade over 300 ms.
        inAnimation.setDuration(300);
        outAnimation.setDuration(300);
        mProgressSettingsSwitcher.setInAnimation(inAnimation);
        mProgressSettingsSwitcher.setOutAnimation(outAnimation);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Keeps only the low 16 bits, because the support library puts a fragment's index in the
        // upper 16 bits of a request code started from a fragment. The helper can then match its
        // own codes.
        int requestCodeEntry = (requestCode & 0xFFFF);

        if (mSettingsHelper != null) {
            mSettingsHelper.onActivityResult(this, requestCodeEntry, resultCode, data);
        }
        else {
            Log.d(LOG_TAG, "SettingsHelper cannot be null at this point!");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Before the service is bound there is no service to read from; after binding, the weight
        // is read again and its row rebuilt, since it may have changed while the activity was
        // away.
        if (mCheckInsSyncServiceBinder != null) {
            mSettingsHelper.updateProfileWeight(mCheckInsSyncServiceBinder.getService());
            SettingsFragment calorieSettings = (SettingsFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_settings_setup_calories);

            if (calorieSettings != null) {
                mSettingsHelper.addWeight(calorieSettings);
            }
        }
    }

    /**
     * Adds the weight, height, birthday, gender, body type and units rows from the helper's
     * current profile to the calories fragment. It does nothing if the fragment is not found.
     */
    protected void build() {

        final SettingsFragment calorieSettings = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_settings_setup_calories);

        if(calorieSettings != null) {
            mSettingsHelper.addWeight(calorieSettings);
            mSettingsHelper.addHeight(calorieSettings);
            mSettingsHelper.addBirthDay(calorieSettings);
            mSettingsHelper.addGender(calorieSettings);
            mSettingsHelper.addBodyType(calorieSettings);
            mSettingsHelper.addUnits(calorieSettings);
        }
    }

    /**
     * Rewrites the accuracy label and Done visibility from the helper's profile; it is called
     * after loading and after every option change.
     */
    protected void updateCaloriesAccuracy() {

        final UserProfile userProfile = mSettingsHelper != null ? mSettingsHelper.getUserProfile() : null;
        final float caloriesAccuracy = userProfile != null ? userProfile.calculateCaloriesAccuracy() : 0.0f;

        if(mCaloriesAccuracyTextView != null) {

            final CharSequence caloriesAccuracyFormat = getText(R.string.activity_calories_settings_calories_accuracy_format);

            // Only the last "%s" in the format text is replaced, with the accuracy as a whole
            // percent: 0.756 gives round(75.6) = 76, shown as "76%".
            final int accuracySubstringIndex = caloriesAccuracyFormat.toString().lastIndexOf("%s");
            final SpannableStringBuilder builder = new SpannableStringBuilder(caloriesAccuracyFormat);
            builder.replace(accuracySubstringIndex, accuracySubstringIndex + "%s".length(),
                    String.valueOf(Math.round(caloriesAccuracy * 100)) + "%");

            mCaloriesAccuracyTextView.setText(builder);
        }

        if(mDoneActionView != null) {
            // Done is shown only when UserProfile judges this accuracy enough for a complete
            // setup.
            mDoneActionView.setVisibility(UserProfile.isCaloriesSetupCompleteForAccuracy(caloriesAccuracy) ? View.VISIBLE : View.INVISIBLE);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        final UserProfile userProfile = mSettingsHelper.getUserProfile();
        if(userProfile != null) {
            // Keeps the edited profile; on restart the retriever reads this first, ahead of the
            // intent.
            outState.putParcelable("SubSettingsActivity:UserProfile", userProfile);
        }

        outState.putBoolean(SAVED_INSTANCE_USES_DEFAULT_PROFILE, mUsesDefaultProfile);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Detaches this activity from the fragment so option changes no longer reach it after
        // destruction.
        setOnOptionValueChangeListenerToFragments(null);

        unbindService(mServiceConnection);

        // These fields are cleared after destruction; the null checks in the Done handler and
        // updateCaloriesAccuracy cover that state.
        mSettingsHelper = null;
        mCaloriesAccuracyTextView = null;
        mDoneActionView = null;
    }


    private void setOnOptionValueChangeListenerToFragmentWithId(int fragmentId, OptionsFragment.OnOptionValueChangeListener onOptionsValueChangeListener) {
        final OptionsFragment fragment = (OptionsFragment) getSupportFragmentManager().findFragmentById(fragmentId);
        if(fragment != null) {
            fragment.setOnOptionValueChangeListener(onOptionsValueChangeListener);
        }
    }

    private void setOnOptionValueChangeListenerToFragments(OptionsFragment.OnOptionValueChangeListener onOptionsValueChangeListener) {
        setOnOptionValueChangeListenerToFragmentWithId(R.id.fragment_settings_setup_calories, onOptionsValueChangeListener);
    }

    @Override
    public void onOptionValueChanged(OptionsFragment fragment, int optionIdentifier, Object fromOptionValue, Object toOptionValue) {

        // The helper updates the profile before accuracy is recalculated below.
        mSettingsHelper.onOptionValueChanged(fragment, optionIdentifier, fromOptionValue, toOptionValue);

        switch (optionIdentifier) {
            // units option
            case 16:
                // An option value of 0 means imperial and any other value, or null, means metric.
                // Going from 0 to 1 gives IMPERIAL to METRIC, so the unit-dependent rows are
                // rebuilt.
                final UnitsType toUnit = toOptionValue != null && ((Number)toOptionValue).intValue() == 0 ? UnitsType.IMPERIAL : UnitsType.METRIC;
                final UnitsType fromUnit = fromOptionValue != null && ((Number)fromOptionValue).intValue() == 0 ? UnitsType.IMPERIAL : UnitsType.METRIC;

                if(toUnit != fromUnit) {
                    rebuildUnits();
                }
                break;
        }

        updateCaloriesAccuracy();
    }

    @Override
    public boolean onOptionValueLaunchUri(OptionsFragment fragment, int optionIdentifier, Uri launchUri) {
        return mSettingsHelper.onOptionValueLaunchUri(fragment, optionIdentifier, launchUri);
    }

    /**
     * Only weight and height show units, so only those two rows are rebuilt after the unit system
     * changes.
     */
    private void rebuildUnits() {

        final SettingsFragment dailyGoalSettings = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_settings_setup_calories);

        if(dailyGoalSettings != null) {
            mSettingsHelper.addWeight(dailyGoalSettings);
            mSettingsHelper.addHeight(dailyGoalSettings);
        }
    }

    @Override
    public void onRetrieved(UserProfile userProfile) {
        mSettingsHelper.setUserProfile(userProfile);
        Intent serviceIntent = new Intent(this, CheckInsSyncService.class);
        // BIND_AUTO_CREATE starts the service if needed; BIND_ABOVE_CLIENT and BIND_IMPORTANT
        // raise its priority relative to this activity.
        bindService(serviceIntent, mServiceConnection,  Context.BIND_AUTO_CREATE|Context.BIND_ABOVE_CLIENT|Context.BIND_IMPORTANT);
    }
}
