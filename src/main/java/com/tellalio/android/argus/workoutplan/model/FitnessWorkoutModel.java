/*
 * Data object for one exercise entry of a workout. It is filled from JSON by Jackson and passed
 * between Android components as a Parcelable. Jackson builds it through the annotated constructor,
 * matching each property name to a constructor argument and skipping unknown properties. Parceling
 * writes the eleven fields in a fixed order, and the Parcel constructor, reached through CREATOR,
 * reads them back in that same order; both sides must change together.
 */
package com.tellalio.android.argus.workoutplan.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.model.AbstractAPIObject;
import com.tellalio.android.argus.utils.ParcelHelper;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.HashMap;
import java.util.Map;

/**
 * Unknown JSON properties are skipped instead of failing the read, so extra keys in the input do
 * not break deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FitnessWorkoutModel extends AbstractAPIObject {
    @JsonProperty("remoteid")
    private String mRemoteId;

    @JsonProperty("exercise_id")
    private Integer mExerciseId;

    @JsonProperty("exercise_name")
    private String mExerciseName;

    @JsonProperty("object_type")
    private String mObjectType;

    @JsonProperty("exercise_type")
    private String mExerciseType;

    /**
     * Forces a HashMap with String keys and String values, so every value of this JSON object is
     * read as a String.
     */
    @JsonProperty("workout_exercise_json")
    @JsonDeserialize(as = HashMap.class, contentAs = String.class, keyAs = String.class)
    private Map<String, String> mWorkoutExerciseJson;

    @JsonProperty("workout_uuid")
    private String mWorkoutUuid;

    /**
     * Boxed like the other numeric fields, so null means no sort order was given rather than 0.
     */
    @JsonProperty("sort_order")
    private Integer mSortOrder;

    @JsonProperty("hname")
    private String mHname;

    @JsonProperty("server_id")
    private String mServerId;

    /**
     * Boxed, so an absent timestamp stays null instead of becoming 0.
     */
    @JsonProperty("timestamp")
    private Long mTimestamp;

    public String getRemoteId() {
        return mRemoteId;
    }

    public Integer getExerciseId() {
        return mExerciseId;
    }

    public String getExerciseName() {
        return mExerciseName;
    }

    public String getObjectType() {
        return mObjectType;
    }

    public String getExerciseType() {
        return mExerciseType;
    }

    /**
     * Returns the held map itself, not a copy, so changes made by the caller alter this object.
     */
    public Map<String, String> getWorkoutExerciseJson() {
        return mWorkoutExerciseJson;
    }

    public String getWorkoutUuid() {
        return mWorkoutUuid;
    }

    public Integer getSortOrder() {
        return mSortOrder;
    }

    public String getHname() {
        return mHname;
    }

    public String getServerId() {
        return mServerId;
    }

    public Long getTimestamp() {
        return mTimestamp;
    }

    public void setRemoteId(String remoteId) {
        this.mRemoteId = remoteId;
    }

    public void setTimestamp(Long timestamp) {
        this.mTimestamp = timestamp;
    }

    public void setExerciseId(Integer exerciseId) {
        this.mExerciseId = exerciseId;
    }

    public void setExerciseName(String exerciseName) {
        this.mExerciseName = exerciseName;
    }

    public void setObjectType(String objectType) {
        this.mObjectType = objectType;
    }

    public void setExerciseType(String exerciseType) {
        this.mExerciseType = exerciseType;
    }

    /**
     * Stores the caller's map by reference; later changes to it show through here.
     */
    public void setWorkoutExerciseJson(Map<String, String> workoutExerciseJson) {
        this.mWorkoutExerciseJson = workoutExerciseJson;
    }

    public void setWorkoutUuid(String workoutUuid) {
        this.mWorkoutUuid = workoutUuid;
    }

    public void setSortOrder(Integer sortOrder) {
        this.mSortOrder = sortOrder;
    }

    public void setHname(String hname) {
        this.mHname = hname;
    }

    public void setServerId(String serverId) {
        this.mServerId = serverId;
    }


    /**
     * Jackson passes null for any property absent from the JSON. The names here must match those
     * on the fields, and keyAs/contentAs are repeated so the map arrives as String to String on
     * this path too.
     */
    @JsonCreator
    public FitnessWorkoutModel(@JsonProperty("remoteid") String remoteId,
                               @JsonProperty("exercise_id") Integer exerciseId,
                               @JsonProperty("exercise_name") String exerciseName,
                               @JsonProperty("object_type") String objectType,
                               @JsonProperty("exercise_type") String exerciseType,
                               @JsonProperty("workout_exercise_json")
                               @JsonDeserialize(as = HashMap.class, contentAs = String.class, keyAs = String.class)
                               Map<String, String> workoutExerciseJson,
                               @JsonProperty("workout_uuid") String workoutUuid,
                               @JsonProperty("sort_order") Integer sortOrder,
                               @JsonProperty("hname") String hname,
                               @JsonProperty("server_id") String serverId,
                               @JsonProperty("timestamp") Long timestamp) {
        this.mRemoteId = remoteId;
        this.mExerciseId = exerciseId;
        this.mExerciseName = exerciseName;
        this.mObjectType = objectType;
        this.mExerciseType = exerciseType;
        this.mWorkoutExerciseJson = workoutExerciseJson;
        this.mWorkoutUuid = workoutUuid;
        this.mSortOrder = sortOrder;
        this.mHname = hname;
        this.mServerId = serverId;
        this.mTimestamp = timestamp;
    }

    /**
     * Android looks up this static CREATOR to rebuild instances from a Parcel. newArray only
     * allocates a typed array filled with nulls.
     */
    public static final Parcelable.Creator<FitnessWorkoutModel> CREATOR = new Parcelable.Creator<FitnessWorkoutModel>() {
        @Override
        @NonNull
        public FitnessWorkoutModel createFromParcel(@NonNull Parcel source) {
            return new FitnessWorkoutModel(source);
        }

        @Override
        @NonNull
        public FitnessWorkoutModel[] newArray(int size) {
            return new FitnessWorkoutModel[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them. A new field must be added at
     * the same position in both, or every later field is read from the wrong place.
     */
    public FitnessWorkoutModel(@NonNull final Parcel source) {
        this.mRemoteId = ParcelHelper.readNullableString(source);
        this.mExerciseId = ParcelHelper.readNullableInteger(source);
        this.mExerciseName = ParcelHelper.readNullableString(source);
        this.mObjectType = ParcelHelper.readNullableString(source);
        this.mExerciseType = ParcelHelper.readNullableString(source);
        // The map goes through ParcelHelper's string-map reader, matching writeStringMap on the
        // write side.
        this.mWorkoutExerciseJson = ParcelHelper.readStringMap(source);
        this.mWorkoutUuid = ParcelHelper.readNullableString(source);
        this.mSortOrder = ParcelHelper.readNullableInteger(source);
        this.mHname = ParcelHelper.readNullableString(source);
        this.mServerId = ParcelHelper.readNullableString(source);
        this.mTimestamp = ParcelHelper.readNullableLong(source);
    }

    @Override
    public void writeToParcel(@NonNull final Parcel destination, final int flags) {
        ParcelHelper.writeNullable(destination, this.mRemoteId);
        ParcelHelper.writeNullable(destination, this.mExerciseId);
        ParcelHelper.writeNullable(destination, this.mExerciseName);
        ParcelHelper.writeNullable(destination, this.mObjectType);
        ParcelHelper.writeNullable(destination, this.mExerciseType);
        ParcelHelper.writeStringMap(destination, this.mWorkoutExerciseJson);
        ParcelHelper.writeNullable(destination, this.mWorkoutUuid);
        ParcelHelper.writeNullable(destination, this.mSortOrder);
        ParcelHelper.writeNullable(destination, this.mHname);
        ParcelHelper.writeNullable(destination, this.mServerId);
        ParcelHelper.writeNullable(destination, this.mTimestamp);
    }
}
