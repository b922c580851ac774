/*
 * Migrates data from older tables into the newer fitness model when the stored database version is
 * below 3.0. importTables creates one Database with auto-sync turned off, then reads legacy
 * favorites into workouts with their exercises, tracker history into workout logs, and old custom
 * exercises, adding each record to that Database's pending lists before a single submitChanges.
 * mContext is set by importTables and used for UTC conversion by the import methods, so they must
 * run after it has been set. Every queued record is marked dirty.
 */
package com.tellalio.android.argus.workoutplan.data;

import android.content.Context;
import android.database.Cursor;

import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.datetime.DateUtils;
import com.tellalio.android.argus.workoutplan.data.fitness.DataFitnessCustomExercises;
import com.tellalio.android.argus.workoutplan.data.fitness.DataFitnessSearchExercises;
import com.tellalio.android.argus.workoutplan.data.fitness.DataFitnessWorkout;
import com.tellalio.android.argus.workoutplan.data.fitness.DataFitnessWorkoutExercise;
import com.tellalio.android.argus.workoutplan.data.fitness.DataFitnessWorkoutLog;
import com.tellalio.android.argus.workoutplan.data.fitness.DataLogFitnessTracker;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlansManager;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlansPreferences;

import java.util.ArrayList;
import java.util.Date;

public class ImportData {

	private final static String TAG = ImportData.class.getSimpleName();

	private Context mContext;
	
	
	public int cIndex(Cursor c, String cname) {
		return c.getColumnIndex(cname);
	}

	/**
	 * Turns null into an empty string so the later length and equalsIgnoreCase calls on the result
	 * cannot throw.
	 */
	String getFormatedText(String origin) {
		if (origin == null)
			origin = "";
		return origin;
	}

	/**
	 * Reads the non-deleted rows of fitness_favorite_exercises for one workout uuid, ordered by
	 * sort_order then created_on, and queues one DataFitnessWorkoutExercise per row in
	 * DB.mDataFitnessWorkoutExercises.
	 */
	void importWorkoutsExercise(String workoutUUID, Database DB) {

		String query = "select favorite_exercise_id,user_id,fitness_favorite_uuid,exercise_id,"
				+ "created_on,updated_on,deleted_on,sort_order,custom_exericse_uuid,type,h_name,uuid "
				+ "from fitness_favorite_exercises where fitness_favorite_uuid=? and deleted_on=0 "
				+ "order by sort_order,created_on";
		
		Cursor cc = null;
		try {
			cc = DB.getReadableDatabase()
					.rawQuery(query, new String[] { workoutUUID });
			while (cc.moveToNext()) {
				{
					DataFitnessWorkoutExercise log = new DataFitnessWorkoutExercise();
					log.uuid = getFormatedText(cc.getString(cc.getColumnIndex("uuid")));
					
					log.workoutUuid = getFormatedText(cc.getString(cc.getColumnIndex("fitness_favorite_uuid")));
					
					log.type = getFormatedText(cc.getString(cc.getColumnIndex("type")));
					
					log.exerciseType = getFormatedText(cc.getString(cc.getColumnIndex("type")));
					
					// Header rows keep type "header" but get an empty exerciseType, so they fall
					// through to the numeric exercise_id branch below.
					if (log.exerciseType.equalsIgnoreCase("header"))
						log.exerciseType = "";
					
					// Custom rows point at a custom exercise by custom_exericse_uuid; all other
					// rows use the numeric exercise_id.
					if (log.exerciseType.equalsIgnoreCase("Custom")) {
						log.exerciseId = getFormatedText(cc.getString(cc.getColumnIndex("custom_exericse_uuid")));
						log.exercise = new DataFitnessCustomExercises(
								log.exerciseId, DB);
					} else {
						// The id is stored as text, for example 42 becomes "42", and parsed back
						// to an int for the search lookup.
						log.exerciseId = String.format("%d", cc.getInt(cc.getColumnIndex("exercise_id")));
						log.exercise = new DataFitnessSearchExercises(DB,
								Integer.parseInt(log.exerciseId.length()>0?log.exerciseId:"-1"));
					}
					
					
					log.sortOrder = cc.getInt(cc.getColumnIndex("sort_order"));
					log.hname = getFormatedText(cc.getString(cc.getColumnIndex("h_name")));
					
					// Parameter details are generated only when the exercise lacks them, and
					// always before the default parameters are set.
					if(log.exercise.paramDetails ==null)
						log.exercise.generateParamDetails(DB);
					
					log.setDefaultWorkoutExerciseParams();

					log.serverId = "";
					log.createdOn = new Date(cc.getLong(cc.getColumnIndex("created_on")));
					log.updatedOn = new Date(cc.getLong(cc.getColumnIndex("updated_on")));
					log.deletedOn = null;
					
					log.dirty = true;
					DB.mDataFitnessWorkoutExercises.add(log);
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "Exception while importing workout exercises: ", ex);
		} finally {
			if (cc != null) {
				cc.close();
			}
		}

	}

	/**
	 * Reads non-deleted favorites ordered by name; each becomes a Custom workout with user id 1
	 * and sort order 9999, queued before its exercises are imported under the same uuid.
	 */
	void importWorkouts(Database DB) {
		String query = "select favorite_id, user_id, favorite_uuid,favorite_name,created_on, "
				+ "updated_on, deleted_on,server_id from fitness_favorites where  deleted_on=0 order by favorite_name";
		Cursor c = null;
		try {
			c = DB.getReadableDatabase().rawQuery(query,
					null);
			while (c.moveToNext()) {
				{

					DataFitnessWorkout dataLogWorkout = new DataFitnessWorkout();

					{
						dataLogWorkout.userId = Long.parseLong("1");

						dataLogWorkout.createdOn = new Date(c.getLong(cIndex(c,"created_on")));
						dataLogWorkout.uuid = c.getString(cIndex(c,"favorite_uuid"));
						dataLogWorkout.workoutName=c.getString(cIndex(c,"favorite_name"));
						dataLogWorkout.workoutType="Custom";
						dataLogWorkout.originatorUuid="";
						dataLogWorkout.sortOrder = 9999 ;
						dataLogWorkout.isCircuit = false;
						// updatedOn is the current time in UTC, not the stored updated_on column.
						dataLogWorkout.updatedOn = DateUtils.convertToUTC(new Date(), mContext);
						dataLogWorkout.deletedOn=null;
						
						DB.mDataFitnessWorkouts.add(dataLogWorkout);
						
						// Runs a separate query per workout while this cursor is still open; an
						// exception anywhere ends the loop for the remaining favorites.
						importWorkoutsExercise(dataLogWorkout.uuid,DB);
					}
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "Exception while importing workouts: ", ex);
		} finally {
			if (c != null) {
				c.close();
			}
		}

	}

	/**
	 * Collects all fitness tracker history from the epoch (Date(0)) to now. Entries with no
	 * workout log share one new workout log per reading day.
	 */
	void importFitnessLogs(Database DB) {
		
		Date dateStart = new Date(0);

		Date dateEnd = new Date();

		ArrayList<DataLogFitnessTracker> pData = new DataLogFitnessTracker()
				.getHistoryData(dateStart,
						dateEnd, DB);

		// Maps a formatted reading date to the single new log created for it, so unlinked entries
		// of one day share one log.
		java.util.Map<String, DataFitnessWorkoutLog> logsByDate = new java.util.HashMap<>();
		for (DataLogFitnessTracker x : pData) {
			x.setTimeZoneMap(DateUtils.getTimeZoneNameFromID(x.getTimeZone()));
			x.readingOnUtc = DateUtils.resetFromDate(x.readingOnUtc);
			// The date string is formatted in the entry's own time zone, so grouping follows the
			// local day of the reading.
			x.readingOnDate = DateUtils.getFormattedDateString(x.readingOn,"MMM dd, yyyy",x.getTimeZoneMap());
			// Unlinked entries of the same day share the log named after that date, for example
			// "Workout (Mar 05, 2014)".
			DataFitnessWorkoutLog wlog = logsByDate.get(x.readingOnDate);
			// Entries that already carry a workoutLogUuid keep it and neither read nor add to the
			// map.
			if (x.workoutLogUuid.length() < 1) {
				if (wlog == null) {
					wlog = new DataFitnessWorkoutLog();
					wlog.uuid = WorkoutPlansManager.getInstance().getUUID();
					wlog.userId = Long.parseLong("1");
					wlog.workoutName = "Workout (" + x.readingOnDate + ")";
					wlog.workout = null;
					wlog.setTimeZone(x.getTimeZone());
					wlog.setTimeZoneMap(x.getTimeZoneMap());
					wlog.workoutUuid = "";
					wlog.createdOn = DateUtils.convertToUTC(new Date(), mContext);
					wlog.readingOn = x.readingOn;
					wlog.readingOnUtc = DateUtils.convertToUTC(x.readingOn, mContext);
					wlog.updatedOn = DateUtils.convertToUTC(new Date(), mContext);
					wlog.deletedOn = null;
					wlog.dirty = true;
					DB.mDataFitnessWorkoutLogs.add(wlog);
					logsByDate.put(x.readingOnDate, wlog);
				}
				x.workoutLogUuid = wlog.uuid;
			}

			x.dirty = true;
			// Every tracker entry is queued, whether it was already linked or linked just above.
			DB.mDataLogFitnessTrackers.add(x);
		}
	}

	// convert old custom exercises to new custom exercises
	void importCustomExercise(Database DB) {
		
		ArrayList<DataFitnessCustomExercises> pData = new DataFitnessCustomExercises()
				.getCustomExercises(DB);

		for (DataFitnessCustomExercises x : pData) {
			// Both timestamps are reset to the current UTC time, so the original creation time is
			// not carried over.
			x.updatedOn = DateUtils.convertToUTC(new Date(), mContext);
			x.createdOn = DateUtils.convertToUTC(new Date(), mContext);
			x.dirty = true;
			DB.mDataFitnessCustomExerciseses.add(x);
		}
	}
	public void importTables(Context c) {
		// Set first because the import methods below use mContext for UTC conversion.
		mContext = c;
		
		// On version 3.0 or later nothing is imported.
		if(WorkoutPlansPreferences.getInstance().getCurrentDBVersion()<3.0){
			Database DB = new Database(true);
			DB.setAutoSync(false);
			importWorkouts(DB);
			importFitnessLogs(DB);
			importCustomExercise(DB);
			// Nothing queued by the three imports is submitted until this single call, after all
			// of them have finished.
			DB.submitChanges();
		}
	}
}
