/*
 * Declares GET calls whose URL is passed in each call through @Url and resolved against the base
 * URL of the Retrofit that creates the proxy; lists arrive as Observables and single objects as
 * Singles.
 */
package com.tellalio.android.argus.api;

import com.tellalio.android.argus.mealplans.model.MealPlan;
import com.tellalio.android.argus.mealplans.model.MealPlanRecipe;
import com.tellalio.android.argus.mealplans.model.MealPlanTest;
import com.tellalio.android.argus.mealplans.model.Tags;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Url;

public interface MealPlanApi {
    @GET
    Observable<List<MealPlanRecipe>> getMealPlanRecipes(@Url String url);

    @GET
    Observable<List<MealPlan>> getMealPlans(@Url String url);

    @GET
    Single<Tags> getTags(@Url String url);

    @GET
    Single<MealPlanTest> getTestData(@Url String url);
}
