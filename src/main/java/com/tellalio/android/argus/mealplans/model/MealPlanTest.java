package com.tellalio.android.argus.mealplans.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

/**
 * The meal-plan questionnaire. scoring maps an answer "q&lt;n&gt;:&lt;answer id&gt;" (n counted from 1)
 * to the points it gives each plan id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MealPlanTest {

    public List<Question> questions;
    /**
     * Keys must match the answer strings MealPlanScorer receives after trimming.
     */
    public Map<String, Map<String, Integer>> scoring;
}
