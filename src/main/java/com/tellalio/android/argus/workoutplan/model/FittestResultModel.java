package com.tellalio.android.argus.workoutplan.model;

/**
 * Reps and feedback the user entered for one exercise of a fitness test.
 */
public class FittestResultModel {

    private final Integer exerciseId;
    /**
     * Reps are kept as text, not a number. No field is checked, so any of the three may be null.
     */
    private final String reps;
    private final String feedback;

    public FittestResultModel(Integer exerciseId, String reps, String feedback) {
        this.exerciseId = exerciseId;
        this.reps = reps;
        this.feedback = feedback;
    }

    public Integer getExerciseId() {
        return exerciseId;
    }

    public String getReps() {
        return reps;
    }

    public String getFeedback() {
        return feedback;
    }
}
