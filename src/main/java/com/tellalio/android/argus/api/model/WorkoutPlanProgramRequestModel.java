/*
 * Wraps a "data" array of ActiveWorkoutData entries taken from JSON and passes that one list
 * through a Parcel. Both constructors store the list as an unmodifiable view, or null when none
 * was given. The list is the model's only state.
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
public class WorkoutPlanProgramRequestModel extends AbstractAPIObject {

    @JsonProperty("data")
    @JsonDeserialize(as = ArrayList.class, contentAs = ActiveScheduleData.class)
    private List<ActiveWorkoutData> mData;

    /**
     * A payload without "data" leaves the field null rather than empty.
     */
    @JsonCreator
    public WorkoutPlanProgramRequestModel(@JsonProperty("data") @JsonDeserialize(as = ArrayList.class, contentAs = ActiveWorkoutData.class) List<ActiveWorkoutData> data) {
        mData = data != null ? Collections.unmodifiableList(data) : null;
    }

    public static final Creator<WorkoutPlanProgramRequestModel> CREATOR = new Creator<WorkoutPlanProgramRequestModel>() {
        @Override
        @NonNull
        public WorkoutPlanProgramRequestModel createFromParcel(@NonNull Parcel source) {
            return new WorkoutPlanProgramRequestModel(source);
        }

        @Override
        @NonNull
        public WorkoutPlanProgramRequestModel[] newArray(int size) {
            return new WorkoutPlanProgramRequestModel[size];
        }
    };

    /**
     * The ActiveWorkoutData class loader lets the element class be resolved when the list is read
     * back. The null check mirrors the JSON constructor.
     */
    protected WorkoutPlanProgramRequestModel(@NonNull Parcel source) {
        List<ActiveWorkoutData> data = ParcelHelper.readParcelableList(source, ActiveWorkoutData.class.getClassLoader());
        this.mData = data != null ? Collections.unmodifiableList(data) : null;
    }

    /**
     * Returns the stored view itself. Changing it throws UnsupportedOperationException, as any
     * unmodifiableList view does.
     */
    @JsonProperty("data")
    public List<ActiveWorkoutData> getData() {
        return mData;
    }

    /**
     * The list is the only thing written, so the Parcel constructor reads only that one list.
     */
    @Override
    public void writeToParcel(@NonNull Parcel destination, int flags) {
        ParcelHelper.writeParcelableList(destination, mData, flags);
    }
}
