/*
 * Displays one meal-plan recipe that arrives in the launching intent as a Serializable extra,
 * along with a label for the meal. Callers use one of the two startForResult helpers: the first
 * picks the recipe out of a DayPlan by meal name, and the second puts recipe and label into the
 * intent and starts this screen with REQUEST_CODE. onCreate reads both back, fills the text views
 * and loads the picture, and the close button finishes the activity.
 */
package com.tellalio.android.argus.mealplans.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.mealplans.model.DayPlan;
import com.tellalio.android.argus.mealplans.model.MealPlanRecipe;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;

import java.util.List;

/**
 * Shows one recipe of a meal plan: picture, name, ingredients and directions.
 */
public class MealPlanRecipeDetailActivity extends AppCompatActivity {

    /**
     * Lets the caller's onActivityResult recognise this screen; no setResult call is made here, so
     * the caller gets the default result left by finish.
     */
    public static final int REQUEST_CODE = 1010;
    private static final String EXTRA_RECIPE = "recipe";
    private static final String EXTRA_MEAL_LABEL = "mealLabel";

    /**
     * Opens the meal of the day named by mealType ("BREAKFAST", "LUNCH" or "DINNER").
     */
    public static void startForResult(Activity activity, DayPlan dayPlan, String mealType) {
        MealPlanRecipe recipe;
        // The name is compared ignoring case, so "lunch" also picks lunch; any other value, null
        // included, falls through to dinner, e.g. "SNACK" opens the dinner.
        if ("BREAKFAST".equalsIgnoreCase(mealType)) {
            recipe = dayPlan.getBreafast();
        } else if ("LUNCH".equalsIgnoreCase(mealType)) {
            recipe = dayPlan.getLunch();
        } else {
            recipe = dayPlan.getDinner();
        }
        // A meal the day lacks (null) opens nothing and reports nothing.
        if (recipe != null) {
            // The meal name is passed on unchanged as the label shown on the screen.
            startForResult(activity, recipe, mealType);
        }
    }

    public static void startForResult(Activity activity, MealPlanRecipe recipe, String mealLabel) {
        Intent intent = new Intent(activity, MealPlanRecipeDetailActivity.class);
        intent.putExtra(EXTRA_RECIPE, recipe);
        intent.putExtra(EXTRA_MEAL_LABEL, mealLabel);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meal_plan_recipe_detail);
        // Without a recipe extra there is nothing to show, so the screen closes before any view is
        // filled.
        MealPlanRecipe recipe = (MealPlanRecipe) getIntent().getSerializableExtra(EXTRA_RECIPE);
        if (recipe == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.recipe_meal_type)).setText(getIntent().getStringExtra(EXTRA_MEAL_LABEL));
        ((TextView) findViewById(R.id.recipe_name)).setText(recipe.name);
        ((TextView) findViewById(R.id.recipe_ingredients)).setText(lines(recipe.ingredients));
        ((TextView) findViewById(R.id.recipe_directions)).setText(lines(recipe.directions));
        // With no picture address the image view keeps whatever the layout gives it.
        if (!TextUtils.isEmpty(recipe.pictureUrl)) {
            PicassoHttps.getInstance().load(recipe.pictureUrl).into((ImageView) findViewById(R.id.recipe_image));
        }
        findViewById(R.id.recipe_close).setOnClickListener(v -> finish());
    }

    private static String lines(List<String> items) {
        // Joins the items one per line, e.g. ["2 eggs", "salt"] becomes "2 eggs\nsalt"; a null
        // list shows as empty text.
        return items != null ? TextUtils.join("\n", items) : "";
    }
}
