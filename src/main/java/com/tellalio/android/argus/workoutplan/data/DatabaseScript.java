/*
 * Builds the SQLite schema from bundled asset scripts and seeds reference data. generateDBTables
 * is the only public entry: it drops existing tables with a drop script chosen by the stored
 * database version, runs DB_script.txt line by line to create tables, then counts rows in
 * cbc_params and loads sixteen table data scripts only when that count is below one. Each step
 * opens its own Database and disposes it in a finally block, and every script line is executed as
 * one whole SQL statement.
 */
package com.tellalio.android.argus.workoutplan.data;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.tellalio.android.argus.utils.FileUtils;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlansPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class DatabaseScript {

	private final Context myContext;

	public DatabaseScript(Context context) {
		this.myContext = context;
	}
	
	private final static String TAG = DatabaseScript.class.getSimpleName();

	/**
	 * Returns the row count of cbc_params, or 0 when the query throws, so a missing table reads
	 * the same as an empty one and leads generateDBTables to load the data.
	 */
	private int checkMasterData() {
		Database db = new Database();
		Cursor c = null;
		int returnValue = 0;
		try {
			c = db.getReadableDatabase()
					.query("cbc_params",
							new String[] { "param_id as _id" },
							null, null, null, null, null);
			returnValue = c.getCount();
		} catch (Exception ex) {
			Log.e(TAG, "Exception: ", ex);
		} finally {
			db.dispose();
			if (c != null) {
				c.close();
			}
		}
		return returnValue;
	}

	/**
	 * Loads every data script in one transaction, so a missing asset or a bad statement in any
	 * file logs once and ends the transaction without marking it successful, discarding rows from
	 * all files.
	 */
	private void insertMasterData() {
		// Scripts run in this array order, each read from DB_Scripts/<name>.txt.
		String[] tables = {
				"cbc_params",
				"fitness_body_part",
				"fitness_categories",
				"fitness_category_body_part",
				"fitness_exercises",
				"fitness_workout_exercises",
				"fitness_workout",
				"foods_brand_name",
				"foods_common",
				"foods_restaurant",
				"param_details",
				"tags",
				"health_trackers",
				"fitness_exercise_muscle",
				"fitness_videos",
				"fitness_equipment" };
		Database db = new Database();
		try {
			db.getWritableDatabase().beginTransaction();
			for (String s : tables) {
				InputStream is = myContext.getAssets().open(
						"DB_Scripts/" + s + ".txt");
				InputStreamReader is_reader = new InputStreamReader(is, "UTF-8");
				BufferedReader tableDataReader = new BufferedReader(is_reader);
				String line;
				while ((line = tableDataReader.readLine()) != null) {
					// Lines of five characters or fewer are skipped, which drops blank lines, so
					// every longer line must hold one complete statement.
					if (line.length() > 5) {
						db.getWritableDatabase().execSQL(line);
					}
				}
			}
			db.getWritableDatabase().setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, "Error while inserting master data: ", e);
		} finally {
			// endTransaction keeps the inserts only if setTransactionSuccessful was reached, which
			// happens only after every file has run without an exception.
			db.getWritableDatabase().endTransaction();
			db.dispose();
		}
	}

	/**
	 * Runs each line of a drop script, choosing drop_tables_3_0.txt when the stored version is
	 * below 3.0 and drop_tables.txt otherwise.
	 */
	private void dropTables() {
		
		String URI = "DB_Scripts/drop_tables.txt";
		
		if(WorkoutPlansPreferences.getInstance().getCurrentDBVersion()<3.0)
			URI = "DB_Scripts/drop_tables_3_0.txt";
		
		Database db = new Database();
		try {
			InputStream is = myContext.getAssets().open(URI);
			InputStreamReader is_reader = new InputStreamReader(is, "UTF-8");
			BufferedReader tableDataReader = new BufferedReader(is_reader);
			String line;
			while ((line = tableDataReader.readLine()) != null) {
				// Each statement has its own catch, so one failing drop is logged and the
				// remaining lines still run.
				try {
					db.getWritableDatabase().execSQL(line);
				} catch (Exception e) {
					Log.e(TAG, "Error while droping table: ", e);
				}
			}
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "UnsupportedEncodingException while droping table", e);
		} catch (IOException e) {
			Log.e(TAG, "IOException while droping table", e);
		} finally {
			db.dispose();
		}
	}

	/**
	 * Drops tables before running the create script, so the create statements always run against a
	 * schema with those tables removed.
	 */
	private void createDatabaseTables() {

		dropTables();
		Database db = new Database();
		InputStreamReader is_reader = null;
		try {
			InputStream is = myContext.getAssets().open(
					"DB_Scripts/DB_script.txt");
			is_reader = new InputStreamReader(is, "UTF-8");
			BufferedReader tableCreationReader = new BufferedReader(is_reader);
			String line;

			while ((line = tableCreationReader.readLine()) != null) {
				// A failing create statement is logged and skipped; later lines still execute.
				try {
					db.getWritableDatabase().execSQL(line);
				} catch (Exception e) {
					Log.e(TAG, "Error while creating Database tables: ", e);
				}
			}

		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "UnsupportedEncodingException while creating Database tables:", e);
		} catch (IOException e) {
			Log.e(TAG, "IOException while creating Database tables:", e);
		} finally {
			FileUtils.quietCloseReader(is_reader);
			db.dispose();
		}
	}

	/**
	 * Order matters: tables must exist before checkMasterData counts rows, and data is inserted
	 * only when that count is zero.
	 */
	public void generateDBTables() {
		createDatabaseTables();

		if (checkMasterData() < 1) {
			insertMasterData();
		}
	}

}
