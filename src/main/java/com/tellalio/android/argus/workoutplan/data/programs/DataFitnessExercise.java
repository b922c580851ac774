/*
 * Holds one exercise's fields, with empty-string and -1 defaults, and turns its text columns into
 * lists. generateParamDetails loads one DataParamDetail for each id in the pipe-separated params
 * string. getSteps and parseDescription cut a '>'-separated description into numbered
 * DataExerciseStep entries whose image names run exerciseName-a.jpg, exerciseName-b.jpg and so on.
 * The overridden setters send the primary key to exId and the UUID to uuid, and the insert and
 * update here do no database work.
 */
package com.tellalio.android.argus.workoutplan.data.programs;

import android.annotation.SuppressLint;

import com.tellalio.android.argus.workoutplan.data.BaseDataEntity;
import com.tellalio.android.argus.workoutplan.data.Database;
import com.tellalio.android.argus.workoutplan.data.fitness.DataParamDetail;

import java.util.ArrayList;

public class DataFitnessExercise extends BaseDataEntity {

    public Integer exId = -1;
    public String difficulty;
    public String exerciseName;
    public String params = "";
    public String img;
    public String exerciseDesc;
    public ArrayList<DataParamDetail> paramDetails;
    public Integer categoryId;
    public String categoryImage;
    public String primaryCategory;
    public String otherCategories;
    public ArrayList<DataExerciseStep> steps;
    public Boolean pro = false;
    public Integer equipmentId;
    public String equipmentName;
    public Integer exerciseVideoId = -1;
    public String exerciseVariant;

    /**
     * Gives the text fields an empty string and the ids -1, so the parsers below can call length()
     * and split() without null checks; paramDetails and steps start as empty lists.
     */
    public DataFitnessExercise() {
        super();
        exId = -1;
        exerciseName = "";
        params = "";
        img = "";
        exerciseDesc = "";
        paramDetails = new ArrayList<DataParamDetail>();
        categoryId = -1;
        categoryImage = "";
        primaryCategory = "";
        otherCategories = "";
        difficulty = "";
        selected = false;
        steps = new ArrayList<DataExerciseStep>();
        uuid = "";
        exerciseVideoId = -1;
    }


    public String uuid;
    public Boolean selected = false;
    public Boolean isWorkoutExercise = false;

    @Override
    public void setUUID(String UUID) {
        this.uuid = UUID;
    }

    /**
     * Returns false without writing anything to the database.
     */
    public boolean update(Database DB) {

        return false;
    }

    /**
     * Returns 0 without writing anything; DataFitnessTestLog supplies an insert that writes a row.
     */
    public int insert(Database DB) {
        return 0;
    }
    @SuppressLint("ParserError")
    public void generateParamDetails(Database DB) {
        // Builds only when paramDetails is null, so the empty list from the constructor makes this
        // a no-op until a caller sets the field to null.
        if (paramDetails == null) {
            paramDetails = new ArrayList<DataParamDetail>();
            if (params.length() > 0) {
                // Splits on a literal '|', so params "3|7" gives ids 3 and 7, each loaded from the
                // database; a non-numeric piece makes Integer.valueOf throw out of this method.
                String ex[] = params.split("\\|");
                for (int i = 0; i < ex.length; i++) {
                    Integer detailId = Integer.valueOf(ex[i]);
                    DataParamDetail pd = new DataParamDetail(DB, detailId);
                    paramDetails.add(pd);
                }
            }
        }
    }

    public ArrayList<DataExerciseStep> getSteps() {
        // The stored list wins; the description is parsed only when steps has been set to null,
        // and the parsed list is returned without being stored.
        if (steps != null ) {
            return steps;
        } else {
            ArrayList<DataExerciseStep> exerciseSteps = new ArrayList<DataExerciseStep>();
            String desc[] = exerciseDesc.split(">");
            // A description without any '>' becomes a single step holding the whole text.
            if (desc.length > 0 && exerciseDesc.indexOf(">") != -1) {
                int ascii = 97;
                // Text before the first '>' is skipped. For example "Intro>Lift arms<x>Lower arms"
                // gives step 1 "Lift arms" with image exerciseName-a.jpg and step 2 "Lower arms"
                // with exerciseName-b.jpg.
                for (int i = 1; i < desc.length; i++) {

                    DataExerciseStep step = new DataExerciseStep();
                    step.step = i;
                    String d = desc[i];
                    // Cuts at the first '<' only when it sits past position 0; unlike
                    // parseDescription, the step text is not trimmed.
                    if (d.indexOf("<") > 0)
                        d = desc[i].split("<")[0];

                    step.description = d;
                    step.imageName = exerciseName + "-" + ASCIIToChar(ascii) + ".jpg";
                    ascii++;
                    exerciseSteps.add(step);
                }
            } else {
                DataExerciseStep step = new DataExerciseStep();
                step.step = 1;
                step.description = exerciseDesc;
                step.imageName = exerciseName + "-a.jpg";
                exerciseSteps.add(step);

            }
            return exerciseSteps;
        }
    }

    public ArrayList<DataExerciseStep> parseDescription(String description, String exerciseName) {

        // Empty input gives null rather than an empty list, and a null description throws.
        if (description.length() < 1)
            return null;
        String desc[] = description.split("\\>");
        ArrayList<DataExerciseStep> exerciseSteps = new ArrayList<DataExerciseStep>();
        if (desc.length > 0 && description.indexOf(">") != -1) {
            int ascii = 97;
            for (int i = 1; i < desc.length; i++) {
                String d = desc[i];
                DataExerciseStep step = new DataExerciseStep();
                step.step = i;
                // Any '<', even at position 0, ends the step text, which is then trimmed; a piece
                // such as "<b" becomes an empty description.
                if (d.indexOf("<") != -1)
                    d = desc[i].split("\\<")[0];

                step.description = d.trim();
                step.imageName = exerciseName + "-" + ASCIIToChar(ascii) + ".jpg";
                ascii++;
                exerciseSteps.add(step);
            }
        } else {
            DataExerciseStep step = new DataExerciseStep();
            step.step = 1;
            step.description = description;
            step.imageName = exerciseName + "-a.jpg";
            exerciseSteps.add(step);

        }
        return exerciseSteps;
    }

    /**
     * Casts a code point to its char; starting at 97 ('a') gives successive steps the letters a,
     * b, c.
     */
    public char ASCIIToChar(int ascii) {
        return (char) ascii;
    }


    /**
     * Stores the primary key in exId, not in a field of the base class.
     */
    @Override
    public void setPrimaryKey(Integer pk) {
        this.exId = pk;

    }
}
