/*
 * Holds one workout-plan check-in state record, built from JSON by Jackson and passed between
 * Android components as a Parcel. Jackson fills the annotated constructor by matching each
 * snake_case key to one boxed field. Unknown keys are ignored instead of failing the parse. The
 * annotated setters let any of the same keys be changed after construction. The Parcel constructor
 * and writeToParcel are a pair that must handle the fourteen fields in the same order, because a
 * Parcel is read back by position. Every field is a wrapper type, String or list, so a key missing
 * from the payload leaves its field null.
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
import java.util.List;

/**
 * Definition of Model class for workout plan check state data
 */
@JsonIgnoreProperties(ignoreUnknown = true )
public class WorkoutPlanCheckStateModel extends AbstractAPIObject  {
	/**
	 * Jackson is told to build an ArrayList of Strings for this key. Neither the constructor nor
	 * the setter wraps or copies that list, so a caller who changes the list it passed in, or the
	 * one getCheckIns returns, changes this model too.
	 */
	@JsonProperty("checkins")
	@JsonDeserialize(as = ArrayList.class, contentAs = String.class)
	private List<String> mCheckIns;

	@JsonProperty("workout_number")
	private Integer mWorkoutNumber;

	@JsonProperty("schedule_id")
	private String mScheduleId;

	@JsonProperty("status")
	private String mStatus;

	/**
	 * The field and getter are plural while the key is the singular "workout_count". Only the
	 * annotation decides the wire name, so renaming the field or its getter does not change the
	 * JSON.
	 */
	@JsonProperty("workout_count")
	private Integer mWorkoutCounts;

	/**
	 * Kept as a boxed Long so a missing key stays null instead of becoming 0; the same holds for
	 * the other Long and Integer fields.
	 */
	@JsonProperty("next_workout_timestamp")
	private Long mNextWorkoutTimestamp;

	/**
	 * Held as text, not as a boolean, so the server's string is kept unchanged and callers must
	 * compare strings to read it.
	 */
	@JsonProperty("workout_completed")
	private String mWorkoutCompleted;

	@JsonProperty("workout_date")
	private String mWorkoutDate;

	@JsonProperty("timestamp")
	private Long mTimestamp;

	@JsonProperty("id")
	private String mId;

	@JsonProperty("next_workout_id")
	private Long mNextWorkoutId;

	@JsonProperty("user_id")
	private String mUserId;

	@JsonProperty("program_id")
	private Long mProgramId;

	@JsonProperty("workout")
	private String mWorkout;


	/**
	 * Returns the stored list itself, not a copy or a read-only view.
	 */
	@JsonProperty("checkins")
	@SuppressWarnings("unused")
	public List<String> getCheckIns() {
		return mCheckIns;
	}

	/**
	 * Repeats the field's deserialization hint so that a value arriving through this setter is
	 * also built as an ArrayList of Strings.
	 */
	@JsonProperty("checkins")
	@JsonDeserialize(as = ArrayList.class, contentAs = String.class)
	@SuppressWarnings("unused")
	public void setCheckIns(List<String> checkIns) {
		this.mCheckIns = checkIns;
	}

	@JsonProperty("workout_number")
	@SuppressWarnings("unused")
	public Integer getWorkoutNumber() {
		return mWorkoutNumber;
	}

	@JsonProperty("workout_number")
	@SuppressWarnings("unused")
	public void setWorkoutNumber(Integer workoutNumber) {
		this.mWorkoutNumber = workoutNumber;
	}

	@JsonProperty("schedule_id")
	@SuppressWarnings("unused")
	public String getScheduleId() {
		return mScheduleId;
	}

	@JsonProperty("schedule_id")
	@SuppressWarnings("unused")
	public void setScheduleId(String scheduleId) {
		this.mScheduleId = scheduleId;
	}

	@JsonProperty("status")
	@SuppressWarnings("unused")
	public String getStatus() {
		return mStatus;
	}

	@JsonProperty("status")
	@SuppressWarnings("unused")
	public void setStatus(String status) {
		this.mStatus = status;
	}

	@JsonProperty("workout_count")
	@SuppressWarnings("unused")
	public Integer getWorkoutCounts() {
		return mWorkoutCounts;
	}

	@JsonProperty("workout_count")
	@SuppressWarnings("unused")
	public void setWorkoutCounts(Integer workoutCounts) {
		this.mWorkoutCounts = workoutCounts;
	}

	@JsonProperty("next_workout_timestamp")
	@SuppressWarnings("unused")
	public Long getNextWorkoutTimestamp() {
		return mNextWorkoutTimestamp;
	}

	@JsonProperty("next_workout_timestamp")
	@SuppressWarnings("unused")
	public void setNextWorkoutTimestamp(Long nextWorkoutTimestamp) {
		this.mNextWorkoutTimestamp = nextWorkoutTimestamp;
	}

	@JsonProperty("workout_completed")
	@SuppressWarnings("unused")
	public String getWorkoutCompleted() {
		return mWorkoutCompleted;
	}

	@JsonProperty("workout_completed")
	@SuppressWarnings("unused")
	public void setWorkoutCompleted(String workoutCompleted) {
		this.mWorkoutCompleted = workoutCompleted;
	}

	@JsonProperty("workout_date")
	@SuppressWarnings("unused")
	public String getWorkoutDate() {
		return mWorkoutDate;
	}

	@JsonProperty("workout_date")
	@SuppressWarnings("unused")
	public void setWorkoutDate(String workoutDate) {
		this.mWorkoutDate = workoutDate;
	}

	@JsonProperty("timestamp")
	@SuppressWarnings("unused")
	public Long getTimestamp() {
		return mTimestamp;
	}

	@JsonProperty("timestamp")
	@SuppressWarnings("unused")
	public void setTimestamp(Long timestamp) {
		this.mTimestamp = timestamp;
	}

	@JsonProperty("id")
	@SuppressWarnings("unused")
	public String getId() {
		return mId;
	}

	@JsonProperty("id")
	@SuppressWarnings("unused")
	public void setId(String id) {
		this.mId = id;
	}

	@JsonProperty("next_workout_id")
	@SuppressWarnings("unused")
	public Long getNextWorkoutId() {
		return mNextWorkoutId;
	}

	@JsonProperty("next_workout_id")
	@SuppressWarnings("unused")
	public void setNextWorkoutId(Long nextWorkoutId) {
		mNextWorkoutId = nextWorkoutId;
	}

	@JsonProperty("user_id")
	@SuppressWarnings("unused")
	public String getUserId() {
		return mUserId;
	}

	@JsonProperty("user_id")
	@SuppressWarnings("unused")
	public void setUserId(String userId) {
		mUserId = userId;
	}

	@JsonProperty("program_id")
	@SuppressWarnings("unused")
	public Long getProgramId() {
		return mProgramId;
	}

	@JsonProperty("program_id")
	@SuppressWarnings("unused")
	public void setProgramId(Long programId) {
		mProgramId = programId;
	}

	@JsonProperty("workout")
	@SuppressWarnings("unused")
	public String getWorkout() {
		return mWorkout;
	}

	@JsonProperty("workout")
	@SuppressWarnings("unused")
	public void setWorkout(String workout) {
		this.mWorkout = workout;
	}

	/**
	 * Jackson matches each parameter by its JSON key, not by position, and passes null for any key
	 * the payload lacks. Two parameter names differ from their fields: workoutCount feeds
	 * mWorkoutCounts and workoutTimestamp feeds mNextWorkoutTimestamp. For example, a payload with
	 * only "status" and "id" produces a model with those two fields set and the other twelve null.
	 */
	@JsonCreator
	public WorkoutPlanCheckStateModel(@JsonProperty("checkins") List<String> checkIns, @JsonProperty("workout_number") Integer workoutNumber,
									  @JsonProperty("schedule_id") String scheduleId, @JsonProperty("status") String status,
									  @JsonProperty("workout_count") Integer workoutCount, @JsonProperty("next_workout_timestamp") Long workoutTimestamp,
									  @JsonProperty("workout_completed") String workoutCompleted, @JsonProperty("workout_date") String workoutDate,
									  @JsonProperty("timestamp") Long timestamp, @JsonProperty("id") String id, @JsonProperty("next_workout_id") Long nextWorkoutId,
									  @JsonProperty("user_id") String userId, @JsonProperty("program_id") Long programId,
									  @JsonProperty("workout") String workout) {
		mCheckIns = checkIns;
		mWorkoutNumber = workoutNumber;
		mScheduleId = scheduleId;
		mStatus = status;
		mWorkoutCounts = workoutCount;
		mNextWorkoutTimestamp = workoutTimestamp;
		mWorkoutCompleted = workoutCompleted;
		mWorkoutDate = workoutDate;
		mTimestamp = timestamp;
		mId = id;
		mNextWorkoutId = nextWorkoutId;
		mUserId = userId;
		mProgramId = programId;
		mWorkout = workout;
	}

	/**
	 * Android finds this static field by name when it rebuilds instances from a Parcel.
	 * createFromParcel delegates to the protected Parcel constructor, and newArray only allocates
	 * an empty array of the requested size.
	 */
	public static final Creator<WorkoutPlanCheckStateModel> CREATOR = new Creator<WorkoutPlanCheckStateModel>() {
		@Override
		@NonNull
		public WorkoutPlanCheckStateModel createFromParcel(@NonNull Parcel source) {
			return new WorkoutPlanCheckStateModel(source);
		}

		@Override
		@NonNull
		public WorkoutPlanCheckStateModel[] newArray(int size) {
			return new WorkoutPlanCheckStateModel[size];
		}
	};

	/**
	 * Reads the check-in list first, then the thirteen single values from workout_number through
	 * workout, in exactly the order writeToParcel writes them. If one read were moved, for example
	 * mStatus before mScheduleId, each of those fields would receive the other's value, and with
	 * differing types every later field would come from the wrong slot.
	 */
	protected WorkoutPlanCheckStateModel(@NonNull Parcel source) {
		mCheckIns = ParcelHelper.readStringList(source);
		mWorkoutNumber = ParcelHelper.readNullableInteger(source);
		mScheduleId = ParcelHelper.readNullableString(source);
		mStatus = ParcelHelper.readNullableString(source);
		mWorkoutCounts = ParcelHelper.readNullableInteger(source);
		mNextWorkoutTimestamp = ParcelHelper.readNullableLong(source);
		mWorkoutCompleted = ParcelHelper.readNullableString(source);
		mWorkoutDate = ParcelHelper.readNullableString(source);
		mTimestamp = ParcelHelper.readNullableLong(source);
		mId = ParcelHelper.readNullableString(source);
		mNextWorkoutId = ParcelHelper.readNullableLong(source);
		mUserId = ParcelHelper.readNullableString(source);
		mProgramId = ParcelHelper.readNullableLong(source);
		mWorkout = ParcelHelper.readNullableString(source);
	}

	/**
	 * flags is not used here because no field is a nested Parcelable. A new field must be written
	 * at the same position here as it is read in the Parcel constructor.
	 */
	@Override
	public void writeToParcel(@NonNull Parcel destination, int flags) {
		ParcelHelper.writeStringList(destination, mCheckIns);
		ParcelHelper.writeNullable(destination, mWorkoutNumber);
		ParcelHelper.writeNullable(destination, mScheduleId);
		ParcelHelper.writeNullable(destination, mStatus);
		ParcelHelper.writeNullable(destination, mWorkoutCounts);
		ParcelHelper.writeNullable(destination, mNextWorkoutTimestamp);
		ParcelHelper.writeNullable(destination, mWorkoutCompleted);
		ParcelHelper.writeNullable(destination, mWorkoutDate);
		ParcelHelper.writeNullable(destination, mTimestamp);
		ParcelHelper.writeNullable(destination, mId);
		ParcelHelper.writeNullable(destination, mNextWorkoutId);
		ParcelHelper.writeNullable(destination, mUserId);
		ParcelHelper.writeNullable(destination, mProgramId);
		ParcelHelper.writeNullable(destination, mWorkout);
	}
}
