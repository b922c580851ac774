/*
 * Holds one exercise entry of a workout: name, numeric id, sets, reps and rest as text, an object
 * type and a string map of video data. Jackson fills it through the annotated constructor, and
 * unknown JSON keys are skipped. Every field is mutable through its setter, and all of them may be
 * null. writeToParcel and the Parcel constructor carry the same seven fields in one fixed order,
 * and each nullable value is written and read with matching ParcelHelper calls.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.utils.ParcelHelper;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkoutExercises extends AbstractAPIObject
{
    @JsonProperty("exercise_name")
    private String mExerciseName;
    @JsonProperty("exercise_uuid")
    private Integer mExerciseUuid;
    @JsonProperty("exercise_sets")
    private String mExerciseSets;
    @JsonProperty("exercise_reps")
    private String mExerciseReps;
    @JsonProperty("exercise_rest")
    private String mExerciseRests;
    @JsonProperty("object_type")
    private String mObjectType;
    /**
     * Forced into a HashMap of String to String, so non-string JSON values in this object are
     * converted or rejected by Jackson rather than kept as nested structures.
     */
    @JsonProperty("exercise_video_json")
    @JsonDeserialize(as = HashMap.class, contentAs = String.class, keyAs = String.class)
    private Map<String, String> mExerciseVideoJson;

    @JsonProperty("exercise_name")
    public String getExerciseName() {
        return mExerciseName;
    }

    @JsonProperty("exercise_name")
    public void setExerciseName(String exerciseName) {
         mExerciseName = exerciseName;
    }

    @JsonProperty("exercise_uuid")
    public Integer getExerciseUuid() {
        return mExerciseUuid;
    }

    @JsonProperty("exercise_uuid")
    public void setExerciseUuid(Integer exerciseUuid) {
        mExerciseUuid = exerciseUuid;
    }

    @JsonProperty("exercise_sets")
    public String getExerciseSets() {
        return mExerciseSets;
    }

    @JsonProperty("exercise_sets")
    public void setExerciseSets(String exerciseSets) {
         mExerciseSets = exerciseSets;
    }

    @JsonProperty("exercise_reps")
    public String getExerciseReps() {
        return mExerciseReps;
    }

    @JsonProperty("exercise_reps")
    public void setExerciseReps(String exerciseReps) {
         mExerciseReps = exerciseReps;
    }

    @JsonProperty("exercise_rest")
    public String getExerciseRests() {
        return mExerciseRests;
    }

    @JsonProperty("exercise_rest")
    public void setExerciseRests(String exerciseRests) {
         mExerciseRests = exerciseRests;
    }

    @JsonProperty("object_type")
    public String getObjectType() {
        return mObjectType;
    }

    @JsonProperty("object_type")
    public void setObjectType(String objectType) {
         mObjectType = objectType;
    }

    /**
     * Returns the stored map itself, so changes made by the caller show up in this object.
     */
    @JsonProperty("exercise_video_json")
    public Map<String, String> getExerciseVideoJson() {
        return mExerciseVideoJson;
    }

    @JsonProperty("exercise_video_json")
    @JsonDeserialize(as = HashMap.class, contentAs = String.class, keyAs = String.class)
    public void setExerciseVideoJson(Map<String, String> exerciseVideoJson) {
        mExerciseVideoJson = exerciseVideoJson;
    }

    /**
     * Returns the entry for the key only when the map exists and the value is non-empty. A null
     * map, a missing key and an empty string all give null, so callers have one case to test.
     */
    @JsonIgnore
    public String getExerciseVideoValue(String key) {
        if (mExerciseVideoJson != null){
            String value = mExerciseVideoJson.get(key);
            if (value != null && value.length() > 0){
                return value;
            }
        }
        return null;
    }

    @JsonCreator
    public WorkoutExercises(@JsonProperty("exercise_name") String exerciseName,
                            @JsonProperty("exercise_uuid") Integer exerciseUuid,
                            @JsonProperty("exercise_sets") String exerciseSets,
                            @JsonProperty("exercise_reps") String exerciseReps,
                            @JsonProperty("exercise_rest") String exerciseRests,
                            @JsonProperty("object_type") String objectType,
                            @JsonProperty("exercise_video_json")
                            @JsonDeserialize(as = HashMap.class, contentAs = String.class, keyAs = String.class)
                             HashMap<String, String> exerciseVideoJson){
        this.mExerciseName = exerciseName;
        this.mExerciseUuid = exerciseUuid;
        this.mExerciseSets = exerciseSets;
        this.mExerciseReps = exerciseReps;
        this.mExerciseRests = exerciseRests;
        this.mObjectType = objectType;
        this.mExerciseVideoJson = exerciseVideoJson;
    }

    /**
     * Reads in the same order writeToParcel writes: name, id, sets, reps, rest, type, then the
     * map. Reordering either side corrupts every field after the change.
     */
    protected WorkoutExercises(@NonNull Parcel source) {
        mExerciseName = ParcelHelper.readNullableString(source);
        mExerciseUuid = ParcelHelper.readNullableInteger(source);
        mExerciseSets = ParcelHelper.readNullableString(source);
        mExerciseReps = ParcelHelper.readNullableString(source);
        mExerciseRests = ParcelHelper.readNullableString(source);
        mObjectType = ParcelHelper.readNullableString(source);
        mExerciseVideoJson = ParcelHelper.readStringMap(source);
    }

    /**
     * Android uses this to rebuild instances from a Parcel through the protected constructor.
     */
    public static final Parcelable.Creator<WorkoutExercises> CREATOR = new Parcelable.Creator<WorkoutExercises>() {
        @NonNull
        @Override
        public WorkoutExercises createFromParcel(@NonNull Parcel source) {
            return new WorkoutExercises(source);
        }

        @NonNull
        @Override
        public WorkoutExercises[] newArray(int size) {
            return new WorkoutExercises[size];
        }
    };

    /**
     * Each value goes through ParcelHelper so that nulls survive the round trip, and the map goes
     * last with writeStringMap, matching readStringMap in the constructor.
     */
    @Override
    public void writeToParcel(Parcel destination, int flags) {
        ParcelHelper.writeNullable(destination, mExerciseName);
        ParcelHelper.writeNullable(destination, mExerciseUuid);
        ParcelHelper.writeNullable(destination, mExerciseSets);
        ParcelHelper.writeNullable(destination, mExerciseReps);
        ParcelHelper.writeNullable(destination, mExerciseRests);
        ParcelHelper.writeNullable(destination, mObjectType);
        ParcelHelper.writeStringMap(destination, mExerciseVideoJson);
    }
}
