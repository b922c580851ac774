/*
 * Shows the sleep-time alarm settings screen: it loads a user profile into a SettingsHelper, fills
 * the settings fragments from it and writes the user's edits back into that profile. onCreate asks
 * a UserProfileRetriever for the profile, trying several sources in turn. onRetrieved then calls
 * build, sets the snooze radio buttons and the volume bar, and dismisses the progress dialog. A
 * ServiceConnection offers a second path: once its service binds, it builds from the profile
 * already held or first fetches one from the API. Option changes from the fragments go through
 * onOptionValueChanged, which previews ringtones on the shared MediaPlayer and shows or hides the
 * snooze sections. Leaving through back or the toolbar saves the profile and returns it as the
 * result extra.
 */
package com.tellalio.android.sleeptime.settings;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.SnoozeType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.UserProfileRequest;
import com.tellalio.android.argus.authentication.UserProfileManager;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.authentication.UserProfileSources;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncServiceBinder;
import com.tellalio.android.argus.fragments.OptionsFragment;
import com.tellalio.android.argus.settings.SettingsFragment;
import com.tellalio.android.argus.settings.SettingsHelper;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.TintDrawableHelper;
import com.tellalio.android.argus.utils.ToastUtils;
import com.tellalio.android.argus.utils.exceptions.ExceptionHandlerResolver;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.sleeptime.media.SleepTimeAlarmReferences;

/**
 * Receives value changes from the OptionsFragment instances and the loaded profile from
 * UserProfileRetriever.
 */
public class SleepTimeSettingsActivity extends AppCompatActivity implements OptionsFragment.OnOptionValueChangeListener,
        UserProfileRetriever.UserRetrieveListener {

    private static final String LOG_TAG = "SleepTimeSettingsActivity";

    public static final int SNOOZE_DEFAULT = 10;
    public static final int WAKE_PHASE_30 = 30;
    public static final int WAKE_PHASE_DEFAULT = WAKE_PHASE_30;
    private static final String EXTRA_USER_PROFILE_TO_EDIT = "SleepTimeSettingsActivity:UserProfile";
    /**
     * Key under which the retriever records whether a default profile was used; written by saveTo
     * in onSaveInstanceState.
     */
    private static final String SAVED_INSTANCE_USES_DEFAULT_PROFILE = "DefaultUserProfileUsed";

    private SettingsHelper mSettingsHelper;
    /**
     * One player is shared by the volume seek bar, the ringtone preview in onOptionValueChanged
     * and onPause. It is created in onCreate.
     */
    private MediaPlayer mediaPlayer;
    private UserProfileRetriever mUserProfileRetriever;
    private LinearLayout snoozeLayout;
    private SeekBar rVolumne;
    private FrameLayout frameDuration;
    /**
     * True while the manual snooze type is selected, so that the snooze on/off handling in
     * onOptionValueChanged knows whether to show the duration frame. Set by the radio group
     * listener in build.
     */
    private boolean  durationLayout = false;
    private ScrollView scrollView;
    private LinearLayout bottomSeparater;



    private ProgressDialog mProgressDialog;


    private CheckInsSyncServiceBinder mCheckInsSyncServiceBinder;

    /**
     * When the binder arrives there are two cases. If SettingsHelper already holds a profile, the
     * weight is updated from the service and the screen is built. Otherwise the profile is fetched
     * from the API; on success it becomes the logged profile and the screen is built, and on a
     * null response or a failure the activity finishes.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast expects the bound service to return a CheckInsSyncServiceBinder; any other
            // binder type throws ClassCastException here.
            mCheckInsSyncServiceBinder = (CheckInsSyncServiceBinder) service;

            if (mSettingsHelper.getUserProfile() != null){
                mSettingsHelper.updateProfileWeight(mCheckInsSyncServiceBinder.getService());
                build();
            }
            else{
                API.getInstance().asyncCallRequest(new UserProfileRequest(), new API.OnAPIAsyncResponse<UserProfile>() {
                    @Override
                    public void onAPIRequestSuccess(APIRequest<UserProfile> request, UserProfile response) {
                        if (response != null) {
                            UserProfileManager.setLoggedUserProfile(response);
                            mSettingsHelper.setUserProfile(response);
                            SleepTimeSettingsActivity.this.build();
                        } else {
                            ToastUtils.makeInfoToast(SleepTimeSettingsActivity.this,
                                    "Could not load user profile!",
                                    Toast.LENGTH_LONG).show();
                            // build cannot run without a profile, so the screen closes after the
                            // toast.
                            finish();
                        }
                    }

                    @Override
                    public void onAPIRequestFailure(APIRequest<UserProfile> request, APIException exception) {
                        Log.w(LOG_TAG, "Error while attempting to fetch user profile from the API", exception);
                        ExceptionHandlerResolver.resolveApiFailure(SleepTimeSettingsActivity.this, request, exception, null);
                        finish();
                    }
                });
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * A res of -1 selects the default alarm sound. A track that is playing is stopped, then the
     * player is reset, loaded from the resource's file descriptor range, prepared synchronously
     * and started. Failures inside the try are only logged, which leaves the player silent.
     * openRawResourceFd sits outside the try, so an unknown resource id throws from this method.
     */
    public static void play(int res, MediaPlayer mediaPlayer, Context context, boolean looping) {
        if (res == -1)
            res = R.raw.alarm;

        AssetFileDescriptor afd = context.getResources().openRawResourceFd(res);

        if (mediaPlayer.isPlaying())
            mediaPlayer.stop();

        try {
            // MediaPlayer accepts setDataSource only in the idle state, and reset returns it there
            // from any earlier state.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
            mediaPlayer.prepare();
            mediaPlayer.setLooping(looping);
            mediaPlayer.start();
        } catch (Exception e) {
            Log.e(LOG_TAG, "could not play media", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleeptime_settings);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        frameDuration = (FrameLayout)findViewById(R.id.frame_duration);
        scrollView = (ScrollView)findViewById(R.id.container_settings_options);
        bottomSeparater = (LinearLayout) findViewById(R.id.bottom_separater);
        mSettingsHelper = new SettingsHelper(this);
        mUserProfileRetriever = new UserProfileRetriever(mSettingsHelper);
        mUserProfileRetriever.setRetrieveListener(this);
        // Sources are tried in this order: saved state, the launching intent, the logged-in
        // profile, then the not-logged one. The key matches the one written by onSaveProfile and
        // onSaveInstanceState. The result arrives through onRetrieved.
        mUserProfileRetriever.retrieve(
                UserProfileSources.from(savedInstanceState, "SubSettingsActivity:UserProfile"),
                UserProfileSources.from(getIntent(), "SubSettingsActivity:UserProfile"),
                UserProfileSources.LOGGED, UserProfileSources.NOT_LOGGED);
        // The dialog is indeterminate and cannot be cancelled; it stays up until onRetrieved
        // dismisses it.
        mProgressDialog = ProgressDialog.show( this, null, getString( R.string.loading ), true, false);
        mProgressDialog.show();

        // tint drawables
        TintDrawableHelper tintDrawableHelper = new TintDrawableHelper(this);
        Drawable tintedCheckboxDrawable = tintDrawableHelper.getControlDrawable(null, null, null,
                R.drawable.abc_btn_radio_material);
        Drawable tintedCheckboxDrawable2 = tintDrawableHelper.getControlDrawable(null, null, null,
                R.drawable.abc_btn_radio_material);


        // set drawables
        RadioButton automatico = ((RadioButton)findViewById(R.id.radio_button_snooze_type_auto));
        // The default radio button is removed and a tinted radio drawable is set on the right side
        // instead. Each button gets its own Drawable from a separate call.
        automatico.setButtonDrawable(null);
        RadioButton manual = ((RadioButton)findViewById(R.id.radio_button_snooze_type_manual));
        manual.setButtonDrawable(null);
        automatico.setCompoundDrawablesWithIntrinsicBounds(null,null,tintedCheckboxDrawable,null);
        manual.setCompoundDrawablesWithIntrinsicBounds(null,null,tintedCheckboxDrawable2,null);


        mediaPlayer = new MediaPlayer();

        CenteredCustomFontView doneView = (CenteredCustomFontView) findViewById( R.id.toolbar_done );
        // The done view is hidden but still wired to onSaveProfile.
        doneView.setVisibility( View.GONE );
        doneView.setOnClickListener( v -> onSaveProfile() );


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);

        tintDrawableHelper.setupToolbarBackgroundFromTheme(toolbar);
        tintDrawableHelper.setupStatusBarBackgroundFromTheme(this);

        TextView toolbarTextView = (TextView) findViewById(R.id.toolbar_text_view_title);
        toolbarTextView.setTextColor(tintDrawableHelper.getToolbarColorStateList());
        // The top done view
        doneView.setTextColor( tintDrawableHelper.getToolbarColorStateList() );

        Drawable toolbarNavigationDrawable = tintDrawableHelper.getToolbarDrawable( R.drawable.abc_ic_ab_back_material );
        toolbar.setNavigationIcon(toolbarNavigationDrawable);
        // on back pressed (navigation icon clicked)
        toolbar.setNavigationOnClickListener(v -> {
            onSaveProfile();
            onBackPressed();
        });

        snoozeLayout = (LinearLayout)findViewById(R.id.snooze_layout);


        // Tune seekbar
        rVolumne = (SeekBar) findViewById(R.id.settings_volume);

        if (rVolumne != null) {
            // tune thumb
            Drawable tintedThumbDrawable = tintDrawableHelper.getProgressThumbDrawable(
                    null, null, null, R.drawable.progress_bar_thumb_mask);
            rVolumne.setThumb(tintedThumbDrawable);

            // tune track
            Drawable tintedTrackDrawable = tintDrawableHelper.getProgressTrackDrawable(
                    null, null, null, R.drawable.progress_bar_track_mask_background,
                    R.drawable.progress_bar_track_mask_foreground);
            rVolumne.setProgressDrawable(tintedTrackDrawable);


            rVolumne.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStopTrackingTouch(SeekBar rVolumne) {

                }

                public void onStartTrackingTouch(SeekBar rVolumne) {
                }

                // Progress is divided by 100 for both the profile and the player. For example,
                // progress 75 stores 0.75 and sets both channels to 0.75f. The profile write is
                // skipped until a profile is loaded, but the player volume changes anyway.
                public void onProgressChanged(SeekBar rVolumne, int progress, boolean fromUser) {
                    if (mSettingsHelper.getUserProfile() != null) {
                        mSettingsHelper.getUserProfile().setRingtoneVolume(progress / 100.0);
                    }
                    mediaPlayer.setVolume(progress / 100.0f, progress / 100.0f);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        onSaveProfile();
        super.onBackPressed();
    }

    /**
     * The profile is saved through the retriever only when a profile exists and the retriever
     * holds one. The profile, possibly null, is then returned as RESULT_OK under the shared extra
     * key, and the activity finishes.
     */
    private void onSaveProfile() {
        UserProfile userProfileToReturn = null;
        if (mSettingsHelper != null) {
            userProfileToReturn = mSettingsHelper.getUserProfile();
        }

        if (userProfileToReturn != null) {

            if (mUserProfileRetriever.hasUserProfile()) {
                mUserProfileRetriever.trySaveProfile(this);
            }
        }

        Intent result = new Intent();
        // The cast requires UserProfile to be Parcelable; a null reference passes the cast
        // unchanged.
        result.putExtra("SubSettingsActivity:UserProfile", (Parcelable) userProfileToReturn);
        setResult(RESULT_OK, result);
        finish();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes under the same key that onCreate reads back from savedInstanceState, so a
        // recreated activity restores the edited profile.
        mUserProfileRetriever.saveTo(outState, "SubSettingsActivity:UserProfile", SAVED_INSTANCE_USES_DEFAULT_PROFILE);
    }

    @Override
    protected void onDestroy() {
        // After these references are cleared, onSaveProfile finds mSettingsHelper null and returns
        // a null profile without touching the retriever.
        super.onDestroy();
        setOnOptionValueChangeListenerToFragments(null);
        mUserProfileRetriever = null;
        mSettingsHelper = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listeners are attached again on every resume and are cleared only in onDestroy.
        setOnOptionValueChangeListenerToFragments(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops any preview when the screen leaves the foreground; an exception from the player is
        // logged instead of propagating.
        try {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Could not stop player!", t);
        }
    }

    /**
     * Each fragment present in the layout gets its profile-backed options from a SettingsHelper
     * add call; fragments that are missing are skipped. Then the snooze type radio group is wired.
     * Called from onRetrieved and from the service connection.
     */
    protected void build() {

        SettingsFragment fragmentGeneral = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_settings_general);
        if (fragmentGeneral != null) {
            mSettingsHelper.addRingtone(fragmentGeneral);
            mSettingsHelper.addVibrateValue(fragmentGeneral);
            mSettingsHelper.addWakeUpPhase(fragmentGeneral);
        }

        // Snooze settings
        SettingsFragment fragmentSnooze = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_settings_snooze);
        if (fragmentSnooze != null) {
            mSettingsHelper.addSnoozeValue(fragmentSnooze);
        }
        SettingsFragment fragmentDuration = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_settings_duration);
        if (fragmentDuration != null) {
            mSettingsHelper.addDurationPhase(fragmentDuration);
        }


        RadioGroup radioGroupSnoozeType = (RadioGroup) findViewById(R.id.radio_group_snooze_type);
        // Manual shows the duration frame and hides the bottom separator; automatic, and any other
        // id, does the reverse. Both record the type on the profile and scroll to the bottom after
        // 50 ms, once the visibility change has been posted.
        radioGroupSnoozeType.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            switch (checkedId) {
                case R.id.radio_button_snooze_type_manual:
                    frameDuration.setVisibility(View.VISIBLE);
                    bottomSeparater.setVisibility(View.GONE);
                    scrollView.postDelayed(() -> scrollView.scrollTo(0, scrollView.getBottom()), 50);
                    durationLayout = true;
                    mSettingsHelper.getUserProfile().setSnoozeType(SnoozeType.MANUAL);
                    break;

                case R.id.radio_button_snooze_type_auto:
                default:
                    frameDuration.setVisibility(View.GONE);
                    bottomSeparater.setVisibility(View.VISIBLE);
                    durationLayout = false;
                    scrollView.postDelayed(() -> scrollView.scrollTo(0, scrollView.getBottom()), 50);
                    mSettingsHelper.getUserProfile().setSnoozeType(SnoozeType.AUTOMATIC);
                    break;
            }
        });
    }

    /**
     * A fragment that is absent is ignored. Passing null detaches the listener.
     */
    private void setOnOptionValueChangeListenerToFragmentWithId(int fragmentId, OptionsFragment.OnOptionValueChangeListener onOptionValueChangeListener) {
        OptionsFragment optionsFragment = (OptionsFragment) getSupportFragmentManager().findFragmentById(fragmentId);
        if (null != optionsFragment) {
            optionsFragment.setOnOptionValueChangeListener(onOptionValueChangeListener);
        }
    }

    private void setOnOptionValueChangeListenerToFragments(OptionsFragment.OnOptionValueChangeListener onOptionValueChangeListener) {
        setOnOptionValueChangeListenerToFragmentWithId(R.id.fragment_settings_snooze, onOptionValueChangeListener);
        setOnOptionValueChangeListenerToFragmentWithId(R.id.fragment_settings_general, onOptionValueChangeListener);
        setOnOptionValueChangeListenerToFragmentWithId(R.id.fragment_settings_duration, onOptionValueChangeListener);
    }

    @Override
    public void onOptionValueChanged(OptionsFragment fragment, int id, Object fromValue, Object toValue) {
        // The helper handles every change first, so the ringtone read for the preview below is
        // already the new one.
        mSettingsHelper.onOptionValueChanged(fragment, id, fromValue, toValue);
        switch (id) {
            // ringtone option: preview the selected ringtone
            case 53: {

                // Plays when either the old or the new value is above zero. For example, a change
                // from 0 to 2 plays, but 0 to 0 does not. The resource comes from mapping the
                // profile's ringtone and plays once, without looping.
                if ((fromValue != null && ((Number) fromValue).intValue() > 0)
                        || (toValue != null && ((Number) toValue).intValue() > 0)) {

                    int res = SleepTimeAlarmReferences.RESOURCES_MAP.get(mSettingsHelper.getUserProfile().getRingtone()).intValue();
                    play(res, mediaPlayer, this, false);
                }
            }
            break;
            // snooze on/off option: show or hide the snooze section
            case 55:
                // toValue is unboxed as a boolean. Hiding also hides the duration frame only when
                // manual was chosen. Showing brings back the separator, unless manual is chosen,
                // in which case the duration frame replaces it. This matches the layout the radio
                // group listener in build sets.
                if(!(boolean)toValue){
                    snoozeLayout.setVisibility(View.GONE);
                    bottomSeparater.setVisibility(View.GONE);
                    if(durationLayout == true){
                        frameDuration.setVisibility(View.GONE);
                    }


                }
                else {
                    snoozeLayout.setVisibility(View.VISIBLE);
                    bottomSeparater.setVisibility(View.VISIBLE);
                    if(durationLayout == true){
                        bottomSeparater.setVisibility(View.GONE);
                        frameDuration.setVisibility(View.VISIBLE);
                    }


                    scrollView.postDelayed(() -> scrollView.scrollTo(0, scrollView.getBottom()), 50);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionValueLaunchUri(OptionsFragment fragment, int id, Uri uri) {
        // Returns false for every option and URI.
        return false;
    }

    /**
     * Does nothing once the activity is gone or finishing. build runs first so the radio group
     * listener is in place before setChecked below; checking a button then fires that listener and
     * applies the layout and profile type for the stored snooze type.
     */
    @Override
    public void onRetrieved(@NonNull UserProfile userProfile) {
        //retrieved a user profile - can now proceed with this activity
        if ( ContextUtils.isGoneOrFinishing( this ) ) {
            return;
        }
        build();


        RadioButton automatico = ((RadioButton)findViewById(R.id.radio_button_snooze_type_auto));
        RadioButton manual = ((RadioButton)findViewById(R.id.radio_button_snooze_type_manual));
        if(mSettingsHelper.getUserProfile().isSnoozeEnabled(true)){
            snoozeLayout.setVisibility(View.VISIBLE);
            SnoozeType snoozeType = mSettingsHelper.getUserProfile().getSnoozeType(SnoozeType.AUTOMATIC);
            switch (snoozeType) {
                case MANUAL:
                    manual.setChecked(true);
                    break;

                case AUTOMATIC:
                default:
                    automatico.setChecked(true);
                    break;
            }
        }
        else{

            snoozeLayout.setVisibility(View.GONE);

        }

        // The stored volume runs from 0.0 to 1.0 and is scaled to 0 to 100; a null volume gives
        // 100. For example, 0.42 becomes progress 42. When the progress actually changes,
        // onProgressChanged fires and pushes the value to the profile and the player.
        if (rVolumne != null)
            rVolumne.setProgress((int) Math.round((mSettingsHelper.getUserProfile().getRingtoneVolume() != null) ?
                    100 * mSettingsHelper.getUserProfile().getRingtoneVolume() : 100));
        // Dismissed last, so the dialog covers the screen until the controls reflect the loaded
        // profile.
        mProgressDialog.dismiss();
    }



}
