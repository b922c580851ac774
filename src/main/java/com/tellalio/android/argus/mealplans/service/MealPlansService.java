package com.tellalio.android.argus.mealplans.service;

import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.mealplans.MealType;
import com.tellalio.android.argus.mealplans.model.MealPlanRecipe;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Recipes of the meal plans and the user's favourites among them.
 */
public interface MealPlansService {

    /**
     * All recipes grouped by the meal they are served at.
     */
    Single<Map<MealType, Set<MealPlanRecipe>>> recipes();

    /**
     * The recipes whose ids the profile lists as favourites.
     */
    Single<Set<MealPlanRecipe>> userFavouriteRecipes(UserProfile profile);

    /**
     * Stores the favourite recipe ids on the logged-in profile and syncs it.
     */
    Completable updateUserFavouriteRecipes(List<String> favouriteRecipeIds);
}
