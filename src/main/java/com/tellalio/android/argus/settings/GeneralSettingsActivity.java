/*
 * Runs the general settings screen. It gets a user profile from saved state, the launch intent or
 * the logged-in user, shows the avatar and background images, and wires the rows that open
 * sub-settings screens, sign-out and a technical-support sheet. onCreate starts profile retrieval
 * and binds to CheckInsSyncService. The settings cells are built only once that service connects
 * and a profile is available, either already held by SettingsHelper or fetched from the API, and
 * then the view switcher swaps the progress view for the settings. Sub-settings activities get the
 * current profile as an extra, and an edited one they return replaces the helper's profile.
 * Leaving through the toolbar, or stopping while finishing, returns the profile as the activity
 * result, saves it and starts UserProfileSyncService.
 */
package com.tellalio.android.argus.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.UserProfileRequest;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.authentication.UserProfileManager;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.authentication.UserProfileSources;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncServiceBinder;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.deeplink.ParseDeepLinkActivity;
import com.tellalio.android.argus.fragments.OptionsFragment;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.rate.KnowledgeBaseActivity;
import com.tellalio.android.argus.rate.SuggestionActivity;
import com.tellalio.android.argus.rate.TechnicalSupportPresenter;
import com.tellalio.android.argus.secret_settings.SecretSettingsActivity;
import com.tellalio.android.argus.settings.stepcounting.StepCountingSettingsActivity;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.TintDrawableHelper;
import com.tellalio.android.argus.utils.ToastUtils;
import com.tellalio.android.argus.utils.ViewUtils;
import com.tellalio.android.argus.utils.exceptions.ExceptionHandlerResolver;
import com.tellalio.android.argus.utils.picasso.BlurTransformation;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.ImageViewTarget;
import com.tellalio.android.sleeptime.settings.SleepTimeSettingsActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

/**
 * Listens for option changes from the settings fragments and serves as the screen for
 * TechnicalSupportPresenter. It also listens for that presenter's dialog show and dismiss events,
 * and receives the profile found by UserProfileRetriever.
 */
public class GeneralSettingsActivity extends AppCompatActivity
        implements OptionsFragment.OnOptionValueChangeListener,
        TechnicalSupportPresenter.Screen,
        TechnicalSupportPresenter.DialogStateListener, UserProfileRetriever.UserRetrieveListener {
    /**
     * Extra which carries the user profile the settings are started for
     */
    public static final String EXTRA_USER_PROFILE_TO_EDIT = "SettingsActivity:UserProfile";

    /**
     * Saved instance key telling whether a default user profile is used by the settings activity
     */
    public static final String SAVED_INSTANCE_USES_DEFAULT_PROFILE = "DefaultUserProfileUsed";

    /**
     * the tag which will store the user profile for sub settings activities launched from this settings activity
     */
    public static final String SUB_SETTINGS_EXTRA_USER_PROFILE_TO_EDIT = "SubSettingsActivity:UserProfile";

    private static final String LOG_TAG = SettingsActivity.class.getSimpleName();

    /**
     * Preference key in the "Calories_Weight" preferences file, which sign-out resets to an empty
     * string.
     */
    private static String LAST_ACTIVITY = "lastActivity";

    /*Sub settings activities request code*/
    private final static int ACTIVITY_REQUEST_CODE_SUB_SETTINGS = 1335;

    /**
     * Null until onServiceConnected runs, so onResume checks it before reading the service's data.
     */
    private CheckInsSyncServiceBinder mCheckInsSyncServiceBinder;
    /**
     * Child 0 is the progress view and child 1 holds the settings. onCreate shows child 0, and it
     * switches to child 1 only after build() has run.
     */
    private ViewSwitcher mProgressSettingsSwitcher;

    /**
     * Kept as fields so each Picasso load for the avatar or background goes into the same target,
     * which wraps the matching ImageView.
     */
    private Target mUserAvatarImageViewTarget;
    private Target mUserBackgroundImageViewTarget;

    //Unlock Settings handler and click listener.
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Number of logo taps made with less than 500 ms between them, as counted by
     * mHiddenSettingsClickListener.
     */
    private int mHiddenSettingsClickCounter = 0;
    /**
     * Posted on mHandler to clear the tap count, either 500 ms after a tap or at once after the
     * seventh tap.
     */
    private Runnable mHiddenSettingsResetClickCounterRunnable = () -> mHiddenSettingsClickCounter = 0;
    /**
     * Each tap raises the count and cancels the pending reset. If the count is still below 7, a
     * new reset is scheduled for 500 ms later. So seven taps, each within 500 ms of the one
     * before, open the secret settings, while a pause of more than 500 ms drops the count back to
     * 0.
     */
    private View.OnClickListener mHiddenSettingsClickListener = view -> {
        mHiddenSettingsClickCounter++;
        // Removes every pending callback on mHandler. Only this listener posts to it in the shown
        // code, so only the reset from the latest tap stays pending.
        mHandler.removeCallbacksAndMessages(null);
        if (mHiddenSettingsClickCounter < 7) {
            mHandler.postDelayed(mHiddenSettingsResetClickCounterRunnable, 500);
        } else {
            // Clears the count right away, so a further run of seven taps is needed to open the
            // secret settings again.
            mHandler.post(mHiddenSettingsResetClickCounterRunnable);
            SecretSettingsActivity.start();
        }
    };
    /**
     * this is where all the magic of the settings activity takes place, this helper has a tiny bit
     * of logic but acts more as a persistent layer for the whole activity sub settings and related controllers
     * and activities, fell free to take a deep look!
     */
    private SettingsHelper mSettingsHelper;

    /**
     * Tries its sources in the order given in onCreate, then calls onRetrieved with the profile it
     * finds. onSaveProfile and onSaveInstanceState also go through it.
     */
    private UserProfileRetriever mUserProfileRetriever;
    /**
     * Technical-support row, or null if the layout lacks it. Its view tag holds a Boolean set by
     * setTechnicalSupportEnabled.
     */
    private View technicalSupport;


    /**
     * Settings cells can only be built after this connection is made, because the weight shown
     * comes from the sync service.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCheckInsSyncServiceBinder = (CheckInsSyncServiceBinder) service;
            // If the helper already holds a profile, the weight is refreshed from the service and
            // the cells are built at once. Otherwise the profile is fetched from the API first.
            if (mSettingsHelper.getUserProfile() != null) {
                mSettingsHelper.updateProfileWeight(mCheckInsSyncServiceBinder.getService());
                build();
                mProgressSettingsSwitcher.setDisplayedChild(1);
            } else {
                API.getInstance().asyncCallRequest(new UserProfileRequest(), new API.OnAPIAsyncResponse<UserProfile>() {

                    @Override
                    public void onAPIRequestSuccess(final APIRequest<UserProfile> request, final UserProfile response) {
                        // mSettingsHelper is set to null in onDestroy. A response that arrives
                        // after the activity is destroyed therefore lands here, and the screen
                        // shows a toast and finishes instead of building.
                        if (response == null || mSettingsHelper == null) {
                            ToastUtils.makeInfoToast(GeneralSettingsActivity.this, "Could not load user profile!", Toast.LENGTH_LONG)
                                    .show();
                            finish();
                            return;
                        }

                        // Also stored through updateUserProfile on the next line, which stores it
                        // again and starts the profile sync service.
                        UserProfileManager.setLoggedUserProfile(response);
                        mSettingsHelper.setUserProfile(response);
                        updateUserProfile(response);

                        // The weight is refreshed only when a service instance can be reached. The
                        // cells are built either way.
                        CheckInsSyncService service = mCheckInsSyncServiceBinder != null ? mCheckInsSyncServiceBinder.getService() : null;
                        if (service != null) {
                            mSettingsHelper.updateProfileWeight(service);
                        }

                        build();
                        mProgressSettingsSwitcher.setDisplayedChild(1);
                    }

                    @Override
                    public void onAPIRequestFailure(final APIRequest<UserProfile> request, final APIException exception) {
                        Log.w(LOG_TAG, "Error while attempting to fetch user profile from the API", exception);
                        // Lets the shared handler report the API failure before this screen
                        // closes, since no settings can be shown without a profile.
                        ExceptionHandlerResolver.resolveApiFailure(GeneralSettingsActivity.this, request, exception, null);
                        finish();
                    }
                });
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @Override
    protected void  onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        mSettingsHelper = new SettingsHelper(this);
        mUserProfileRetriever = new UserProfileRetriever(mSettingsHelper);
        mUserProfileRetriever.setRetrieveListener(this);
        // Sources in priority order: first the profile saved in onSaveInstanceState (so edits
        // survive a configuration change), then the intent extra, then the logged-in profile.
        mUserProfileRetriever.retrieve(
                UserProfileSources.from(savedInstanceState, SUB_SETTINGS_EXTRA_USER_PROFILE_TO_EDIT),
                UserProfileSources.from(getIntent(), EXTRA_USER_PROFILE_TO_EDIT),
                UserProfileSources.LOGGED
        );


        // One tint helper is shared by all row setups and toolbar drawables below, so they are
        // tinted the same way.
        final TintDrawableHelper tintDrawableHelper = new TintDrawableHelper(this);

        setupStepCountingView(tintDrawableHelper);
        setupCaloriesView(tintDrawableHelper);
        setupSleepTimeView(tintDrawableHelper);
        setupHeartRateView(tintDrawableHelper);
        setupSignoutView();
        setupTechnicalSupportView();

        final EditText fullNameEditText = (EditText) findViewById(R.id.edit_text_user_full_name);
        final EditText quoteEditText = (EditText) findViewById(R.id.edit_text_user_quote);

        // Each edit text gets the tinted background only if the layout contains it.
        if (fullNameEditText != null) {
            final Drawable editTextBackground = tintDrawableHelper.getControlDrawable(
                    null, null, null, R.drawable.edit_text_no_undersign_when_no_focus_mtrl_alpha
            );
            ViewUtils.setBackground(fullNameEditText, editTextBackground);
        }

        if (quoteEditText != null) {
            final Drawable editTextBackground = tintDrawableHelper.getControlDrawable(
                    null, null, null, R.drawable.edit_text_no_undersign_when_no_focus_mtrl_alpha
            );
            ViewUtils.setBackground(quoteEditText, editTextBackground);
        }

        final TextView toolbarTitleView = (TextView) findViewById(R.id.toolbar_text_view_title);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);

        final Button changeBackground = (Button) findViewById(R.id.button_change_background);
        final ImageView userAvatarImageView = (ImageView) findViewById(R.id.image_view_user_details_avatar);
        final ImageView userBackgroundImageView = (ImageView) findViewById(R.id.image_view_user_details_background);
        final View backgroundPictureSetAction = findViewById(R.id.container_user_background_picture);
        mProgressSettingsSwitcher = (ViewSwitcher)findViewById(R.id.view_switcher_progress_settings);

        // Targets are created here, before any profile arrives, so loadAvatar and loadBackground
        // always have a target to draw into.
        mUserAvatarImageViewTarget = new ImageViewTarget(userAvatarImageView, false, false);
        mUserBackgroundImageViewTarget = new ImageViewTarget(userBackgroundImageView, false, false);
        userAvatarImageView.setOnClickListener(v -> onUserAvatarClick());

        // The change-background button gets a tinted background built from the change-background
        // color resource.
        if (changeBackground != null) {
            final Drawable drawable = tintDrawableHelper.getControlDrawable(
                    null, ContextCompat.getColor(this, R.color.user_profile_change_background_color),
                    null, R.drawable.button_mtrl_am_alpha
            );

            ViewUtils.setBackground(changeBackground, drawable);
        }

        // Tapping the background picture container opens the photo dialog with request source 2.
        backgroundPictureSetAction.setOnClickListener(v -> onUserBackgroundChangeClick());



        toolbarTitleView.setText(R.string.activity_title_settings);

        setSupportActionBar(toolbar);

        final int color = ContextCompat.getColor(this, R.color.settings_activity_toolbar_text_color);
        final Drawable drawable = tintDrawableHelper.getControlDrawable(color, color, null, R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationIcon(drawable);
        // Saves the profile before going back. When going back finishes the activity, onStop also
        // calls onSaveProfile.
        toolbar.setNavigationOnClickListener(v -> {
            onSaveProfile();
            onBackPressed();
        });

        VersionPresenter.setVersion((TextView) findViewById(R.id.text_view_version));
        //Hidden settings unlock click listener on the logo.

        ImageView buttonAddSettings = (ImageView) findViewById(R.id.image_view_tellalio_logo);

        // Logo taps feed the hidden-settings counter. The logo is made clickable explicitly so the
        // taps reach the listener.
        if (buttonAddSettings != null) {
            buttonAddSettings.setOnClickListener(mHiddenSettingsClickListener);
            buttonAddSettings.setEnabled(true);
            buttonAddSettings.setClickable(true);
        }

        // Registers this activity with the personal, units and advanced fragments. onDestroy
        // passes null to clear these registrations.
        setOnOptionValueChangeListenerToFragments(this);

        // Shows the progress view until onServiceConnected builds the cells. The 300 ms fade
        // animations set below apply when the switcher changes child.
        mProgressSettingsSwitcher.setDisplayedChild(0);

        AlphaAnimation inAnimation = new AlphaAnimation(0f, 1f);
        AlphaAnimation outAnimation = new AlphaAnimation(1f, 0f);
        inAnimation.setDuration(300);
        outAnimation.setDuration(300);

        mProgressSettingsSwitcher.setInAnimation(inAnimation);
        mProgressSettingsSwitcher.setOutAnimation(outAnimation);

        Intent intent = new Intent(this, CheckInsSyncService.class);
        // BIND_AUTO_CREATE starts the service if it is not already running. The other flags raise
        // the priority of the bound service relative to this activity.
        int flags = BIND_AUTO_CREATE | BIND_ABOVE_CLIENT | BIND_IMPORTANT;
        bindService(intent,mServiceConnection, flags);

        ColorUtils.setStatusBarColor(this, Color.BLACK, Color.WHITE);
    }

    /**
     * Static and based only on the application context, so it can run from an API callback even
     * after the activity has gone. It stores the profile as the logged-in one and asks
     * UserProfileSyncService to perform an "Update".
     */
    private static void updateUserProfile(UserProfile user) {
        UserProfileManager.setLoggedUserProfile(user);

        Intent userProfileSyncService = new Intent(ApplicationContextProvider.getApplicationContext(), UserProfileSyncService.class);
        userProfileSyncService.putExtra("Action", "Update");
        ApplicationContextProvider.getApplicationContext().startService(userProfileSyncService);
    }

    /**
     * The row is marked enabled and, when tapped, opens a bottom sheet with knowledge base,
     * suggestion, bug report and cancel entries. Every entry dismisses the sheet after it acts.
     */
    private void setupTechnicalSupportView() {
        technicalSupport = findViewById(R.id.action_technical_support);


        if (technicalSupport != null) {
            setTechnicalSupportEnabled(true);

            technicalSupport.setOnClickListener(v -> {

                // A new dialog is built on each tap: full width, height fitted to content, pinned
                // to the bottom of the window, and cancelable by touching outside it or pressing
                // back.
                View view = getLayoutInflater().inflate(R.layout.custom_dialog_technical_support, null);
                Dialog mBottomSheetDialog = new Dialog(this,
                        R.style.MaterialDialogSheet);
                mBottomSheetDialog.setContentView(view);
                mBottomSheetDialog.setCancelable(true);
                mBottomSheetDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                mBottomSheetDialog.getWindow().setGravity(Gravity.BOTTOM);
                mBottomSheetDialog.show();

                CenteredCustomFontView knowledgeBaseIcon = (CenteredCustomFontView) mBottomSheetDialog.findViewById(R.id.knowledgeBaseIcon);
                CenteredCustomFontView suggestionIcon = (CenteredCustomFontView) mBottomSheetDialog.findViewById(R.id.suggestionIcon);
                CenteredCustomFontView reportBugIcon = (CenteredCustomFontView) mBottomSheetDialog.findViewById(R.id.reportBugIcon);
                CenteredCustomFontView cancelIcon = (CenteredCustomFontView) mBottomSheetDialog.findViewById(R.id.cancelIcon);

                // Each icon view shows the glyph that ArgusIconMap returns for its key.
                knowledgeBaseIcon.setText(ArgusIconMap.getInstance().get("knowledge_base"));
                suggestionIcon.setText(ArgusIconMap.getInstance().get("technical_suggestion"));
                reportBugIcon.setText(ArgusIconMap.getInstance().get("report_bug"));
                cancelIcon.setText(ArgusIconMap.getInstance().get("cancel"));

                mBottomSheetDialog.findViewById(R.id.knowledgeBase).setOnClickListener(clickedView -> {
                    Intent intent = new Intent(this, KnowledgeBaseActivity.class);
                    startActivity(intent);
                    mBottomSheetDialog.dismiss();
                });

                mBottomSheetDialog.findViewById(R.id.giveSuggestion).setOnClickListener(clickedView -> {
                    Intent intent = new Intent(this, SuggestionActivity.class);
                    startActivity(intent);
                    mBottomSheetDialog.dismiss();
                });

                // A new presenter is created for each bug report. This activity is its
                // dialog-state listener, so the row's enabled tag is false while the presenter's
                // dialog is shown.
                mBottomSheetDialog.findViewById(R.id.reportBug).setOnClickListener(clickedView -> {
                    TechnicalSupportPresenter technicalSupportPresenter = new TechnicalSupportPresenter();
                    technicalSupportPresenter.setDialogStateListener(this);
                    technicalSupportPresenter.open(this, null);
                    mBottomSheetDialog.dismiss();
                });

                mBottomSheetDialog.findViewById(R.id.dialogButtonCancel).setOnClickListener(clickedView -> {
                    mBottomSheetDialog.dismiss();
                });

            });
        }
    }

    /**
     * Asks for confirmation, then signs out by launching the sign-out deep link.
     */
    private void setupSignoutView() {
        View signOutAction = findViewById(R.id.action_sign_out);

        if (signOutAction != null) {
            signOutAction.setOnClickListener(v -> {
                final Session session = SessionController.getDefaultSession();
                final Uri signOutUri;

                // If a session exists, its user id is added to the sign-out URI as the "userid"
                // query parameter. Otherwise the base URI is used.
                if (session != null) {
                    signOutUri = DeepLinkUtils.URI_SIGN_OUT.buildUpon().appendQueryParameter(
                            "userid", session.getUserId())
                            .build();
                } else {
                    signOutUri = DeepLinkUtils.URI_SIGN_OUT;
                }

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(v.getContext());
                alertDialogBuilder.setTitle(R.string.dialog_sign_out_title);
                alertDialogBuilder.setMessage(R.string.dialog_sign_out_message);

                // The last-activity preference is reset with commit, which writes synchronously,
                // so it is stored before the deep-link activity starts.
                alertDialogBuilder.setPositiveButton(R.string.action_sign_out, (di, i) ->{
                    SharedPreferences mSharedPreferences = getSharedPreferences("Calories_Weight", MODE_PRIVATE);
                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                    editor.putString(LAST_ACTIVITY, "");
                    editor.commit();
                    ParseDeepLinkActivity.launchDeepLinkActivity(this, signOutUri);
                });

                // Cancel has an empty handler. The dialog closes and nothing else happens.
                alertDialogBuilder.setNegativeButton(R.string.action_cancel, (di,i) -> {});
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            });
        }
    }

    /**
     * The heart-rate row opens its sub-settings screen with the current profile and waits for an
     * edited one in onActivityResult. The sleep-time, calories and step-counting rows below work
     * the same way.
     */
    private void setupHeartRateView(TintDrawableHelper tintDrawableHelper) {
        setupOptionView(
                R.id.action_setup_heart_rate, R.id.image_button_go_to_heart_rate,
                () -> {
                    final Intent intent = new Intent(this, InstantHeartRateSettingsActivity.class);
                    intent.putExtra(SUB_SETTINGS_EXTRA_USER_PROFILE_TO_EDIT, (Parcelable) mSettingsHelper.getUserProfile());
                    startActivityForResult(intent, ACTIVITY_REQUEST_CODE_SUB_SETTINGS);
                },
                tintDrawableHelper, true
        );
    }

    private void setupSleepTimeView(TintDrawableHelper tintDrawableHelper) {
        setupOptionView(
                R.id.action_setup_sleepTime, R.id.image_button_go_to_sleep_time,
                () -> {
                    final Intent intent = new Intent(this, SleepTimeSettingsActivity.class);
                    intent.putExtra(SUB_SETTINGS_EXTRA_USER_PROFILE_TO_EDIT, (Parcelable) mSettingsHelper.getUserProfile());
                    startActivityForResult(intent, ACTIVITY_REQUEST_CODE_SUB_SETTINGS);
                },
                tintDrawableHelper, true
        );
    }

    private void setupCaloriesView(TintDrawableHelper tintDrawableHelper) {
        setupOptionView(
                R.id.action_setup_calories, R.id.img_go_to_calories,
                () -> {
                    final Intent intent = new Intent(this, CaloriesSettingsActivity.class);
                    intent.putExtra(SUB_SETTINGS_EXTRA_USER_PROFILE_TO_EDIT, (Parcelable) mSettingsHelper.getUserProfile());
                    startActivityForResult(intent, ACTIVITY_REQUEST_CODE_SUB_SETTINGS);
                },
                tintDrawableHelper
        );
    }

    /**
     * Overload that always shows the row, by passing enabled as true.
     */
    private void setupOptionView(int layoutRes, int goDrawableRes, Runnable onClickAction, TintDrawableHelper tintDrawableHelper) {
        setupOptionView(layoutRes, goDrawableRes, onClickAction, tintDrawableHelper, true);
    }

    //Step counting method to set up view.
    private void setupStepCountingView(TintDrawableHelper tintDrawableHelper) {
        setupOptionView(R.id.action_setup_step_counting, R.id.img_go_to_step_counting,
                () -> {
                    final Intent intent = new Intent(this, StepCountingSettingsActivity.class);
                    intent.putExtra(SUB_SETTINGS_EXTRA_USER_PROFILE_TO_EDIT, (Parcelable) mSettingsHelper.getUserProfile());
                    startActivityForResult(intent, ACTIVITY_REQUEST_CODE_SUB_SETTINGS);
                }, tintDrawableHelper);
    }

    /**
     * Does nothing if the layout has no view with layoutRes. When enabled, a tap anywhere in the
     * container runs onClickAction, and the container's arrow button gets a tinted drawable if it
     * is present. When disabled, the row is hidden with GONE, so it takes up no space.
     */
    private void setupOptionView(
            int layoutRes, int goDrawableRes,
            Runnable onClickAction, TintDrawableHelper tintDrawableHelper,
            boolean enabled
    ) {
        final View container = findViewById(layoutRes);

        if (container != null) {
            if (enabled) {
                container.setVisibility(View.VISIBLE);
                container.setOnClickListener(v -> onClickAction.run());
                final ImageButton goToUri = (ImageButton) container.findViewById(goDrawableRes);
                if (goToUri != null) {
                    final Drawable drawable = tintDrawableHelper.getControlDrawable(
                            null, null, null, R.drawable.button_go_to_mtrl_am_alpha
                    );
                    goToUri.setImageDrawable(drawable);
                }
            } else {
                container.setVisibility(View.GONE);
            }
        }
    }

    /**
     * reacts to user profile save request and push it to callers with an activity result
     */
    private void onSaveProfile() {

        // The result intent carries the helper's current profile under the same key that
        // sub-settings screens use to return theirs.
        final Intent intent = new Intent().putExtra(SUB_SETTINGS_EXTRA_USER_PROFILE_TO_EDIT, (Parcelable) mSettingsHelper.getUserProfile());

        // The OK result is set and the profile saved only when the retriever holds a profile. The
        // logged-in profile update and sync request below run either way.
        if (mUserProfileRetriever.hasUserProfile()) {
            setResult(RESULT_OK, intent);
            mUserProfileRetriever.trySaveProfile(this);
        }

        updateUserProfile(mSettingsHelper.getUserProfile());
    }

    /**
     * Handles two kinds of results: edited profiles from sub-settings screens, and photo picks,
     * which the helper resolves to an image URI.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Extract the lower 16 bits.
        final int realRequestCode = requestCode & 0xffff;

        // Masking with 0xffff keeps only the activity's own request code and drops any high bits
        // added for fragment requests, so 1335 stays 1335.
        if (realRequestCode == ACTIVITY_REQUEST_CODE_SUB_SETTINGS && resultCode == RESULT_OK) {
            final UserProfile userProfile = data.getParcelableExtra(SUB_SETTINGS_EXTRA_USER_PROFILE_TO_EDIT);

            // update the current user profile on the helper when one was returned
            if (userProfile == null) {
                // An OK result without a profile is logged with a RuntimeException attached so a
                // stack trace is recorded. The helper keeps its previous profile.
                Log.w(
                        LOG_TAG,
                        "UserProfile returned by sub settings activity is null when result has been setup to OK!",
                        new RuntimeException(
                                "UserProfile returned by sub settings activity is null when result has been setup to OK!"
                        )
                );
            } else if (mSettingsHelper != null) {
                mSettingsHelper.setUserProfile(userProfile);
            }
        }

        // Every result is also passed to the helper. A non-null URI means an image was chosen and
        // should be displayed.
        if (mSettingsHelper != null) {
            final Uri imgUri = mSettingsHelper.onActivityResult(this, realRequestCode, resultCode, data);

            if (imgUri != null) {
                // The low four bits give the photo source passed to showTakePhotoDialog: 1 for the
                // avatar, 2 for the background. The sub-settings code 1335 (0x537) gives 7, which
                // matches no case.
                final int requestSource = (realRequestCode & 0xf);

                // 1 - avatar photo, 2 - background photo
                switch (requestSource) {
                    case 1:
                        loadAvatar(imgUri);
                        break;

                    case 2:
                        loadBackground(imgUri, false);
                        break;
                }
            }
        } else {
            Log.e(LOG_TAG, "SettingsHelper cannot be null at this point!");
        }
    }

    /**
     * When returning from a sub-settings screen, the weight is read again from the sync service
     * and the weight cell re-added. This happens only if the service is bound and a profile is
     * available.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (mCheckInsSyncServiceBinder != null && mSettingsHelper.getUserProfile() != null) {
            mSettingsHelper.updateProfileWeight(mCheckInsSyncServiceBinder.getService());

            SettingsFragment personalSetting = getFragmentById(R.id.fragment_settings_personal);
            if (personalSetting != null) {
                mSettingsHelper.addWeight(personalSetting);
            }
        }

        // Re-enabling here keeps the row's tag true when the activity comes back to the
        // foreground.
        setTechnicalSupportEnabled(true);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the profile under the key onCreate reads from savedInstanceState first, plus a
        // flag telling whether the default profile was used.
        mUserProfileRetriever.saveTo(outState, SUB_SETTINGS_EXTRA_USER_PROFILE_TO_EDIT, SAVED_INSTANCE_USES_DEFAULT_PROFILE);
    }

    @Override
    protected void onStop() {
        // Saves only when the activity is really finishing, not when it is stopped for a
        // configuration change or sent to the background.
        if(isFinishing()) {
            onSaveProfile();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Clears the fragment listeners and unbinds the service before destruction. After
        // super.onDestroy, the helper and retriever are set to null, so a late API callback sees a
        // null helper and finishes without building.
        setOnOptionValueChangeListenerToFragments(null);

        unbindService(mServiceConnection);

        super.onDestroy();

        mUserProfileRetriever = null;
        mSettingsHelper = null;
    }

    /**
     * extract the view width to be used in an multi-sampled image widget, this takes in consideration
     * all possible method and will fire up a measurement of the view if required!
     * @param view - the view to extract the width for
     * @return view's width
     */
    private int extractViewWidth(View view) {
        // Measured width first. If the view is not measured, a positive width from its layout
        // params is used. Otherwise the view is measured with the screen size as an upper limit.
        // If that still gives 0, the screen width itself is used. For example, an unmeasured view
        // with MATCH_PARENT params (-1) that still measures 0 gets the full screen width, such as
        // 1080 px.
        int viewWidth = view.getMeasuredWidth();
        if (viewWidth < 1) {
            final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

            // MATCH_PARENT and WRAP_CONTENT are negative constants, so only an explicit pixel
            // width passes this test.
            if (layoutParams.width > 0) {
                viewWidth = layoutParams.width;
            } else {
                final DisplayMetrics displayMetrics = view.getContext().getResources().getDisplayMetrics();
                final int widthPixels = displayMetrics.widthPixels;
                final int heightPixels = displayMetrics.heightPixels;

                view.measure(
                        View.MeasureSpec.makeMeasureSpec(widthPixels, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(heightPixels, View.MeasureSpec.AT_MOST)
                );

                viewWidth = view.getMeasuredWidth();

                if (viewWidth < 1) {
                    viewWidth = widthPixels;
                }
            }
        }

        return viewWidth;
    }

    /**
     * Avatar loads use high priority. A null URI leaves the current image unchanged.
     */
    private void loadAvatar(Uri avatarUri) {
        if (avatarUri != null) {
            PicassoHttps.getInstance().load(avatarUri).priority(Picasso.Priority.HIGH).into(mUserAvatarImageViewTarget);
        }
    }

    /**
     * With blur set, a BlurTransformation is added to the request before it loads into the
     * background target. A null URI loads nothing.
     */
    private void loadBackground(Uri backgroundUri, final boolean blur) {
        if (backgroundUri != null) {
            RequestCreator requestCreator = PicassoHttps.getInstance().load(backgroundUri);
            if (blur) {
                requestCreator.transform(
                        new BlurTransformation(
                                getApplicationContext()
                        )
                );
            }

            requestCreator.into(mUserBackgroundImageViewTarget);
        }
    }

    /**
     * findViewById returns the first view with this id in the activity's hierarchy. The view gets
     * full-width LinearLayout params with the given height, plus equal left and right padding from
     * the settings dimension.
     */
    private void setLayoutPlacement(int id, int heightValue) {
        final View view = findViewById(id);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightValue));

        view.setPadding(getResources().getDimensionPixelOffset(R.dimen.settings_view_dimen), 0, getResources().getDimensionPixelOffset(R.dimen.settings_view_dimen), 0);
    }


    /**
     * Constructs the necessary cells for settings fragments:
     * Personal settings, Advanced settings and Units settings
     */
    protected void build() {
        // Requires a profile in the helper, as ensured by onServiceConnected. Each
        // setLayoutPlacement call follows certain add calls, so it resizes the first view with
        // that id present at that moment. All resized rows use the calorie cell height.
        SettingsFragment personalSettings = getFragmentById(R.id.fragment_settings_personal);
        int heightValue = getResources().getDimensionPixelOffset(R.dimen.calorie_cell_height);

        if (personalSettings != null) {
            mSettingsHelper.addEmail(personalSettings);
            mSettingsHelper.addWeight(personalSettings);
            mSettingsHelper.addHeight(personalSettings);
            setLayoutPlacement(R.id.options_container_id, heightValue);
            mSettingsHelper.addBirthDay(personalSettings);
            setLayoutPlacement(R.id.option_datetime_container_id, heightValue);
            mSettingsHelper.addGender(personalSettings);
        }

        // The advanced fragment gets the save-to-gallery and location client type options.
        SettingsFragment advanced = getFragmentById(R.id.fragment_settings_advanced);
        if (advanced != null) {
            mSettingsHelper.addSaveToPhotoGallery(advanced);
            setLayoutPlacement(R.id.option_switch_container_id, heightValue);
            mSettingsHelper.addLocationClientType(advanced);
            setLayoutPlacement(R.id.option_spinner_container_id, heightValue);
        }

        // The units fragment gets the units option. The spinner container is resized again after
        // it is added.
        SettingsFragment units = getFragmentById(R.id.fragment_settings_units);
        if (units != null) {
            mSettingsHelper.addUnits(units);

            if ("argus".equalsIgnoreCase("GB")) {
                mSettingsHelper.addGBUnits(units);
            }

            setLayoutPlacement(R.id.option_spinner_container_id, heightValue);
        }
    }

    /**
     * Returns null if no fragment has this id. A fragment that is not a SettingsFragment would
     * fail the cast.
     */
    private SettingsFragment getFragmentById(@IdRes final int fragmentId) {
        return (SettingsFragment) getSupportFragmentManager().findFragmentById(fragmentId);
    }

    /**
     * Fragments missing from the layout are skipped, so passing null during onDestroy is harmless.
     */
    private void setOnOptionValueChangeListenerToFragmentWithId(
            final int optionFragmentId,
            final OptionsFragment.OnOptionValueChangeListener listener
    ) {
        final OptionsFragment optionsFragment =
                (OptionsFragment)getSupportFragmentManager().findFragmentById(optionFragmentId);

        if (optionsFragment != null) {
            optionsFragment.setOnOptionValueChangeListener(listener);
        }
    }

    private void setOnOptionValueChangeListenerToFragments(
            final OptionsFragment.OnOptionValueChangeListener listener
    ) {
        setOnOptionValueChangeListenerToFragmentWithId(R.id.fragment_settings_personal, listener);
        setOnOptionValueChangeListenerToFragmentWithId(R.id.fragment_settings_units, listener);
        setOnOptionValueChangeListenerToFragmentWithId(R.id.fragment_settings_advanced, listener);
    }

    /**
     * The helper always handles the change first. Then option 16, the units type, is mapped so
     * that 0 means imperial and any other value, including null, means metric. Weight and height
     * are rebuilt only when the type actually changes. For example, from 1 to 0 goes metric to
     * imperial and rebuilds, while from null to 1 stays metric and does not.
     */
    @Override
    public void onOptionValueChanged(
            final OptionsFragment fragment,
            final int          optionId,
            final Object       from,
            final Object       to
    ) {
        mSettingsHelper.onOptionValueChanged(fragment, optionId, from, to);

        switch (optionId) {
            // units type option
            case 16:
                final UnitsType fromUnitsType, toUnitsType;

                if (to != null && ((Number)to).intValue() == 0) {
                    toUnitsType = UnitsType.IMPERIAL;
                } else {
                    toUnitsType = UnitsType.METRIC;
                }

                if (from != null && ((Number)from).intValue() == 0) {
                    fromUnitsType = UnitsType.IMPERIAL;
                } else {
                    fromUnitsType = UnitsType.METRIC;
                }

                if (toUnitsType != fromUnitsType) {
                    rebuildUnits();
                }

                break;
        }

    }

    /**
     * Delegates entirely to the helper and passes its return value back to the fragment.
     */
    @Override
    public boolean onOptionValueLaunchUri(
            final OptionsFragment fragment,
            final int optionId,
            final Uri launchUri
    ) {
        return mSettingsHelper.onOptionValueLaunchUri(
                fragment,
                optionId,
                launchUri
        );
    }

    /**
     * Source 1 is returned in the low four bits of the request code, which onActivityResult uses
     * to send the chosen image to the avatar.
     */
    private void onUserAvatarClick() {
        final CharSequence title = getText(R.string.activity_settings_dialog_take_photo_title_add_avatar);
        mSettingsHelper.showTakePhotoDialog(this, title, 1);
    }

    /**
     * Source 2 routes the chosen image to the background in onActivityResult.
     */
    private void onUserBackgroundChangeClick() {
        final CharSequence title = getText(R.string.activity_settings_dialog_take_photo_title_add_background);
        mSettingsHelper.showTakePhotoDialog(this, title, 2);
    }

    /**
     * After a units type change, only the weight and height cells are re-added to the personal
     * fragment. The other cells are left as they are.
     */
    private void rebuildUnits() {
        SettingsFragment personalSetting = getFragmentById(R.id.fragment_settings_personal);
        if (personalSetting != null) {
            mSettingsHelper.addWeight(personalSetting);
            mSettingsHelper.addHeight(personalSetting);
        }
    }

    /**
     * The flag is kept as the view's tag. It is false while the presenter's dialog is shown and
     * true otherwise.
     */
    private void setTechnicalSupportEnabled(final boolean enabled) {
        if (technicalSupport != null) {
            technicalSupport.setTag(enabled);
        }
    }

    /**
     * The Screen interface gives the technical-support presenter this activity.
     */
    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void onTechnicalSupportDialogShow() {
        setTechnicalSupportEnabled(false);
    }

    @Override
    public void onTechnicalSupportDialogDismiss() {
        setTechnicalSupportEnabled(true);
    }

    /**
     * Ignored if the activity is already gone or finishing. Otherwise it hands the name and quote
     * fields to the helper and loads images sized to their views.
     */
    @Override
    public void onRetrieved(@NonNull final UserProfile profile) {
        if (ContextUtils.isGoneOrFinishing(this)) {
            // activity is finishing or finished.
            return;
        }

        final EditText fullNameEditText = (EditText) findViewById(R.id.edit_text_user_full_name);
        final EditText quoteEditText = (EditText) findViewById(R.id.edit_text_user_quote);

        mSettingsHelper.setUserFullNameEditText(fullNameEditText);
        mSettingsHelper.setUserQuoteEditText(quoteEditText);

        final ImageView userAvatarImageView = (ImageView) findViewById(R.id.image_view_user_details_avatar);
        final ImageView userBackgroundImageView = (ImageView) findViewById(R.id.image_view_user_details_background);
        int avatarViewWidth = extractViewWidth(userAvatarImageView);
        int backgroundViewWidth = extractViewWidth(userBackgroundImageView);

        // Reads the profile from the helper rather than using the parameter.
        final UserProfile userProfile = mSettingsHelper.getUserProfile();
        final Uri pictureUri = userProfile.getPictureUri(avatarViewWidth);

        // The background is requested at half the view's width, for example 1080 px becomes 540,
        // and 1081 rounds to 541.
        backgroundViewWidth = Math.round(backgroundViewWidth / 2F);

        final Uri backgroundUri = userProfile.getBackgroundUri(backgroundViewWidth);

        loadAvatar(pictureUri);
        loadBackground(backgroundUri, false);
    }
}
