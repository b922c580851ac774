package com.tellalio.android.argus.mealplans.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * A meal plan as served in the plan database: its days name their recipes by id (the keys follow
 * MealPlanData's getters, "breafast" included).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MealPlan {

    public String id;
    public String name;
    public String title;
    public String description;
    public String detailPictureUrl;
    /**
     * Null when the JSON lacks it; MealPlanData treats null as no days.
     */
    public List<Day> dayPlan;
    public List<Recommendation> recommendations;

    /**
     * Recipe ids of one day.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Day {
        /**
         * Jackson reads the key from the field name, so renaming the field stops the breakfast ids
         * being read.
         */
        public String breafast;
        public String lunch;
        public String dinner;
    }
}
