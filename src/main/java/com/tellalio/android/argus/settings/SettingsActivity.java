/*
 * Hosts the user settings screen. It restores or loads a user profile and lets the user edit
 * profile fields, the avatar and the background. It links to sub-screens for step counting,
 * calories, sleep time and heart rate, and offers sign-out and technical support. onCreate wires
 * the views, hands profile lookup to a UserProfileRetriever whose onRetrieved callback loads the
 * pictures, and binds CheckInsSyncService. Once the binder arrives, the profile weight is
 * refreshed, build fills the option fragments and the switcher moves from progress to settings.
 * SettingsHelper is the shared state: the service callback, option listeners, picture results and
 * sub-screen results all read or replace its profile, which is saved on the toolbar back arrow or
 * when the activity stops while finishing.
 */
package com.tellalio.android.argus.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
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
import com.tellalio.android.argus.fragments.OptionsFragment.OnOptionValueChangeListener;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.rate.KnowledgeBaseActivity;
import com.tellalio.android.argus.rate.SuggestionActivity;
import com.tellalio.android.argus.rate.TechnicalSupportPresenter;
import com.tellalio.android.argus.secret_settings.SecretSettingsActivity;
import com.tellalio.android.argus.settings.stepcounting.StepCountingSettingsActivity;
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
 * Acts as the option-change listener for the three settings fragments, as the screen and
 * dialog-state listener for the technical support presenter, and as the retrieve listener for the
 * profile retriever.
 */
public class SettingsActivity extends AppCompatActivity implements OnOptionValueChangeListener, TechnicalSupportPresenter.Screen, TechnicalSupportPresenter.DialogStateListener, UserProfileRetriever.UserRetrieveListener {
    /**
     * Debugging tag
     */
    private static final String LOG_TAG = SettingsActivity.class.getSimpleName();
    /**
     * Shared by all four sub-settings launches. onActivityResult compares it after masking to the
     * low 16 bits, and 1335 & 0xF is 7, so a sub-settings result never selects the avatar (1) or
     * background (2) branch.
     */
    private static final int ACTIVITY_REQUEST_CODE_SUB_SETTINGS = 1335;

    /**
     * Bundle key for mUsesDefaultProfile. onSaveInstanceState writes it and onCreate reads it
     * back, defaulting to false when it is missing.
     */
    private static final String SAVED_INSTANCE_USES_DEFAULT_PROFILE = "DefaultUserProfileUsed";
    /**
     * Intent extra through which a caller may pass a profile; onCreate offers it to the retriever
     * right after the saved-state source.
     */
    public static final String EXTRA_USER_PROFILE_TO_EDIT = "SettingsActivity:UserProfile";

    /**
     * Key used for the profile in three places: the extra sent to each sub-settings screen, the
     * extra read back from their OK result, and the saved instance state.
     */
    public static final String SUB_SETTINGS_EXTRA_USER_PROFILE_TO_EDIT = "SubSettingsActivity:UserProfile";

    /**
     * Assigned in onServiceConnected and null until then; onResume checks it before touching the
     * service.
     */
    private CheckInsSyncServiceBinder mCheckInsSyncServiceBinder;
    /**
     * Picasso keeps only weak references to targets, so both targets are held in fields to keep
     * them alive until their loads complete.
     */
    private Target mUserAvatarImageViewTarget;
    private Target mUserBackgroundImageViewTarget;
    /**
     * Child 0 is the progress view shown from onCreate; child 1 is the settings content shown once
     * a profile and the service are ready.
     */
    private ViewSwitcher mProgressSettingsSwitcher;
    /**
     * Owns the profile being edited and fills the fragments. It is set to null in onDestroy, which
     * is why the asynchronous callbacks check it.
     */
    private SettingsHelper mSettingsHelper;
    private UserProfileRetriever mUserProfileRetriever;
    private boolean mUsesDefaultProfile;
    private View technicalSupport;

    /**
     * Main-looper handler used only by the hidden settings tap counter, so clearing all of its
     * callbacks and messages affects nothing else here.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Counts taps on the logo. Seven taps in a row, each within 500 ms of the previous one, open
     * the secret settings.
     */
    private int mHiddenSettingsClickCounter = 0;
    private Runnable mHiddenSettingsResetClickCounterRunnable;
    private View.OnClickListener mHiddenSettingsClickListener;

    {
        // Resets the counter. It is posted with a delay after each tap, so a pause longer than 500
        // ms makes the next tap count as the first.
        mHiddenSettingsResetClickCounterRunnable = () -> {
            mHiddenSettingsClickCounter = 0;
        };

        mHiddenSettingsClickListener = v -> {
            mHiddenSettingsClickCounter += 1;
            // Cancels the reset pending from the previous tap so the 500 ms window restarts at
            // this tap. Example: taps at 0, 300 and 600 ms keep counting up to 3, but a 600 ms gap
            // lets the reset run and the next tap counts as 1.
            mHandler.removeCallbacksAndMessages(null);
            if (mHiddenSettingsClickCounter < 7) {
                mHandler.postDelayed(mHiddenSettingsResetClickCounterRunnable, 500L);
            } else {
                // On the seventh tap the reset is posted rather than delayed, so the counter
                // returns to zero right after this click and an eighth tap starts a new sequence.
                mHandler.post(mHiddenSettingsResetClickCounterRunnable);
                SecretSettingsActivity.start();
            }
        };
    }

    /**
     * Receives the CheckInsSyncService binder. The settings are built only from here, because
     * updateProfileWeight needs the service.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCheckInsSyncServiceBinder = (CheckInsSyncServiceBinder) service;

            // A profile is already known, so the weight is refreshed from the service, the options
            // are built and the settings are revealed.
            if (mSettingsHelper != null && mSettingsHelper.getUserProfile() != null) {
                mSettingsHelper.updateProfileWeight(mCheckInsSyncServiceBinder.getService());
                build();
                mProgressSettingsSwitcher.setDisplayedChild(1);
            } else {
                // No profile yet, so it is fetched from the API and stored as the logged-in
                // profile before continuing as above. A null response or a failure closes the
                // activity instead.
                API.getInstance().asyncCallRequest(new UserProfileRequest(), new API.OnAPIAsyncResponse<UserProfile>() {
                    @Override
                    public void onAPIRequestSuccess(APIRequest<UserProfile> request, UserProfile response) {
                        if (response != null) {
                            UserProfileManager.setLoggedUserProfile(response);
                            if (mSettingsHelper != null) {
                                mSettingsHelper.setUserProfile(response);
                                // The binder is read again inside the callback, and the weight is
                                // refreshed only when a service is available.
                                CheckInsSyncService service = (mCheckInsSyncServiceBinder != null) ? mCheckInsSyncServiceBinder.getService() : null;
                                if (service != null) {
                                    mSettingsHelper.updateProfileWeight(service);
                                }
                            }

                            // The activity may have been destroyed while the request ran, which
                            // nulls mSettingsHelper; in that case building is skipped.
                            if (mSettingsHelper == null) {
                                return;
                            }
                            build();
                            mProgressSettingsSwitcher.setDisplayedChild(1);
                        } else {
                            // A successful call with no body is handled like a failure: the user
                            // is told and the screen closes.
                            ToastUtils.makeInfoToast(SettingsActivity.this, "Could not load user profile!", Toast.LENGTH_LONG).show();
                            SettingsActivity.this.finish();
                        }
                    }

                    @Override
                    public void onAPIRequestFailure(APIRequest<UserProfile> request, APIException exception) {
                        Log.w(LOG_TAG, "Error while attempting to fetch user profile from the API", exception);
                        // Error presentation goes through the shared resolver before the screen
                        // closes.
                        ExceptionHandlerResolver.resolveApiFailure(SettingsActivity.this, request, exception, null);
                        SettingsActivity.this.finish();
                    }
                });
            }
        }

        // Left empty; mCheckInsSyncServiceBinder keeps its last value after a disconnect.
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        // Only a recreated activity can carry true here; a fresh launch with no saved state starts
        // with false.
        mUsesDefaultProfile = savedInstanceState != null && savedInstanceState.getBoolean(SAVED_INSTANCE_USES_DEFAULT_PROFILE, false);
        mSettingsHelper = new SettingsHelper(this);
        //get user
        mUserProfileRetriever = new UserProfileRetriever(mSettingsHelper);
        mUserProfileRetriever.setRetrieveListener(this);
        // The sources are passed in this order: the profile saved by onSaveInstanceState, the
        // profile from the launching intent, the logged-in profile, then the not-logged default.
        // The retriever's listener is this activity's onRetrieved.
        mUserProfileRetriever.retrieve(
                UserProfileSources.from(savedInstanceState, SUB_SETTINGS_EXTRA_USER_PROFILE_TO_EDIT),
                UserProfileSources.from(getIntent(), EXTRA_USER_PROFILE_TO_EDIT),
                UserProfileSources.LOGGED,
                UserProfileSources.NOT_LOGGED
        );
        // One helper tints every control drawable created below and in the setup methods.
        TintDrawableHelper tintDrawableHelper = new TintDrawableHelper(this);
        setupStepCountingView(tintDrawableHelper);
        setupCaloriesView(tintDrawableHelper);
        setupSleepTimeView(tintDrawableHelper);
        setupHeartRateView(tintDrawableHelper);
        setupSignoutView();
        setupTechnicalSupportView();

        EditText fullNameEditText = (EditText) findViewById(R.id.edit_text_user_full_name);
        EditText quoteEditText = (EditText) findViewById(R.id.edit_text_user_quote);

        final TextView toolbarTitleView = (TextView) findViewById(R.id.toolbar_text_view_title);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        final Button changeBackground = (Button) findViewById(R.id.button_change_background);
        final ImageView userAvatarImageView = (ImageView) findViewById(R.id.image_view_user_details_avatar);
        final ImageView userBackgroundImageView = (ImageView) findViewById(R.id.image_view_user_details_background);
        final View backgroundPictureSetAction = findViewById(R.id.container_user_background_picture);

        mProgressSettingsSwitcher = (ViewSwitcher) findViewById(R.id.view_switcher_progress_settings);

        mUserAvatarImageViewTarget = new ImageViewTarget(userAvatarImageView, false, false);
        mUserBackgroundImageViewTarget = new ImageViewTarget(userBackgroundImageView, false, false);

        userAvatarImageView.setOnClickListener(v -> onUserAvatarClick());

        // Both edit texts are optional in the layout, and each gets its own newly created
        // background drawable.
        if (fullNameEditText != null) {
            Drawable editTextBackground = tintDrawableHelper.getControlDrawable(null, null, null, R.drawable.edit_text_no_undersign_when_no_focus_mtrl_alpha);
            ViewUtils.setBackground(fullNameEditText, editTextBackground);
        }

        if (quoteEditText != null) {
            Drawable editTextBackground = tintDrawableHelper.getControlDrawable(null, null, null, R.drawable.edit_text_no_undersign_when_no_focus_mtrl_alpha);
            ViewUtils.setBackground(quoteEditText, editTextBackground);
        }

        if (changeBackground != null) {
            Drawable drawable = tintDrawableHelper.getControlDrawable(null, ContextCompat.getColor(this, R.color.user_profile_change_background_color), null, R.drawable.button_mtrl_am_alpha);
            ViewUtils.setBackground(changeBackground, drawable);
        }
        // Unlike the optional views above, this container must exist in the layout, because it is
        // used without a null check.
        backgroundPictureSetAction.setOnClickListener(v -> onUserBackgroundChangeClick());

        toolbarTitleView.setText(R.string.activity_title_settings);
        setSupportActionBar(toolbar);

        int color = ContextCompat.getColor(this, R.color.settings_activity_toolbar_text_color);
        // The back arrow is tinted with the toolbar text color, passed as both of the first two
        // color arguments.
        Drawable drawable = tintDrawableHelper.getControlDrawable(color, color, null, R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationIcon(drawable);

        // The back arrow saves the edited profile first and then follows normal back handling.
        toolbar.setNavigationOnClickListener(v -> {
                    synchronizeProfile();
                    onBackPressed();
                }
        );

        VersionPresenter.setVersion((TextView) findViewById(R.id.text_view_version));

        final ImageView imageView = (ImageView) findViewById(R.id.image_view_tellalio_logo);
        if (imageView != null) {
            // Logo taps feed the hidden settings counter. Enabling and making the view clickable
            // ensures it receives clicks whatever the layout declares.
            imageView.setOnClickListener(mHiddenSettingsClickListener);
            imageView.setEnabled(true);
            imageView.setClickable(true);
        }

        // Registers this activity on the personal, units and advanced fragments; onDestroy passes
        // null to the same method to detach it.
        setOnOptionValueChangeListenerToFragments(this);

        // The progress child stays visible until build runs from the service connection.
        mProgressSettingsSwitcher.setDisplayedChild(0);

        // The switcher cross-fades over 300 ms when it goes from progress to settings.
        final AlphaAnimation inAnimation = new AlphaAnimation(0.0f, 1.0f);
        final AlphaAnimation outAnimation = new AlphaAnimation(1.0f, 0.0f);

        inAnimation.setDuration(300);
        outAnimation.setDuration(300);

        mProgressSettingsSwitcher.setInAnimation(inAnimation);
        mProgressSettingsSwitcher.setOutAnimation(outAnimation);

        Intent intent = new Intent(this, CheckInsSyncService.class);
        // BIND_AUTO_CREATE starts the service if needed, and the other two flags raise the
        // service's priority relative to this client. The binding is released in onDestroy.
        int flags = Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT | Context.BIND_IMPORTANT;

        bindService(intent, mServiceConnection, flags);

        ColorUtils.setStatusBarColor(this, Color.BLACK, Color.WHITE);
    }

    /**
     * Wires the technical support row to a bottom-sheet dialog that offers the knowledge base, a
     * suggestion, a bug report and cancel.
     */
    private void setupTechnicalSupportView() {
        technicalSupport = findViewById(R.id.action_technical_support);
        if (technicalSupport != null) {
            // Marks the row enabled through its tag; see setTechnicalSupportEnabled.
            setTechnicalSupportEnabled(true);
            technicalSupport.setOnClickListener(v -> {
                    // The dialog is built only while the activity is alive, because showing a
                    // dialog on a finishing activity can fail.
                    if (!ContextUtils.isGoneOrFinishing(this)) {
                        View view = getLayoutInflater()
                                .inflate(R.layout.custom_dialog_technical_support, null);
                        Dialog mBottomSheetDialog = new Dialog(this, R.style.MaterialDialogSheet);
                        mBottomSheetDialog.setContentView(view);
                        mBottomSheetDialog.setCancelable(true);
                        // A full-width, content-height window pinned to the bottom makes this
                        // plain Dialog act as a bottom sheet.
                        mBottomSheetDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        mBottomSheetDialog.getWindow().setGravity(Gravity.BOTTOM);
                        mBottomSheetDialog.show();

                        // These lookups are cast without checks, so
                        // custom_dialog_technical_support must contain these ids as
                        // CenteredCustomFontView.
                        CenteredCustomFontView knowledgeBaseIcon = (CenteredCustomFontView) mBottomSheetDialog.findViewById(R.id.knowledgeBaseIcon);
                        CenteredCustomFontView suggestionIcon = (CenteredCustomFontView) mBottomSheetDialog.findViewById(R.id.suggestionIcon);
                        CenteredCustomFontView reportBugIcon = (CenteredCustomFontView) mBottomSheetDialog.findViewById(R.id.reportBugIcon);
                        CenteredCustomFontView cancelIcon = (CenteredCustomFontView) mBottomSheetDialog.findViewById(R.id.cancelIcon);

                        // The icon glyphs come from the shared ArgusIconMap by key.
                        knowledgeBaseIcon.setText(ArgusIconMap.getInstance().get("knowledge_base"));
                        suggestionIcon.setText(ArgusIconMap.getInstance().get("technical_suggestion"));
                        reportBugIcon.setText(ArgusIconMap.getInstance().get("report_bug"));
                        cancelIcon.setText(ArgusIconMap.getInstance().get("cancel"));

                        // Each choice starts its screen and then dismisses the sheet.
                        mBottomSheetDialog.findViewById(R.id.knowledgeBase)
                                .setOnClickListener(clickedView -> {
                                        Intent intent = new Intent(this, KnowledgeBaseActivity.class);
                                        startActivity(intent);
                                        mBottomSheetDialog.dismiss();
                                    });

                        mBottomSheetDialog.findViewById(R.id.giveSuggestion)
                                .setOnClickListener(clickedView -> {
                                        Intent intent = new Intent(this, SuggestionActivity.class);
                                        startActivity(intent);
                                        mBottomSheetDialog.dismiss();
                                    });

                        mBottomSheetDialog.findViewById(R.id.reportBug)
                                .setOnClickListener(clickedView -> {
                                        // A new presenter is created for each tap. Registering
                                        // this activity as its dialog-state listener lets
                                        // onTechnicalSupportDialogShow and
                                        // onTechnicalSupportDialogDismiss flip the row's tag.
                                        final TechnicalSupportPresenter technicalSupportPresenter = new TechnicalSupportPresenter();
                                        technicalSupportPresenter.setDialogStateListener(this);
                                        technicalSupportPresenter.open(this, null);
                                        mBottomSheetDialog.dismiss();
                                    });

                        mBottomSheetDialog.findViewById(R.id.dialogButtonCancel)
                                .setOnClickListener(clickedView -> mBottomSheetDialog.dismiss());
                    }
                });
        }
    }

    /**
     * Sign-out asks for confirmation and then hands a sign-out deep link to ParseDeepLinkActivity.
     */
    private void setupSignoutView() {
        final View signOutAction = findViewById(R.id.action_sign_out);
        if (signOutAction != null) {
            signOutAction.setOnClickListener(v -> {
                // The session is read at tap time, so the userid parameter belongs to whoever is
                // signed in when the row is pressed. Without a session the bare sign-out URI is
                // used.
                final Session session = SessionController.getDefaultSession();
                final Uri signOutUri;
                if (session != null) {
                    signOutUri = DeepLinkUtils.URI_SIGN_OUT.buildUpon().appendQueryParameter("userid", session.getUserId()).build();
                } else {
                    signOutUri = DeepLinkUtils.URI_SIGN_OUT;
                }

                if (!ContextUtils.isGoneOrFinishing(this)) {
                    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(v.getContext());

                    alertDialogBuilder.setTitle(R.string.dialog_sign_out_title);
                    alertDialogBuilder.setMessage(R.string.dialog_sign_out_message);
                    alertDialogBuilder.setPositiveButton(R.string.action_sign_out, (dialog, which) -> ParseDeepLinkActivity.launchDeepLinkActivity(SettingsActivity.this, signOutUri));
                    // The empty handler means this button only closes the dialog.
                    alertDialogBuilder.setNegativeButton(R.string.action_cancel, (dialog, which) -> {});
                    alertDialogBuilder.create().show();
                }
            });
        }
    }

    /**
     * Opens heart rate settings for a result and passes the current profile; the edited copy comes
     * back through onActivityResult.
     */
    private void setupHeartRateView(TintDrawableHelper tintDrawableHelper) {
        setupOptionView(R.id.action_setup_heart_rate, R.id.image_button_go_to_heart_rate, () -> {
                    final Intent intent = new Intent(SettingsActivity.this, InstantHeartRateSettingsActivity.class);
                    // The cast treats the profile as Parcelable. If no profile has been set yet, a
                    // null extra is sent.
                    intent.putExtra(SUB_SETTINGS_EXTRA_USER_PROFILE_TO_EDIT, (Parcelable) mSettingsHelper.getUserProfile());
                    startActivityForResult(intent, ACTIVITY_REQUEST_CODE_SUB_SETTINGS);
                }, tintDrawableHelper, true
        );

    }

    /**
     * Same launch pattern as heart rate, for sleep time settings.
     */
    private void setupSleepTimeView(TintDrawableHelper tintDrawableHelper) {
        setupOptionView(R.id.action_setup_sleepTime, R.id.image_button_go_to_sleep_time, () -> {
                    final Intent intent = new Intent(SettingsActivity.this, SleepTimeSettingsActivity.class);
                    intent.putExtra(SUB_SETTINGS_EXTRA_USER_PROFILE_TO_EDIT, (Parcelable) mSettingsHelper.getUserProfile());
                    startActivityForResult(intent, ACTIVITY_REQUEST_CODE_SUB_SETTINGS);
                }, tintDrawableHelper, true
        );
    }

    /**
     * Same launch pattern for calories settings, through the overload that always enables the row.
     */
    private void setupCaloriesView(TintDrawableHelper tintDrawableHelper) {
        setupOptionView(R.id.action_setup_calories, R.id.img_go_to_calories, () -> {
                    final Intent intent = new Intent(SettingsActivity.this, CaloriesSettingsActivity.class);
                    intent.putExtra(SUB_SETTINGS_EXTRA_USER_PROFILE_TO_EDIT, (Parcelable) mSettingsHelper.getUserProfile());
                    startActivityForResult(intent, ACTIVITY_REQUEST_CODE_SUB_SETTINGS);
                }, tintDrawableHelper
        );
    }

    /**
     * Overload that always passes enabled as true.
     */
    private void setupOptionView(int layoutRes, int goDrawableRes, Runnable onClickAction, TintDrawableHelper tintDrawableHelper) {
        setupOptionView(layoutRes, goDrawableRes, onClickAction, tintDrawableHelper, true);
    }

    /**
     * Same launch pattern for step counting settings.
     */
    private void setupStepCountingView(TintDrawableHelper tintDrawableHelper) {
        setupOptionView(R.id.action_setup_step_counting, R.id.img_go_to_step_counting, () -> {
                    final Intent intent = new Intent(SettingsActivity.this, StepCountingSettingsActivity.class);
                    intent.putExtra(SUB_SETTINGS_EXTRA_USER_PROFILE_TO_EDIT, (Parcelable) mSettingsHelper.getUserProfile());
                    startActivityForResult(intent, ACTIVITY_REQUEST_CODE_SUB_SETTINGS);
                }, tintDrawableHelper
        );
    }

    /**
     * When enabled, shows the container and routes its clicks to onClickAction; otherwise hides it
     * with GONE so it takes no space. A missing container is ignored.
     */
    private void setupOptionView(int layoutRes, int goDrawableRes, Runnable onClickAction, TintDrawableHelper tintDrawableHelper, boolean enabled) {
        final View container = findViewById(layoutRes);
        if (container != null) {

            if (enabled) {
                container.setVisibility(View.VISIBLE);
                container.setOnClickListener(view -> onClickAction.run());

                // The arrow button is optional inside the container and is only given a tinted
                // icon.
                final ImageButton goToUri = (ImageButton) container.findViewById(goDrawableRes);
                if (goToUri != null) {
                    final Drawable drawable = tintDrawableHelper.getControlDrawable(null, null, null, R.drawable.button_go_to_mtrl_am_alpha);
                    goToUri.setImageDrawable(drawable);
                }
            } else {
                container.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Saves only when the retriever holds a profile. It is called from the back arrow and from
     * onStop when the activity is finishing.
     */
    private void synchronizeProfile() {
        if (mUserProfileRetriever.hasUserProfile()) {
            mUserProfileRetriever.trySaveProfile(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Drops the upper 16 bits, where FragmentActivity encodes a requesting fragment, so codes
        // from fragments and from this activity compare alike.
        final int requestId = requestCode & 0xFFFF;

        if (requestId == ACTIVITY_REQUEST_CODE_SUB_SETTINGS) {
            // Only an OK result carries an edited profile, and data is dereferenced without a null
            // check.
            if (resultCode == Activity.RESULT_OK) {
                final UserProfile userProfile = data.getParcelableExtra(SUB_SETTINGS_EXTRA_USER_PROFILE_TO_EDIT);
                if (userProfile == null) {
                    // Logged with a new exception so a stack trace is recorded; the current
                    // profile is kept unchanged.
                    Log.w(LOG_TAG, "UserProfile returned by sub settings activity is null when result has been setup to OK!", new RuntimeException("UserProfile returned by sub settings activity is null when result has been setup to OK!"));

                } else {
                    if (mSettingsHelper != null) {
                        mSettingsHelper.setUserProfile(userProfile);
                    }
                }
            }
        }


        // Every result is also offered to SettingsHelper. A non-null URI means a picture was
        // chosen, and requestId & 0xF picks where it goes: 1 for the avatar and 2 for the
        // background, matching the values passed to showTakePhotoDialog. Other types load nothing.
        if (mSettingsHelper != null) {
            Uri uri = mSettingsHelper.onActivityResult(this, requestId, resultCode, data);
            if (uri != null) {
                // the lowest bits of the request code carry the photo type
                final int type = requestId & 0xF;
                switch (type) {
                    case 1:
                        loadAvatar(uri);
                        break;
                    case 2:
                        loadBackground(uri, false);
                        break;
                }
            }
        } else {
            Log.e(LOG_TAG, "SettingsHelper cannot be null at this point!");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs only once the binder has arrived. On the first resume the asynchronous bind has
        // usually not completed, and onServiceConnected does this work instead. It refreshes the
        // weight from the service and re-adds the weight option to the personal fragment.
        if (mCheckInsSyncServiceBinder != null) {
            mSettingsHelper.updateProfileWeight(mCheckInsSyncServiceBinder.getService());

            final SettingsFragment personalSetting = getFragmentById(R.id.fragment_settings_personal);
            if (personalSetting != null) {
                mSettingsHelper.addWeight(personalSetting);
            }
        }

        // Re-enables the technical support tag on every resume.
        setTechnicalSupportEnabled(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // SettingsHelper writes its own state first; the profile and the flag are added after it.
        mSettingsHelper.saveToBundle(outState);
        outState.putBoolean(SAVED_INSTANCE_USES_DEFAULT_PROFILE, false);

        // With no profile nothing is stored under this key, so onCreate's saved-state source then
        // finds no profile.
        final UserProfile userProfile = mSettingsHelper.getUserProfile();
        if (userProfile != null) {
            outState.putParcelable(SUB_SETTINGS_EXTRA_USER_PROFILE_TO_EDIT, userProfile);
        }

        // Written last so that it replaces the false stored above; onCreate reads this key back
        // into mUsesDefaultProfile and the profile from SUB_SETTINGS_EXTRA_USER_PROFILE_TO_EDIT.
        outState.putBoolean(SAVED_INSTANCE_USES_DEFAULT_PROFILE, mUsesDefaultProfile);
    }

    @Override
    protected void onStop() {
        // isFinishing is false for a plain stop, such as opening a sub-settings screen or a
        // configuration change, so the profile is saved only when the screen is actually closing.
        if(isFinishing()) {
            synchronizeProfile();
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        //Not interested in the events now that we are destroyed
        setOnOptionValueChangeListenerToFragments(null);
        // Releases the binding made in onCreate.
        unbindService(mServiceConnection);
        super.onDestroy();
        // Nulled after super so that late API or service callbacks find null and stop; see the
        // checks in onServiceConnected.
        mUserProfileRetriever = null;
        mSettingsHelper = null;
    }

    /**
     * Finds a width for sizing image requests. It tries the measured width, then a positive layout
     * width, then a measure bounded by the screen, then the screen width. Example: an unmeasured
     * MATCH_PARENT (-1) view on a 1080-pixel display is measured AT_MOST 1080, and if that still
     * gives 0 the result is 1080. The view must have layout params.
     */
    private int extractViewWidth(View view) {
        int viewWidth = view.getMeasuredWidth();
        if (viewWidth < 1) {
            final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (layoutParams.width > 0) {
                viewWidth = layoutParams.width;
            } else {
                final DisplayMetrics displayMetrics = view.getContext().getResources().getDisplayMetrics();

                final int widthPixels = displayMetrics.widthPixels;
                final int heightPixels = displayMetrics.heightPixels;

                view.measure(View.MeasureSpec.makeMeasureSpec(widthPixels, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(heightPixels, View.MeasureSpec.AT_MOST));

                viewWidth = view.getMeasuredWidth();
                if (viewWidth < 1) {
                    viewWidth = widthPixels;
                }
            }
        }
        return viewWidth;
    }

    /**
     * Loads the avatar at high priority into the held avatar target. A null URI starts no load.
     */
    private void loadAvatar(Uri avatarUri) {
        if (avatarUri != null) {
            PicassoHttps.getInstance()
                    .load(avatarUri)
                    .priority(Picasso.Priority.HIGH)
                    .into(mUserAvatarImageViewTarget);
        }
    }

    /**
     * Every call in this class passes blur as false, so backgrounds load unblurred.
     */
    private void loadBackground(Uri backgroundUri, boolean blur) {
        if (backgroundUri != null) {
            final RequestCreator requestCreator = PicassoHttps.getInstance().load(backgroundUri);

            if (blur) {
                requestCreator.transform(new BlurTransformation(getApplicationContext()));
            }

            requestCreator.into(mUserBackgroundImageViewTarget);
        }
    }

    /**
     * Replaces the view's params with full width and the given height, using LinearLayout params,
     * and sets equal horizontal padding. findViewById returns the first view with the id, and that
     * view must exist.
     */
    private void setLayoutPlacement(int id, int heightValue) {
        final View view = findViewById(id);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightValue));
        view.setPadding(getResources().getDimensionPixelOffset(R.dimen.settings_view_dimen), 0, getResources().getDimensionPixelOffset(R.dimen.settings_view_dimen), 0);
    }

    /**
     * Fills the three fragments from SettingsHelper and skips any fragment that is missing. Each
     * setLayoutPlacement follows the add call before it and sizes its row to calorie_cell_height.
     */
    protected void build() {
        SettingsFragment personalSettings = getFragmentById(R.id.fragment_settings_personal);
        int heightValue = getResources().getDimensionPixelOffset(R.dimen.calorie_cell_height);

        if (personalSettings != null) {
            //personal settings
            mSettingsHelper.addEmail(personalSettings);
            mSettingsHelper.addWeight(personalSettings);
            mSettingsHelper.addHeight(personalSettings);
            setLayoutPlacement(R.id.options_container_id, heightValue);
            mSettingsHelper.addBirthDay(personalSettings);
            setLayoutPlacement(R.id.option_datetime_container_id, heightValue);
            mSettingsHelper.addGender(personalSettings);
        }

        SettingsFragment advanced = getFragmentById(R.id.fragment_settings_advanced);
        if (advanced != null) {
            //advanced
            mSettingsHelper.addSaveToPhotoGallery(advanced);
            setLayoutPlacement(R.id.option_switch_container_id, heightValue);
            mSettingsHelper.addLocationClientType(advanced);
            setLayoutPlacement(R.id.option_spinner_container_id, heightValue);
        }

        SettingsFragment units = getFragmentById(R.id.fragment_settings_units);
        if (units != null) {
            //units
            mSettingsHelper.addUnits(units);
            // option_spinner_container_id is sized again here after units are added; as before,
            // only the first view with that id is affected.
            setLayoutPlacement(R.id.option_spinner_container_id, heightValue);
        }
    } //end build

    /**
     * Casts without a check, so these fragment ids must hold SettingsFragment instances.
     */
    private SettingsFragment getFragmentById(@IdRes int fragmentId) {
        return (SettingsFragment) getSupportFragmentManager().findFragmentById(fragmentId);
    }

    /**
     * Set On changed listener
     */
    private void setOnOptionValueChangeListenerToFragmentWithId(int optionFragmentId, OnOptionValueChangeListener listener) {
        // A missing fragment is skipped; passing a null listener detaches this activity.
        OptionsFragment optionsFragment = (OptionsFragment) getSupportFragmentManager().findFragmentById(optionFragmentId);
        if (optionsFragment != null) {
            optionsFragment.setOnOptionValueChangeListener(listener);
        }
    }

    private void setOnOptionValueChangeListenerToFragments(OnOptionValueChangeListener listener) {
        setOnOptionValueChangeListenerToFragmentWithId(R.id.fragment_settings_personal, listener);
        setOnOptionValueChangeListenerToFragmentWithId(R.id.fragment_settings_units, listener);
        setOnOptionValueChangeListenerToFragmentWithId(R.id.fragment_settings_advanced, listener);
    }

    @Override
    public void onOptionValueChanged(OptionsFragment fragment, int optionId, Object from, Object to) {
        // SettingsHelper sees every change first; option 16 additionally triggers a rebuild of the
        // unit-dependent options.
        mSettingsHelper.onOptionValueChanged(fragment, optionId, from, to);

        switch (optionId) {
            case 16: {

                //convert to UnitsType
                UnitsType fromUnitsType = from != null && ((Number) from).intValue() == 0 ? UnitsType.IMPERIAL : UnitsType.METRIC;
                UnitsType toUnitsType = to != null && ((Number) to).intValue() == 0 ? UnitsType.IMPERIAL : UnitsType.METRIC;

                if (toUnitsType != fromUnitsType) {
                    //units changed, rebuild the unit dependent options
                    rebuildUnits();
                }

            }
            break;

        }
    }

    @Override
    public boolean onOptionValueLaunchUri(OptionsFragment fragment, int optionId, Uri launchUri) {
        // URI launches from options are handled entirely by SettingsHelper, whose return value is
        // passed straight back.
        return mSettingsHelper.onOptionValueLaunchUri(fragment, optionId, launchUri);
    }

    private void onUserAvatarClick() {
        CharSequence title = getText(R.string.activity_settings_dialog_take_photo_title_add_avatar);
        // Photo type 1 is the value onActivityResult maps back to loadAvatar.
        mSettingsHelper.showTakePhotoDialog(this, title, 1);
    }

    private void onUserBackgroundChangeClick() {
        CharSequence title = getText(R.string.activity_settings_dialog_take_photo_title_add_background);
        // Photo type 2 is the value onActivityResult maps back to loadBackground.
        mSettingsHelper.showTakePhotoDialog(this, title, 2);
    }

    /**
     * Re-adds weight and height, the personal options affected by a units change.
     */
    private void rebuildUnits() {
        final SettingsFragment personalSetting = getFragmentById(R.id.fragment_settings_personal);
        if (personalSetting != null) {
            mSettingsHelper.addWeight(personalSetting);
            mSettingsHelper.addHeight(personalSetting);
        }
    }

    /**
     * The enabled state is stored as a Boolean tag on the row rather than through setEnabled, so
     * the row stays clickable either way.
     */
    private void setTechnicalSupportEnabled(boolean enabled) {
        if (technicalSupport != null) {
            technicalSupport.setTag(enabled);
        }
    }

    @Override
    public Activity getActivity() {
        // Supplies this activity as the screen for the technical support presenter.
        return this;
    }

    @Override
    public void onTechnicalSupportDialogShow() {
        // The presenter's dialog is showing, so the row's tag is set to false.
        setTechnicalSupportEnabled(false);
    }

    @Override
    public void onTechnicalSupportDialogDismiss() {
        // The dialog closed, so the tag returns to true.
        setTechnicalSupportEnabled(true);
    }

    @Override
    public void onRetrieved(@NonNull UserProfile profile) {
        // Skipped when the activity is gone or finishing, since the retriever may call back after
        // that.
        if (!ContextUtils.isGoneOrFinishing(this)) {
            EditText fullNameEditText = (EditText) findViewById(R.id.edit_text_user_full_name);
            EditText quoteEditText = (EditText) findViewById(R.id.edit_text_user_quote);

            // The edit texts are handed to SettingsHelper here, once a profile has been retrieved.
            mSettingsHelper.setUserFullNameEditText(fullNameEditText);
            mSettingsHelper.setUserQuoteEditText(quoteEditText);

            ImageView userAvatarImageView = (ImageView) findViewById(R.id.image_view_user_details_avatar);
            ImageView userBackgroundImageView = (ImageView) findViewById(R.id.image_view_user_details_background);

            // The widths let the profile choose picture URIs sized for each view.
            int avatarViewWidth = extractViewWidth(userAvatarImageView);
            int backgroundViewWidth = extractViewWidth(userBackgroundImageView);

            // Reads the profile from SettingsHelper rather than the profile argument, so the
            // helper must hold a non-null profile by this point.
            final UserProfile userProfile = mSettingsHelper.getUserProfile();
            final Uri pictureUri = userProfile.getPictureUri(avatarViewWidth);
            // The background is requested at half the view width: 1080 becomes 540, and 1081
            // rounds to 541.
            backgroundViewWidth = Math.round(backgroundViewWidth / 2.0f);
            final Uri backgroundUri = userProfile.getBackgroundUri(backgroundViewWidth);

            loadAvatar(pictureUri);
            loadBackground(backgroundUri, false);
        }
    }
}
