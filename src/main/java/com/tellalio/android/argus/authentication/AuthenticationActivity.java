/*
 * Runs the login and registration screen, which offers email forms, Facebook, Google and a
 * one-time code handed back by a companion activity. onCreate reads the launch extras and binds
 * the check-ins sync service. It then builds the Google client and wires the tabs, animations and
 * keyboard watcher, and it may launch a same-signature bridge activity that returns that code. The
 * Facebook, Google and code paths each install a callback on the shared SignInHandler, show a
 * progress dialog and call performSignIn; success calls finishSignIn and failure only dismisses
 * the dialog. The form fragments report through listener callbacks, and a sign-up success merges
 * the locally retrieved profile into the new account before it is saved and uploaded.
 */
package com.tellalio.android.argus.authentication;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;
import android.widget.ViewSwitcher;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tellalio.android.argus.FirstTimeLaunchController;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.TellalioSignRequest;
import com.tellalio.android.argus.api.request.FacebookSignRequest;
import com.tellalio.android.argus.api.request.GooglePlusSignRequest;
import com.tellalio.android.argus.api.request.UpdateUserProfileRequest;
import com.tellalio.android.argus.check_ins.CheckInsCursor;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncServiceBinder;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.main_menu.MainActivity;
import com.tellalio.android.argus.referrals.ReferralsManager;
import com.tellalio.android.argus.secret_settings.SecretSettingsActivity;
import com.tellalio.android.argus.settings.SettingsHelper;
import com.tellalio.android.argus.settings.UserProfileSyncService;
import com.tellalio.android.argus.utils.AZB;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.KeyboardUtils;
import com.tellalio.android.argus.utils.KeyboardWatcher;
import com.tellalio.android.argus.utils.KeyguardUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.utils.TintDrawableHelper;
import com.tellalio.android.argus.utils.ToastUtils;
import com.tellalio.android.argus.utils.ViewUtils;
import com.tellalio.android.argus.utils.WindowUtils;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;

import hell.layouts.CheckablesGroup;
import hell.views.Checkable;

import io.branch.referral.BranchError;

import java.util.Arrays;
import java.util.HashMap;

import junit.framework.Assert;

import org.json.JSONObject;

/**
 * Implements the form fragments' listeners, the tab group's check listener, the Google client
 * callbacks and the profile retriever's listener, so this one activity receives all of those
 * events.
 */
public class AuthenticationActivity
		extends AppCompatActivity
		implements SignInFragment.Listener, SignUpFragment.Listener,
		CheckablesGroup.OnItemCheckedChangeListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, UserProfileRetriever.UserRetrieveListener {




	/**
	 * Set from the SHOW_DIALOG extra by readIntentParams and by handleIntent on a new intent. It
	 * is only read in onCreate, where true launches the bridge activity.
	 */
	boolean showDialog = false;
	/**
	 * Preference key set to true in the PREF file each time showSignupDialog actually shows its
	 * dialog.
	 */
	public static final String PREF_PROGRAM_DIALOG = "mProgramDialog";

	/**
	 * Name of the private SharedPreferences file opened in onCreate.
	 */
	public static final String PREF = "IHR_Preferences";
	private static String SHOW_DIALOG = "ShowDialog";
	/**
	 * Extra naming the launch source; onCreate compares it case-insensitively with "IHR" and
	 * "IHR-CM" to decide whether to launch the bridge activity.
	 */
	private static String LAUNCHED_FROM = "LaunchedFrom";
	private static String IHR = "IHR";
	/**
	 * When this extra is present and ALLOW_SKIP is true, the skip button opens a confirmation
	 * dialog instead of leaving, and the description text switches to the program wording.
	 */
	public static final String INTENT_EXTRA_ON_BOARDING = "AuthenticationActivity:OnBoarding";
	public static final String INTENT_EXTRA_ALLOW_SKIP = "AuthenticationActivity:AllowSkip";

	private SharedPreferences prefs;

	/**
	 * Used only to build the intent that binds CheckInsSyncService.
	 */
	private Context mApplicationContext;
	private ServiceConnection mServiceConnection;
	/**
	 * Cleared to null in onServiceDisconnected.
	 */
	private CheckInsSyncService mCheckInsSyncService;

	/**
	 * The mere presence of these extras, whatever their value, preselects the sign-in tab or the
	 * sign-up form at the end of onCreate.
	 */
	private static final String SELECT_LOGIN_FORM = "selectLoginForm";
	private static final String SELECT_REGISTER_FORM = "selectRegisterForm";

	/**
	 * Both values are in milliseconds: each slide-in and the late toolbar fade last 500 ms.
	 */
	private static final long POST_SPLASH_SCREEN_ANIMATION_DURATION = 500;
	/**
	 * Wait after onCreate before the enter animation starts.
	 */
	private static final long SPLASH_SCREEN_DELAY = 500;

	/**
	 * Newsletter settings read from AZB in displayHealthlineNewletterView. A key missing from the
	 * map leaves the earlier value in place, so the values start as null and false and survive
	 * across resumes.
	 */
	private String healthlinetextfromAZB;
	private boolean defaultCheckBox;
	private boolean showEnrollmentToggle;
	/**
	 * Set by readIntentParams and consumed by setupForm.
	 */
	private boolean selectLoginOnStart;
	private boolean selectRegisterOnStart;

	/**
	 * Passed to finishSignIn by the Facebook, Google and sign-up paths.
	 */
	private boolean showOverlay;

	/**
	 * Guard that keeps onCheckedChanged from reacting to its own changes while it updates the
	 * tabs.
	 */
	private boolean mIgnorePageChange;

	/**
	 * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String SAVED_INSTANCE_SIGN_UP_DUMMY_VIEW_SWITCHER_INDEX = "SIGN UP DUMMY VIEW SWITCHER INDEX";
	private static final String SAVED_INSTANCE_INCLUDE_FACEBOOK_LOGIN_STATUS_CALLBACK = "INCLUDE LOGIN STATUS CALLBACK";
	private static final String SAVED_INSTANCE_WAITS_FOR_RESPONSE = "WAITS FOR RESPONSE";

	/**
	 * Read permissions requested on every Facebook login started by onSignInWithFacebook.
	 */
	private static final String[] FACEBOOK_PERMISSIONS;
	private static final String LOG_TAG = "AuthenticationActivity";

	/**
	 * Request codes that onActivityResult uses to route results. RC_SIGN_IN covers the Google
	 * account picker and error resolution, RC_SIGN_IN_TOKEN covers the bridge activity, and
	 * RC_GOOGLE_TOKEN_CONSENT covers the consent screen shown after a
	 * UserRecoverableAuthException.
	 */
	private static final int RC_SIGN_IN = 0;
	private static final int RC_SIGN_IN_TOKEN = 1002;
	private static final int RC_GOOGLE_TOKEN_CONSENT = 1003;

	static {
		FACEBOOK_PERMISSIONS = new String[]{"email",
				"public_profile", "user_about_me"};
	}
	/**
	 * Counts taps on the title view. It resets after two seconds without a tap, and the seventh
	 * tap opens the secret settings.
	 */
	private int mHiddenSettingsClickCounter = 0;
	private String launchedFrom = "";
	//Sign-in section
	private static final String SAVED_INSTANCE_GOOGLE_PROGRESS = "sign_in_progress";
	/**
	 * Google sign-in progress. DEFAULT is idle. SIGN_IN means the user asked to sign in, so
	 * connection errors are resolved right away. IN_PROGRESS means a resolution intent is running,
	 * so new errors are not stored.
	 */
	private static final int STATE_DEFAULT = 0;
	private static final int STATE_SIGN_IN = 1;
	private static final int STATE_IN_PROGRESS = 2;

	/**
	 * Form without a bundle. It must not be given TOKEN_CODE or REFERRER_ID, which read from the
	 * bundle.
	 */
	public static void start(Context context, Params... params) {
		start(context, null, params);
	}

	/**
	 * Turns each Params value into an extra or a flag. For example, start(ctx, b, NEW_TASK,
	 * TOKEN_CODE) adds FLAG_ACTIVITY_NEW_TASK and copies b's "code" into TOKEN_CODE, which
	 * onCreate then uses to sign in.
	 */
	public static void start(Context context, Bundle bundle, Params... params) {
		Intent intent = new Intent(context, AuthenticationActivity.class);

		if (contains(params, Params.ALLOW_SKIP)) {
			intent.putExtra(INTENT_EXTRA_ALLOW_SKIP, true);
		}
		if (contains(params, Params.NEW_TASK)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		if (contains(params, Params.NO_ANIMATION)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		}
		if (contains(params, Params.ON_BOARDING)) {
			intent.putExtra(INTENT_EXTRA_ON_BOARDING, true);
		}
		if (contains(params, Params.TOKEN_CODE)) {
			intent.putExtra("TOKEN_CODE", bundle.getString("code"));
		}

		if (contains(params, Params.REFERRER_ID)) {
			intent.putExtra("user_id", bundle.getString("user_id"));
		}
		if (contains(params, Params.SHOW_OVERLAY)) {
			intent.putExtra("SHOW_OVERLAY", true);
		}
		if (contains(params, Params.SELECT_LOGIN_FORM)) {
			intent.putExtra(SELECT_LOGIN_FORM, true);
		}
		if (contains(params, Params.SELECT_REGISTER_FORM)) {
			intent.putExtra(SELECT_REGISTER_FORM, true);
		}

		// APP_COMPAT started from an Activity goes through ActivityCompat, which passes the bundle
		// as activity options. Every other case uses plain startActivity, and the bundle is used
		// only for the copied strings.
		if (contains(params, Params.APP_COMPAT) && context instanceof  Activity) {
			ActivityCompat.startActivity((Activity)context,intent,bundle);
		} else {
			context.startActivity(intent);
		}
	}

	/**
	 * Linear scan with equals that stops at the first match; empty varargs give false.
	 */
	private static <T> boolean contains(T[] values, T value) {
		boolean result = false;
		for (T val : values) {
			if (val.equals(value)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Records the profile as the logged user, then starts UserProfileSyncService with Action
	 * "Update" to push it.
	 */
	private static void updateUserProfile(final UserProfile userProfile) {
		UserProfileManager.setLoggedUserProfile(userProfile);
		Context context = ApplicationContextProvider.getApplicationContext();
		Intent intent = new Intent(context, UserProfileSyncService.class);
		intent.putExtra("Action", "Update");
		ApplicationContextProvider.getApplicationContext().startService(intent);
	}

	/**
	 * Keyguard window flags are added only while the window is attached and cleared on detach.
	 */
	@Override public void onAttachedToWindow() {
		super.onAttachedToWindow();
		WindowUtils.addKeyguardFlags(getWindow());
	}

	@Override public void onDetachedFromWindow() {
		WindowUtils.clearKeyguardFlags(getWindow());
		super.onDetachedFromWindow();
	}

	/**
	 * Only refreshes showDialog. onCreate does not run again, so a new intent does not launch the
	 * bridge activity by itself.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		if (intent != null && intent.hasExtra(SHOW_DIALOG)) {
			showDialog = intent.getBooleanExtra(SHOW_DIALOG, false);
		}
	}

	/**
	 * The Facebook token saved by the first registered callback. It decides which login branch
	 * runs and whether onActivityResult re-enables the Facebook button.
	 */
	private CallbackManager callbackManager;
	private AccessToken accessToken;
	/**
	 * Filled by onRetrieved. onSignUpSuccess copies its non-null fields into the new account.
	 */
	private UserProfile mUserProfile;
	/**
	 * Saved and restored with the instance state; onCreate reads it back and the Facebook button
	 * sets it.
	 */
	private boolean mIncludeLoginStatusCallback;
	/**
	 * Child of the sign-up switcher: 0 is the welcome button and 1 is the email form.
	 */
	private int mSignUpDummyViewSwitcherIndex;
	/**
	 * Bound by ButterKnife in onCreate and null before that. Tab i of this group selects child i
	 * of the animator below, as onCreate asserts.
	 */
	@BindView(R.id.checkables_group_authentication_tabs)
	protected CheckablesGroup mAuthenticationTabsController;
	@BindView(R.id.view_animator_authentication_tabs)
	protected ViewAnimator mAuthenticationTabsViewAnimator;
	@BindView(R.id.view_switcher_sign_up)
	protected ViewSwitcher mSignUpDummyViewSwitcher;
	@BindView(R.id.container_authentication)
	protected ViewGroup mSlideInContainer;
	@BindView(R.id.container_welcome)
	protected ViewGroup containerWelcome;
	@BindView(R.id.container_sign_in_with_facebook)
	protected ViewGroup mContainerSignInWithFacebook;
	@BindView(R.id.root_view_authentication)
	protected ViewGroup mRootView;
	@BindView(R.id.toolbar_main)
	protected Toolbar toolbar;
	@BindView(R.id.healthlineView)
	protected ViewGroup healthLineView;
	// the textview, asks user to sign up for healthLine articles
	@BindView(R.id.action_show_healthline_newsletter)
	protected TextView healthlineText;
	@BindView(R.id.checkbox)
	protected CheckBox checkbox;

	/**
	 * Nullable because a layout may lack this view; when present it hosts the hidden settings tap
	 * counter.
	 */
	@BindView(R.id.activity_authentication_app_textview)
	@Nullable
	protected View mArgusTextview;

	private boolean mAllowSkip;
	private Intent intent;
	/**
	 * Main-looper handler that only carries the tap-counter reset, so
	 * removeCallbacksAndMessages(null) can cancel every pending reset.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean isKeyboardVisible = false;
	private Runnable mHiddenSettingsResetClickCounterRunnable = () -> mHiddenSettingsClickCounter = 0;
	private  ToolbarAnimator toolbarAnimator;
	private KeyboardWatcher.SoftKeyboardToggleListener keyboardListener;

	@Override protected void onCreate(Bundle savedInstanceState) {
		// Extras are read and the Facebook callback is registered before super.onCreate, so the
		// launch flags are set before any later step reads them.
		readIntentParams();
		registerFacebookCallbackManager();
		super.onCreate(savedInstanceState);
		mSignInHandler = new SignInHandler();
		mIncludeLoginStatusCallback = (savedInstanceState != null) && savedInstanceState.getBoolean(
				SAVED_INSTANCE_INCLUDE_FACEBOOK_LOGIN_STATUS_CALLBACK, false);

		intent = getIntent();

		// Saved state wins over the intent, so recreation keeps the skip setting. On a fresh start
		// both the extra must be present and its value true.
		mAllowSkip = savedInstanceState != null ?
				savedInstanceState.getBoolean(INTENT_EXTRA_ALLOW_SKIP, false) : intent != null && intent.hasExtra(INTENT_EXTRA_ALLOW_SKIP) && intent.getBooleanExtra(INTENT_EXTRA_ALLOW_SKIP, false);

		// Binding happens before the layout exists. The connection callback runs later and looks
		// up the description view, which is there by then.
		setupServiceConnection();


		if (savedInstanceState != null) {
			mSignInProgress = savedInstanceState.getInt(SAVED_INSTANCE_GOOGLE_PROGRESS, STATE_DEFAULT);
		}

		// The bound view fields are valid only after these two calls, so no view work may move
		// above them.
		setContentView(R.layout.activity_authentication);
		ButterKnife.bind(this);

		getWindow().setBackgroundDrawableResource(R.drawable.activity_authentication_background);
		TintDrawableHelper tintDrawableHelper = new TintDrawableHelper(this);
		toolbarAnimator = new ToolbarAnimator(toolbar, mAllowSkip);
		// setupSkipButton sets the toolbar's visibility from mAllowSkip, and setupThemeColors then
		// overrides it. On a fresh start the toolbar ends up GONE until the enter animation shows
		// it.
		setupSkipButton(tintDrawableHelper);
		setupThemeColors(savedInstanceState, tintDrawableHelper);
		prefs = getSharedPreferences(PREF, Context.MODE_PRIVATE);
		initializeGoogleClient();

		//region Saved instance state
		mSignUpDummyViewSwitcherIndex = (savedInstanceState != null) ? savedInstanceState
				.getInt(SAVED_INSTANCE_SIGN_UP_DUMMY_VIEW_SWITCHER_INDEX, 0) : 0;
		//endregion

		//region UI
		final View dummySignUpAction = findViewById(R.id.action_sign_up_dummy);
		final ScrollView scrollViewWelcome = (ScrollView) findViewById(R.id.scroll_view_welcome);
		//endregion

		showArgusIcon();
		setupGoogleSignIn();
		setupDeveloperExtras();
		// If the tab count and animator child count differ, index-based tab switching would point
		// at the wrong page, so this fails fast.
		Assert.assertTrue("Checkables group child count and animator child count must be equal!",
				mAuthenticationTabsViewAnimator.getChildCount() == mAuthenticationTabsController
						.getCheckableCount());
		setupFacebookSigninButton();
		if (dummySignUpAction != null) {
			dummySignUpAction.setOnClickListener(v -> showSignupView());
		}
		setupCheckableTabs();
		// On a fresh start the container stays GONE until the enter animation reveals it. On
		// recreation it shows at once, because no animation runs.
		mSlideInContainer.setVisibility(savedInstanceState == null ? View.GONE : View.VISIBLE);

		// Restores the welcome or form child and then recomputes the Facebook container visibility
		// for that child.
		if (mSignUpDummyViewSwitcher != null) {
			mSignUpDummyViewSwitcher.setDisplayedChild(mSignUpDummyViewSwitcherIndex);
			refreshFacebookContainerVisibility();
		}
		setupWelcomeAnimations(scrollViewWelcome);

		mAuthenticationTabsController.setOnItemCheckedChangeListener(this);
		// A restored waiting state disables the root view again; only a fresh start plays the
		// enter animation.
		if (savedInstanceState != null) {
			//noinspection ConstantConditions
			setWaitsForResponse(savedInstanceState.getBoolean(SAVED_INSTANCE_WAITS_FOR_RESPONSE, false));
		} else {
			showEnterAnimation();
		}

		// Launches the bridge activity for a result when showDialog is set, when launched from
		// "IHR", or when MainActivity.referrerValue is non-empty. The referrer is then emptied, so
		// it triggers only once.
		if (showDialog || launchedFrom.equalsIgnoreCase(IHR) ||
				(MainActivity.referrerValue != null && MainActivity.referrerValue.length() > 0)) {
			PackageManager packageManager = getPackageManager();
			// Local intent that shadows the field; the field is still the launch intent checked
			// below.
			Intent intent = new Intent(BRIDGE_ACTIVITY_INTENT);
			ComponentName bridgeActivity = findBridgeActivity(packageManager, intent);
			if (bridgeActivity != null) {
				intent.setComponent(bridgeActivity);
				startActivityForResult(intent, RC_SIGN_IN_TOKEN);
			} else {
				Log.d(LOG_TAG, "No Intent available to handle action");
			}
			if(MainActivity.referrerValue != null && MainActivity.referrerValue.length() > 0){
				MainActivity.referrerValue = "";
			}
		}
		// Same launch for the "IHR-CM" source, with a formatted message added under MESSAGE_KEY.
		if(launchedFrom.equalsIgnoreCase("IHR-CM")){
			PackageManager packageManager = getPackageManager();
			Intent intent = new Intent(BRIDGE_ACTIVITY_INTENT);
			intent.putExtra(MESSAGE_KEY, getString(R.string.ihr_cm_deeplink_text,getString(R.string.app_name)));
			ComponentName bridgeActivity = findBridgeActivity(packageManager, intent);
			if (bridgeActivity != null) {
				intent.setComponent(bridgeActivity);
				startActivityForResult(intent, RC_SIGN_IN_TOKEN);
			} else {
				Log.d(LOG_TAG, "No Intent available to handle action");
			}
		}

		// A code passed through start() with TOKEN_CODE signs in at once, without the bridge round
		// trip.
		if (this.intent != null && this.intent.hasExtra("TOKEN_CODE")) {

			signInIntoArgusUsingTellalioToken(this.intent.getStringExtra("TOKEN_CODE"));
		}
		setupKeyboardWatcher();

		// The retriever tries the sources in order: saved state, launch intent, logged profile,
		// not-logged profile. onRetrieved stores the result that sign-up success later merges.
		mSettingsHelper = new SettingsHelper(this);
		mUserProfileRetriever = new UserProfileRetriever(mSettingsHelper);
		mUserProfileRetriever.setRetrieveListener(this);
		mUserProfileRetriever.retrieve(
				UserProfileSources.from(savedInstanceState,
						"SubSettingsActivity:UserProfile"),
				UserProfileSources.from(getIntent(),
						"SubSettingsActivity:UserProfile"),
				UserProfileSources.LOGGED, UserProfileSources.NOT_LOGGED);

		// Runs last, after the tab listener is set, so checking the sign-in tab goes through
		// onCheckedChanged.
		setupForm();
	}

	/**
	 * Returns the first resolving activity whose package is signed with this app's signature, or
	 * null when none matches, in which case the caller only logs.
	 */
	@Nullable
	private ComponentName findBridgeActivity(PackageManager packageManager, Intent intent) {
		for (ResolveInfo info : packageManager.queryIntentActivities(intent, 0)) {
			String packageName = info.activityInfo.packageName;
			if (packageManager.checkSignatures(getPackageName(), packageName) == PackageManager.SIGNATURE_MATCH) {
				return new ComponentName(packageName, info.activityInfo.name);
			}
		}
		return null;
	}

	/**
	 * If both flags are set, the sign-in tab is checked first and the sign-up form is then shown.
	 */
	private void setupForm() {
		if (selectLoginOnStart) {
			showSignInView();
		}
		if (selectRegisterOnStart) {
			showSignupView();
		}
	}

	/**
	 * After SPLASH_SCREEN_DELAY it hides the container (and the toolbar when skip is allowed) and
	 * starts their slide-ins. A second post 100 ms later forces them visible in case the animation
	 * has not done so.
	 */
	private void showEnterAnimation() {
		mRootView.postDelayed(() -> {
			if(toolbar != null && mAllowSkip) {
				toolbar.setVisibility(View.INVISIBLE);
			}
			mSlideInContainer.setVisibility(View.INVISIBLE);
			mRootView.postDelayed(() -> {
				if (toolbar != null && mAllowSkip && toolbar.getVisibility() != View.VISIBLE) {
					toolbar.setVisibility(View.VISIBLE);
				}
				if (mSlideInContainer.getVisibility() != View.VISIBLE) {
					mSlideInContainer.setVisibility(View.VISIBLE);
				}
					}, 100);

			showSlideInContainer();
			if (toolbar != null && mAllowSkip) {
				// Moves the toolbar from one parent height above its place down to rest over 500
				// ms; fillBefore holds the start position until it runs.
				final TranslateAnimation toolbarAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_PARENT, -1,
						Animation.RELATIVE_TO_SELF, 0);
				toolbarAnimation.setFillBefore(true);
				toolbarAnimation.setFillEnabled(true);
				toolbarAnimation.setFillAfter(false);
				toolbarAnimation.setDuration(POST_SPLASH_SCREEN_ANIMATION_DURATION);
				toolbarAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override public void onAnimationStart(Animation animation) {
					}

					@Override public void onAnimationEnd(final Animation animation) {
					}

					@Override public void onAnimationRepeat(Animation animation) {
					}
				});
				toolbar.setAnimation(toolbarAnimation);
			}
		}, SPLASH_SCREEN_DELAY);
	}

	/**
	 * Slides the container up from one parent height below. onAnimationStart makes it visible,
	 * since it was hidden just before.
	 */
	private void showSlideInContainer() {
		final TranslateAnimation toolbarAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_PARENT, 1,
				Animation.RELATIVE_TO_SELF, 0);
		toolbarAnimation.setFillBefore(true);
		toolbarAnimation.setFillEnabled(true);
		toolbarAnimation.setFillAfter(false);
		toolbarAnimation.setDuration(POST_SPLASH_SCREEN_ANIMATION_DURATION);
		toolbarAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {
				mSlideInContainer.setVisibility(View.VISIBLE);
			}

			@Override public void onAnimationEnd(final Animation animation) {

			}

			@Override public void onAnimationRepeat(Animation animation) {
			}
		});
		mSlideInContainer.setAnimation(toolbarAnimation);
	}

	/**
	 * Hides the toolbar while the soft keyboard is up and shows it again when the keyboard closes.
	 * isKeyboardVisible lets refreshFacebookContainerVisibility avoid fading the toolbar in over
	 * the keyboard.
	 */
	private void setupKeyboardWatcher() {
		keyboardListener = isVisible -> {
			if(isVisible) {
				toolbarAnimator.hide();
			} else {
				toolbarAnimator.show();
			}
			isKeyboardVisible = isVisible;
		};
		KeyboardWatcher.addKeyboardToggleListener(this, keyboardListener);
	}

	/**
	 * Layout changes animate in the welcome containers. Tab pages and the sign-up switcher
	 * cross-fade with 200 ms alpha animations.
	 */
	private void setupWelcomeAnimations(final ScrollView scrollViewWelcome) {
		//region Animated text layout
		ViewUtils.setLayoutTransitionToAnimateAll(mSlideInContainer, true);
		ViewUtils.setLayoutTransitionToAnimateAll(scrollViewWelcome, true);
		ViewUtils.setLayoutTransitionToAnimateAll(containerWelcome, true);
		final ViewGroup containerSignInWithFacebook = mContainerSignInWithFacebook;
		ViewUtils.setLayoutTransitionToAnimateAll(containerSignInWithFacebook, false);
		//endregion

		//region Tabs animation
		final AlphaAnimation inAnimation = new AlphaAnimation(0, 1);
		inAnimation.setDuration(200);
		final AlphaAnimation outAnimation = new AlphaAnimation(1, 0);
		outAnimation.setDuration(200);
		mAuthenticationTabsViewAnimator.setInAnimation(inAnimation);
		mAuthenticationTabsViewAnimator.setOutAnimation(outAnimation);

		if (mSignUpDummyViewSwitcher != null) {
			final AlphaAnimation inAnimation1 = new AlphaAnimation(0, 1);
			inAnimation1.setDuration(200);
			final AlphaAnimation outAnimation1 = new AlphaAnimation(1, 0);
			outAnimation1.setDuration(200);
			mSignUpDummyViewSwitcher.setInAnimation(inAnimation1);
			mSignUpDummyViewSwitcher.setOutAnimation(outAnimation1);
		}
		//endregion
	}

	/**
	 * Disables the checked tab so it cannot be tapped again and shows the animator child with the
	 * same index; all other tabs stay enabled.
	 */
	private void setupCheckableTabs() {
		View checkedView =
				mAuthenticationTabsController.findViewById(mAuthenticationTabsController.getCheckedId());
		int count = mAuthenticationTabsViewAnimator.getChildCount();
		for (int i = 0; i < count; i++) {
			View tabCheckable = (View) mAuthenticationTabsController.getCheckableAt(i);
			tabCheckable.setEnabled(checkedView != tabCheckable);

			if (tabCheckable == checkedView) {
				mAuthenticationTabsViewAnimator.setDisplayedChild(i);
			}
		}
	}

	/**
	 * Shows the email form (child 1). Only when that form has an email field does it raise the
	 * keyboard, fade out the welcome block and remove the toolbar.
	 */
	private void showSignupView() {
		if (mSignUpDummyViewSwitcher != null) {
			mSignUpDummyViewSwitcherIndex = 1;
			mSignUpDummyViewSwitcher.setDisplayedChild(mSignUpDummyViewSwitcherIndex);
			refreshFacebookContainerVisibility();
			EditText editText = (EditText) mSignUpDummyViewSwitcher.getChildAt(mSignUpDummyViewSwitcherIndex).findViewById(R.id.edit_text_email);
			if (editText != null) {
				KeyboardUtils.showSoftKeyboard(editText);

				final AlphaAnimation outAnimation = new AlphaAnimation(1, 0);
				outAnimation.setDuration(200);
				containerWelcome.setAnimation(outAnimation);

				toolbar.setAnimation(outAnimation);
				toolbar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The custom font view shows an icon glyph, set here from the map entry "running".
	 */
	private void showArgusIcon() {
		CenteredCustomFontView appIcon =
				(CenteredCustomFontView) findViewById(R.id.authentication_activity_application_icon);
		String runningIcon = ArgusIconMap.getInstance().get("running");
		appIcon.setText(runningIcon);
	}

	private void setupGoogleSignIn() {
		View googleButton = findViewById(R.id.google_id);
		googleButton.setOnClickListener(v -> onSignInWithGoogle());
	}

	/**
	 * Each tap cancels the pending reset. Below seven taps it schedules a new reset two seconds
	 * later. For example, seven taps each less than two seconds apart open SecretSettingsActivity,
	 * while a longer pause puts the count back to 0.
	 */
	private void setupDeveloperExtras() {
		if (mArgusTextview != null) {
			mArgusTextview.setOnClickListener(v -> {
				mHiddenSettingsClickCounter++;
				mHandler.removeCallbacksAndMessages(null);
				if (mHiddenSettingsClickCounter < 7) {
					mHandler.postDelayed(mHiddenSettingsResetClickCounterRunnable, 2000);
				} else {
					mHandler.post(mHiddenSettingsResetClickCounterRunnable);
					SecretSettingsActivity.start();
				}
			});
		}
	}

	/**
	 * Binds the check-ins service with auto-create; onDestroy unbinds the same connection.
	 */
	private void setupServiceConnection() {
		mServiceConnection = new ServiceConnectionImplementation();
		mApplicationContext = getApplicationContext();
		int flags = Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT | Context.BIND_IMPORTANT;
		bindService(new Intent(mApplicationContext, CheckInsSyncService.class),
				mServiceConnection, flags);
	}

	private class ServiceConnectionImplementation implements ServiceConnection {
		/**
		 * Queries heart rate check-ins and shows the description only when at least one exists.
		 * The cursor is closed in finally, so it is released even if updating the view throws.
		 */
		@Override public void onServiceConnected(final ComponentName name, final IBinder binder) {
			Log.d(LOG_TAG, "ServiceConnection.onServiceConnected(ComponentName, IBinder)");
			if (mServiceConnection != null) {
				final CheckInsSyncService checkInsSyncService =
						((CheckInsSyncServiceBinder) binder).getService();
				//noinspection ConstantConditions
				if (checkInsSyncService != null) {
					final CheckInsCursor checkInsCursor =
							checkInsSyncService.queryCheckInsByType("heartrate", null);
					//noinspection ConstantConditions
					if (checkInsCursor != null) {
						try {
							if (checkInsCursor.getCount() > 0) {
								setAuthDescriptionTextVisibiliy(true);
							} else {
								setAuthDescriptionTextVisibiliy(false);
							}
						} finally {
							if (!checkInsCursor.isClosed()) {
								checkInsCursor.close();
							}
						}
					}
				}
			}
		}

		@Override public void onServiceDisconnected(final ComponentName name) {
			Log.d(LOG_TAG, "ServiceConnection.onServiceDisconnected(ComponentName)");
			mCheckInsSyncService = null;
		}
	}

	private void setupFacebookSigninButton() {
		final View signInWithFacebook = findViewById(R.id.action_sign_in_with_facebook);
		signInWithFacebook.setOnClickListener(v -> onSignInWithFacebook(v));
	}

	/**
	 * The toolbar shows here only when restoring and skip is allowed; otherwise the enter
	 * animation brings it in.
	 */
	private void setupThemeColors(Bundle savedInstanceState, TintDrawableHelper tintDrawableHelper) {
		tintDrawableHelper.setupStatusBarBackgroundFromTheme(this);
		if (toolbar != null) {
			tintDrawableHelper.setupToolbarBackgroundFromTheme(toolbar);
			toolbar.setVisibility(savedInstanceState != null && mAllowSkip ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The GooglePlusUtils singleton builds the client with this activity as both connection
	 * callbacks; the client is kept for the sign-in intent and reconnects.
	 */
	private void initializeGoogleClient() {
		final GooglePlusUtils googlePlusUtils = GooglePlusUtils.getInstance();
		googlePlusUtils.buildGoogleApiClient(this, this, this);
		mGoogleApiClient = googlePlusUtils.getGoogleApiClient();
		mSignInProgress = STATE_DEFAULT;
	}

	/**
	 * Tints the skip text and arrow black. On click, an on-boarding launch that allows skip asks
	 * for confirmation; any other launch leaves and schedules a later reminder.
	 */
	private void setupSkipButton(final TintDrawableHelper tintDrawableHelper) {
		Button btnSkip = (Button) findViewById(R.id.action_skip);
		if (btnSkip != null) {
			int toolbarColor = getResources().getColor(android.R.color.black);
			ColorStateList colorStateList =
					tintDrawableHelper.getToolbarColorStateList(null, null, toolbarColor);
			btnSkip.setTextColor(colorStateList);

			final Drawable drawable =
					tintDrawableHelper.getToolbarDrawable(null, null, toolbarColor,
							R.drawable.button_go_to_mtrl_am_alpha, PorterDuff.Mode.SRC_IN);
			btnSkip.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);

			btnSkip.setVisibility(mAllowSkip ? View.VISIBLE : View.GONE);
			toolbar.setVisibility(mAllowSkip ? View.VISIBLE : View.GONE);

			btnSkip.setOnClickListener(v -> {
				if (intent != null && intent.hasExtra(AuthenticationActivity.INTENT_EXTRA_ON_BOARDING) && intent.getBooleanExtra(AuthenticationActivity.INTENT_EXTRA_ALLOW_SKIP, false)) {
					showSignupDialog();
				} else {
					// super here is AppCompatActivity's, so leaving skips this class's tab-aware
					// onBackPressed.
					super.onBackPressed();
					FirstTimeLaunchController flc = new FirstTimeLaunchController(this);
					flc.remindMeLater();
				}
			});
		}
	}

	/**
	 * Registered before super.onCreate. On success it signs in with the new token, then keeps it
	 * in accessToken for later login choices.
	 */
	private void registerFacebookCallbackManager() {
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override public void onSuccess(final LoginResult loginResult) {
				signInIntoArgusUsingFacebookSession(loginResult.getAccessToken());
				accessToken = loginResult.getAccessToken();
			}

			@Override public void onCancel() {
			}

			@Override public void onError(final FacebookException e) {
				Log.e(LOG_TAG, "Error:" + e, e);
			}
		});
	}

	/**
	 * Copies the launch extras into fields. The two select flags only check for key presence.
	 */
	private void readIntentParams() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey(SHOW_DIALOG)) {
				showDialog = extras.getBoolean(SHOW_DIALOG);
			}
			if (extras.containsKey(LAUNCHED_FROM)) {
				launchedFrom = extras.getString(LAUNCHED_FROM);
			}
			if (extras.containsKey("SHOW_OVERLAY")) {
				showOverlay = extras.getBoolean("SHOW_OVERLAY");
			}
			if (extras.containsKey(SELECT_LOGIN_FORM)) {
				selectLoginOnStart = true;
			}
			if (extras.containsKey(SELECT_REGISTER_FORM)) {
				selectRegisterOnStart = true;
			}
		}
	}

	/**
	 * Implicit action resolved by findBridgeActivity; MESSAGE_KEY carries the text sent with the
	 * "IHR-CM" launch.
	 */
	private static final String BRIDGE_ACTIVITY_INTENT =
			"com.tellalio.android.instantheartrate.full.BRIDGE_ACTIVITY";
	private static final String MESSAGE_KEY = "message";

	@Override protected void onResume() {
		super.onResume();
		// Every resume schedules a refresh of the newsletter row DELAY ms later on the main
		// thread.
		Handler handler = new Handler();
		handler.postDelayed(() -> displayHealthlineNewletterView(), DELAY);
	}

	private static int DELAY = 1500; // in milliseconds

	// Setting values from AZB
	@SuppressWarnings("unchecked") private void displayHealthlineNewletterView() {
		// AZB holds a nested map under KEY_HEALTHLINE_ARTICLES with "show_enrollment_toggle",
		// "title" and "default". The row shows only when the toggle is true, and the checkbox
		// starts at the "default" value.
		HashMap<String, Object> healthlineArticlesAZB = AZB.getHealthlineArticles();
		if (healthlineArticlesAZB != null && healthlineArticlesAZB.containsKey(
				AZB.KEY_HEALTHLINE_ARTICLES)) {
			HashMap<String, Object> mapForHealthlineAZB = (HashMap<String, Object>) healthlineArticlesAZB.get(
					AZB.KEY_HEALTHLINE_ARTICLES);
			if (mapForHealthlineAZB.containsKey("show_enrollment_toggle")) {
				showEnrollmentToggle = (boolean) mapForHealthlineAZB.get("show_enrollment_toggle");
			}

			if (mapForHealthlineAZB.containsKey("title")) {
				healthlinetextfromAZB = mapForHealthlineAZB.get("title").toString();
			}
			if (mapForHealthlineAZB.containsKey("default")) {
				defaultCheckBox = (boolean) mapForHealthlineAZB.get("default");
			}
		}

		if (showEnrollmentToggle == true) {
			healthLineView.setVisibility(View.VISIBLE);
		} else {
			healthLineView.setVisibility(View.GONE);
		}
		healthlineText.setText(healthlinetextfromAZB);
		checkbox.setChecked(defaultCheckBox);
	}

	/**
	 * Skipped when the activity is gone or finishing. "No" cancels the dialog, and "Yes" leaves
	 * the screen like a plain skip and schedules a reminder.
	 */
	private void showSignupDialog() {
		if (!ContextUtils.isGoneOrFinishing(this)) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AuthenticationActivity.this);

			TextView title = new TextView(this);
			title.setText(getString(R.string.sign_up_to_activate_health_program));
			title.setPadding(getResources().getDimensionPixelOffset(R.dimen.margin),
					getResources().getDimensionPixelOffset(R.dimen.margin),
					getResources().getDimensionPixelOffset(R.dimen.margin), 0);
			title.setGravity(Gravity.LEFT);
			title.setTypeface(Typeface.DEFAULT_BOLD);
			title.setTextColor(ContextCompat.getColor(this, android.R.color.black));
			title.setTextSize(16);
			alertDialogBuilder.setCustomTitle(title);

			alertDialogBuilder.setMessage(getString(R.string.choose_program_title));
			alertDialogBuilder.setNegativeButton(getString(R.string.action_no),
					(dialog, id) -> dialog.cancel());
			alertDialogBuilder.setPositiveButton(getString(R.string.action_yes), (dialog, which) -> {
				dialog.dismiss();

				super.onBackPressed();
				FirstTimeLaunchController flc = new FirstTimeLaunchController(AuthenticationActivity.this);
				flc.remindMeLater();
			});

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
			prefs.edit().putBoolean(PREF_PROGRAM_DIALOG, true).apply();
		}
	}

	/**
	 * For an on-boarding launch that allows skip, the program text always shows. Otherwise the
	 * activity description shows only when check-ins exist, else the view is GONE.
	 */
	public void setAuthDescriptionTextVisibiliy(boolean visibiliy) {
		TextView appIconDescription =
				(TextView) findViewById(R.id.authentication_activity_application_icon_description);
		if (appIconDescription != null) {
			if(intent != null && intent.hasExtra(INTENT_EXTRA_ON_BOARDING) && intent.getBooleanExtra(INTENT_EXTRA_ALLOW_SKIP, false)) {
				appIconDescription.setVisibility(View.VISIBLE);
				appIconDescription.setText(getString(R.string.heartrate_authentication_health_program));
			} else if (visibiliy) {
				appIconDescription.setVisibility(View.VISIBLE);
				appIconDescription.setText(getString(R.string.heartrate_authentication_activity_description));
			} else {
				appIconDescription.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Saves the waiting flag, the sign-up child, the Facebook callback flag, the Google progress
	 * and the skip setting that onCreate reads back.
	 */
	@Override protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(SAVED_INSTANCE_WAITS_FOR_RESPONSE, mWaitsForResponse);
		outState.putInt(SAVED_INSTANCE_SIGN_UP_DUMMY_VIEW_SWITCHER_INDEX,
				mSignUpDummyViewSwitcherIndex);
		outState.putBoolean(SAVED_INSTANCE_INCLUDE_FACEBOOK_LOGIN_STATUS_CALLBACK,
				mIncludeLoginStatusCallback);
		outState.putInt(SAVED_INSTANCE_GOOGLE_PROGRESS, mSignInProgress);
		outState.putBoolean(INTENT_EXTRA_ALLOW_SKIP, mAllowSkip);
	}

	/**
	 * After recreation the enter animation does not run, so the container is made visible here if
	 * it is still hidden.
	 */
	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (mSlideInContainer != null && savedInstanceState != null && mSlideInContainer.getVisibility() != View.VISIBLE) {
			mSlideInContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Unbinds the service and logs out of a still valid Facebook session. It then clears the
	 * sign-in callback and drops the handler; the async callbacks check mSignInHandler for null
	 * before calling finishSignIn.
	 */
	@Override protected void onDestroy() {
		super.onDestroy();
		unbindService(mServiceConnection);
		AccessToken facebookSession = AccessToken.getCurrentAccessToken();
		if ((facebookSession != null) && !facebookSession.isExpired()) {
			LoginManager.getInstance().logOut();
		}
		if (mSignInHandler != null) {
			mSignInHandler.setCallback(null);
			mSignInHandler = null;
		}
		KeyboardWatcher.removeKeyboardToggleListener(keyboardListener);
	}

	/**
	 * Runs the action at once unless KeyguardUtils asks for a lock-screen alert. In that case the
	 * action runs only from the dialog's button, after FLAG_SHOW_WHEN_LOCKED is cleared. A null
	 * action does nothing.
	 */
	private void checkLockScreen(final Runnable executeAfterSuccess) {
		if (executeAfterSuccess != null) {
			if (KeyguardUtils.displayKeyguardAlert()) {
				KeyguardUtils.buildAlertDialog(this, (dialog, which) -> {
					final Window window = getWindow();

					if (window != null) {
						window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
					}
					executeAfterSuccess.run();
				}).show();
			} else {
				executeAfterSuccess.run();
			}
		}
	}

	/**
	 * Disables the button and starts a Facebook login with the read permissions. The result
	 * arrives through callbackManager in onActivityResult, which re-enables the button unless a
	 * valid token was obtained.
	 */
	private void onSignInWithFacebook(final View actionView) {



		final Runnable action = () -> {
			actionView.setEnabled(false);
			if (accessToken != null) {
				if (accessToken.isExpired()) {
					mIncludeLoginStatusCallback = true;
					LoginManager.getInstance()
							.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
								@Override public void onSuccess(final LoginResult loginResult) {
									signInIntoArgusUsingFacebookSession(loginResult.getAccessToken());
								}

								@Override public void onCancel() {
								}

								@Override public void onError(final FacebookException e) {
									Log.e(LOG_TAG, "Error:" + e, e);
								}
							});
					LoginManager.getInstance().logInWithReadPermissions(AuthenticationActivity.this,
							Arrays.asList(FACEBOOK_PERMISSIONS));
				} else {
					mIncludeLoginStatusCallback = true;
					LoginManager.getInstance().logInWithReadPermissions(AuthenticationActivity.this,
							Arrays.asList(FACEBOOK_PERMISSIONS));
				}
			} else {
				LoginManager.getInstance()
						.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
							@Override public void onSuccess(final LoginResult loginResult) {
								signInIntoArgusUsingFacebookSession(loginResult.getAccessToken());
							}

							@Override public void onCancel() {

							}

							@Override public void onError(final FacebookException e) {
								Log.e(LOG_TAG, "Error:" + e, e);

							}
						});
				LoginManager.getInstance().logInWithReadPermissions(AuthenticationActivity.this,
						Arrays.asList(FACEBOOK_PERMISSIONS));
			}
		};
		checkLockScreen(action);
	}

	@Nullable private ProgressDialog ringProgressDialog;

	/**
	 * Shows a progress dialog, then sends the Facebook token to the backend. The dialog instance
	 * is captured, so only that dialog is dismissed on success or failure. An expired or null
	 * token is only logged.
	 */
	final void signInIntoArgusUsingFacebookSession(AccessToken accessToken) {
		if ((accessToken != null) && !accessToken.isExpired()) {
			final CharSequence title = getText(R.string.dialog_sign_in_using_facebook_title);
			final CharSequence message = getText(R.string.dialog_sign_in_using_facebook_message);
			// The dialog can be null when the activity is finishing, so the callbacks below
			// dismiss it through the null-safe dismissDialog.
			final ProgressDialog ringProgressDialog2 = createAndShowProgressDialog(title, message);

			FacebookSignRequest facebookSignRequest = new FacebookSignRequest(accessToken.getToken());
			mSignInHandler.setCallback(new SignInHandler.Callback() {
				@Override
				public void onSignInSuccess(@NonNull APIRequest<Session> request, @NonNull Session session,
											@NonNull UserProfile userProfile) {
					dismissDialog(ringProgressDialog2);
					if (mSignInHandler != null) {
						mSignInHandler.finishSignIn(AuthenticationActivity.this, session, userProfile, "facebook", showOverlay);
					}

				}

				@Override
				public void onSignInFailure(@NonNull APIRequest<Session> request, @NonNull APIException t) {

					dismissDialog(ringProgressDialog2);
				}
			});
			mSignInHandler.performSignIn(facebookSignRequest);
		} else {
			Log.e(LOG_TAG, "Facebook session should not be null nor closed at this point!");
		}
	}

	//region Google Sign In


	private GoogleApiClient mGoogleApiClient;

	/**
	 * One of the STATE_* values that drive onConnectionFailed and onActivityResult.
	 */
	private int mSignInProgress;
	/* Store the connection result from onConnectionFailed callbacks so that we can
	 * resolve them when the user clicks sign-in.
	 */
	private PendingIntent mSignInIntent;
	/**
	 * Latest connection error code, used by createErrorDialog to choose between the Play services
	 * dialog and the generic one.
	 */
	private int mSignInError;


	private void onSignInWithGoogle() {
		signInWithGoogle();
	}
	private SignInHandler mSignInHandler;

	/**
	 * Flow: mark SIGN_IN, open the account picker under RC_SIGN_IN and show progress.
	 * onActivityResult passes the result to handleGoogleSignIn, whose TokenDownloadTask calls
	 * signInIntoArgusUsingGoogleToken.
	 */
	private void signInWithGoogle() {

		final Runnable action = () -> {
			mSignInProgress = STATE_SIGN_IN;
			Intent intent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
			AuthenticationActivity.this.startActivityForResult(intent, RC_SIGN_IN);
			showGoogleLoginProgressDialog();
		};
		checkLockScreen(action);
	}

	/**
	 * Dismisses any earlier dialog first, so ringProgressDialog always refers to the single dialog
	 * on screen.
	 */
	private void showArgusLoginProgressDialog() {
		final CharSequence title = "Signing in...";
		final CharSequence message = "Signing in using IHR credentials";
		dismissDialog(ringProgressDialog);
		ringProgressDialog = createAndShowProgressDialog(title, message);
	}
	private void showGoogleLoginProgressDialog() {
		final CharSequence title = getText(R.string.dialog_sign_in_using_facebook_title);
		final CharSequence message = getText(R.string.dialog_sign_in_using_google_message);
		dismissDialog(ringProgressDialog);
		ringProgressDialog = createAndShowProgressDialog(title, message);
	}

	@Nullable
	private ProgressDialog createAndShowProgressDialog(CharSequence title,
			CharSequence message) {
		// Returns null when the activity is finishing; every caller hands the result to the
		// null-tolerant dismissDialog.
		return ContextUtils.isNotFinishing(AuthenticationActivity.this) ?
				ProgressDialog.show(AuthenticationActivity.this, title, message, true, false) : null;
	}

	/**
	 * The callbacks read ringProgressDialog when they run, so they dismiss whichever dialog is
	 * current at that time.
	 */
	private void signInIntoArgusUsingGoogleToken(String googleToken) {
		GooglePlusSignRequest googlePlusSignRequest = new GooglePlusSignRequest(googleToken);

		mSignInHandler.setCallback(new SignInHandler.Callback() {
			@Override
			public void onSignInSuccess(@NonNull APIRequest<Session> request, @NonNull Session session,
										@NonNull UserProfile userProfile) {
				dismissDialog(ringProgressDialog);
				if (mSignInHandler != null) {
					mSignInHandler.finishSignIn(AuthenticationActivity.this, session, userProfile, "google", showOverlay);
				}
			}

			@Override
			public void onSignInFailure(@NonNull APIRequest<Session> request, @NonNull APIException t) {
				dismissDialog(ringProgressDialog);
			}
		});
		showGoogleLoginProgressDialog();
		mSignInHandler.performSignIn(googlePlusSignRequest);
	}

	/**
	 * Signs in with a code from the launch intent or from the bridge activity's result; success
	 * uses the four-argument finishSignIn.
	 */
	private void signInIntoArgusUsingTellalioToken(String tellalioToken) {

		TellalioSignRequest googlePlusSignRequest = new TellalioSignRequest(tellalioToken);

		mSignInHandler.setCallback(new SignInHandler.Callback() {
			@Override
			public void onSignInSuccess(@NonNull APIRequest<Session> request, @NonNull Session session,
										@NonNull UserProfile userProfile) {
				dismissDialog(ringProgressDialog);
				if (mSignInHandler != null) {
					mSignInHandler.finishSignIn(AuthenticationActivity.this, session, userProfile,true);
				}
			}

			@Override
			public void onSignInFailure(@NonNull APIRequest<Session> request, @NonNull APIException t) {
				dismissDialog(ringProgressDialog);
			}
		});
		showArgusLoginProgressDialog();
		mSignInHandler.performSignIn(googlePlusSignRequest);
	}

	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
		super.onActivityResult(requestCode, responseCode, intent);
		// Any progress dialog is dismissed first, because every result ends whatever step was
		// showing it.
		dismissDialog(ringProgressDialog);
		Bundle bundle = null;
		if (intent != null) {
			bundle = intent.getExtras();
		}
		try {
			// Google picker and consent results return early. The bridge result breaks and falls
			// through, as do unknown codes, so those reach the Facebook callback manager below.
			switch (requestCode) {
				case RC_SIGN_IN:
					if (responseCode == Activity.RESULT_OK) {
						mSignInProgress = STATE_SIGN_IN;
					} else {
						mSignInProgress = STATE_DEFAULT;
					}
					// The picker result is read only while the client is not in the middle of
					// connecting.
					if (!mGoogleApiClient.isConnecting()) {
						GoogleSignInResult googleSignInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(
								intent);
						handleGoogleSignIn(googleSignInResult);
					}

					return;
				case RC_GOOGLE_TOKEN_CONSENT:
					// After consent is granted, the token is fetched again for the email saved by
					// TokenDownloadTask.
					if (responseCode == Activity.RESULT_OK && mGoogleTokenEmail != null) {
						new TokenDownloadTask(AuthenticationActivity.this, mGoogleTokenEmail,
								"oauth2:profile").executeOnExecutor(
								API.getInstance().mHTTPAsyncTasksExecutor);
					}
					return;
				case RC_SIGN_IN_TOKEN:
					if (responseCode == Activity.RESULT_OK && bundle != null) {
						signInIntoArgusUsingTellalioToken(bundle.getString("code"));
					}
					break;
			}
			callbackManager.onActivityResult(requestCode, responseCode, intent);

			// The Facebook button stays disabled only after RESULT_OK with a token that has not
			// expired. For example, a cancelled login gives a result other than RESULT_OK, so the
			// button is enabled again.
			boolean enabled = true;
			if (responseCode == Activity.RESULT_OK) {
				enabled = (accessToken == null) || accessToken.isExpired();
			}
			final View view = findViewById(R.id.action_sign_in_with_facebook);
			if (view != null) {
				view.setEnabled(enabled);
			}
		} catch (Throwable t) {
			Log.e(LOG_TAG, "Could not handle activity result!", t);
		}
	}



	//endregion

	@Override
	public void onCheckedChanged(final CheckablesGroup group, final int checkedId) {
		// For example, checking the tab at index 1 disables that tab, enables the others, shows
		// animator child 1 and refreshes the Facebook container. A checked id of -1 changes
		// nothing.
		if (!mIgnorePageChange) {
			mIgnorePageChange = true;
			int foundIndex = -1;
			if (group.getCheckedId() != -1) {
				int index = 0;
				for (Checkable checkable : mAuthenticationTabsController.getCheckables()) {
					boolean enabled = (((View) checkable).getId() != group.getCheckedId());
					if (!enabled) {
						foundIndex = index;
					}
					((View) checkable).setEnabled(enabled);
					index++;
				}
			}
			if ((foundIndex != -1) && (foundIndex < mAuthenticationTabsViewAnimator.getChildCount())) {
				mAuthenticationTabsViewAnimator.setDisplayedChild(foundIndex);
				refreshFacebookContainerVisibility();
			}
			mIgnorePageChange = false;
		}
	}

	private void showSignInView() {
		mAuthenticationTabsController.check(R.id.text_view_sign_in);
	}

	/**
	 * The email form on tab 0 hides the Facebook container, and the welcome view on tab 1 shows
	 * it. Every other pairing shows it too and, when the keyboard is closed and skip is allowed,
	 * fades a hidden toolbar back in after 500 ms.
	 */
	private void refreshFacebookContainerVisibility() {
		if ((mSignUpDummyViewSwitcher.getDisplayedChild() == 1) && (mAuthenticationTabsViewAnimator
				.getDisplayedChild() == 0)) {
			mContainerSignInWithFacebook.setVisibility(View.GONE);
		} else if ((mSignUpDummyViewSwitcher.getDisplayedChild() == 0)
				&& (mAuthenticationTabsViewAnimator.getDisplayedChild() == 1)) {
			mContainerSignInWithFacebook.setVisibility(View.VISIBLE);
		} else {
			mContainerSignInWithFacebook.setVisibility(View.VISIBLE);
			if (!isKeyboardVisible) {
				boolean toolbarVisibility = toolbar.getVisibility() != View.VISIBLE;
				if(toolbarVisibility && mAllowSkip) {
					final Handler handler = new Handler();
					handler.postDelayed(() -> {
						AlphaAnimation animationForToolbar = new AlphaAnimation(0, 1);
						animationForToolbar.setDuration(POST_SPLASH_SCREEN_ANIMATION_DURATION);
						toolbar.setAnimation(animationForToolbar);
						toolbar.setVisibility(View.VISIBLE);
					}, POST_SPLASH_SCREEN_ANIMATION_DURATION);
				}
			}

		}
	}

	@Override
	public void onBackPressed() {
		// Back first returns from the second tab to the first, then from the email form to the
		// welcome view, and only then leaves the activity.
		if (mAuthenticationTabsController.getCheckableAt(1).isChecked()) {
			mAuthenticationTabsController.getCheckableAt(0).setChecked(true);
		} else if (mSignUpDummyViewSwitcher.getDisplayedChild() == 1) {
			mSignUpDummyViewSwitcherIndex = 0;
			mSignUpDummyViewSwitcher.setDisplayedChild(mSignUpDummyViewSwitcherIndex);
			refreshFacebookContainerVisibility();
		} else {
			super.onBackPressed();
		}
	}

	private boolean mWaitsForResponse;

	/**
	 * Disables the root view while a form request is pending; the flag survives recreation through
	 * the saved state.
	 */
	private void setWaitsForResponse(boolean waitsForResponse) {
		mWaitsForResponse = waitsForResponse;
		if (mRootView != null) {
			mRootView.setEnabled(!waitsForResponse);
		}
	}

	@Override
	public void onSignInBegin(final SignInFragment signInFragment, final String email) {
		setWaitsForResponse(true);
	}

	@Override
	public void onSignInCancel(SignInFragment signInFragment, String email) {
		setWaitsForResponse(false);
	}

	@Override
	public void onSignInSuccess(final SignInFragment signInFragment, Session session,
			UserProfile userProfile) {
		setWaitsForResponse(false);
		if (mSignInHandler == null) {
			mSignInHandler = new SignInHandler();
		}
		mSignInHandler.finishSignIn(this, session, userProfile);
	}

	@Override public void onSignInFailure(SignInFragment signInFragment, String email,
			APIException exception) {
		setWaitsForResponse(false);
	}

	@Override
	public void onSignUpBegin(final SignUpFragment signUpFragment, final String email) {
		setWaitsForResponse(true);
	}

	@Override
	public void onSignUpCancel(final SignUpFragment signUpFragment, final String email) {
		setWaitsForResponse(false);
	}

	@Override
	public void onSignUpSuccess(final SignUpFragment signInFragment, Session session,
			UserProfile userProfile) {
		// Ignored once the activity is gone or finishing, since the steps below use its views and
		// context.
		if (ContextUtils.isGoneOrFinishing(this)) {
			return;
		}
		setWaitsForResponse(false);
		if (mSignInHandler == null) {
			mSignInHandler = new SignInHandler();
		}
		// Each non-null local value (gender, birthday, height, weight, units, and goals when
		// non-empty) replaces the value in the new account's profile. The checkbox decides the
		// newsletter opt-in.
		if (mUserProfile.getGender() != null) {
			userProfile.setGender(mUserProfile.getGender());
		}
		if (mUserProfile.getBirthday() != null) {
			userProfile.setBirthday(mUserProfile.getBirthday());
		}
		if (mUserProfile.getHeight() != null) {
			userProfile.setHeight(mUserProfile.getHeight());
		}
		if (mUserProfile.getWeight() != null) {
			userProfile.setWeight(mUserProfile.getWeight());
		}
		if (mUserProfile.getGoals2() != null && mUserProfile.getGoals2().size() > 0) {
			userProfile.setGoals2(mUserProfile.getGoals2());
		}
		if (mUserProfile.getUnits() != null) {
			userProfile.setUnits(mUserProfile.getUnits());
		}
		userProfile.setHealthlineArticles(checkbox.isChecked());

		// Saves the merged profile locally and starts the background sync.
		SettingsHelper mSettingsHelper = new SettingsHelper(this);
		mSettingsHelper.setUserProfile(userProfile);
		updateUserProfile(userProfile);
		UserProfileManager.setLoggedUserProfile(userProfile);

		// Reports the sign-up after the referral login callback, whether or not it reported an
		// error.
		ReferralsManager.logIn(userProfile.getId(), (referringParams, error) -> ReferralsManager.onUserSignedUp(userProfile.getId()));

		UpdateUserProfileRequest updateRequest = new UpdateUserProfileRequest(session, userProfile);
		// The profile upload is sent right away; an APIException is printed and sign-up still
		// completes.
		try {
			API.getInstance().callRequest(updateRequest);
		} catch (APIException e) {
			e.printStackTrace();
		}
		mSignInHandler.finishSignIn(this, session, userProfile, "fromNormalLogin", showOverlay);

		// Logs the checkbox state and its configured default for the newsletter opt-in.
		AppEventsLogger mEventsLogger = AppEventsLogger.newLogger(this);
		Bundle params = new Bundle();
		params.putString("optionpresented", String.valueOf(checkbox.isChecked()));
		params.putString("checkboxdefaultstate", String.valueOf(defaultCheckBox));
		mEventsLogger.logEvent("healthline_option_shown", params);
	}

	@Override public void onSignUpFailure(SignUpFragment signInFragment, String email,
			APIException exception) {
		setWaitsForResponse(false);
	}

	@Override public void onConnected(final Bundle bundle) {

	}

	@Override
	public void onConnectionSuspended(final int i) {

		// Reconnects immediately after a suspension and removes any progress dialog.
		mGoogleApiClient.connect();
		dismissDialog(ringProgressDialog);
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Could not connect to Google Play Services.  The user needs to select an account,
		// grant permissions or resolve an error in order to sign in. Refer to the javadoc for
		// ConnectionResult to see possible error codes.
		Log.i(LOG_TAG, "onConnectionFailed: ConnectionResult.getErrorCode() = " + connectionResult
				.getErrorCode());

		dismissDialog(ringProgressDialog);

		if (connectionResult.getErrorCode() == ConnectionResult.API_UNAVAILABLE) {
			// An API requested for GoogleApiClient is not available. The device's current
			// configuration might not be supported with the requested API or a required component
			// may not be installed, such as the Android Wear application. You may need to use a
			// second GoogleApiClient to manage the application's optional APIs.
			Log.w(LOG_TAG, "API Unavailable.");
		} else if (mSignInProgress != STATE_IN_PROGRESS) {
			// We do not have an intent in progress so we should store the latest
			// error resolution intent for use when the sign in button is clicked.
			mSignInIntent = connectionResult.getResolution();
			mSignInError = connectionResult.getErrorCode();

			// Only a user-started sign-in resolves the error now; otherwise the resolution is kept
			// for later.
			if (mSignInProgress == STATE_SIGN_IN) {
				// STATE_SIGN_IN indicates the user already clicked the sign in button
				// so we should continue processing errors until the user is signed in
				// or they click cancel.
				resolveSignInError();
			}
		}
	}

	/**
	 * When a resolution intent is stored, it runs under RC_SIGN_IN, and a send failure reconnects
	 * to get a fresh result. Without one, an error dialog is shown if the activity is not
	 * finishing.
	 */
	private void resolveSignInError() {
		if (mSignInIntent != null) {
			// We have an intent which will allow our user to sign in or
			// resolve an error.  For example if the user needs to
			// select an account to sign in with, or if they need to consent
			// to the permissions your app is requesting.

			try {
				// Send the pending intent that we stored on the most recent
				// OnConnectionFailed callback.  This will allow the user to
				// resolve the error currently preventing our connection to
				// Google Play Services.
				mSignInProgress = STATE_IN_PROGRESS;
				startIntentSenderForResult(mSignInIntent.getIntentSender(), RC_SIGN_IN, null, 0, 0, 0);
			} catch (IntentSender.SendIntentException e) {
				Log.w(LOG_TAG, "Sign in intent could not be sent", e);
				// The intent was canceled before it was sent.  Attempt to connect to
				// get an updated ConnectionResult.
				mSignInProgress = STATE_SIGN_IN;
				mGoogleApiClient.connect();
			}
		} else {
			Dialog errorDialog = createErrorDialog();
			if (ContextUtils.isNotFinishing(this)) {
				errorDialog.show();
			}
		}
	}

	@SuppressWarnings("ConstantConditions")
	private Dialog createErrorDialog() {
		dismissDialog(ringProgressDialog);
		if (GooglePlayServicesUtil.isUserRecoverableError(mSignInError)) {
			return GooglePlayServicesUtil
					.getErrorDialog(mSignInError, AuthenticationActivity.this, RC_SIGN_IN,
							dialogInterface -> {
								String message = LOG_TAG + ": Google Play services resolution cancelled";
								android.util.Log.e(LOG_TAG, message, new RuntimeException(message));
								mSignInProgress = STATE_DEFAULT;
							});
		} else {
			return new android.support.v7.app.AlertDialog.Builder(AuthenticationActivity.this)
					.setMessage(R.string.play_services_error)
					.setPositiveButton(R.string.close, (dialogInterface, i) -> {
						String message = LOG_TAG + ": Google Play services error could not be resolved: "
								+ mSignInError;
						android.util.Log.e(LOG_TAG, message, new RuntimeException(message));
						mSignInProgress = STATE_DEFAULT;
					}).create();
		}
	}

	private void dismissDialog(final ProgressDialog progressDialog) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override public void onRetrieved(UserProfile userProfile) {
		// Stores the profile the retriever found; onSignUpSuccess reads it.
		this.mUserProfile = userProfile;
	}

	private SettingsHelper mSettingsHelper;
	private UserProfileRetriever mUserProfileRetriever;
	/**
	 * volatile because doInBackground writes it on a worker thread and onActivityResult reads it
	 * on the main thread.
	 */
	private volatile String mGoogleTokenEmail;

	/**
	 * A failed or null result does nothing more, since onActivityResult already dismissed the
	 * dialog. A missing account shows an error toast. Otherwise the "oauth2:profile" token is
	 * fetched on the API executor.
	 */
	private void handleGoogleSignIn(GoogleSignInResult result) {
		boolean success = (result != null) && (result.isSuccess());
		if (success) {
			GoogleSignInAccount acct = result.getSignInAccount();
			dismissDialog(ringProgressDialog);
			if (acct == null) {
				ToastUtils.makeErrorToast(ApplicationContextProvider.getApplicationContext(),
						"Server side problem, please contact Northwind support.", Toast.LENGTH_LONG).show();
			} else {
				mSignInProgress = STATE_DEFAULT;
				String email = acct.getEmail();
				new TokenDownloadTask(AuthenticationActivity.this, email,
						"oauth2:profile").executeOnExecutor(
						API.getInstance().mHTTPAsyncTasksExecutor);
			}
		}
	}

	/**
	 * Shows progress before the fetch, fetches the Google token off the main thread, then
	 * dismisses the dialog and signs in with the token.
	 */
	private class TokenDownloadTask extends AsyncTask<Void, Void, String> {
		private String mEmail;
		private String mScope;
		private Activity mActivity;

		public TokenDownloadTask(final Activity activity, final String email, final String scope) {
			mActivity = activity;
			mEmail = email;
			mScope = scope;
		}

		@Override protected void onPreExecute() {
			super.onPreExecute();
			showGoogleLoginProgressDialog();
		}

		@Override protected String doInBackground(Void... params) {
			String token = null;
			try {
				// A failure that needs user consent opens the consent screen, and the token is
				// fetched again after it. Any other failure leaves the token null. onPostExecute
				// then skips sign-in, and no message is shown.
				token = GoogleAuthUtil.getToken(mActivity, mEmail, mScope);
			} catch (UserRecoverableAuthException e) {
				Log.w(LOG_TAG, "Google authorization token needs user consent", e);
				mGoogleTokenEmail = mEmail;
				mActivity.startActivityForResult(e.getIntent(), RC_GOOGLE_TOKEN_CONSENT);
			} catch (Exception e) {
				Log.w(LOG_TAG, "Error occurred while attempting to obtain Google authorization token",
						e);
			}
			return token;
		}

		/**
		 * A null or empty token skips sign-in. A valid one signs in and is also stored in
		 * GooglePlusUtils.
		 */
		@Override protected void onPostExecute(String token) {
			super.onPostExecute(token);
			if (ringProgressDialog != null) ringProgressDialog.dismiss();
			if (!TextUtils.isEmpty(token)) {
				signInIntoArgusUsingGoogleToken(token);
				final GooglePlusUtils googlePlusUtils = GooglePlusUtils.getInstance();
				googlePlusUtils.setToken(token);
				Log.d(LOG_TAG, "GoogleToken received");
			}
		}
	}

	/**
	 * Launch options read by start(); each maps to an extra or flag, except APP_COMPAT, which
	 * changes how the activity is started.
	 */
	public enum Params {
		ALLOW_SKIP, NEW_TASK, APP_COMPAT, NO_ANIMATION, ON_BOARDING, TOKEN_CODE, REFERRER_ID,SHOW_OVERLAY,SELECT_LOGIN_FORM,SELECT_REGISTER_FORM
	}
}
