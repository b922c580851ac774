/*
 * Describes the next workout to download: its exercise list, three identifiers and three Double
 * metrics, filled from JSON by Jackson or rebuilt from a Parcel. Both construction paths wrap the
 * exercise list in an unmodifiable view. Callers therefore cannot add or remove entries through
 * getWorkoutExercises, although the view still reflects changes to the list it wraps. There are no
 * setters, so the fields are assigned only in the two constructors. Reading from and writing to a
 * Parcel must keep the same seven-field order.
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

@JsonIgnoreProperties(ignoreUnknown = true)

public class WorkoutPlanDownloadNextWorkoutDetailModel extends AbstractAPIObject  {

    /**
     * The "exercises" key is read into an ArrayList whose elements are WorkoutExercises.
     */
    @JsonProperty("exercises")
    @JsonDeserialize(as = ArrayList.class, contentAs = WorkoutExercises.class)
    private List<WorkoutExercises> mWorkoutExerciseses;

    @JsonProperty("workout_uuid")
    private String mWorkoutUuid;

    @JsonProperty("workout_id")
    private Long mWorkoutId;

    @JsonProperty("program_id")
    private Long mProgramId;

    /**
     * This value and the two Double fields below stay null when their key is absent, so arithmetic
     * on the getters' results must check for null before unboxing.
     */
    @JsonProperty("workout_met")
    private Double mWorkoutMet;

    @JsonProperty("workout_duration")
    private Double mWorkoutDuration;

    @JsonProperty("workout_cal_default")
    private Double mWorkoutCalDefault;

    @SuppressWarnings("unused")
    public List<WorkoutExercises> getWorkoutExercises() {
        return mWorkoutExerciseses;
    }

    @SuppressWarnings("unused")
    public String getWorkoutUuid() {
        return mWorkoutUuid;
    }

    @SuppressWarnings("unused")
    public Long getWorkoutId() {
        return mWorkoutId;
    }

    @SuppressWarnings("unused")
    public Long getProgramId() {
        return mProgramId;
    }

    @SuppressWarnings("unused")
    public Double getWorkoutMet() {
        return mWorkoutMet;
    }

    @SuppressWarnings("unused")
    public Double getWorkoutDuration() {
        return mWorkoutDuration;
    }

    @SuppressWarnings("unused")
    public Double getWorkoutCalDefault() {
        return mWorkoutCalDefault;
    }

    /**
     * The list is wrapped only when it is non-null. A missing "exercises" key leaves the field
     * null, and an empty JSON array gives an empty unmodifiable list, so callers must test for
     * null before iterating.
     */
    @JsonCreator
    public WorkoutPlanDownloadNextWorkoutDetailModel(@JsonProperty("exercises") @JsonDeserialize(as = ArrayList.class, contentAs = WorkoutExercises.class) List<WorkoutExercises> data,
                                                     @JsonProperty("workout_uuid") String workoutUuid, @JsonProperty("workout_id") Long workoutId,
                                                     @JsonProperty("program_id") Long programId, @JsonProperty("workout_met") Double workoutMet,
                                                     @JsonProperty("workout_duration") Double workoutDuration,
                                                     @JsonProperty("workout_cal_default") Double workoutCalDefault) {
        mWorkoutExerciseses = data != null ? Collections.unmodifiableList(data) : null;
        mWorkoutUuid = workoutUuid;
        mWorkoutId = workoutId;
        mProgramId = programId;
        mWorkoutMet = workoutMet;
        mWorkoutDuration = workoutDuration;
        mWorkoutCalDefault = workoutCalDefault;
    }

    public static final Creator<WorkoutPlanDownloadNextWorkoutDetailModel> CREATOR = new Creator<WorkoutPlanDownloadNextWorkoutDetailModel>() {
        @Override
        @NonNull
        public WorkoutPlanDownloadNextWorkoutDetailModel createFromParcel(@NonNull Parcel source) {
            return new WorkoutPlanDownloadNextWorkoutDetailModel(source);
        }

        @Override
        @NonNull
        public WorkoutPlanDownloadNextWorkoutDetailModel[] newArray(int size) {
            return new WorkoutPlanDownloadNextWorkoutDetailModel[size];
        }
    };

    /**
     * Reads the exercise list first, using the WorkoutExercises class loader so its element class
     * can be resolved, and applies the same null check as the JSON constructor. It then reads the
     * six nullable scalar fields in the order writeToParcel writes them.
     */
    protected WorkoutPlanDownloadNextWorkoutDetailModel(@NonNull Parcel source) {
        List<WorkoutExercises> workoutExerciseses = ParcelHelper.readParcelableList(source, WorkoutExercises.class.getClassLoader());
        this.mWorkoutExerciseses = workoutExerciseses != null ? Collections.unmodifiableList(workoutExerciseses) : null;
        this.mWorkoutUuid = ParcelHelper.readNullableString(source);
        this.mWorkoutId = ParcelHelper.readNullableLong(source);
        this.mProgramId = ParcelHelper.readNullableLong(source);
        this.mWorkoutMet = ParcelHelper.readNullableDouble(source);
        this.mWorkoutDuration = ParcelHelper.readNullableDouble(source);
        this.mWorkoutCalDefault = ParcelHelper.readNullableDouble(source);
    }

    /**
     * Passes flags on to the list writer because the elements are written as Parcelables
     * themselves. The scalar fields follow the list in the fixed order the Parcel constructor
     * expects.
     */
    @Override
    public void writeToParcel(@NonNull Parcel destination, int flags) {
        ParcelHelper.writeParcelableList(destination, this.mWorkoutExerciseses, flags);
        ParcelHelper.writeNullable(destination, this.mWorkoutUuid);
        ParcelHelper.writeNullable(destination, this.mWorkoutId);
        ParcelHelper.writeNullable(destination, this.mProgramId);
        ParcelHelper.writeNullable(destination, this.mWorkoutMet);
        ParcelHelper.writeNullable(destination, this.mWorkoutDuration);
        ParcelHelper.writeNullable(destination, this.mWorkoutCalDefault);
    }
}
