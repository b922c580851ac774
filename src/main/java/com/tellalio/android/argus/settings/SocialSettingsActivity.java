/*
 * Lets a user edit a profile's name, quote, avatar, background and settings-fragment options, and
 * confirm the edit through a toolbar Done view. onCreate picks the profile from saved state, then
 * the launching intent, then the logged-in source, and hands it with both text fields to a shared
 * SettingsHelper. Every edit, option change and avatar pick calls updateDoneButtonState, which
 * shows Done only once the profile's social setup is complete. On Done, a profile taken from the
 * logged-in source is uploaded by ProfileUpdateTask before the activity finishes. Any other
 * profile is returned as the activity result straight away.
 */
package com.tellalio.android.argus.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.authentication.UserProfileManager;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.authentication.UserProfileSources;
import com.tellalio.android.argus.fragments.OptionsFragment;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.TintDrawableHelper;
import com.tellalio.android.argus.utils.ToastUtils;
import com.tellalio.android.argus.utils.ViewUtils;
import com.tellalio.android.argus.utils.picasso.BlurTransformation;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.ImageViewTarget;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.lang.ref.WeakReference;

import junit.framework.Assert;

/**
 * Implements the options fragment listener so option edits reach the SettingsHelper and refresh
 * the Done view; the activity registers itself at the end of onCreate and unregisters in
 * onDestroy.
 */
public class SocialSettingsActivity extends AppCompatActivity implements
        OptionsFragment.OnOptionValueChangeListener {

    /**
     * Extra key used both for the profile passed in to edit and for the edited profile returned in
     * the result intent, by the Done click and by ProfileUpdateTask alike.
     */
    public static final String EXTRA_USER_PROFILE_TO_EDIT = "SocialSettingsActivity:UserProfile";
    /**
     * Extra key for an Intent started just before this activity finishes after a successful Done;
     * the same key stores that intent in the saved instance state.
     */
    public static final String EXTRA_INTENT_TO_LAUNCH_WHEN_DONE = "LaunchIntentWhenDone";

    private static final String LOG_TAG = "SocialSettingsActivity";

    /**
     * Saved-state key for mUsesDefaultProfile, so a recreated activity still knows it must upload
     * the profile on Done.
     */
    private static final String SAVED_INSTANCE_USES_DEFAULT_PROFILE = "DefaultUserProfileUsed";

    /**
     * Both targets are kept in fields and reused by every load, because Picasso holds a Target
     * only weakly and a local one could be collected before its image arrives.
     */
    private Target mUserAvatarImageViewTarget;

    private Target mUserBackgroundImageViewTarget;

    private ImageView mUserAvatarImageView;

    private ImageView mUserBackgroundImageView;

    private SettingsHelper mSettingsHelper;

    /**
     * True when the profile came from the logged-in source rather than saved state or the intent
     * extra; it makes Done upload the profile and leaves finishing to ProfileUpdateTask.
     */
    private boolean mUsesDefaultProfile;

    private CenteredCustomFontView mDoneActionView;

    /**
     * Optional follow-up intent; when null, Done just finishes.
     */
    private Intent mIntentToLaunchWhenDone;

    private TintDrawableHelper mTintDrawableHelper;

    /**
     * Same as start(context, null), with no follow-up intent.
     */
    public static void start(final Context context) {
        start(context, null);
    }

    /**
     * An Activity context is routed to the options overload; any other context, such as a service
     * or the application, needs FLAG_ACTIVITY_NEW_TASK, because Android refuses to start an
     * activity outside a task from a non-activity context.
     */
    public static void start(final Context context, final Intent intentToStartWhenDone) {

        if (context instanceof Activity) {

            start((Activity) context, intentToStartWhenDone, null);
        } else {

            final Intent intent = new Intent(context, SocialSettingsActivity.class);

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (intentToStartWhenDone != null) {

                intent.putExtra(EXTRA_INTENT_TO_LAUNCH_WHEN_DONE, intentToStartWhenDone);
            }

            context.startActivity(intent);
        }
    }

    /**
     * No task flag is added here; the start itself, with the options bundle, is delegated to
     * ContextUtils.
     */
    public static void start(final Context context, final Intent intentToStartWhenDone,
                             final Bundle options) {

        final Intent intent = new Intent(context, SocialSettingsActivity.class);

        if (intentToStartWhenDone != null) {

            intent.putExtra(EXTRA_INTENT_TO_LAUNCH_WHEN_DONE, intentToStartWhenDone);
        }

        ContextUtils.startActivity(context, intent, options);
    }

    /**
     * Returns true whenever the profile's social setup is incomplete; userProfile must not be
     * null, as it is dereferenced directly.
     */
    public static boolean shouldShowSocialSetupActivity(final UserProfile userProfile) {

        //  we needn't to show the social setup screen only when a social
        // setup is completed
        return !userProfile.isSocialSetupComplete();
    }

    /**
     * The SettingsHelper state is restored before its profile is read, so after recreation the
     * in-progress edit wins over the intent extra; only when both are absent is the logged-in
     * profile forced, which also sets mUsesDefaultProfile. Views are then wired to the helper,
     * pictures are requested at sizes derived from view widths, the toolbar is themed, and the
     * Done visibility is set last, once everything it reads exists.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_social_settings);

        //  setup retrieve the intent which should be launched when the
        // action is completed (if provided!)
        mIntentToLaunchWhenDone =
                savedInstanceState == null
                        ? (Intent) getIntent().getParcelableExtra(EXTRA_INTENT_TO_LAUNCH_WHEN_DONE)
                        : (Intent) savedInstanceState.getParcelable(EXTRA_INTENT_TO_LAUNCH_WHEN_DONE);

        final EditText userFullNameEditText =
                (EditText) findViewById(R.id.edit_text_user_full_name);

        final EditText userQuoteEditText = (EditText) findViewById(R.id.edit_text_user_quote);

        mTintDrawableHelper = new TintDrawableHelper(this);

        // findViewById returns null when the layout lacks the id, so each field is optional here
        // and below; both get a background built from the same drawable resource.
        if (userFullNameEditText != null) {

            final Drawable editTextDrawable =
                    mTintDrawableHelper.getControlDrawable(null, null, null,
                            R.drawable.edit_text_no_undersign_when_no_focus_mtrl_alpha
                    );

            ViewUtils.setBackground(userFullNameEditText, editTextDrawable);
        }

        if (userQuoteEditText != null) {

            final Drawable editTextDrawable =
                    mTintDrawableHelper.getControlDrawable(null, null, null,
                            R.drawable.edit_text_no_undersign_when_no_focus_mtrl_alpha
                    );

            ViewUtils.setBackground(userQuoteEditText, editTextDrawable);
        }

        mSettingsHelper = new SettingsHelper(this);

        //  load the helper settings if possible
        if (savedInstanceState != null) {

            // Defaults to false, so a bundle without the key is treated as an edited, not a
            // default, profile.
            mUsesDefaultProfile =
                    savedInstanceState.getBoolean(SAVED_INSTANCE_USES_DEFAULT_PROFILE, false);

            mSettingsHelper.loadFromBundle(savedInstanceState);
        }

        // If the helper holds no profile, fall back to the intent extra and then to the logged-in
        // source.
        UserProfile userProfile = mSettingsHelper.getUserProfile();

        if (userProfile == null) {

            //  try to retrieve a user profile from the intent
            userProfile = getIntent().getParcelableExtra(EXTRA_USER_PROFILE_TO_EDIT);

            if (userProfile == null) {

                final UserProfileRetriever userProfileRetriever = new UserProfileRetriever();

                //  at this point there anyway should be a user profile
                // which can be retrieved using the retriever
                userProfile = userProfileRetriever.forceRetrieve(UserProfileSources.LOGGED);

                // Only this branch sets the flag to true; a profile from the intent or from
                // restored state keeps the restored or initial value.
                mUsesDefaultProfile = true;
            }
        }

        // junit's assertNotNull throws AssertionFailedError while the profile is still null,
        // stopping creation here instead of at the first later dereference.
        Assert.assertNotNull("User profile cannot be null at this point!",
                userProfile);

        // From here the helper holds the profile and both fields; the Done click and
        // updateDoneButtonState read the profile back from it.
        mSettingsHelper.setUserProfile(userProfile);
        mSettingsHelper.setUserFullNameEditText(userFullNameEditText);
        mSettingsHelper.setUserQuoteEditText(userQuoteEditText);

        // One watcher is shared by both fields; only afterTextChanged acts, recomputing the Done
        // visibility after every edit.
        final TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                          final int after) {
                //  do nothing here
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before,
                                      final int count) {
                //  do nothing here
            }

            @Override
            public void afterTextChanged(final Editable s) {
                updateDoneButtonState();
            }
        };

        if (userFullNameEditText != null) {

            userFullNameEditText.addTextChangedListener(textWatcher);
        }

        if (userQuoteEditText != null) {

            userQuoteEditText.addTextChangedListener(textWatcher);
        }

        //  create a tint drawable helper to create tinted drawables
        mTintDrawableHelper = new TintDrawableHelper(this);

        //  setup done action click listener
        mDoneActionView = (CenteredCustomFontView) findViewById(R.id.toolbar_done);

        if (mDoneActionView != null) {

            //  hide the view (updateDoneButtonState will show it later)
            mDoneActionView.setVisibility(View.INVISIBLE);

            // A missing session finishes with no result set; a default profile shows a progress
            // dialog and hands the upload and finishing to ProfileUpdateTask; any other profile is
            // returned as RESULT_OK before the follow-up intent is started and the activity
            // finishes. A null profile without the default flag finishes with no result, while
            // with the flag set the click does nothing.
            mDoneActionView.setOnClickListener(v -> {

                final Session session = SessionController.getDefaultSession();

                if (session == null) {

                    //  no session, just finish
                    finish();

                } else {

                    final UserProfile profile;

                    // mSettingsHelper is set to null in onDestroy, so a late click is guarded
                    // here.
                    if (mSettingsHelper != null) {

                        profile = mSettingsHelper.getUserProfile();
                    } else {
                        profile = null;
                    }

                    if (profile != null) {

                        if (mUsesDefaultProfile) {

                            final CharSequence messageTitle =
                                    getText(R.string.dialog_social_settings_sync_user_profile_title);

                            final CharSequence message =
                                    getText(R.string.dialog_social_settings_sync_user_profile_message);

                            //  show a progress dialog while the user profile is uploaded
                            final ProgressDialog progressDialog =
                                    ProgressDialog.show(SocialSettingsActivity.this, messageTitle,
                                            message, true, false);

                            progressDialog.show();

                            // The dialog was made indeterminate and non-cancelable by the last two
                            // show arguments, so the user cannot close it; the task receives it
                            // and dismisses it in onPostExecute.
                            final ProfileUpdateTask profileUpdateTask =
                                    new ProfileUpdateTask(SocialSettingsActivity.this, session, profile,
                                            progressDialog
                                    );

                            // Runs on the API's shared HTTP executor instead of AsyncTask's
                            // default serial executor.
                            profileUpdateTask.executeOnExecutor(API.getInstance()
                                    .mHTTPAsyncTasksExecutor
                            );

                        } else {

                            //  setup a result intent
                            final Intent resultIntent = new Intent();

                            // The cast selects the Parcelable putExtra overload; it throws
                            // ClassCastException if UserProfile is not Parcelable.
                            resultIntent.putExtra(EXTRA_USER_PROFILE_TO_EDIT, (Parcelable) profile);

                            setResult(Activity.RESULT_OK, resultIntent);
                        }
                    }

                    //   finish the current activity (only if not using a default profile as it
                    // will be finished in post execute of the update task)
                    if (!mUsesDefaultProfile) {

                        // Started before finish so the follow-up screen opens as this one closes;
                        // a null intent just finishes.
                        if (mIntentToLaunchWhenDone != null) {

                            ActivityCompat.startActivity(SocialSettingsActivity.this,
                                    mIntentToLaunchWhenDone, null
                            );
                        }

                        finish();
                    }
                }
            });
        }

        final TextView toolbarTextView =
                (TextView) findViewById(R.id.toolbar_text_view_title);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);

        final Button changeBackgroundButton =
                (Button) findViewById(R.id.button_change_background);

        mUserAvatarImageView =
                (ImageView) findViewById(R.id.image_view_user_details_avatar);

        mUserBackgroundImageView =
                (ImageView) findViewById(R.id.image_view_user_details_background);

        final View userBackgroundContainer =
                findViewById(R.id.container_user_background_picture);

        // Created once and reused by every later load, including images picked in
        // onActivityResult.
        mUserAvatarImageViewTarget = new ImageViewTarget(mUserAvatarImageView, false, false);

        mUserBackgroundImageViewTarget =
                new ImageViewTarget(mUserBackgroundImageView, false, false);

        mUserAvatarImageView.setOnClickListener(this::onUserAvatarClick);

        if (changeBackgroundButton != null) {

            //  tint the change image drawable
            final Drawable drawable =
                    mTintDrawableHelper.getControlDrawable(null,
                            ContextCompat.getColor(this, R.color.user_profile_change_background_color),
                            null,
                            R.drawable.button_mtrl_am_alpha
                    );

            ViewUtils.setBackground(changeBackgroundButton, drawable);
        }

        userBackgroundContainer.setOnClickListener(this::onUserBackgroundChangeClick);
        // No layout pass has run during onCreate, so getMeasuredWidth is still 0 and
        // extractViewWidth takes one of its fallbacks.
        final int avatarSizeInPixels = extractViewWidth(mUserAvatarImageView);
        int backgroundSizeInPixels = extractViewWidth(mUserBackgroundImageView);

        final Uri avatarUri = userProfile.getPictureUri(avatarSizeInPixels);

        //  request half of the background view width
        backgroundSizeInPixels = Math.round(backgroundSizeInPixels / 2.0F);

        // Example: a 1080-pixel-wide background view asks for 540 pixels; a 1081-pixel one gives
        // Math.round(540.5) = 541.
        final Uri backgroundUri = userProfile.getBackgroundUri(backgroundSizeInPixels);

        loadAvatar(avatarUri);

        // The first background is loaded without blur.
        loadBackground(backgroundUri, false);

        toolbarTextView.setText(R.string.activity_title_social_settings);

        //  enable toolbar
        setSupportActionBar(toolbar);

        //  setup the colored background according to the theme
        mTintDrawableHelper.setupToolbarBackgroundFromTheme(toolbar);

        //  setup the status bar background according to the theme
        mTintDrawableHelper.setupStatusBarBackgroundFromTheme(this);

        //  tint the title text view with the toolbar colors
        toolbarTextView.setTextColor(mTintDrawableHelper.getToolbarColorStateList());

        //  do the same thing for Done action view
        mDoneActionView.setTextColor(mTintDrawableHelper.getToolbarColorStateList());

        final Drawable navigateIconDrawable =
                mTintDrawableHelper.getToolbarDrawable(R.drawable.abc_ic_ab_back_material
                );

        // The back arrow is tinted with the toolbar colors, and tapping it behaves like the system
        // back key.
        toolbar.setNavigationIcon(navigateIconDrawable);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        VersionPresenter.setVersion((TextView) findViewById(R.id.text_view_version));

        //  setup options fragments
        setOnOptionValueChangeListenerToFragments(this);

        // Sets the initial Done visibility from the loaded profile, since the watcher only fires
        // on later edits.
        updateDoneButtonState();
    }

    /**
     * Picked images come back here; the helper maps the result to a Uri, and a null Uri leaves
     * both image views unchanged.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        //  only the lower 16 bits of the request code are processed
        final int trimmedRequestCode = requestCode & 0x0000FFFF;

        if (mSettingsHelper != null) {

            final Uri imageUri =
                    mSettingsHelper.onActivityResult(this, trimmedRequestCode, resultCode, data);

            if (imageUri != null) {

                //  the lowest 4 bits hold the image type (1 = avatar, 2 = background)
                final int trimHttpsRequestCode = trimmedRequestCode & 0x0000000F;

                // Only the avatar case refreshes the Done view; a new background leaves it as it
                // was.
                switch (trimHttpsRequestCode) {

                    case 1:
                        loadAvatar(imageUri);
                        updateDoneButtonState();
                        break;

                    case 2:

                        final boolean blur = false;

                        loadBackground(imageUri, blur);
                        break;

                    default:
                        //  do nothing
                        break;
                }
            }

        } else {

            // Reached after onDestroy cleared the helper; the result is dropped with only a debug
            // log.
            Log.d(LOG_TAG, "SettingsHelper cannot be null at this point!"
            );
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {

        // Saved next to the helper's state so onCreate can rebuild the same profile, default flag
        // and follow-up intent.
        super.onSaveInstanceState(outState);

        //  save the helper settings
        mSettingsHelper.saveToBundle(outState);
        outState.putBoolean(SAVED_INSTANCE_USES_DEFAULT_PROFILE, mUsesDefaultProfile);

        if (mIntentToLaunchWhenDone != null) {

            //  save the intent as well
            outState.putParcelable(EXTRA_INTENT_TO_LAUNCH_WHEN_DONE, mIntentToLaunchWhenDone);
        }
    }

    @Override
    protected void onDestroy() {

        // Clearing the fragment listener drops the fragment's reference to this activity; nulling
        // the helper is why later callbacks check it for null.
        super.onDestroy();

        //  release a reference to this
        setOnOptionValueChangeListenerToFragments(null);

        mSettingsHelper = null;
    }

    /**
     * Falls back from the measured width to a fixed layout width (MATCH_PARENT and WRAP_CONTENT
     * are negative and skipped), then to a trial measure bounded by the screen, and finally to the
     * full screen width. Example: an unmeasured MATCH_PARENT view on a 1080x1920 screen is
     * measured AT_MOST 1080; if that still yields 0, the method returns 1080.
     */
    private int extractViewWidth(final View view) {

        int viewWidth = view.getMeasuredWidth();

        if (viewWidth < 1) {

            final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

            if (layoutParams.width > 0) {

                viewWidth = layoutParams.width;
            } else {

                final DisplayMetrics displayMetrics =
                        view.getContext().getResources().getDisplayMetrics();

                final int screenWidth = displayMetrics.widthPixels;
                final int screenHeight = displayMetrics.heightPixels;

                view.measure(
                        View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST)
                );

                viewWidth = view.getMeasuredWidth();

                //  in case in failure use the extracted screen width in pixels
                if (viewWidth < 1) {

                    viewWidth = screenWidth;
                }
            }
        }

        return viewWidth;
    }

    /**
     * A null Uri is skipped and the current image stays; HIGH priority lets the avatar be fetched
     * ahead of lower-priority requests.
     */
    private void loadAvatar(final Uri avatarUri) {

        if (avatarUri != null) {

            PicassoHttps.getInstance()
                    .load(avatarUri)
                    .priority(Picasso.Priority.HIGH)
                    .into(mUserAvatarImageViewTarget);
        }
    }

    /**
     * The transform must be added before into(), which starts the request; a null Uri leaves the
     * current background.
     */
    private void loadBackground(final Uri backgroundUri, final boolean blur) {

        if (backgroundUri != null) {

            final RequestCreator requestCreator =
                    PicassoHttps
                            .getInstance()
                            .load(backgroundUri);

            if (blur) {

                requestCreator.transform(
                        new BlurTransformation(getApplicationContext())
                );
            }

            requestCreator
                    .into(mUserBackgroundImageViewTarget);
        }
    }

    /**
     * A missing fragment is skipped; passing null detaches the listener. The cast assumes the
     * fragment with this id is an OptionsFragment.
     */
    private void setOnOptionValueChangeListenerToFragmentWithId(final int optionFragmentId,
                                                                final OptionsFragment.OnOptionValueChangeListener
                                                                        onOptionValueChangeListener) {
        final OptionsFragment optionsFragment =
                (OptionsFragment) getSupportFragmentManager().findFragmentById(
                        optionFragmentId
                );

        if (optionsFragment != null) {

            optionsFragment.setOnOptionValueChangeListener(onOptionValueChangeListener);
        }
    }

    /**
     * Only the fragment with id fragment_settings_personal is updated.
     */
    private void setOnOptionValueChangeListenerToFragments(
            final OptionsFragment.OnOptionValueChangeListener onOptionValueChangeListener) {

        setOnOptionValueChangeListenerToFragmentWithId(
                R.id.fragment_settings_personal, onOptionValueChangeListener
        );
    }

    /**
     * The helper is told first, so updateDoneButtonState reads the profile after the helper has
     * handled the change.
     */
    @Override
    public void onOptionValueChanged(final OptionsFragment fragment, final int optionId,
                                     final Object oldValue,
                                     final Object newValue) {

        mSettingsHelper.onOptionValueChanged(fragment, optionId, oldValue, newValue);
        updateDoneButtonState();
    }

    /**
     * Whatever the helper returns is passed back to the fragment unchanged.
     */
    @Override
    public boolean onOptionValueLaunchUri(final OptionsFragment fragment, final int optionId,
                                          final Uri launchUri) {

        return mSettingsHelper.onOptionValueLaunchUri(fragment, optionId, launchUri);
    }

    private void onUserAvatarClick(final View v) {

        final CharSequence title =
                getText(R.string.activity_settings_dialog_take_photo_title_add_avatar);

        //  the image type (1 = avatar) lets onActivityResult
        // know which image has been picked
        mSettingsHelper.showTakePhotoDialog(this, title,
                1
        );
    }

    private void onUserBackgroundChangeClick(final View v) {

        final CharSequence title =
                getText(R.string.activity_settings_dialog_take_photo_title_add_background);

        //  the same as for onUserAvatarClick, with the image type 2 = background
        mSettingsHelper.showTakePhotoDialog(this, title,
                2
        );
    }

    /**
     * Called after each text edit, option change and avatar pick. The Done view is shown only
     * while the social setup is complete.
     */
    protected void updateDoneButtonState() {

        final UserProfile userProfile;

        if (mSettingsHelper != null) {

            userProfile = mSettingsHelper.getUserProfile();
        } else {
            userProfile = null;
        }

        // A missing helper or profile counts as incomplete and hides Done; INVISIBLE rather than
        // GONE keeps the view's space in the toolbar.
        final boolean userProfileValid =
                userProfile != null && userProfile.isSocialSetupComplete();

        if (mDoneActionView != null) {

            mDoneActionView.setVisibility(userProfileValid ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Uploads the profile off the main thread, then finishes the activity or shows an error on it.
     * The result is typed Object because it carries the uploaded UserProfile, the Throwable that
     * stopped the upload, or null. The activity is held weakly so a running upload does not keep a
     * destroyed activity alive.
     */
    private static final class ProfileUpdateTask
            extends AsyncTask<Void, Void, Object> {

        private final WeakReference<SocialSettingsActivity> mWeakActivity;

        private final Session mSession;
        private final UserProfile mUserProfile;
        private final ProgressDialog mProgressDialog;

        private ProfileUpdateTask(final SocialSettingsActivity activity, final Session session,
                                  final UserProfile userProfile,
                                  final ProgressDialog progressDialog) {
            super();

            mWeakActivity = new WeakReference<>(activity);

            mSession = session;
            mUserProfile = userProfile;
            mProgressDialog = progressDialog;
        }

        /**
         * The result is null when there is no session or the upload returns null, and both show as
         * "Unknown error" later. The new profile is stored as the logged-in one before it is
         * returned, so it is set even if the activity is gone by onPostExecute.
         */
        @Override
        protected Object doInBackground(final Void... params) {

            Object rv = null;

            if (mSession != null) {

                try {

                    final UserProfile userProfile =
                            UserProfileSyncService.forcedUploadOfUserProfile(mUserProfile);

                    if (userProfile != null) {

                        UserProfileManager.setLoggedUserProfile(userProfile);
                        rv = userProfile;
                    }

                } catch (final Throwable t) {

                    // Catching Throwable moves any failure to the main thread as a value instead
                    // of crashing the worker thread.
                    rv = t;
                }
            }

            return rv;
        }

        /**
         * Runs on the main thread; the dismiss sits in a try because dismissing after the dialog's
         * window has gone throws, which would stop the handling below.
         */
        @Override
        protected void onPostExecute(final Object o) {

            //  dismiss progress dialog
            if (mProgressDialog != null) {

                try {

                    mProgressDialog.dismiss();
                } catch (final Throwable ignored) {
                }
            }

            if (o instanceof UserProfile) {

                final UserProfile userProfile = (UserProfile) o;

                // A cleared reference means the activity is gone; the upload stays stored but
                // nothing is shown.
                final SocialSettingsActivity activity = mWeakActivity.get();

                if (activity != null) {

                    //  the profile has been synced, return the uploaded profile as the result
                    final Intent resultIntent = new Intent();

                    // Returns the profile the upload produced, not the locally edited one.
                    resultIntent.putExtra(SocialSettingsActivity.EXTRA_USER_PROFILE_TO_EDIT, (Parcelable) userProfile);

                    activity.setResult(Activity.RESULT_OK, resultIntent);

                    if (activity.mIntentToLaunchWhenDone != null) {

                        ActivityCompat.startActivity(activity, activity.mIntentToLaunchWhenDone,
                                null
                        );
                    }

                    //  finalize current activity, the parent one should be shown after it
                    activity.finish();
                }

            } else {

                final SocialSettingsActivity activity = mWeakActivity.get();

                if (activity != null) {

                    final String errorMessage;

                    // A Throwable's own message is shown as it is.
                    if (o instanceof Throwable) {

                        errorMessage = ((Throwable) o).getMessage();
                    } else {

                        errorMessage = "Unknown error";
                    }

                    final Toast errorToast =
                            ToastUtils.makeErrorToast(activity.getApplicationContext(),
                                    errorMessage, Toast.LENGTH_LONG
                            );

                    errorToast.show();
                }
            }
        }
    }
}
