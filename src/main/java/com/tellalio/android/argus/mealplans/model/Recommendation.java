package com.tellalio.android.argus.mealplans.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * One advice line of a meal plan (premium users see them on the plan details).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Recommendation implements Serializable {

    /**
     * Serializable so it travels inside MealPlanData.
     */
    public String instructions;
}
