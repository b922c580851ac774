/*
 * Carries an active workout's id, program id, program name and description. Jackson builds it from
 * JSON, or it is rebuilt from an Android Parcel. The JSON constructor copies its four arguments
 * unchanged, and the Parcel constructor reads the same four fields in the order writeToParcel
 * writes them, so those two methods must stay aligned. Unlike the schedule model, the id here is a
 * String rather than a Long.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.utils.ParcelHelper;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unknown JSON keys are ignored, so only the four mapped properties are read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ActiveWorkoutData extends AbstractAPIObject {

    @JsonProperty("id")
    private String mId;

    @JsonProperty("id")
    public String getId() {
        return mId;
    }

    @JsonProperty("program_id")
    private Long mProgramId;

    @JsonProperty("program_id")
    public Long getProgramId() {
        return mProgramId;
    }

    @JsonProperty("program_name")
    private String mProgramName;

    @JsonProperty("program_name")
    public String getProgramName() {
        return mProgramName;
    }

    @JsonProperty("program_desc")
    private String mProgramDesc;

    @JsonProperty("program_desc")
    public String getProgramDesc() {
        return mProgramDesc;
    }

    /**
     * Missing JSON keys reach this constructor as null and are stored as null; no defaults are
     * applied.
     */
    @JsonCreator
    public ActiveWorkoutData(@JsonProperty("id") String id, @JsonProperty("program_id") Long programId, @JsonProperty("program_name") String programName, @JsonProperty("program_desc") String programDesc) {
        mId = id;
        mProgramId = programId;
        mProgramName = programName;
        mProgramDesc = programDesc;

    }

    /**
     * The order is id, program id, name, description. The program id uses the nullable-long helper
     * to match how writeToParcel wrote it.
     */
    protected ActiveWorkoutData(@NonNull Parcel source) {
        mId = ParcelHelper.readNullableString(source);
        mProgramId = ParcelHelper.readNullableLong(source);
        mProgramName = ParcelHelper.readNullableString(source);
        mProgramDesc = ParcelHelper.readNullableString(source);
    }

    /**
     * Writes the four fields in the sequence the Parcel constructor expects, with the nullable
     * helpers so null values survive the round trip.
     */
    @Override
    public void writeToParcel(Parcel destination, int flags) {
        ParcelHelper.writeNullable(destination, mId);
        ParcelHelper.writeNullable(destination, mProgramId);
        ParcelHelper.writeNullable(destination, mProgramName);
        ParcelHelper.writeNullable(destination, mProgramDesc);
    }

    /**
     * Android calls createFromParcel to rebuild a single instance and newArray to allocate typed
     * arrays.
     */
    public static final Parcelable.Creator<ActiveWorkoutData> CREATOR = new Parcelable.Creator<ActiveWorkoutData>() {

        @Override
        @NonNull
        public ActiveWorkoutData createFromParcel(@NonNull Parcel source) {
            return new ActiveWorkoutData(source);
        }

        @Override
        @NonNull
        public ActiveWorkoutData[] newArray(int size) {
            return new ActiveWorkoutData[size];
        }
    };
}
