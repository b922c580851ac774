/*
 * Callback through which a recipe page reports that the user marked or unmarked a recipe as a
 * favourite.
 */
package com.tellalio.android.argus.mealplans.fragment;

import com.tellalio.android.argus.mealplans.model.MealPlanRecipe;

public interface AddRemoveFavouriteItem {
  void onAddFav(MealPlanRecipe mealPlanRecipe);
  void onRemoveFav(MealPlanRecipe mealPlanRecipe);
}
