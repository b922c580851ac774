/*
 * Wraps the "data" array of a JSON payload as a list of DataProgramWorkout entries. Jackson fills
 * the list through the single-argument creator, and the Parcel constructor restores it. Both store
 * an unmodifiable view, or null when no list was supplied. writeToParcel writes only that one
 * list, so the whole Parcel layout is a single parcelable list.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.utils.ParcelHelper;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgramWorkout;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Definition of Model class for workout plan program details data
 */
@JsonIgnoreProperties(ignoreUnknown = true)

public class WorkoutPlanProgramDetailsModel extends AbstractAPIObject  {
    @JsonProperty("data")
    @JsonDeserialize(as = ArrayList.class, contentAs = DataProgramWorkout.class)
    private List<DataProgramWorkout> mData;

    /**
     * A missing "data" key gives null, not an empty list, so callers of getData must check for
     * null.
     */
    @JsonCreator
    public WorkoutPlanProgramDetailsModel(@JsonProperty("data") @JsonDeserialize(as = ArrayList.class, contentAs = DataProgramWorkout.class) List<DataProgramWorkout> data) {
        mData = data != null ? Collections.unmodifiableList(data) : null;
    }

    public static final Creator<WorkoutPlanProgramDetailsModel> CREATOR = new Creator<WorkoutPlanProgramDetailsModel>() {
        @Override
        @NonNull
        public WorkoutPlanProgramDetailsModel createFromParcel(@NonNull Parcel source) {
            return new WorkoutPlanProgramDetailsModel(source);
        }

        @Override
        @NonNull
        public WorkoutPlanProgramDetailsModel[] newArray(int size) {
            return new WorkoutPlanProgramDetailsModel[size];
        }
    };

    /**
     * Uses DataProgramWorkout's class loader so the element class can be found when the list is
     * read back. The wrapping rule matches the JSON constructor, so both paths yield the same kind
     * of list.
     */
    protected WorkoutPlanProgramDetailsModel(@NonNull Parcel source) {
        List<DataProgramWorkout> data = ParcelHelper.readParcelableList(source, DataProgramWorkout.class.getClassLoader());
        this.mData = data != null ? Collections.unmodifiableList(data) : null;
    }

    @JsonProperty("data")
    @SuppressWarnings("unused")
    public List<DataProgramWorkout> getData() {
        // The returned view rejects add, remove and set calls with UnsupportedOperationException.
        return mData;
    }

    @Override
    public void writeToParcel(@NonNull Parcel destination, int flags) {
        ParcelHelper.writeParcelableList(destination, this.mData, flags);
    }
}
