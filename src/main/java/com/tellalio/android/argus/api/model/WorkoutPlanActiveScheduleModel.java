/*
 * Wraps the "data" array of a response as a read-only list of ActiveScheduleData. Both the JSON
 * constructor and the Parcel constructor wrap a non-null list unmodifiable and keep null as null,
 * so callers must handle a null getData.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;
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
public class WorkoutPlanActiveScheduleModel extends AbstractAPIObject{

    @JsonProperty("data")
    @JsonDeserialize(as = ArrayList.class, contentAs = ActiveScheduleData.class)
    private List<ActiveScheduleData> mData;

    @JsonProperty("data")
    public List<ActiveScheduleData> getData() {
        return mData;
    }

    @JsonCreator
    public WorkoutPlanActiveScheduleModel(@JsonProperty("data")
                                          @JsonDeserialize(as = ArrayList.class, contentAs = ActiveScheduleData.class)
                                          List<ActiveScheduleData> data){
        // The unmodifiable wrapper blocks changes through getData, but it is a view, so the list
        // passed in can still change it.
        this.mData = (data != null) ? Collections.unmodifiableList(data) : null;
    }

    protected WorkoutPlanActiveScheduleModel(@NonNull Parcel source) {
        // The class loader of ActiveScheduleData is passed so that the list elements can be
        // rebuilt when the Parcel is read.
        List<ActiveScheduleData> data = ParcelHelper.readParcelableList(source, ActiveScheduleData.class.getClassLoader());

        this.mData = (data != null) ? Collections.unmodifiableList(data) : null;
    }

    public static final Parcelable.Creator<WorkoutPlanActiveScheduleModel> CREATOR = new Parcelable.Creator<WorkoutPlanActiveScheduleModel>() {
        @NonNull
        @Override
        public WorkoutPlanActiveScheduleModel createFromParcel(@NonNull Parcel source) {
            return new WorkoutPlanActiveScheduleModel(source);
        }

        @NonNull
        @Override
        public WorkoutPlanActiveScheduleModel[] newArray(int size) {
            return new WorkoutPlanActiveScheduleModel[size];
        }
    };

    @Override
    public void writeToParcel(@NonNull Parcel destination, int flags) {
        // Writes the list with ParcelHelper.writeParcelableList, which pairs with
        // readParcelableList in the Parcel constructor; the list is the only field written.
        ParcelHelper.writeParcelableList(destination, this.mData, flags);
    }
}
