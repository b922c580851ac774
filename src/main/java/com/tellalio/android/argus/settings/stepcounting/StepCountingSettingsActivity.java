/*
 * Settings screen for step counting, built from two SettingsFragments in the layout: one for
 * counting, its notification and the step source, and one for stride lengths. onCreate asks
 * UserProfileRetriever for a profile, and once onRetrieved fires SettingsHelper fills both
 * fragments. From onResume until onDestroy this activity listens to their option changes. It
 * stores device settings in SharedPreferencesHelper and tells StepCounterService about them
 * through broadcasts kept inside the app and guarded by a permission. Stride length edits go to
 * SettingsHelper's profile, which is saved across recreation and returned as the result on back.
 */
package com.tellalio.android.argus.settings.stepcounting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.authentication.UserProfileSources;
import com.tellalio.android.argus.fragments.OptionsFragment;
import com.tellalio.android.argus.googlefit.GoogleFitConnectionEvent;
import com.tellalio.android.argus.googlefit.GoogleFitService;
import com.tellalio.android.argus.googlefit.GoogleFitServiceImpl;
import com.tellalio.android.argus.settings.SettingsFragment;
import com.tellalio.android.argus.settings.SettingsHelper;
import com.tellalio.android.argus.settings.SharedPreferencesHelper;
import com.tellalio.android.argus.tracking.steps.StepCounterService;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

/**
 * Step counting settings: counting on/off, its notification, the step source (the phone's
 * pedometer or Google Fit) and the stride lengths. The switches and the source are device
 * settings (SharedPreferencesHelper) that the running StepCounterService is told about by
 * broadcast; the stride lengths are edits of the profile passed in "SubSettingsActivity:UserProfile",
 * returned the same way.
 */
public class StepCountingSettingsActivity extends AppCompatActivity
        implements OptionsFragment.OnOptionValueChangeListener, UserProfileRetriever.UserRetrieveListener,
        BeforeOptionCheckedListener {

    private static final String LOG_TAG = StepCountingSettingsActivity.class.getSimpleName();
    public static final String EXTRA_USER_PROFILE_TO_EDIT = "SubSettingsActivity:UserProfile";
    /**
     * Index of Google Fit among the step source choices. When the code resets the choice, it uses
     * index 0 for the phone's pedometer.
     */
    private static final int STEP_COUNTER_INDEX_GOOGLE_FIT = 1;

    private SettingsHelper mSettingsHelper;
    private UserProfileRetriever mUserProfileRetriever;
    private final GoogleFitService mGoogleFitService = new GoogleFitServiceImpl();
    /**
     * The current Google Fit connection attempt. It is replaced on each new attempt and disposed
     * in onDestroy, so its callback cannot touch a destroyed screen.
     */
    private Disposable mGoogleFitConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_counting_settings);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        ((TextView) findViewById(R.id.toolbar_text_view_title)).setText(R.string.activity_settings_step_counting);

        mSettingsHelper = new SettingsHelper(this);
        mUserProfileRetriever = new UserProfileRetriever(mSettingsHelper);
        mUserProfileRetriever.setRetrieveListener(this);
        // The saved state is listed before the intent, so after recreation the profile stored in
        // onSaveInstanceState comes ahead of the caller's original one. The logged and not-logged
        // sources follow.
        mUserProfileRetriever.retrieve(
                UserProfileSources.from(savedInstanceState, EXTRA_USER_PROFILE_TO_EDIT),
                UserProfileSources.from(getIntent(), EXTRA_USER_PROFILE_TO_EDIT),
                UserProfileSources.LOGGED,
                UserProfileSources.NOT_LOGGED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Attached on resume and detached only in onDestroy. If a fragment is not present, nothing
        // is attached to it.
        setOnOptionValueChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        setOnOptionValueChangeListener(null);
        if (mGoogleFitConnection != null) {
            mGoogleFitConnection.dispose();
        }
        super.onDestroy();
    }

    @Override
    public void onRetrieved(UserProfile userProfile) {
        // Retrieval may finish after the screen has gone, and building options then would touch a
        // dead activity, so the result is dropped.
        if (ContextUtils.isGoneOrFinishing(this)) {
            return;
        }
        final SettingsFragment stepCounting = getStepCountingFragment();
        if (stepCounting != null) {
            mSettingsHelper.addStepCounting(stepCounting, this);
            mSettingsHelper.addShowStepCountingNotification(stepCounting, this);
            mSettingsHelper.addStepCounterOption(stepCounting, SharedPreferencesHelper.getUseGoogleFit());
            // The notification option starts enabled only when counting is on, the same rule
            // onOptionValueChanged applies when counting is toggled.
            stepCounting.setOptionEnabled(SettingsHelper.OPTION_ID_STEP_COUNTING_NOTIFICATION, SharedPreferencesHelper.isStepCountingEnabled());
        }
        final SettingsFragment strideLengths = getStrideLengthsFragment();
        if (strideLengths != null) {
            mSettingsHelper.addStrideLengths(strideLengths);
        }
    }

    /**
     * Only one case is refused: turning counting on where StepCounterService reports no step
     * counter support. The dialog explains why, and returning false keeps the switch off. Every
     * other change passes, including turning counting off.
     */
    @Override
    public boolean onBeforeOptionChecked(int optionId, boolean isChecked) {
        // Step counting can only be turned on where a step counter exists.
        if (optionId == SettingsHelper.OPTION_ID_STEP_COUNTING && isChecked
                && !StepCounterService.isStepCounterSupported(this)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_step_counter_known_issue_title)
                    .setMessage(R.string.dialog_step_counter_not_supported)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return false;
        }
        return true;
    }

    @Override
    public void onOptionValueChanged(OptionsFragment optionsFragment, int optionId, Object from, Object to) {
        switch (optionId) {
            case SettingsHelper.OPTION_ID_STEP_COUNTING: {
                // Boolean.TRUE.equals treats null or a non-Boolean value as off.
                final boolean enabled = Boolean.TRUE.equals(to);
                SharedPreferencesHelper.setStepCountingEnabled(enabled);
                // The change is broadcast in both directions, but the service is started only when
                // counting is turned on.
                sendStepCounterBroadcast(new Intent(StepCounterService.BROADCAST_STEP_COUNTING_CHANGED));
                if (enabled) {
                    StepCounterService.startStepCounter(this, false);
                }
                // The notification and step source options follow counting and are usable only
                // while it is on.
                optionsFragment.setOptionEnabled(SettingsHelper.OPTION_ID_STEP_COUNTING_NOTIFICATION, enabled);
                optionsFragment.setOptionEnabled(SettingsHelper.OPTION_ID_STEP_COUNTER_CLIENT_TYPE, enabled);
                break;
            }
            case SettingsHelper.OPTION_ID_STEP_COUNTING_NOTIFICATION: {
                final boolean visible = Boolean.TRUE.equals(to);
                SharedPreferencesHelper.setStepCountingNotificationEnabled(visible);
                sendStepCounterBroadcast(new Intent(StepCounterService.BROADCAST_STEP_NOTIFICATION_VISIBILITY_CHANGED)
                        .putExtra(StepCounterService.STEP_NOTIFICATION_VISIBLE, visible));
                break;
            }
            case SettingsHelper.OPTION_ID_STEP_COUNTER_CLIENT_TYPE: {
                // Only a Number equal to 1 means Google Fit. Any other value, including null,
                // falls back to the pedometer.
                final boolean googleFit = to instanceof Number && ((Number) to).intValue() == STEP_COUNTER_INDEX_GOOGLE_FIT;
                if (googleFit) {
                    // The preference is not changed here; connectGoogleFit sets it only once a
                    // connection is reported.
                    connectGoogleFit(optionsFragment);
                } else {
                    setUseGoogleFit(false);
                }
                break;
            }
            case SettingsHelper.OPTION_ID_STRIDE_LENGTH_AUTOMATIC:
                // The walking and running rows follow the automatic switch at once.
                mSettingsHelper.onOptionValueChanged(optionsFragment, optionId, from, to);
                // The change is applied first, so that updateStridesLength reads the new automatic
                // setting.
                mSettingsHelper.updateStridesLength(getStrideLengthsFragment());
                break;
            default:
                // Stride lengths edit the profile.
                mSettingsHelper.onOptionValueChanged(optionsFragment, optionId, from, to);
                break;
        }
    }

    @Override
    public boolean onOptionValueLaunchUri(OptionsFragment optionsFragment, int optionId, Uri uri) {
        return false;
    }

    /**
     * Google Fit becomes the step source only once it is connected; otherwise the choice goes back
     * to the pedometer.
     */
    private void connectGoogleFit(final OptionsFragment optionsFragment) {
        // An earlier attempt is dropped, so only the latest one can change the preference and the
        // option.
        if (mGoogleFitConnection != null) {
            mGoogleFitConnection.dispose();
        }
        // Events are observed on the main thread because the handler updates the options fragment
        // and sends broadcasts.
        mGoogleFitConnection = mGoogleFitService.enableIntegration(this)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> {
                    if (event == GoogleFitConnectionEvent.CONNECTED) {
                        setUseGoogleFit(true);
                    } else {
                        // Any event other than CONNECTED reverts the choice: the preference goes
                        // back to the pedometer and the option is set back to index 0.
                        setUseGoogleFit(false);
                        optionsFragment.setOptionValue(SettingsHelper.OPTION_ID_STEP_COUNTER_CLIENT_TYPE, 0);
                    }
                }, t -> Log.e(LOG_TAG, "Could not connect to Google Fit!", t));
    }

    private void setUseGoogleFit(boolean useGoogleFit) {
        // Writes and broadcasts only on a real change, so choosing the current source again sends
        // nothing.
        if (SharedPreferencesHelper.getUseGoogleFit() != useGoogleFit) {
            SharedPreferencesHelper.setUseGoogleFit(useGoogleFit);
            sendStepCounterBroadcast(new Intent(StepCounterService.BROADCAST_STEP_METHOD_CHANGED_ACTION)
                    .putExtra(StepCounterService.STEP_COUNT_METHOD_GOOGLE_FIT, useGoogleFit));
        }
    }

    /**
     * The step counter's receivers only take broadcasts from holders of the steps permission.
     */
    private void sendStepCounterBroadcast(@NonNull Intent intent) {
        // setPackage limits delivery to this app's receivers.
        intent.setPackage(getPackageName());
        // The permission argument means only receivers holding that permission get the broadcast.
        sendBroadcast(intent, StepCounterService.BROADCAST_STEPS_COUNT_PERMISSION);
    }

    @Override
    public void onBackPressed() {
        // A result is set only when a profile was retrieved and SettingsHelper still holds one.
        // Otherwise the caller gets the default canceled result.
        if (mUserProfileRetriever.hasUserProfile() && mSettingsHelper.getUserProfile() != null) {
            // The cast selects the Parcelable overload of putExtra.
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_USER_PROFILE_TO_EDIT, (Parcelable) mSettingsHelper.getUserProfile()));
        }
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that the saved-state source reads in onCreate, so edits survive
        // recreation.
        final UserProfile userProfile = mSettingsHelper.getUserProfile();
        if (userProfile != null) {
            outState.putParcelable(EXTRA_USER_PROFILE_TO_EDIT, userProfile);
        }
    }

    private void setOnOptionValueChangeListener(OptionsFragment.OnOptionValueChangeListener listener) {
        final SettingsFragment stepCounting = getStepCountingFragment();
        if (stepCounting != null) {
            stepCounting.setOnOptionValueChangeListener(listener);
        }
        final SettingsFragment strideLengths = getStrideLengthsFragment();
        if (strideLengths != null) {
            strideLengths.setOnOptionValueChangeListener(listener);
        }
    }

    /**
     * Returns null when no fragment with that id is attached.
     */
    private SettingsFragment getStepCountingFragment() {
        return (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_settings_step_counting);
    }

    private SettingsFragment getStrideLengthsFragment() {
        return (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_settings_stride_lengths);
    }
}
