/*
 * Shows and edits heart-rate settings for a user profile that is fetched asynchronously from
 * several sources, with a blocking progress dialog shown until it arrives. Once the retriever
 * calls onRetrieved, the helper fills the general and heart-rate fragments. Option changes go
 * through the helper first, and then dependent rows are refreshed. On back, the helper's profile
 * is returned to the caller and saved, but only if a profile was retrieved. Seven quick taps on
 * the logo open the hidden settings screen.
 */
package com.tellalio.android.argus.settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.authentication.UserProfileSources;
import com.tellalio.android.argus.fragments.OptionsFragment;
import com.tellalio.android.argus.secret_settings.SecretSettingsActivity;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.TintDrawableHelper;

public class InstantHeartRateSettingsActivity extends AppCompatActivity
        implements OptionsFragment.OnOptionValueChangeListener, UserProfileRetriever.UserRetrieveListener {

    private static final String LOG_TAG = InstantHeartRateSettingsActivity.class.getSimpleName();
    /**
     * Bundle key for mUsesDefaultProfile, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String SAVED_INSTANCE_USES_DEFAULT_PROFILE = "DefaultUserProfileUsed";

    private InstantHeartRateSettingsHelper mSettingsHelper;
    private UserProfileRetriever mUserProfileRetriever;
    private ProgressDialog mProgressDialog;
    private boolean mUsesDefaultProfile;

    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Counts consecutive quick logo taps; mHiddenSettingsResetClickCounterRunnable sets it back to
     * zero.
     */
    private int mHiddenSettingsClickCounter = 0;
    private Runnable mHiddenSettingsResetClickCounterRunnable = () -> mHiddenSettingsClickCounter = 0;

    /**
     * Each tap increments the counter and schedules a fresh 500 ms reset, so only taps less than
     * 500 ms apart keep counting. For example, taps one to six each push the reset back, and the
     * seventh reaches the threshold.
     */
    private View.OnClickListener mHiddenSettingsClickListener = view -> {
        mHiddenSettingsClickCounter++;

        // Drops the reset pending from the previous tap so the window restarts at this tap; this
        // handler has no other posts in this class.
        mHandler.removeCallbacksAndMessages(null);

        if (mHiddenSettingsClickCounter < 7) {
            mHandler.postDelayed(mHiddenSettingsResetClickCounterRunnable, 500);
        } else {
            // Enough quick taps: open the hidden settings
            mHandler.post(mHiddenSettingsResetClickCounterRunnable);
            // The reset is posted rather than run inline, so the counter returns to zero after
            // this click is handled.
            SecretSettingsActivity.start();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before setContentView so the layout inflation below can load vector drawables from
        // resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_heartrate_settings);

        VersionPresenter.setVersion((TextView) findViewById(R.id.text_view_version));
        ImageView tellalioLogo = (ImageView) findViewById(R.id.image_view_tellalio_logo);
        if (tellalioLogo != null) {
            tellalioLogo.setOnClickListener(mHiddenSettingsClickListener);
            tellalioLogo.setEnabled(true);
            tellalioLogo.setClickable(true);
        }

        mSettingsHelper = new InstantHeartRateSettingsHelper(this);
        // A fresh start (no saved state) or a missing key both give false.
        mUsesDefaultProfile = savedInstanceState != null
                && savedInstanceState.getBoolean(SAVED_INSTANCE_USES_DEFAULT_PROFILE, false);

        mUserProfileRetriever = new UserProfileRetriever(mSettingsHelper);
        mUserProfileRetriever.setRetrieveListener(this);
        // The saved state and the profile being edited by the caller come first, then LOGGED and
        // NOT_LOGGED; onRetrieved fills the settings lists once a profile arrives.
        mUserProfileRetriever.retrieve(
                UserProfileSources.from(savedInstanceState, "SubSettingsActivity:UserProfile"),
                UserProfileSources.from(getIntent(), "SubSettingsActivity:UserProfile"),
                UserProfileSources.LOGGED, UserProfileSources.NOT_LOGGED);

        // Show the progress dialog while the user profile is retrieved
        mProgressDialog = ProgressDialog.show(this, null, getString(R.string.loading), true, false);
        mProgressDialog.show();

        TintDrawableHelper drawableHelper = new TintDrawableHelper(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);

        drawableHelper.setupToolbarBackgroundFromTheme(toolbar);
        drawableHelper.setupStatusBarBackgroundFromTheme(this);

        TextView titleTextView = (TextView) findViewById(R.id.toolbar_text_view_title);
        titleTextView.setTextColor(drawableHelper.getToolbarColorStateList());

        Drawable toolbarHomeDrawable = drawableHelper.getToolbarDrawable(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationIcon(toolbarHomeDrawable);
        // The toolbar back arrow takes the same path as the system back key, so it also returns
        // and saves the profile.
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
    }

    @Override
    public void onBackPressed() {
        // The concatenated key equals "SubSettingsActivity:UserProfile", the same key used for the
        // incoming intent and saved state, so the caller reads the edited profile under the name
        // it passed in.
        Intent intent = new Intent().putExtra(
                "SubSettingsActivity" + ":" + "UserProfile",
                (Parcelable) mSettingsHelper.getUserProfile());

        // Return and save the profile only once one was retrieved
        if (mUserProfileRetriever.hasUserProfile()) {
            // setResult must run before super.onBackPressed finishes the activity, or the result
            // is not delivered.
            setResult(RESULT_OK, intent);

            mUserProfileRetriever.trySaveProfile(this);
        }

        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        UserProfile userProfile = mSettingsHelper.getUserProfile();
        // The profile is null until retrieval finishes; the key is then omitted, so the
        // saved-state source yields nothing on recreation and the later sources are tried.
        if (userProfile != null) {
            outState.putParcelable(
                    "SubSettingsActivity:UserProfile",
                    userProfile);
        }

        outState.putBoolean(SAVED_INSTANCE_USES_DEFAULT_PROFILE, mUsesDefaultProfile);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the activity from both fragments so no option callback reaches it after
        // destruction.
        setOnOptionValueChangeListenerToFragments(null);
        mSettingsHelper = null;
        mUserProfileRetriever = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reattached on every resume, which also covers fragments restored after recreation.
        setOnOptionValueChangeListenerToFragments(this);
    }

    /**
     * Called from onRetrieved, so the helper already holds a profile; a fragment missing from the
     * layout is skipped.
     */
    private void populateSettingsList() {
        SettingsFragment fragment;

        fragment = findFragmentById(R.id.fragment_settings_general);

        if (fragment != null) {
            mSettingsHelper.addAutoStopValue(fragment);
            mSettingsHelper.addBeepWithPulse(fragment);
        }

        fragment = findFragmentById(R.id.fragment_settings_heartrate);
        if (fragment != null) {
            mSettingsHelper.addRestingHeartRate(fragment);
            mSettingsHelper.addMaximumHeartRate(fragment);
            mSettingsHelper.addAgeValue(fragment);
        }
    }

    private void setOnOptionValueChangeListenerToFragmentWithId(int fragmentId, OptionsFragment.OnOptionValueChangeListener listener) {
        OptionsFragment fragment = findFragmentById(fragmentId);
        if (fragment != null) {
            fragment.setOnOptionValueChangeListener(listener);
        }
    }

    private void setOnOptionValueChangeListenerToFragments(OptionsFragment.OnOptionValueChangeListener listener) {
        setOnOptionValueChangeListenerToFragmentWithId(R.id.fragment_settings_heartrate, listener);
        setOnOptionValueChangeListenerToFragmentWithId(R.id.fragment_settings_general, listener);
    }

    @Override
    public void onOptionValueChanged(OptionsFragment optionsFragment, int optionId, Object from, Object to) {
        // The helper applies the change before the switch, so the refreshed rows below reflect the
        // new value.
        mSettingsHelper.onOptionValueChanged(optionsFragment, optionId, from, to);
        switch (optionId) {

            // age related options
            case 22:
            case 23:
                updateAgeSwitcher();
                break;

            // heart rate zone option
            case 67:
                updateHeartRateZone();
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onOptionValueLaunchUri(OptionsFragment optionsFragment, int optionId, Uri uri) {
        // Reports false for every option and URI.
        return false;
    }

    /**
     * Refresh the resting and maximum heart rate options
     */
    private void updateHeartRateZone() {
        SettingsFragment fragment = findFragmentById(R.id.fragment_settings_heartrate);
        if (fragment != null) {
            mSettingsHelper.addRestingHeartRate(fragment);
            mSettingsHelper.addMaximumHeartRate(fragment);
        }
    }

    /**
     * Turn off the age-based switcher and refresh the age option
     */
    private void updateAgeSwitcher() {
        SettingsFragment fragment = findFragmentById(R.id.fragment_settings_heartrate);
        if (fragment != null) {
            // The flag is forced off and then read back, so addAgeValue always receives false
            // here.
            mSettingsHelper.getUserProfile().setBasedOnAgeEnabled(false);
            mSettingsHelper.addAgeValue(fragment,
                    mSettingsHelper.getUserProfile().isBasedOnAgeEnabled());
        }
    }

    @SuppressWarnings({"unchecked", "TypeParameterUnusedInFormals"})
    private <T extends Fragment> T findFragmentById(int id) {
        // The cast is unchecked; a fragment of the wrong type fails with ClassCastException at the
        // caller's assignment, not here.
        return (T) getSupportFragmentManager().findFragmentById(id);
    }


    @Override
    public void onRetrieved(@NonNull UserProfile userProfile) {

        // The callback can arrive after the activity is finishing or gone; in that case nothing is
        // filled and the dialog is left alone.
        if (!ContextUtils.isGoneOrFinishing(this)) {
            populateSettingsList();
            mProgressDialog.dismiss();
        }
    }

}
