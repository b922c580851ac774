package com.tellalio.android.argus.mealplans.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

/**
 * One recipe of the meal-plan recipe database; recipes are equal when their ids are.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MealPlanRecipe implements Serializable {

    public String id;
    public String name;
    public String pictureUrl;
    /**
     * Comma separated tags, e.g. "vegan,gluten free".
     */
    public String tags = "";
    /**
     * The meal the recipe is served at: breakfast, lunch, dinner or snack; when absent the first
     * tag naming a meal counts.
     */
    public String mealType;
    public Integer calories;
    public List<String> ingredients;
    public List<String> directions;

    /**
     * Local state only, neither read from nor written to JSON.
     */
    @JsonIgnore
    public boolean isFavourite;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MealPlanRecipe)) return false;
        MealPlanRecipe other = (MealPlanRecipe) o;
        // Two recipes without ids count as equal, so a set keeps only one of them; hashCode
        // agrees.
        return id != null ? id.equals(other.id) : other.id == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
