/*
 * Holds a user's workout plan settings as a bean that Jackson reads and writes through its getters
 * and setters. Every field is nullable, since even the counts and flags are boxed. JSON property
 * names follow the accessors, such as goal, scheduleId and prog, not the m-prefixed fields. The
 * object-typed fields carry @JsonDeserialize so they are built as the named concrete classes. The
 * no-argument constructor serves deserialization, and the other constructor sets only the program,
 * which SettingsProgamsDownloadActivity reads through getProg.
 */
package com.tellalio.android.argus.workoutplan;

import com.tellalio.android.argus.api.model.ActiveScheduleData;
import com.tellalio.android.argus.api.model.WorkoutPlanCheckStateModel;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgram;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgramWorkout;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * This class stores user exercise preferences
 */
public class TPUserSettings {
    private String mScheduleDays;
    private String mGoal;
    private String mWorkoutExperience;
    /**
     * Boxed so an absent value stays null instead of 0.
     */
    private Long mScheduleStartDate;
    /**
     * Tells Jackson to build this field as ActiveScheduleData when reading JSON.
     */
    @JsonDeserialize(as = ActiveScheduleData.class, contentAs = ActiveScheduleData.class)
    private ActiveScheduleData mScheduleData;
    private String mId;
    private Long mScheduleId;
    @JsonDeserialize(as = DataProgramWorkout.class, contentAs = DataProgramWorkout.class)
    private DataProgramWorkout mCurrentWorkout;

    @JsonDeserialize(as = WorkoutPlanCheckStateModel.class, contentAs = WorkoutPlanCheckStateModel.class)
    private WorkoutPlanCheckStateModel mState;

    private Long mReminderTime;

    @JsonDeserialize(as = DataProgram.class, contentAs = DataProgram.class)
    private DataProgram prog;

    /**
     * Boolean may be null; assigning getUpload() to a primitive boolean throws a
     * NullPointerException in that case.
     */
    private Boolean mUpload;

    public WorkoutPlanCheckStateModel getState() {
        return mState;
    }

    public void setState(WorkoutPlanCheckStateModel state) {
        mState = state;
    }

    public String getScheduleDays() {
        return mScheduleDays;
    }

    public void setScheduleDays(String scheduleDays) {
        mScheduleDays = scheduleDays;
    }

    public String getGoal() {
        return mGoal;
    }

    public void setGoal(String goal) {
        mGoal = goal;
    }

    public String getWorkoutExperience() {
        return mWorkoutExperience;
    }

    public void setWorkoutExperience(String workoutExperience) {
        mWorkoutExperience = workoutExperience;
    }

    public Long getScheduleStartDate() {
        return mScheduleStartDate;
    }

    public void setScheduleStartDate(Long scheduleStartDate) {
        mScheduleStartDate = scheduleStartDate;
    }

    public ActiveScheduleData getScheduleData() {
        return mScheduleData;
    }

    public void setScheduleData(ActiveScheduleData scheduleData) {
        mScheduleData = scheduleData;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public Long getScheduleId() {
        return mScheduleId;
    }

    public void setScheduleId(Long scheduleId) {
        mScheduleId = scheduleId;
    }

    public DataProgramWorkout getCurrentWorkout() {
        return mCurrentWorkout;
    }

    public void setCurrentWorkout(DataProgramWorkout currentWorkout) {
        mCurrentWorkout = currentWorkout;
    }

    public Long getReminderTime() {
        return mReminderTime;
    }

    public void setReminderTime(Long reminderTime) {
        mReminderTime = reminderTime;
    }

    public Boolean getUpload() {
        return mUpload;
    }

    public void setUpload(Boolean upload) {
        mUpload = upload;
    }

    @JsonIgnore
    public boolean isCurrentWorkoutAvailable() {
        return mCurrentWorkout != null;
    }

    /**
     * Jackson creates instances through this constructor and then fills them with the setters.
     */
    public TPUserSettings() {
    }

    /**
     * Sets only the program; every other field stays null until set.
     */
    public TPUserSettings(DataProgram prog) {
        this.prog = prog;
    }

    public DataProgram getProg() {
        return prog;
    }

    public void setProg(DataProgram prog) {
        this.prog = prog;
    }
}
