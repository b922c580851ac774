/*
 * Wraps one private SharedPreferences file as a lazily created singleton. Simple flags are stored
 * as booleans and a float, the user's plan settings as a Jackson JSON string, and a workout queue
 * as one comma-joined string. Every write goes through a single shared editor and apply(). Every
 * read of the settings deserializes a fresh TPUserSettings, so a change made to one must be
 * written back with setTPUserSettings to last.
 */
package com.tellalio.android.argus.workoutplan.globals;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.tellalio.android.argus.workoutplan.TPUserSettings;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class WorkoutPlansPreferences {
	private SharedPreferences prefs;
	/**
	 * Created once and reused for all writes. apply() updates the in-memory values at once and
	 * writes them to disk in the background.
	 */
	private SharedPreferences.Editor mEditor;

	private static WorkoutPlansPreferences instance;

	private static final String TAG = WorkoutPlansPreferences.class.getSimpleName();

	/**
	 * Maps each setting to the key string it is stored under; only the values string is ever read.
	 */
	private enum Prefs
	{
		SUBSCRIBED("subscribed"),
		TP_USER_SETTINGS("tpusersettings"),
		TP_FREE_PLAY("tpfreeplay"),
		TP_PURCHASE_RECEIPT("tp_purchase_receipt"),
		TP_SUB_PERIOD("tp_sub_period"),
		PENDING_RECEIPT("pendingReceipt"),
		CURRENT_DB_VERSION("currentDBVersion"),
		WORKOUT_QUEUE("workout_queue");

		private String values;
		Prefs(String name) {
			values = name;
		}
	};


	private WorkoutPlansPreferences(Context context) {
		prefs = context.getSharedPreferences(context.getString(R.string.PREFS_NAME), Context.MODE_PRIVATE);
		mEditor = prefs.edit();
	}

	public static WorkoutPlansPreferences getInstance() {
		if (instance == null) {
			instance = new WorkoutPlansPreferences(ApplicationContextProvider.getApplicationContext());
		}

		return instance;
	}

	// ===========================================================
	// Methods
	// ===========================================================

	public boolean isSubscribed() {
		return prefs.getBoolean(Prefs.SUBSCRIBED.values, false);
	}


	public TPUserSettings getTPUserSettings(){
		// A missing key or unparseable JSON falls back to a new default TPUserSettings instead of
		// an error reaching the caller.
		String settings = prefs.getString(Prefs.TP_USER_SETTINGS.values, null);
		if(settings != null) {
			ObjectMapper mapper;
			try {
				mapper = ObjectMapperProvider.getSharedJsonInstance();
				return mapper.readValue(settings, TPUserSettings.class);
			}
			catch(IOException e) {
				Log.e(TAG, "Exception: ", e);
			}
		}
		return new TPUserSettings();
	}

	public void setTPUserSettings(TPUserSettings prog) {
		try {
			ObjectMapper mapper;

				mapper = ObjectMapperProvider.getSharedJsonInstance();
				String json = mapper.writeValueAsString(prog);
				mEditor.putString(Prefs.TP_USER_SETTINGS.values, json);
				mEditor.apply();
		}
		catch(JsonProcessingException e) {
			final String message = TAG + " JsonProcessingException :" + e;
			Log.e(TAG, message, new RuntimeException(message));
		}
	}


	public void setFreePlayMode(Boolean isFreePlay){
		mEditor.putBoolean(Prefs.TP_FREE_PLAY.values, isFreePlay);
		mEditor.apply();
	}

	public boolean isFreePlayMode() {
		// Defaults to true when the key was never written.
		return prefs.getBoolean(Prefs.TP_FREE_PLAY.values, true);
		}

	public boolean pendingReceipt(){
		return prefs.getBoolean(Prefs.PENDING_RECEIPT.values,false);
	}

	public void setPendingReceipt(Boolean isPending) {
		mEditor.putBoolean(Prefs.PENDING_RECEIPT.values, isPending);
		mEditor.apply();
	}

	public float getCurrentDBVersion() {
		return prefs.getFloat(Prefs.CURRENT_DB_VERSION.values, 0);
	}

	ArrayList<String> getWorkoutQueue(){
		// An empty string means an empty queue, and "a,b" splits into ["a", "b"]. Either way the
		// result is a new list the caller may change.
		String q = prefs.getString(Prefs.WORKOUT_QUEUE.values, "");
		ArrayList<String> qObj;

		if(q.length() > 0){
			String[] strQ = q.split(",");
			qObj = new ArrayList<>(Arrays.asList(strQ));
		}
		else{
			qObj = new ArrayList<>();
		}
		return qObj;
	}

	void addWorkoutToQueue(String id){
		ArrayList<String> qObj = getWorkoutQueue();
		// Duplicate ids are skipped and order is kept. Ids must not contain commas, or they would
		// split into several entries when read back.
		if(!qObj.contains(id)) {
			qObj.add(id);
		}
		String q = TextUtils.join(",", qObj);
		mEditor.putString(Prefs.WORKOUT_QUEUE.values, q);
		mEditor.apply();

	}

	public void clearProgram(){
		try {
			final TPUserSettings userSettings = getTPUserSettings();
			if (userSettings != null) {
				userSettings.setProg(null);
				userSettings.setScheduleId(null);
				userSettings.setCurrentWorkout(null);
				userSettings.setState(null);
				userSettings.setScheduleData(null);
				userSettings.setScheduleDays(null);
				userSettings.setWorkoutExperience(null);
				userSettings.setGoal(null);
				setTPUserSettings(userSettings);
				// Free play is switched on only after the cleared settings are saved. If any step
				// throws, the exception is logged and the remaining steps are not done.
				getInstance().setFreePlayMode(true);
			}
		}
		catch (Exception ex){
			com.tellalio.android.argus.utils.Log.e(TAG, "Exception while clearProgram ", ex);
		}
	}
}
