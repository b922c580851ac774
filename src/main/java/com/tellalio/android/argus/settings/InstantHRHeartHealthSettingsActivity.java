/*
 * Shows the instant-heart-rate health program settings screen and lets the user change their goal,
 * switch program or cancel the current program. On each resume it starts two profile lookups: an
 * asynchronous API fetch that updates the global logged profile, and a UserProfileRetriever. The
 * retriever reports through onRetrieved, which wires the toolbar and the three action rows, fills
 * the settings fragment and dismisses the loading dialog. Choices are kept in the
 * "IHR_Preferences" SharedPreferences, and result code 1007 is set before finishing and forwarded
 * from child activities.
 */
package com.tellalio.android.argus.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.UpdateUserProfileRequest;
import com.tellalio.android.argus.api.request.UserProfileRequest;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.authentication.UserProfileManager;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.authentication.UserProfileSources;
import com.tellalio.android.argus.fragments.OptionsFragment;
import com.tellalio.android.argus.goals.GoalsActivity;
import com.tellalio.android.argus.heartrate_setup.InstantHeartRateSetUpActivity;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.TintDrawableHelper;
import com.tellalio.android.argus.utils.ToastUtils;
import com.tellalio.android.argus.utils.exceptions.ExceptionHandlerResolver;
import com.tellalio.android.argus.view.CenteredCustomFontView;

/**
 * Acts as listener for option changes in the settings fragment and for the profile retriever's
 * result.
 */
public class InstantHRHeartHealthSettingsActivity extends AppCompatActivity implements OptionsFragment.OnOptionValueChangeListener, UserProfileRetriever.UserRetrieveListener {

    /**
     * Log tag.
     */
    private static final String LOG_TAG = InstantHRHeartHealthSettingsActivity.class.getSimpleName();
    /**
     * Name of the SharedPreferences file opened in onCreate with mode 0, the value of
     * Context.MODE_PRIVATE.
     */
    public static final String PREF = "IHR_Preferences";
    /**
     * Written false when the user confirms cancelling the program.
     */
    public static final String PREF_SELECTED_PROGRAM = "mSelectedProgram";
    /**
     * Holds the toggle value copied from option 71 in onOptionValueChanged.
     */
    public static final String PREF_SHOW_HEART_HEALTH_CIRCLES = "mShowHeartHealthCircles";
    /**
     * Written true together with PREF_SELECTED_PROGRAM=false when the program is cancelled.
     */
    public static final String PREF_CANCELLED_PROGRAM = "mCancelledProgram";
    /**
     * Written true just before GoalsActivity is started from the change-goal dialog.
     */
    public static final String PREF_CHANGE_GOAL = "mChangeGoal";

    /**
     * Saved-state key telling whether the {@link UserProfileRetriever} used the default profile.
     */
    private static final String SAVED_INSTANCE_USES_DEFAULT_PROFILE = "DefaultUserProfileUsed";

    /**
     * Created and shown in onCreate and dismissed only in onRetrieved, so it covers the screen
     * until a profile arrives.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Set by both the API callback and onRetrieved; showDialog reads its health program, so the
     * dialogs depend on one of them having run.
     */
    private UserProfile mUserProfile;

    /**
     * Built anew on every onResume and nulled in onDestroy.
     */
    private UserProfileRetriever mUserProfileRetriever;
    /**
     * Assigned in populateSettingsList and lazily in onRetrieved; the same-named local in onCreate
     * does not set this field.
     */
    TintDrawableHelper tintDrawableHelper;
    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heartrate_healthprogram_settings);
        mSettingsHelper = new SettingsHelper(this);
        // Passed to UpdateUserProfileRequest when a cancelled program is sent to the API.
        session = SessionController.getDefaultSession();
        intent = new Intent();
        prefs = this.getSharedPreferences(
                PREF, 0);
        // Indeterminate and not cancelable, so the user cannot dismiss it; it stays until
        // onRetrieved runs.
        mProgressDialog = ProgressDialog.show(this, null, getString(R.string.loading), true, false);
        mProgressDialog.show();

        TintDrawableHelper tintDrawableHelper = new TintDrawableHelper(this);
        // The done action is only made visible here; its click handler is attached later in
        // onRetrieved.
        CenteredCustomFontView doneActionView = (CenteredCustomFontView) findViewById(R.id.toolbar_done);
        if (doneActionView != null) {
            doneActionView.setVisibility(View.VISIBLE);
            doneActionView.setTextColor(tintDrawableHelper.getToolbarColorStateList());
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);
        tintDrawableHelper.setupToolbarBackgroundFromTheme(toolbar);
        tintDrawableHelper.setupStatusBarBackgroundFromTheme(this);
        TextView titleTextView = (TextView) findViewById(R.id.toolbar_text_view_title);
        titleTextView.setTextColor(tintDrawableHelper.getToolbarColorStateList());
        Drawable drawable = tintDrawableHelper.getToolbarDrawable(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationIcon(drawable);
        // The toolbar's back arrow goes through the same path as the system back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the retriever's profile under the same key that onResume passes to
        // UserProfileSources.from for the launching intent, plus a flag for whether the default
        // profile was used.
        mUserProfileRetriever.saveTo(
                outState, "SubSettingsActivity:UserProfile", SAVED_INSTANCE_USES_DEFAULT_PROFILE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the listener that onResume attached to the general settings fragment.
        setOnOptionValueChangeListenerToFragments(null);
        mSettingsHelper = null;
        mUserProfileRetriever = null;
    }

    private SettingsHelper mSettingsHelper;
    private Session session;
    Intent intent;

    @Override
    protected void onResume() {
        super.onResume();

        // Runs alongside the retriever started below; the two finish in no fixed order, and this
        // callback alone updates the global logged profile from the server.
        API.getInstance().asyncCallRequest(new UserProfileRequest(), new API.OnAPIAsyncResponse<UserProfile>() {

            @Override
            public void onAPIRequestSuccess(APIRequest<UserProfile> request, UserProfile response) {
                if(response != null) {
                    UserProfileManager.setLoggedUserProfile(response);

                    // The helper is null only after onDestroy, so a response arriving late gets a
                    // fresh helper instead of a NullPointerException.
                    if (mSettingsHelper == null) {
                        mSettingsHelper = new SettingsHelper(InstantHRHeartHealthSettingsActivity.this);
                    }
                    mSettingsHelper.setUserProfile(response);

                    mUserProfile = response;
                } else{
                    // A successful call with no body is reported to the user and leaves
                    // mUserProfile unchanged.
                    ToastUtils.makeInfoToast(InstantHRHeartHealthSettingsActivity.this, "Could not load user profile!", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onAPIRequestFailure(APIRequest<UserProfile> request, APIException error) {
                Log.w(LOG_TAG, "Error while attempting to fetch user profile from the API", error);
                // Failures are logged and then handed to the shared resolver with no extra
                // handler.
                ExceptionHandlerResolver.resolveApiFailure(InstantHRHeartHealthSettingsActivity.this, request, error, null);
            }
        });

        // The retriever is given three sources (the intent extra, then the logged and not-logged
        // profiles) and reports its result through onRetrieved.
        mUserProfileRetriever = new UserProfileRetriever(mSettingsHelper);
        mUserProfileRetriever.setRetrieveListener(this);
        mUserProfileRetriever.retrieve(
                UserProfileSources.from(getIntent(), "SubSettingsActivity:UserProfile"),
                UserProfileSources.LOGGED,
                UserProfileSources.NOT_LOGGED);
        // Attached on every resume and cleared in onDestroy.
        setOnOptionValueChangeListenerToFragments(this);

    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    /**
     * Called from onRetrieved once a profile exists; it adds the heart health circles option only
     * if the general fragment is in the layout.
     */
    private void populateSettingsList() {


        SettingsFragment generalSettings = (SettingsFragment)findFragmentById(R.id.fragment_settings_general);
        if (generalSettings != null) {
            mSettingsHelper.addHeartHealthCircles(generalSettings);
        }

        tintDrawableHelper = new TintDrawableHelper(this);

    }

    /**
     * Does nothing if no fragment with that id exists.
     */
    private void setOnOptionValueChangeListenerToFragmentWithId(int optionFragmentId, OptionsFragment.OnOptionValueChangeListener listener) {
        OptionsFragment optionsFragment = findFragmentById(optionFragmentId);
        if(optionsFragment != null) {
            optionsFragment.setOnOptionValueChangeListener(listener);
        }
    }

    /**
     * Only the general settings fragment is wired to the listener.
     */
    private void setOnOptionValueChangeListenerToFragments(OptionsFragment.OnOptionValueChangeListener listener) {
        setOnOptionValueChangeListenerToFragmentWithId(R.id.fragment_settings_general, listener);
    }

    @Override
    public void onOptionValueChanged(OptionsFragment fragment, int optionId, Object from, Object to) {
        // The helper handles every change first; the switch then persists the options this screen
        // keeps in its own preferences.
        mSettingsHelper.onOptionValueChanged(fragment, optionId, from, to);
        switch (optionId){

            // "show heart health circles" option
            case 71:
                // The cast unboxes, so this relies on the new value being a non-null Boolean.
                prefs.edit().putBoolean(PREF_SHOW_HEART_HEALTH_CIRCLES, (boolean)to).apply();
                break;
            default:
                break;

        }
    }

    /**
     * Returns false for every option and launches nothing itself.
     */
    @Override
    public boolean onOptionValueLaunchUri(OptionsFragment fragment, int optionId, Uri launchUri) {

        return false;
    }

    /**
     * The unchecked cast takes its type from the caller's target, so a fragment of another type
     * fails with ClassCastException at the assignment; a missing fragment yields null.
     */
    private <T extends Fragment> T findFragmentById(int fragmentId) {
        //noinspection unchecked
        return (T)getSupportFragmentManager().findFragmentById(fragmentId);
    }

    @Override
    public void onRetrieved(@NonNull UserProfile profile) {
        // Skipped entirely when the activity is gone or finishing, in which case the loading
        // dialog is not dismissed here either.
        if (!ContextUtils.isGoneOrFinishing(this)) {
            if (tintDrawableHelper == null) {
                tintDrawableHelper = new TintDrawableHelper(this);
            }
            mUserProfile = profile;
            CenteredCustomFontView doneActionView = (CenteredCustomFontView) findViewById(R.id.toolbar_done);
            // Finishing through done sets no result, so the caller receives the default
            // RESULT_CANCELED.
            doneActionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            View setupChangeGoalAction = findViewById(R.id.action_setup_change_goal);
            if (setupChangeGoalAction != null) {
                setupChangeGoalAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Codes passed to showDialog: "0" change goal, "1" change program, "2"
                        // cancel program.
                        showDialog("0");
                    }
                });

                ImageButton goToUri = (ImageButton) setupChangeGoalAction
                        .findViewById(R.id.image_button_go_to_change_goal);
                if (goToUri != null) {
                    // All three rows get the same tinted go-to drawable.
                    Drawable drawable = tintDrawableHelper.getControlDrawable(null, null, null, R.drawable.button_go_to_mtrl_am_alpha);
                    goToUri.setImageDrawable(drawable);
                }
            }
                View setupChangeProgramAction = findViewById(R.id.action_setup_change_program);
                if (setupChangeProgramAction != null) {
                    setupChangeProgramAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDialog("1");
                        }
                    });

                    ImageButton goToUri = (ImageButton) setupChangeProgramAction
                            .findViewById(R.id.image_button_go_to_change_program);
                    if (goToUri != null) {
                        Drawable drawable = tintDrawableHelper.getControlDrawable(null, null, null, R.drawable.button_go_to_mtrl_am_alpha);
                        goToUri.setImageDrawable(drawable);
                    }
                }

                View setupCancelProgramAction = findViewById(R.id.action_setup_cancel_program);

                if (setupCancelProgramAction != null) {
                    setupCancelProgramAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDialog("2");
                        }
                    });
                    ImageButton goToUri = (ImageButton) setupCancelProgramAction
                            .findViewById(R.id.image_button_go_to_cancel_program);
                    if (goToUri != null) {
                        Drawable drawable = tintDrawableHelper.getControlDrawable(null, null, null, R.drawable.button_go_to_mtrl_am_alpha);
                        goToUri.setImageDrawable(drawable);
                    }
                }

                // The settings list is filled before the loading dialog is removed, so the user
                // never sees the list half built.
                populateSettingsList();

                mProgressDialog.dismiss();
            }
        }

    /**
     * The string code selects the dialog. For "0" and "1" the "2" checks short-circuit before
     * reading mUserProfile. For "2" a non-empty health program gives the cancel dialog, while null
     * or "" returns without showing anything: for example, code "2" with a health program of ""
     * ends at the return.
     */
    private void showDialog(final String changeProgram) {
        if (!ContextUtils.isGoneOrFinishing(this)) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            if (changeProgram.equalsIgnoreCase("0")) {
                alertDialogBuilder.setTitle("Change Goal");
                alertDialogBuilder.setMessage("Are you sure you want to change your goal?");
            }
            if (changeProgram.equalsIgnoreCase("1")) {
                alertDialogBuilder.setTitle(R.string.change_plans_title);
                alertDialogBuilder.setMessage(R.string.change_health_program);

            } else if (changeProgram.equalsIgnoreCase("2") && mUserProfile.getHealthProgram() != null
                    && !mUserProfile.getHealthProgram().equalsIgnoreCase("")){
                alertDialogBuilder.setTitle(R.string.cancel_plan_title);
                alertDialogBuilder.setMessage(R.string.cancel_health_program);

        }
        else if (changeProgram.equalsIgnoreCase("2") && (mUserProfile.getHealthProgram() == null || mUserProfile.getHealthProgram().
                    equalsIgnoreCase(""))){
            return;
        }
            // No only closes the dialog; nothing is saved.
            alertDialogBuilder.setNegativeButton(getString(R.string.action_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            alertDialogBuilder.setPositiveButton(getString(R.string.action_yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (changeProgram.equalsIgnoreCase("0")) {
                                // The flag is stored before GoalsActivity starts, then this screen
                                // finishes with 1007.
                                prefs.edit().putBoolean(PREF_CHANGE_GOAL, true).apply();
                                GoalsActivity.start(InstantHRHeartHealthSettingsActivity.this);

                                setResult(1007);
                                finish();
                            }
                            if (changeProgram.equalsIgnoreCase("1")) {
                                Intent intent = new Intent(InstantHRHeartHealthSettingsActivity.this, InstantHeartRateSetUpActivity.class);
                                // The child's result comes back through onActivityResult, which
                                // checks only the result code.
                                startActivityForResult(intent, 1007);
                            }
                            else if (changeProgram.equalsIgnoreCase("2")) {
                                // The program is cleared in preferences, in the local profile, in
                                // the helper and in the global logged profile before any sync
                                // starts.
                                prefs.edit().putBoolean(PREF_SELECTED_PROGRAM, false).apply();
                                prefs.edit().putBoolean(PREF_CANCELLED_PROGRAM, true).apply();
                                mUserProfile.setHealthProgram("");
                                mSettingsHelper.setUserProfile(mUserProfile);
                                UserProfileManager.setLoggedUserProfile(mUserProfile);

                                // Reuses the intent field to start the sync service with
                                // Action=Update, in addition to the direct API update below.
                                intent = new Intent(ApplicationContextProvider.getApplicationContext(), UserProfileSyncService.class);
                                intent.putExtra("Action", "Update");
                                ApplicationContextProvider.getApplicationContext().startService(intent);

                                UpdateUserProfileRequest updateUserProfileRequest = new UpdateUserProfileRequest(session, mUserProfile);
                                // An asynchronous request, so it stays off the main thread. A
                                // failure is only logged, and the activity still finishes with 1007.
                                API.getInstance().asyncCallRequest(updateUserProfileRequest, new API.OnAPIAsyncResponse<UserProfile>() {

                                    @Override
                                    public void onAPIRequestSuccess(APIRequest<UserProfile> request, UserProfile userProfile) {
                                        Log.i(LOG_TAG, "userprofile: " + userProfile);
                                    }

                                    @Override
                                    public void onAPIRequestFailure(APIRequest<UserProfile> request, APIException ex) {
                                        Log.e(LOG_TAG, "APIEXception: " + ex.getMessage(), ex);
                                    }
                                });

                                // Finishes straight away without waiting for the update request to
                                // complete.
                                setResult(1007);
                                finish();
                            }
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Any child finishing with 1007 makes this screen pass 1007 on and finish too. For
        // example, the setup activity returns 1007, this sets 1007 and closes, and its own caller
        // sees 1007.
        if(resultCode == 1007){
            setResult(resultCode);
            finish();
        }
    }
    }
