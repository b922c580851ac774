/*
 * Lazily creates and caches one MealPlanApi, built with a fixed meal-plan base URL, RxJava2
 * adaptation, Jackson conversion and API's shared client.
 */
package com.tellalio.android.argus.api;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class MealPlanApiFactory {

    private static final String MEAL_PLANS_BASE_URL = "http://static.example/assets/cm-meal-plans/mealplan_json/";
    private static MealPlanApi mealPlanAPiInstance;

    public static MealPlanApi getMealPlanAPi() {
        // The first call builds the proxy and later calls return the cached one, so any change to
        // API's client after that first call is not seen here.
        if (mealPlanAPiInstance == null) {
            final Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(MEAL_PLANS_BASE_URL)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(JacksonConverterFactory.create())
                    .client(API.getInstance().getClient())
                    .build();
            mealPlanAPiInstance = retrofit.create(MealPlanApi.class);
        }
        return mealPlanAPiInstance;
    }
}
