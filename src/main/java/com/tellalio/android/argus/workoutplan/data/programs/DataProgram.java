/*
 * Describes a workout program received from the API through Jackson and passed between Android
 * components as a Parcelable. The JSON constructor fills the names, description, workout count and
 * ids, then sets a fixed image name, a rep count of 10 and five feature lines; the no-arg
 * constructor leaves every field null. writeToParcel and the Parcel constructor move the same nine
 * fields in the same order, so a field added to one must be added to the other at the same
 * position.
 */
package com.tellalio.android.argus.workoutplan.data.programs;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.model.AbstractAPIObject;
import com.tellalio.android.argus.utils.ParcelHelper;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DataProgram extends AbstractAPIObject {
	/**
	 * Lets Android rebuild instances from a Parcel through the protected constructor.
	 */
	public static final Parcelable.Creator<DataProgram> CREATOR = new Parcelable.Creator<DataProgram>() {
		@NonNull
		@Override
		public DataProgram createFromParcel(@NonNull Parcel source) {
			return new DataProgram(source);
		}

		@NonNull
		@Override
		public DataProgram[] newArray(int size) {
			return new DataProgram[size];
		}
	};
	@JsonProperty("name")
	public String programName;
	@JsonProperty("short")
	public String programShortName;
	@JsonProperty("description")
	public String programDescription;
	@JsonProperty("workout_count")
	public Integer totalWorkouts;
	public String programImage;
	@JsonProperty("id")
	public String serverId;
	public Integer totalReps;

	/**
	 * Deserialized as an ArrayList of String.
	 */
	@JsonDeserialize(as = ArrayList.class, contentAs = String.class)
	public List<String> programFeatures;

	/**
	 * Private; read through getProgramId, which falls back to serverId.
	 */
	@JsonProperty("program_id")
	private String programId;

	@JsonIgnore
	public String getProgramId() {
		// Falls back from programId to serverId and then to an empty string, so callers never get
		// null.
		return  programId != null ? programId : serverId != null ? serverId : "";
	}

	/**
	 * Stores the number as text; a null Long stores the string "null".
	 */
	@JsonIgnore
	public void setProgramId(final Long programId) {
		this.programId = String.valueOf(programId);
	}

	public DataProgram(){

	}

	/**
	 * Jackson builds instances here from the listed JSON keys. When program_id is absent, serverId
	 * is copied into programId, so both hold the same id; when both are null, programId stays null
	 * and getProgramId returns an empty string.
	 */
	@JsonCreator
	public DataProgram(@JsonProperty("name") String programName,
					   @JsonProperty("short") String programShortName,
					   @JsonProperty("description") String programDescription,
					   @JsonProperty("workout_count") Integer totalWorkouts,
					   @JsonProperty("id") String serverId,
					   @JsonProperty("program_id") String programId) {
		this.programName = programName;
		this.programShortName = programShortName;
		this.programDescription = programDescription;
		this.totalWorkouts = totalWorkouts;
		this.serverId = serverId;
		if (programId != null){
			this.programId = programId;
		} else if (serverId != null){
			this.programId = serverId;
		}

		// None of these values come from JSON, so every instance built here gets the same image,
		// rep count and feature list.
		this.programImage = "Step Aerobics-a.jpg";
		this.totalReps = 10;

		this.programFeatures = new ArrayList<>();
		this.programFeatures.add("Exclusive Premium Programs each with its own unique goal to satisfy all your fitness needs");
		this.programFeatures.add("Unlock all Freeplay Playpen workouts & all future sessions");
		this.programFeatures.add("Dynamic motivational voice guideance for all workouts");
		this.programFeatures.add("Email workout summaries with health & training tips to keep you on target");
		this.programFeatures.add("HD videos and priority support");
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them, and the nullable helpers
	 * keep null values intact.
	 */
	protected DataProgram(@NonNull Parcel source) {
		this.programName = ParcelHelper.readNullableString(source);
		this.programShortName = ParcelHelper.readNullableString(source);
		this.programDescription = ParcelHelper.readNullableString(source);
		this.totalWorkouts = ParcelHelper.readNullableInteger(source);
		this.serverId = ParcelHelper.readNullableString(source);
		this.programId = ParcelHelper.readNullableString(source);
		this.programImage = ParcelHelper.readNullableString(source);
		this.totalReps = ParcelHelper.readNullableInteger(source);
		this.programFeatures = ParcelHelper.readStringList(source);
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		ParcelHelper.writeNullable(parcel, this.programName);
		ParcelHelper.writeNullable(parcel, this.programShortName);
		ParcelHelper.writeNullable(parcel, this.programDescription);
		ParcelHelper.writeNullable(parcel, this.totalWorkouts);
		ParcelHelper.writeNullable(parcel, this.serverId);
		ParcelHelper.writeNullable(parcel, this.programId);
		ParcelHelper.writeNullable(parcel, this.programImage);
		ParcelHelper.writeNullable(parcel, this.totalReps);
		ParcelHelper.writeStringList(parcel, this.programFeatures);
	}
}
