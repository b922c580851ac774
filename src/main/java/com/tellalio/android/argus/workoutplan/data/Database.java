/*
 * SQLiteOpenHelper over a prebuilt database that ships in the app's assets. On construction it
 * tries to open the file at the app's database path read-only. If that fails, it lets the
 * framework create an empty file, closes it, and overwrites it with the asset copy. It also serves
 * as a batch of pending changes: callers fill the public entity lists, and submitChanges passes
 * this helper to each entity's insert or update. onCreate and onUpgrade do nothing because the
 * schema comes from the asset.
 */
package com.tellalio.android.argus.workoutplan.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.FileUtils;
import com.tellalio.android.argus.workoutplan.data.fitness.DataFitnessCustomExercises;
import com.tellalio.android.argus.workoutplan.data.fitness.DataFitnessWorkout;
import com.tellalio.android.argus.workoutplan.data.fitness.DataFitnessWorkoutExercise;
import com.tellalio.android.argus.workoutplan.data.fitness.DataFitnessWorkoutLog;
import com.tellalio.android.argus.workoutplan.data.fitness.DataLogFitnessTracker;
import com.tellalio.android.argus.workoutplan.data.fitness.DataObjectLabel;
import com.tellalio.android.argus.workoutplan.data.programs.DataFitnessTestLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class Database extends SQLiteOpenHelper {
    private static final int DB_VERSION = 1;

    /**
     * Full path of the database file, taken from getDatabasePath in the constructor and used both
     * for the open check and as the copy target.
     */
    private String DB_PATH = "";
    /**
     * The no-argument constructor leaves this false, and the boolean constructor sets it to true.
     * In this class it is only read and written through the accessors.
     */
    private Boolean mAutoSync = false;
    private static final String DB_NAME = "db_workoutplayer.sqlite";
    private static final String TAG = Database.class.getSimpleName();
    private Context mContext = null;

    public Boolean getAutoSync() {
        return mAutoSync;
    }

    public void setAutoSync(Boolean mAutoSync) {
        this.mAutoSync = mAutoSync;
    }

    /**
     * Runs the existence check and the possible asset copy during construction, so that disk work
     * happens on whichever thread builds the helper. An IOException is logged, and construction
     * still completes.
     */
    public Database() {
        super(ApplicationContextProvider.getApplicationContext(), DB_NAME, null, DB_VERSION);
        this.mContext = ApplicationContextProvider.getApplicationContext();
        File inFile = this.mContext.getDatabasePath(DB_NAME);
        String filePath = inFile.getPath();
        DB_PATH = filePath;
        try {
            createDataBase();
        } catch (IOException e) {
            Log.e(TAG, "Database contructor: unable to initialize database", e);
        }
        mAutoSync = false;
    }

    /**
     * Passing true gives every entity list an empty ArrayList so entities can be added. Passing
     * false leaves the lists null, and submitChanges then skips them.
     */
    public Database(boolean initalizeTables) {
        this();

        this.mAutoSync = true;

        if (initalizeTables) {
            this.mDataLogFitnessTrackers = new ArrayList<DataLogFitnessTracker>();
            this.mDataFitnessCustomExerciseses = new ArrayList<DataFitnessCustomExercises>();
            this.mDataObjectLabels = new ArrayList<DataObjectLabel>();
            this.mDataFitnessWorkouts = new ArrayList<DataFitnessWorkout>();
            this.mDataFitnessWorkoutExercises = new ArrayList<DataFitnessWorkoutExercise>();
            this.mDataFitnessWorkoutLogs = new ArrayList<DataFitnessWorkoutLog>();
            this.mDataFitnessTestLogs = new ArrayList<DataFitnessTestLog>();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {


    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {


    }

    /**
     * getReadableDatabase runs first so the framework creates the database directory and file. The
     * helper is closed before the asset is copied over that file, so no open handle points at it
     * during the copy.
     */
    public void createDataBase() throws IOException {
        boolean dbExist = checkDataBase();
        if (!dbExist) {
            this.getReadableDatabase();
            super.close();
            try {
                copyDataBase();
            } catch (IOException e) {
                throw new Error("Error copying database");
            }
        }
    }

    /**
     * Treats the database as present only if it opens read-only. A missing or unreadable file
     * raises SQLiteException, which is logged and counted as absent.
     */
    private boolean checkDataBase() {
        SQLiteDatabase checkDB = null;
        try {
            checkDB = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            Log.e(TAG, "checkDataBase - SQLiteException", e);
        }
        if (checkDB != null) {
            checkDB.close();
        }
        return checkDB != null;
    }

    @Override
    public void close() {
        super.close();
        if (getReadableDatabase().isOpen()) {
            getReadableDatabase().close();
        }
        if (getWritableDatabase().isOpen()) {
            getWritableDatabase().close();
        }
    }

    /**
     * Streams the asset of the same name over DB_PATH in 1024-byte chunks. Exceptions are logged
     * and not rethrown, so a failed copy can leave an empty or partial file while construction
     * carries on.
     */
    private void copyDataBase() throws IOException {
        InputStream myInput = null;
        OutputStream myOutput = null;
        try {
            myInput = this.mContext.getAssets().open(DB_NAME);
            String outFileName = DB_PATH + DB_NAME;
            myOutput = new FileOutputStream(DB_PATH);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush();
        } catch (Exception e) {
            Log.e(TAG, "Exception while copying Database ", e);
        } finally {
            FileUtils.quietCloseStream(myInput);
            FileUtils.quietCloseStream(myOutput);
        }
    }

    /**
     * Walks the lists in a fixed order: trackers, custom exercises, workouts, workout exercises,
     * labels, workout logs and test logs. An entity with an id of 0 or less is inserted. One with
     * a positive id is updated only when it is dirty. For example, id 0 is inserted, id 7 with
     * dirty set is updated, and id 7 without dirty is skipped.
     */
    public void submitChanges() {
        if (mDataLogFitnessTrackers != null) {
            for (DataLogFitnessTracker entity : mDataLogFitnessTrackers) {
                if (entity.logFitnessId <= 0)
                    entity.insert(this);
                else if (entity.logFitnessId > 0 && entity.dirty)
                    entity.update(this);
            }
        }
        if (mDataFitnessCustomExerciseses != null) {
            for (DataFitnessCustomExercises entity : mDataFitnessCustomExerciseses) {
                if (entity.exerciseId <= 0)
                    entity.insert(this);
                else if (entity.exerciseId > 0 && entity.dirty)
                    entity.update(this);
            }
        }
        if (mDataFitnessWorkouts != null) {
            for (DataFitnessWorkout entity : mDataFitnessWorkouts) {
                if (entity.fitnessWorkoutId <= 0)
                    entity.insert(this);
                else if (entity.fitnessWorkoutId > 0 && entity.dirty)
                    entity.update(this);
            }
        }
        if (mDataFitnessWorkoutExercises != null) {
            for (DataFitnessWorkoutExercise entity : mDataFitnessWorkoutExercises) {
                if (entity.workoutExerciseId <= 0)
                    entity.insert(this);
                else if (entity.workoutExerciseId > 0 && entity.dirty)
                    entity.update(this);
            }
        }
        if (mDataObjectLabels != null) {
            for (DataObjectLabel entity : mDataObjectLabels) {
                if (entity.objectLabelId <= 0)
                    entity.insert(this);
                else if (entity.objectLabelId > 0 && entity.dirty)
                    entity.update(this);
            }
        }
        if (mDataFitnessWorkoutLogs != null) {
            for (DataFitnessWorkoutLog entity : mDataFitnessWorkoutLogs) {
                if (entity.fitnessWorkoutLogId <= 0)
                    entity.insert(this);
                else if (entity.fitnessWorkoutLogId > 0 && entity.dirty)
                    entity.update(this);
            }
        }
        if (mDataFitnessTestLogs != null) {
            for (DataFitnessTestLog entity : mDataFitnessTestLogs) {
                if (entity.fittestId <= 0)
                    entity.insert(this);
                else if (entity.fittestId > 0 && entity.dirty)
                    entity.update(this);
            }
        }
    }

    /**
     * Delegates to close.
     */
    public void dispose() {
        this.close();
    }

    /**
     * These lists are null unless the helper was built with initalizeTables set to true or a
     * caller assigns them, and submitChanges skips every null list.
     */
    public ArrayList<DataLogFitnessTracker> mDataLogFitnessTrackers;
    public ArrayList<DataFitnessCustomExercises> mDataFitnessCustomExerciseses;
    public ArrayList<DataObjectLabel> mDataObjectLabels;
    public ArrayList<DataFitnessWorkout> mDataFitnessWorkouts;
    public ArrayList<DataFitnessWorkoutExercise> mDataFitnessWorkoutExercises;
    public ArrayList<DataFitnessWorkoutLog> mDataFitnessWorkoutLogs;
    public ArrayList<DataFitnessTestLog> mDataFitnessTestLogs;

}
