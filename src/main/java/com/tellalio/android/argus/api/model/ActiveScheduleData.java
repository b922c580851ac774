/*
 * Holds one workout schedule record. Jackson builds it from JSON through the annotated
 * constructor, and Android passes it between components as a Parcelable. The JSON path stores the
 * scalar fields as given and replaces the workout-day list with a de-duplicated copy. The Parcel
 * path reads each field back in the exact order writeToParcel writes it, so those two methods must
 * change together. getDays turns the stored day numbers into three-letter weekday labels.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ParcelHelper;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Unknown JSON keys are skipped instead of failing deserialization, so extra fields in a response
 * do not break parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ActiveScheduleData extends AbstractAPIObject {

    @JsonProperty("id")
    private Long mId;

    @JsonProperty("id")
    public Long getId() {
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

    @JsonProperty("experience")
    private String mExperience;

    @JsonProperty("experience")
    public String getExperience() {
        return mExperience;
    }

    @JsonProperty("goal")
    private String mGoal;

    @JsonProperty("goal")
    public String getGoal() {
        return mGoal;
    }

    @JsonProperty("start_date")
    private String mStartDate;

    @JsonProperty("start_date")
    public String getStartDate() {
        return mStartDate;
    }

    /**
     * Built as an ArrayList of strings. getDays parses each entry as a day number from 0 to 6 held
     * as text.
     */
    @JsonProperty("workout_days")
    @JsonDeserialize(as=ArrayList.class, contentAs=String.class)
    private List<String> mWorkoutDays;

    @JsonProperty("workout_days")
    public List<String> getWorkoutDays() {
        return mWorkoutDays;
    }

    /**
     * Jackson binds each JSON key to the parameter with the same name. A key that is absent from
     * the JSON arrives here as null and is stored as null.
     */
    @JsonCreator
    public ActiveScheduleData(@JsonProperty("id") Long id, @JsonProperty("program_id") Long programId, @JsonProperty("program_name") String programName, @JsonProperty("program_desc") String programDesc, @JsonProperty("experience") String experience, @JsonProperty("goal") String goal, @JsonProperty("start_date") String startDate, @JsonProperty("workout_days") List<String> workOutDays) {
        mId = id;
        mProgramId = programId;
        mProgramName = programName;
        mProgramDesc = programDesc;
        mExperience = experience;
        mGoal = goal;
        mStartDate = startDate;
        mWorkoutDays = workOutDays;
        // Drops repeated days and keeps their first-seen order, so getDays yields one label per
        // day. A null list from JSON becomes an empty list.
        mWorkoutDays = removeDuplicates(mWorkoutDays);
        Log.i("ActiveScheduleData: mid ",""+mId);

    }

    /**
     * A LinkedHashSet keeps the first occurrence of each value in insertion order, so
     * ["1","3","1","5"] becomes ["1","3","5"]. The result is always a new ArrayList and never the
     * list passed in.
     */
    private List<String> removeDuplicates(List<String> listStr){
        LinkedHashSet<String> unique_vals = new LinkedHashSet<String>();
        if (listStr != null) unique_vals.addAll(listStr);
        List<String> list_unique = new ArrayList<>(unique_vals);
        return list_unique;
    }

    /**
     * Field order here mirrors writeToParcel, and reading out of order would shift every later
     * value into the wrong field. No de-duplication runs on this path, so the day list comes back
     * exactly as it was written.
     */
    protected ActiveScheduleData(@NonNull Parcel source) {
        mId = ParcelHelper.readNullableLong(source);
        mProgramId = ParcelHelper.readNullableLong(source);
        mProgramName = ParcelHelper.readNullableString(source);
        mProgramDesc = ParcelHelper.readNullableString(source);
        mExperience = ParcelHelper.readNullableString(source);
        mGoal = ParcelHelper.readNullableString(source);
        mStartDate = ParcelHelper.readNullableString(source);
        // The cast requires readStringList to return an ArrayList at runtime; any other List type
        // raises ClassCastException here.
        mWorkoutDays = (ArrayList<String>) ParcelHelper.readStringList(source);
    }

    /**
     * Writes the two ids as nullable longs, then the five strings, then the day list. This
     * sequence is the contract the Parcel constructor reads back.
     */
    @Override
    public void writeToParcel(Parcel destination, int flags) {
        ParcelHelper.writeNullable(destination, mId);
        ParcelHelper.writeNullable(destination, mProgramId);
        ParcelHelper.writeNullable(destination, mProgramName);
        ParcelHelper.writeNullable(destination, mProgramDesc);
        ParcelHelper.writeNullable(destination, mExperience);
        ParcelHelper.writeNullable(destination, mGoal);
        ParcelHelper.writeNullable(destination, mStartDate);
        ParcelHelper.writeStringList(destination, mWorkoutDays);
    }

    /**
     * Android uses createFromParcel to rebuild a single instance and newArray to allocate typed
     * arrays when unparcelling.
     */
    public static final Parcelable.Creator<ActiveScheduleData> CREATOR = new Parcelable.Creator<ActiveScheduleData>() {

        @Override
        @NonNull
        public ActiveScheduleData createFromParcel(@NonNull Parcel source) {
            return new ActiveScheduleData(source);
        }

        @Override
        @NonNull
        public ActiveScheduleData[] newArray(int size) {
            return new ActiveScheduleData[size];
        }
    };

    /**
     * Excluded from JSON so the derived labels are not serialized as an extra property.
     */
    @JsonIgnore
    public List<String> getDays() {
        // The capacity of 4 only presizes the list, which grows if there are more entries.
        List<String> days = new ArrayList<>(4);
        for(int i = 0; i<mWorkoutDays.size();i++) {
            String workOutdays = mWorkoutDays.get(i);
            String dayOfWeek = "";
            // Each entry is parsed as a base-10 integer, so "3" gives WED. A non-numeric entry
            // such as "Mon" throws NumberFormatException and ends the whole call.
            switch (Integer.valueOf(workOutdays)) {
                case 0:
                    dayOfWeek = "SUN";
                    break;
                case 1:
                    dayOfWeek = "MON";
                    break;
                case 2:
                    dayOfWeek = "TUE";
                    break;
                case 3:
                    dayOfWeek = "WED";
                    break;
                case 4:
                    dayOfWeek = "THU";
                    break;
                case 5:
                    dayOfWeek = "FRI";
                    break;
                case 6:
                    dayOfWeek = "SAT";
                    break;
                // A number outside 0 to 6, such as "7", leaves dayOfWeek empty. That empty label
                // is still added, so the result has one label per stored entry.
                default:
                    break;
            }
            days.add(dayOfWeek);
        }
        return days;
    }
}
