/*
 * Holds a pair of optional string identifiers, "id" and "schedule_id", mapped from JSON through
 * the creator and exposed again through the annotated getters. isValid reports whether either
 * identifier arrived. It is marked JsonIgnore so it does not appear as a property when the object
 * is serialized. The Parcel pair writes and reads id first and then schedule_id.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.utils.ParcelHelper;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkoutPlanPostServerModel extends AbstractAPIObject {

    @JsonProperty("id")
    private String mId;

    @JsonProperty("schedule_id")
    private String mScheduleId;

    /**
     * Returns true when at least one identifier is non-null. For example, id null with schedule_id
     * "abc" gives true, and both null gives false. Only null is tested, so an empty string counts
     * as present.
     */
    @JsonIgnore
    public boolean isValid() {
        return mScheduleId != null || mId != null; //at least one must exist
    }

    @JsonProperty("id")
    @SuppressWarnings("unused")
    public String getId() {
        return mId;
    }

    @JsonProperty("schedule_id")
    @SuppressWarnings("unused")
    public String getScheduleId() {
        return mScheduleId;
    }

    @JsonCreator
    public WorkoutPlanPostServerModel(@JsonProperty("id") String id,  @JsonProperty("schedule_id") String scheduleId) {
        mId = id;
        mScheduleId = scheduleId;
    }

    public static final Creator<WorkoutPlanPostServerModel> CREATOR = new Creator<WorkoutPlanPostServerModel>() {
        @Override
        @NonNull
        public WorkoutPlanPostServerModel createFromParcel(@NonNull Parcel source) {
            return new WorkoutPlanPostServerModel(source);
        }

        @Override
        @NonNull
        public WorkoutPlanPostServerModel[] newArray(int size) {
            return new WorkoutPlanPostServerModel[size];
        }
    };

    /**
     * Must read in the same order writeToParcel writes: id, then schedule_id. Swapping the two
     * reads would exchange the identifiers.
     */
    protected WorkoutPlanPostServerModel(@NonNull Parcel source) {
        mId = ParcelHelper.readNullableString(source);
        mScheduleId = ParcelHelper.readNullableString(source);
    }

    @Override
    public void writeToParcel(@NonNull Parcel destination, int flags) {
        ParcelHelper.writeNullable(destination, mId);
        ParcelHelper.writeNullable(destination, mScheduleId);
    }
}
