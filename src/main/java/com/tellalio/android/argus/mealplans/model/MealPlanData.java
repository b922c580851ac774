/*
 * Builds a showable plan from a served MealPlan. It copies the text fields and looks up each day's
 * breakfast, lunch and dinner ids in a recipe map, so that the days hold recipe objects instead of
 * ids.
 */
package com.tellalio.android.argus.mealplans.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A meal plan with its days resolved to recipes, ready to show.
 */
public class MealPlanData implements Serializable {

    private final String id;
    private final String name;
    private final String title;
    private final String description;
    private final String detailPictureUrl;
    /**
     * Both lists start empty, so a plan without days or recommendations yields empty lists, never
     * null.
     */
    private final ArrayList<DayPlan> dayPlan = new ArrayList<>();
    private final ArrayList<Recommendation> recommendations = new ArrayList<>();

    /**
     * Resolves the plan's recipe ids against the recipe database, keyed by recipe id.
     */
    public MealPlanData(MealPlan plan, Map<String, MealPlanRecipe> recipesById) {
        id = plan.id;
        name = plan.name;
        title = plan.title;
        description = plan.description;
        detailPictureUrl = plan.detailPictureUrl;
        if (plan.dayPlan != null) {
            for (MealPlan.Day day : plan.dayPlan) {
                // An id that is absent from the map gives a null meal in that DayPlan, but the day
                // is still added, so list positions keep matching the served days.
                dayPlan.add(new DayPlan(recipesById.get(day.breafast), recipesById.get(day.lunch),
                        recipesById.get(day.dinner)));
            }
        }
        if (plan.recommendations != null) {
            recommendations.addAll(plan.recommendations);
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getDetailPictureUrl() {
        return detailPictureUrl;
    }

    /**
     * Hands out the internal list itself, so a caller's changes alter this plan.
     */
    public List<DayPlan> getDayPlan() {
        return dayPlan;
    }

    public List<Recommendation> getRecommendations() {
        return recommendations;
    }
}
