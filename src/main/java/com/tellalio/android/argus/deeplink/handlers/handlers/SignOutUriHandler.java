/*
 * Handles app-scheme links with authority "signout". If a session exists, the link must carry a
 * userid equal to that session's user; with no session, sign-out runs unconditionally. signOut
 * first clears local state: one-time messages, the Google account, the session and profile, the
 * Facebook login, synced check-in data and the step counter. It then restarts the launcher in a
 * fresh task, asks the server to log out the old session and disables Google Fit integration.
 * Token invalidation and the server logout both finish asynchronously, after local state is
 * already gone.
 */
package com.tellalio.android.argus.deeplink.handlers.handlers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.LogoutRequest;
import com.tellalio.android.argus.authentication.GooglePlusUtils;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.authentication.UserProfileManager;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.deeplink.handlers.UriHandler;
import com.tellalio.android.argus.googlefit.GoogleFitService;
import com.tellalio.android.argus.googlefit.GoogleFitServiceImpl;
import com.tellalio.android.argus.main_menu.LaunchHelper;
import com.tellalio.android.argus.referrals.ReferralsManager;
import com.tellalio.android.argus.settings.OneTimeMessagesPreferencesHelper;
import com.tellalio.android.argus.settings.UserProfileSyncService;
import com.tellalio.android.argus.tracking.steps.StepCounterService;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

/**
 * Signs the user out when opened through a deep link.
 */
public class SignOutUriHandler implements UriHandler {

	private static final String EMAIL_SCOPE = "email";

	private static final String LOG_TAG = "SignOutUriHandler";

	@Override
	public boolean handleUri(@NonNull Context context, @NonNull Uri uri, @Nullable Bundle options) {
		boolean handled = false;
		if (DeepLinkUtils.isAppScheme(uri)) {
			String method = uri.getAuthority();
			if ("signout".equalsIgnoreCase(method)) {
				Session session = SessionController.getDefaultSession();
				if (session != null) {
					String userId = uri.getQueryParameter("userid");
					// Example: with a session for user 42, userid=42 signs out, while a missing or
					// different userid only logs a warning and returns false.
					if (userId != null && userId.equals(session.getUserId())) {
						signOut(context, options);
						handled = true;
					} else {
						Log.w(LOG_TAG, "Sign out uri needs to contain \"userid\" query parameter equal to user id of currently signed in user!");
					}
				} else {
					// With no session there is no user to compare against, so the userid parameter
					// is not read.
					signOut(context, options);
					handled = true;
				}
			}
		}
		return handled;
	}

	private static void signOut(@NonNull Context context, @Nullable Bundle options) {
		//Reset one-time messages
		OneTimeMessagesPreferencesHelper oneTimeMessagesPreferencesHelper = new OneTimeMessagesPreferencesHelper(context);
		oneTimeMessagesPreferencesHelper.reset();
		//Invalidate Google+ token and clear default account
		GoogleApiClient mGoogleApiClient = GooglePlusUtils.getInstance().getGoogleApiClient();
		// Only a connected client is cleared and disconnected. The token is then read from the
		// shared utility and invalidated on a background task.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
			mGoogleApiClient.disconnect();
			//Background thread that invalidates Google+ token
			new InvalidateGooglePlusTokenTask(context, GooglePlusUtils.getInstance().getToken()).execute();
		}
		// The session is captured before it is cleared, so the server logout further down can
		// still be sent for it.
		Session argusSession = SessionController.getDefaultSession();
		ReferralsManager.logout();
		SessionController.setDefaultSession(null);
		UserProfileManager.setLoggedUserProfile(null);
		//Reset the last uploaded user profile state
		Intent i = new Intent(context, UserProfileSyncService.class);
		i.putExtra("Action", "Reset last uploaded");
		context.startService(i);
		//Invalidate the Facebook session
		AccessToken fbSession = AccessToken.getCurrentAccessToken();
		// The Facebook logout runs only when there is a current, unexpired token.
		if (fbSession != null && !fbSession.isExpired()) {
			LoginManager.getInstance().logOut();
		}
		Intent syncServiceIntent = new Intent(context, CheckInsSyncService.class);
		// Asks the check-in sync service to clear its sync data through the same ACTION TYPE extra
		// that insert requests use.
		syncServiceIntent.putExtra("ACTION TYPE", "CLEAR SYNC DATA");
		context.startService(syncServiceIntent);
		StepCounterService.handleResettingStepCounter(context);
		Intent intent = new Intent(context, LaunchHelper.getLauncherClass());
		// NEW_TASK with CLEAR_TASK starts the launcher as the root of a new, emptied task, so back
		// navigation cannot return to the signed-in screens.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// Marks this launch as coming from sign-out, keyed by this class's simple name.
		intent.putExtra(SignOutUriHandler.class.getSimpleName(), true);
		ContextUtils.startActivity(context, intent, options);
		if (argusSession != null) {
			// The server logout is fire-and-forget: success does nothing and failure only logs a
			// warning, because local sign-out has already happened.
			API.getInstance().asyncCallRequest(new LogoutRequest(argusSession), new API.OnAPIAsyncResponse<Boolean>() {
				@Override
				public void onAPIRequestSuccess(final APIRequest<Boolean> request, final Boolean response) {
				}
				@Override
				public void onAPIRequestFailure(final APIRequest<Boolean> theRequest, final APIException apiException) {
					Log.w(LOG_TAG, "Could not log out user!", apiException);
				}
			});
		}
		// Finishes the caller when it is an activity, after the launcher has already been started.
		ContextUtils.finishIfActivity(context);
		disableGoogleFitIntegration();
	}

	private static void disableGoogleFitIntegration() {
		GoogleFitService googleFitService = new GoogleFitServiceImpl();
		// Integration is disabled only if it is currently enabled, checked on a new service
		// instance.
		if (googleFitService.integrationEnabled()) {
			googleFitService.disableIntegration();
		}
	}

	/**
	 * Invalidates Google+ token on a background thread.
	 */
	private static class InvalidateGooglePlusTokenTask extends AsyncTask<Void, Void, Boolean> {

		private Context mContext;
		private String mToken;

		public InvalidateGooglePlusTokenTask(Context activity, String token) {
			mContext = activity;
			mToken = token;
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			boolean success = false;
			try {
				// Any exception from the invalidation is logged and reported as false instead of
				// being thrown.
				GoogleAuthUtil.invalidateToken(mContext, mToken);
				success = true;
			} catch (Exception e) {
				Log.w(LOG_TAG, "API error occurred while attempting to invalidate Google token", e);
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			// The stored token is blanked only after a successful invalidation; on failure it
			// stays as it was.
			if (success) {
				//Clear Google+ token
				GooglePlusUtils.getInstance().setToken("");
				Log.d(LOG_TAG, "Google token invalidated");
			}
		}
	}
}
