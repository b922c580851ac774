/*
 * Callback through which program-workout loading code reaches the caller's Context and progress
 * dialog, and hands back one workout's details or a whole list.
 */
package com.tellalio.android.argus.workoutplan.globals;

import android.app.ProgressDialog;
import android.content.Context;

import com.tellalio.android.argus.workoutplan.data.programs.DataProgramWorkout;

import java.util.ArrayList;

/**
 * Callback for data program workouts
 *
 */
public interface IDataProgramWorkoutsHandler
{

    Context getContext();

    void onFetchDataProgramWorkoutDetails( DataProgramWorkout workout );

     void setWorkoutList( ArrayList<DataProgramWorkout> workoutList );

    ProgressDialog getDialog();

    void clearDialog();
}
