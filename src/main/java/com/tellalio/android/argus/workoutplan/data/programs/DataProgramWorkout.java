/*
 * Holds one workout from a program's data, filled either by Jackson from JSON or rebuilt from an
 * Android Parcel. The JSON creator chooses between alternative keys for calories, name and
 * description, taking the first non-null one, and wraps the exercise list read-only. writeToParcel
 * and the Parcel constructor must keep the same field order, because each read takes the next
 * value written. Fields such as name, userId, lockMode, pro and the Date fields are not carried
 * through a Parcel. process derives lockMode from locked and the subscription state, so it needs
 * locked to be set first.
 */
package com.tellalio.android.argus.workoutplan.data.programs;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.model.AbstractAPIObject;
import com.tellalio.android.argus.api.model.WorkoutExercises;
import com.tellalio.android.argus.utils.ParcelHelper;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlansPreferences;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * class for workout as part of a program array in data
 */
public class DataProgramWorkout extends AbstractAPIObject
{
    @JsonProperty("id")
    private Long id;
    @JsonProperty("workout_uuid")
    public String uuid;
    @JsonProperty("workout_calories")
    public String calories;
    @JsonProperty("workout_name")
    public String workoutName;
    @JsonProperty("name")
    public String name;
    @JsonProperty("description")
    public String workoutDescription;
    @JsonProperty("workout")
    public String workout;
    @JsonProperty("workout_met")
    private Double workoutMet;
    public Integer userId;
    @JsonProperty("workout_duration")
    public Integer workoutDuration;
    @JsonProperty("exercises")
    @JsonDeserialize(as = ArrayList.class, contentAs = WorkoutExercises.class)
    public List<WorkoutExercises> exerciseList;
    @JsonProperty("workout_locked")
    public Integer locked;
    public Integer lockMode;
    public boolean pro;
    @JsonProperty("remoteid")
    private String remoteId;
    @JsonProperty("workout_type")
    public String workoutType;
    @JsonProperty("originator_uuid")
    public String originatorUuid;
    @JsonProperty("sort_order")
    public String sortOrder;
    public Date createdOn;
    public Date updated_on;
    public Date deleted_on;
    @JsonProperty("workout_series")
    public String workoutSeries;
    @JsonProperty("isCircuit")
    public Boolean isCircuit;
    @JsonProperty("workout_category")
    public String workoutCategory;
    @JsonProperty("workout_note")
    public String workoutNote;
    @JsonProperty("category")
    public String fitnessTest;

    /**
     * Formats the boxed id as a decimal string, so id 42 gives "42"; a null id is printed by the
     * formatter as "null" rather than throwing.
     */
    @JsonIgnore
    public String getId()
    {
        return String.format("%d", id);
    }


    /**
     * An unset MET comes back as Double.MIN_VALUE, the smallest positive double, so a caller
     * testing for greater than zero treats a missing value as positive.
     */
    @JsonIgnore
    public double getWorkoutMet()
    {
        return workoutMet == null ? Double.MIN_VALUE : workoutMet;
    }

    @JsonIgnore
    public void setWorkoutMet( Double workoutMet )
    {
        this.workoutMet = workoutMet;
    }

    @JsonIgnore
    public List<WorkoutExercises> getWorkoutExercises()
    {
        return exerciseList;
    }

    /**
     * Replaces the list as given, without the read-only wrapping that both other constructors
     * apply.
     */
    @JsonIgnore
    public void setWorkoutExerciseses( List<WorkoutExercises> workoutExerciseses )
    {
        this.exerciseList = workoutExerciseses;
    }

    /**
     * These defaults apply only to this constructor; the JSON creator and the Parcel constructor
     * do not call it, so their unset name, calories and duration stay null.
     */
    public DataProgramWorkout(  )
    {
        workoutName = "";
        calories = "0.0";
        workoutDuration =0;
    }



    /**
     *
     * @param id - id of the workout
     * @param workoutName - workout_name field of the JSON
     * @param name - name field, used when workout_name is missing
     * @param workoutDescription - workout_description field of the JSON
     * @param description - description field, used when workout_description is missing
     * @param workoutDuration - workout_duration of the workout
     * @param uuid - workout_uuid of the workout
     * @param calDefault - workout_cal_default calories of the workout
     * @param calories - workout_calories field, used when workout_cal_default is missing
     * @param workoutExerciseList - exercises of the workout
     * @param locked - workout_locked flag of the workout
     */
    @JsonCreator
    public DataProgramWorkout( @JsonProperty("id")
                               Long id,
                               @JsonProperty("workout_name")
                              String workoutName,
                               @JsonProperty("name")
                               String name,
                              @JsonProperty("workout_description")
                              String workoutDescription,
                               @JsonProperty("description")
                               String description,
                              @JsonProperty("workout_duration")
                              Integer workoutDuration,
                               @JsonProperty("workout_uuid")
                              String uuid,
                              @JsonProperty("workout_cal_default")
                              String calDefault,
                              @JsonProperty("workout_calories")
                              String calories,
                              @JsonProperty("workout_met")
                              Double workoutMet,
                              @JsonProperty("exercises")
                              @JsonDeserialize(as = ArrayList.class, contentAs = WorkoutExercises.class)
                              List<WorkoutExercises> workoutExerciseList,
                              @JsonProperty("workout_locked")
                              Integer locked
    )
    {
        this.id = id;
        //order is important:
        //we look into «workout_name» at first and then into «name»
        if ( calDefault != null )
        {
            // workout_cal_default wins over workout_calories, so "250" and "300" give "250"; if
            // both are null, calories stays null.
            this.calories = calDefault;
        }else
        if ( calories != null)
        {
            this.calories = calories;
        }

        if ( workoutName != null)
        {
            this.workoutName = workoutName;
        } else
        if ( name != null )
        {
            this.workoutName = name;
        }


        if ( workoutDescription != null )
        {
            // Same precedence rule as for the name: workout_description first, then description,
            // otherwise null.
            this.workoutDescription = workoutDescription;
        } else
        if ( description != null )
        {
            this.workoutDescription = description;
        }

        this.workoutDuration = workoutDuration;
        this.uuid = uuid;
        this.workoutMet = workoutMet;
        // Callers that try to add to or remove from the list returned by getWorkoutExercises get
        // UnsupportedOperationException.
        this.exerciseList = (workoutExerciseList != null) ? Collections.unmodifiableList(workoutExerciseList) : null;
        this.locked = locked;
    }

    /**
     * Each read must match the position of the matching write in writeToParcel. Fields never
     * written, such as lockMode, userId and pro, come back as null or false, so lockMode stays
     * null until process runs on the rebuilt object.
     */
    protected DataProgramWorkout( @NonNull final Parcel in )
    {
        id = ParcelHelper.readNullableLong(in);
        calories = ParcelHelper.readNullableString(in);
        workoutName = ParcelHelper.readNullableString(in);
        workoutDescription = ParcelHelper.readNullableString(in);
        workoutDuration = ParcelHelper.readNullableInteger(in);
        uuid = ParcelHelper.readNullableString(in);
        workoutMet = ParcelHelper.readNullableDouble(in);
        // The WorkoutExercises class loader lets the list items be rebuilt as that type.
        final List<WorkoutExercises> exercisesList =
            ParcelHelper.readParcelableList(in, WorkoutExercises.class.getClassLoader());
        this.exerciseList = ( exercisesList != null ) ? Collections.unmodifiableList(exercisesList) : null;
        locked = ParcelHelper.readNullableInteger(in);
        workout = ParcelHelper.readNullableString(in);
        remoteId = ParcelHelper.readNullableString(in);
        workoutType = ParcelHelper.readNullableString(in);
        originatorUuid = ParcelHelper.readNullableString(in);
        sortOrder = ParcelHelper.readNullableString(in);
        workoutSeries = ParcelHelper.readNullableString(in);
        isCircuit = ParcelHelper.readNullableBoolean(in);
        workoutCategory = ParcelHelper.readNullableString(in);
        workoutNote = ParcelHelper.readNullableString(in);
        fitnessTest = ParcelHelper.readNullableString(in);
    }

    /**
     * Maps locked to lockMode. A locked value of 1 gives 2 for a subscriber and 1 otherwise, and
     * any other value gives 0. locked must be non-null, because comparing the Integer with 1
     * unboxes it.
     */
    public void process(final Context context )
    {
        if ( WorkoutPlansPreferences.getInstance().isSubscribed()  )
        {
            // Determine the lock mode
            if ( locked == 1 )
            {
                // Subscribed and locked: mode 2, which keeps it apart from the unsubscribed locked
                // case.
                lockMode = 2;
            } else
            {
                lockMode = 0;
            }
        } else
        {
            // Determine the lock mode
            if ( locked == 1 )
            {
                // Not subscribed and locked: mode 1.
                lockMode = 1;
            } else
            {
                lockMode = 0;
            }
        }
    }

    /**
     * Writes fields in a fixed order that the Parcel constructor reads back one by one. A new
     * field must be added at the same position in both places, or every later field would be read
     * into the wrong slot.
     */
    @Override
    public void writeToParcel(
        final Parcel dest,
        final int flags
    )
    {
        ParcelHelper.writeNullable(dest, id);
        ParcelHelper.writeNullable(dest, calories);
        ParcelHelper.writeNullable(dest, workoutName);
        ParcelHelper.writeNullable(dest, workoutDescription);
        ParcelHelper.writeNullable(dest, workoutDuration);
        ParcelHelper.writeNullable(dest, uuid);
        ParcelHelper.writeNullable(dest, workoutMet);
        // The list is written in the same slot the constructor reads it from, between workoutMet
        // and locked.
        ParcelHelper.writeParcelableList(dest, exerciseList, flags);
        ParcelHelper.writeNullable(dest, locked);
        ParcelHelper.writeNullable(dest, workout);
        ParcelHelper.writeNullable(dest, remoteId);
        ParcelHelper.writeNullable(dest, workoutType);
        ParcelHelper.writeNullable(dest, originatorUuid);
        ParcelHelper.writeNullable(dest, sortOrder);
        ParcelHelper.writeNullable(dest, workoutSeries);
        ParcelHelper.writeNullable(dest, isCircuit);
        ParcelHelper.writeNullable(dest, workoutCategory);
        ParcelHelper.writeNullable(dest, workoutNote);
        ParcelHelper.writeNullable(dest, fitnessTest);
    }

    /**
     * Android finds this static field by name to rebuild instances. createFromParcel hands the
     * Parcel to the protected constructor, and newArray gives an array of nulls of the requested
     * size.
     */
    public static final Parcelable.Creator<DataProgramWorkout> CREATOR = new Parcelable.Creator<DataProgramWorkout>()
        {
            @Override
            @NonNull
            public DataProgramWorkout createFromParcel( @NonNull Parcel in )
            {
                return new DataProgramWorkout(in);
            }

            @Override
            @NonNull
            public DataProgramWorkout[] newArray( int size )
            {
                return new DataProgramWorkout[size];
            }
        };

}
