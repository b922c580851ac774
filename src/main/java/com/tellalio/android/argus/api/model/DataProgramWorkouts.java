/*
 * Holds the workout list of a data program, filled by Jackson from the "workouts" array or
 * restored from a Parcel. The field is typed as ArrayList, and the field and constructor
 * annotations both make Jackson build an ArrayList of DataProgramWorkout. Parcel round trips go
 * through the ParcelHelper list writer and reader, and the getter hands out the stored list
 * itself, so changes to it affect this object.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.utils.ParcelHelper;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgramWorkout;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DataProgramWorkouts extends AbstractAPIObject {

    @JsonProperty("workouts")
    @JsonDeserialize(as = ArrayList.class, contentAs = DataProgramWorkout.class)
    private ArrayList<DataProgramWorkout> mDataProgramWorkouts;

    @JsonCreator
    public DataProgramWorkouts(@JsonProperty("workouts") @JsonDeserialize(as = ArrayList.class, contentAs = DataProgramWorkout.class) ArrayList<DataProgramWorkout> dataProgramWorkout) {
        this.mDataProgramWorkouts = dataProgramWorkout;
    }

    protected DataProgramWorkouts(@NonNull Parcel source) {
        // The cast requires the list returned by the helper to be an ArrayList; any other List
        // type throws ClassCastException here.
        mDataProgramWorkouts = (ArrayList<DataProgramWorkout>) ParcelHelper.readParcelableList(source, DataProgramWorkout.class.getClassLoader());
    }

    @JsonProperty("workouts")
    public ArrayList<DataProgramWorkout> getDataProgramWorkouts() {
        return mDataProgramWorkouts;
    }

    public static final Parcelable.Creator<DataProgramWorkouts> CREATOR = new Parcelable.Creator<DataProgramWorkouts>() {
        @NonNull
        @Override
        public DataProgramWorkouts createFromParcel(@NonNull Parcel source) {
            return new DataProgramWorkouts(source);
        }

        @NonNull
        @Override
        public DataProgramWorkouts[] newArray(int size) {
            return new DataProgramWorkouts[size];
        }
    };

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The list is the only value written, matching the single read in the Parcel constructor.
        ParcelHelper.writeParcelableList(dest, mDataProgramWorkouts, flags);
    }
}
