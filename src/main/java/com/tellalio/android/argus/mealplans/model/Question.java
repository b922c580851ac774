package com.tellalio.android.argus.mealplans.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * One question of the meal-plan test with its possible answers.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Question {

    public String id;
    public String text;
    /**
     * Any field may be null when the JSON lacks it.
     */
    public List<Answer> answers;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Answer {
        public String id;
        public String text;
    }
}
