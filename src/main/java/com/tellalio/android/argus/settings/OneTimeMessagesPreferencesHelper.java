/*
 * Shows a known-issue dialog once on a fixed set of device models, storing the dismissal in a
 * private preferences file. shouldShowMotoXErrorMessage is true only on a listed Build.MODEL while
 * the stored flag is unset or true. The dialog's OK button writes false. reset clears the file, so
 * the message shows again.
 */
package com.tellalio.android.argus.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;

import com.tellalio.android.argus.R;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Helper class for determining whether a one-time message should be shown.
 * Used for handling one-time messages, currently used for Moto X error message.
 */
public class OneTimeMessagesPreferencesHelper {
	private static final String SHARED_PREFERENCES_ONE_TIME_MESSAGES = "OneTimeMessages";
	private static final String MOTO_X_ERROR_KEY = "Moto_X_Error_Key";
	/**
	 * Exact-match model names; lookup is case-sensitive against Build.MODEL.
	 */
	private static final Set<String> MOTO_X_MODELS = createMotoXModels();
	private Context mContext;

	private static final Set<String> createMotoXModels() {
		HashSet<String> set = new HashSet<>();
		set.add("XT1049");
		set.add("XT1050");
		set.add("XT1052");
		set.add("XT1053");
		set.add("XT1055");
		set.add("XT1056");
		set.add("XT1058");
		set.add("XT1060");
		return Collections.unmodifiableSet(set);
	}

	public OneTimeMessagesPreferencesHelper(Context context) {
		// The application context is kept so the helper does not hold the caller's activity.
		mContext = context.getApplicationContext();
	}

	public boolean shouldShowMotoXErrorMessage() {
		boolean shouldShowErrorMessage = MOTO_X_MODELS.contains(Build.MODEL);
		if (shouldShowErrorMessage) {
			// Defaults to true when the key was never written, so a fresh install on a listed
			// model shows the message.
			shouldShowErrorMessage = mContext.getSharedPreferences(
					SHARED_PREFERENCES_ONE_TIME_MESSAGES, Context.MODE_PRIVATE)
					.getBoolean(MOTO_X_ERROR_KEY, true);
		}
		return shouldShowErrorMessage;
	}

	public void showMotoXErrorMessageDialog(Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity
				.getString(R.string.dialog_step_counter_known_issue_title));
		builder.setMessage(activity
				.getString(R.string.dialog_step_counter_known_issue_moto_x_message));
		// Not cancelable, so the dialog closes only through OK, the one path that records the
		// dismissal.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.action_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences sharedPreferences = mContext
								.getSharedPreferences(
										SHARED_PREFERENCES_ONE_TIME_MESSAGES,
										Context.MODE_PRIVATE);
						// apply() writes asynchronously; the value is visible to later reads in
						// this process at once.
						sharedPreferences.edit()
								.putBoolean(MOTO_X_ERROR_KEY, false).apply();
						dialog.dismiss();
					}
				});
		builder.show();
	}
	
	/**
	 * Clears every key in this preferences file, not just the one flag.
	 */
	public void reset() {
		SharedPreferences sharedPreferences = mContext
				.getSharedPreferences(
						SHARED_PREFERENCES_ONE_TIME_MESSAGES,
						Context.MODE_PRIVATE);
		sharedPreferences.edit().clear().apply();
	}
	
}
