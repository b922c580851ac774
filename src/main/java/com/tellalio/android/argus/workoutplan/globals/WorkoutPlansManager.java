/*
 * Process-wide helper for the workout-plan feature. One lazily created instance keeps the
 * application context for dp/px conversion and exposes the current program and workout. Those come
 * from the TPUserSettings that WorkoutPlansPreferences deserializes on each call. It also builds a
 * trail of strings in eventLog through addToLog; LogEvent sends that trail as one analytics event
 * and then empties it, so the two are called in that order.
 */
package com.tellalio.android.argus.workoutplan.globals;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.Log;
import android.util.TypedValue;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.workoutplan.TPUserSettings;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgram;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgramWorkout;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

public class WorkoutPlansManager {

	private static WorkoutPlansManager instance;

	private static final String TAG = WorkoutPlansManager.class.getSimpleName();

	private Context contextinternal;

	ArrayList<String> eventLog;

	public static boolean reloadPlan = false;

	/**
	 * Creates the singleton only on the first call with a non-null context; any context passed on
	 * later calls is ignored.
	 */
	public static WorkoutPlansManager initialize(Context context) {
		if (context != null && instance == null) {
			instance = new WorkoutPlansManager(context);
		}

		return instance;
	}

	/**
	 * Falls back to ApplicationContextProvider, so initialize does not have to run first.
	 */
	public static WorkoutPlansManager getInstance() {
		if (instance == null)
			initialize(ApplicationContextProvider.getApplicationContext());

		return instance;
	}

	// ===========================================================
	// Constructor and Methods
	// ===========================================================

	private WorkoutPlansManager(Context context) {
		// Holds the application context rather than the caller's, so the long-lived singleton
		// keeps no shorter-lived context.
		contextinternal = context.getApplicationContext();
	}

	/**
	 * Returns null when no program is stored or when reading the settings throws; the catch takes
	 * any exception, not only JSON ones.
	 */
	public DataProgram getProgram(){
		DataProgram prog = null;
		try {
			final TPUserSettings userSettings =
					WorkoutPlansPreferences.getInstance().getTPUserSettings();
			if (userSettings.getProg() != null) {
				prog = userSettings.getProg();
			}
		}
		catch (Exception ex){
			Log.e(TAG, "JSONException while getProgram ", ex);
		}
		return prog;
	}

	public DataProgramWorkout getCurrentWorkout(){
		DataProgramWorkout wk = null;
		try {
			final TPUserSettings userSettings =
					WorkoutPlansPreferences.getInstance().getTPUserSettings();
			wk = userSettings.getCurrentWorkout();
		}
		catch (Exception ex){
			Log.e(TAG, "JSONException while getCurrentWorkout: ", ex);
		}
		return wk;
	}


	public int convertToPixels(int dp) {

		Resources r = contextinternal.getResources();
		// For dip units, applyDimension multiplies by the display density and the cast truncates:
		// 15 dp at density 1.5 is 22.5, returned as 22.
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, r.getDisplayMetrics());
		return px;
	}

	/**
	 * Inverse of convertToPixels without rounding: 48 px at density 3.0 gives 16.0. A result of -1
	 * means no context is held.
	 */
	public float pxToDp(final float px) {
		if(contextinternal == null){
			return -1;
		}
		final float d= contextinternal.getResources().getDisplayMetrics().density;
		return px/d;
	}

	public boolean fileExistsAtPath(String path) {
		File file = new File(path);
		return file.exists();
	}

	//this function is a way to notify the user of network connectivity problems
	public void failedConnection(final Context instance){
		// The parameter shadows the static instance field. A null context shows nothing, and the
		// OK button only cancels the dialog.
		if(null != instance) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(instance);
			alertDialogBuilder.setTitle(instance.getString(R.string.connection_required));

			alertDialogBuilder
					.setMessage(instance.getString(R.string.internet_connection));

			alertDialogBuilder.setNegativeButton(instance.getString(R.string.action_ok),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
				}});

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
	}

	public void addToLog(String text, boolean initNewLog){
		// Passing initNewLog discards earlier entries first; a null text still creates the list
		// but adds nothing to it.
		if(eventLog != null && initNewLog){
			eventLog.clear();
			eventLog = null;
		}
		if(eventLog == null) {
			eventLog = new ArrayList<>();
		}
		if(text != null) {
			eventLog.add(text);
		}
	}

	public void LogEvent(){
		if(eventLog != null) {
			StringBuilder s = new StringBuilder();
			for (String str : eventLog) {
				s.append(str).append("->");
			}
			String e = s.toString();
			// Trims the trailing separator, so ["A","B"] gives "A->B". An empty trail sends an
			// empty name, after which the list is reset to null.
			if(e.endsWith("->")) {
				e = e.substring(0,e.length()-2);
			}
			FlurryAgent.logEvent(e);

			eventLog.clear();
			eventLog = null;
		}
	}

	public String getUUID(){
		return UUID.randomUUID().toString();
	}

	public String getScheduleId(){
		return String.format("%d",WorkoutPlansPreferences.getInstance().getTPUserSettings().getScheduleId());

	}

	public String getCurrentWorkoutId(){
		return WorkoutPlansPreferences.getInstance().getTPUserSettings().getCurrentWorkout().getId();
	}

	public Integer tryParseInt(String value) {
		// Null or non-numeric input yields 0, which cannot be told apart from a successfully
		// parsed "0".
		Integer result = 0;
		try {
			result = Integer.parseInt(value);
		} catch( NumberFormatException nfe) {
			//do nothing.
		}
		return result;
	}

}
