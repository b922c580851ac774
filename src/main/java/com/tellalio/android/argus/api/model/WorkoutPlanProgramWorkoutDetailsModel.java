/*
 * Holds a workout id and its exercise list, filled from JSON by Jackson or rebuilt from a Parcel.
 * The creator takes the list from the "data" key and the id from "workout_id". The getter exposes
 * the list under "exercises" when the object is serialized. The list is stored as an unmodifiable
 * view, or left null when absent. In the Parcel the exercise list comes first and the nullable
 * workout id follows, and they are read back in that order.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.utils.ParcelHelper;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Definition of Model class for workout plan program workout details data
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkoutPlanProgramWorkoutDetailsModel extends AbstractAPIObject {

    @JsonProperty("exercises")
    @JsonDeserialize(as = List.class, contentAs = WorkoutExercises.class)
    private List<WorkoutExercises> mExercises;

    /**
     * A boxed Integer, so a missing "workout_id" key stays null instead of becoming 0.
     */
    @JsonProperty("workout_id")
    private Integer mWorkoutId;

    @JsonProperty("workout_id")
    public Integer getWorkoutId() {
        return mWorkoutId;
    }

    /**
     * For example, a payload {"data": [...], "workout_id": 7} yields a wrapped exercise list and
     * id 7. A payload with no "data" key leaves mExercises null, and getExercises then returns
     * null.
     */
    @JsonCreator
    public WorkoutPlanProgramWorkoutDetailsModel(@JsonProperty("data") @JsonDeserialize(as = ArrayList.class, contentAs = WorkoutExercises.class) List<WorkoutExercises> data,
                                                 @JsonProperty("workout_id") Integer workoutId) {
        mExercises = data != null ? Collections.unmodifiableList(data) : null;
        mWorkoutId = workoutId;
    }


    public static final Creator<WorkoutPlanProgramWorkoutDetailsModel> CREATOR = new Creator<WorkoutPlanProgramWorkoutDetailsModel>() {
        @Override
        @NonNull
        public WorkoutPlanProgramWorkoutDetailsModel createFromParcel(@NonNull Parcel source) {
            return new WorkoutPlanProgramWorkoutDetailsModel(source);
        }

        @Override
        @NonNull
        public WorkoutPlanProgramWorkoutDetailsModel[] newArray(int size) {
            return new WorkoutPlanProgramWorkoutDetailsModel[size];
        }
    };

    /**
     * Reads the list before the id, mirroring writeToParcel. Reversing either side would make the
     * id be read from the list's data.
     */
    protected WorkoutPlanProgramWorkoutDetailsModel(@NonNull Parcel source) {
        List<WorkoutExercises> data = ParcelHelper.readParcelableList(source, WorkoutExercises.class.getClassLoader());
        this.mExercises = data != null ? Collections.unmodifiableList(data) : null;
        this.mWorkoutId = ParcelHelper.readNullableInteger(source);
    }

    @JsonProperty("exercises")
    @SuppressWarnings("unused")
    public List<WorkoutExercises> getExercises() {
        return mExercises;
    }

    /**
     * flags is passed to the list writer because the exercise elements are written as Parcelables.
     */
    @Override
    public void writeToParcel(@NonNull Parcel destination, int flags) {
        ParcelHelper.writeParcelableList(destination, this.mExercises, flags);
        ParcelHelper.writeNullable(destination, this.mWorkoutId);
    }
}
