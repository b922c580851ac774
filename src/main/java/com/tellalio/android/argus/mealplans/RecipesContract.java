/*
 * Defines the recipe browsing screen: the presenter handles creation, search text, tag toggles,
 * favourite changes and destruction, and the view shows progress, recipes grouped by meal type and
 * the tag list.
 */
package com.tellalio.android.argus.mealplans;

import com.tellalio.android.argus.mealplans.model.MealPlanRecipe;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface RecipesContract {

    interface Presenter {

        void onCreate();

        void onQueryTextChanged(String text);

        void onTagToggled(MealTag tag, boolean checked);

        void addRecipeToFavourites(MealPlanRecipe mealPlanRecipe);

        void removeRecipeFromFavourites(MealPlanRecipe mealPlanRecipe);

        void onDestroy();
    }

    interface View {

        /**
         * A view whose methods all ignore their arguments, usable wherever a non-null View is
         * needed but nothing should be drawn.
         */
        public static final View NULL = new View() {

            @Override
            public void showProgressVisible(boolean visible) {

            }

            @Override
            public void showRecipes(Map<MealType, Set<MealPlanRecipe>> recipeData) {

            }

            @Override
            public void showTags(List<MealTag> tags) {

            }

        };

        void showRecipes(Map<MealType, Set<MealPlanRecipe>> recipeData);

        void showProgressVisible(boolean visible);

        void showTags(List<MealTag> tags);
    }
}
