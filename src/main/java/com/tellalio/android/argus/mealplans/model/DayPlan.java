package com.tellalio.android.argus.mealplans.model;

import java.io.Serializable;

/**
 * The three meals of one day of a plan; a meal is null when the plan names an unknown recipe.
 */
public class DayPlan implements Serializable {

    /**
     * All fields are serializable so that a DayPlan can travel in an Intent.
     */
    private final MealPlanRecipe breakfast;
    private final MealPlanRecipe lunch;
    private final MealPlanRecipe dinner;

    /**
     * Any meal may be null; callers check before opening one.
     */
    public DayPlan(MealPlanRecipe breakfast, MealPlanRecipe lunch, MealPlanRecipe dinner) {
        this.breakfast = breakfast;
        this.lunch = lunch;
        this.dinner = dinner;
    }

    public MealPlanRecipe getBreafast() {
        return breakfast;
    }

    public MealPlanRecipe getLunch() {
        return lunch;
    }

    public MealPlanRecipe getDinner() {
        return dinner;
    }
}
