/*
 * Single process-wide service that fetches meal plans, recipes and the questionnaire through the
 * meal-plan API and keeps the plan choices in shared preferences. Recipes are fetched once and
 * held in memory. recipesById turns them into an id map, which getMealPlans uses to resolve each
 * plan's days and which recipes and userFavouriteRecipes group or filter. Database addresses are
 * read from the app settings when a stream is subscribed, not when it is built, and a missing
 * address fails that stream. Favourite changes go to the logged-in profile and are synced; without
 * one they go to the guest profile.
 */
package com.tellalio.android.argus.mealplans.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tellalio.android.argus.api.MealPlanApiFactory;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileManager;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.authentication.UserProfileSources;
import com.tellalio.android.argus.mealplans.MealType;
import com.tellalio.android.argus.mealplans.model.MealPlan;
import com.tellalio.android.argus.mealplans.model.MealPlanData;
import com.tellalio.android.argus.mealplans.model.MealPlanRecipe;
import com.tellalio.android.argus.mealplans.model.MealPlanTest;
import com.tellalio.android.argus.settings.UserProfileSyncService;
import com.tellalio.android.argus.utils.AZB;
import com.tellalio.android.argus.utils.AZBRecipeDatabaseDescription;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Meal plans, recipes and the test, read from the meal-plan databases whose addresses the app
 * settings give (meal_plans: plan_database, recipe_database, test). The suggested and the selected
 * plan are kept on the device; favourite recipes on the user profile.
 */
public class MealPlansServiceImpl implements MealPlansService {

    /**
     * Preference file and key names under which the stored choices live; renaming them loses what
     * users already saved.
     */
    private static final String PREFS_NAME = "MealPlans";
    private static final String KEY_SUGGESTED_PLAN = "suggested_meal_plan_identifier";
    private static final String KEY_SELECTED_PLAN = "selected_meal_plan_identifier";

    /**
     * Created by the first getInstance call and kept for the life of the process.
     */
    private static MealPlansServiceImpl sInstance;

    private final Context context;
    /**
     * Set by the first successful recipe fetch and never cleared, so every later recipe request
     * reuses it until the process ends.
     */
    private List<MealPlanRecipe> cachedRecipes;

    private MealPlansServiceImpl(Context context) {
        // The application context is kept, so the long-lived singleton holds no activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so two threads cannot create two instances; only the first caller's context is
     * used.
     */
    public static synchronized MealPlansServiceImpl getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MealPlansServiceImpl(context);
        }
        return sInstance;
    }

    private static String url(AZBRecipeDatabaseDescription description, String name) {
        // The name serves only to make the error message say which database address is missing.
        if (description == null || description.url == null) {
            throw new IllegalStateException("No address for the meal plan " + name + " in the app settings");
        }
        return description.url;
    }

    private Single<List<MealPlanRecipe>> allRecipes() {
        // Reads the field once, so the check and the returned list are the same value.
        List<MealPlanRecipe> cached = cachedRecipes;
        if (cached != null) {
            return Single.just(cached);
        }
        // defer postpones reading the settings and building the request until subscription;
        // firstOrError keeps the first emitted list, or fails if the API stream completes empty. A
        // successful result fills cachedRecipes.
        return Single.defer(() -> MealPlanApiFactory.getMealPlanAPi()
                .getMealPlanRecipes(url(AZB.getMealPlanRecipeDatabaseDescription(), "recipes"))
                .firstOrError())
                .doOnSuccess(recipes -> cachedRecipes = recipes);
    }

    private Single<Map<String, MealPlanRecipe>> recipesById() {
        return allRecipes().map(recipes -> {
            // With duplicate ids the recipe seen last wins.
            Map<String, MealPlanRecipe> byId = new HashMap<>();
            for (MealPlanRecipe recipe : recipes) {
                byId.put(recipe.id, recipe);
            }
            return byId;
        });
    }

    /**
     * Every plan of the plan database, delivered on the main thread.
     */
    public Observable<List<MealPlanData>> getMealPlans() {
        // Recipes load first, then each emitted plan list is resolved against them; both fetches
        // run on the io scheduler and results arrive on the main thread.
        return recipesById()
                .flatMapObservable(byId -> Observable.defer(() -> MealPlanApiFactory.getMealPlanAPi()
                        .getMealPlans(url(AZB.getMealPlanDatabaseDescription(), "plans")))
                        .map(plans -> {
                            List<MealPlanData> result = new ArrayList<>();
                            for (MealPlan plan : plans) {
                                result.add(new MealPlanData(plan, byId));
                            }
                            return result;
                        }))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The plan with the given id (an empty id means the selected plan), delivered on the main
     * thread; fails when there is no such plan.
     */
    public Single<MealPlanData> getMealPlanById(String planId) {
        // Only the first plan list is searched; the extra observeOn keeps the result on the main
        // thread after the map below.
        return getMealPlans()
                .firstOrError()
                .map(plans -> {
                    // A null or empty id falls back to the stored selection, which is null when
                    // nothing was selected; then no plan matches and the Single fails below.
                    String id = planId == null || planId.isEmpty() ? getSelectedMealPlanId() : planId;
                    for (MealPlanData plan : plans) {
                        if (plan.getId() != null && plan.getId().equals(id)) {
                            return plan;
                        }
                    }
                    // Thrown inside map, so it reaches the subscriber as an error, not as a crash.
                    throw new IllegalArgumentException("No meal plan " + id);
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Single<MealPlanTest> getMealPlanTest() {
        // The test address is read from the settings only once the Single is subscribed.
        return Single.defer(() -> MealPlanApiFactory.getMealPlanAPi()
                .getTestData(url(AZB.getMealPlanTestDatabaseDescription(), "test")));
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public Completable setSuggestedPlan(String planId) {
        // Nothing is written until the Completable is subscribed; commit writes synchronously on
        // the subscribing thread.
        return Completable.fromAction(() -> prefs().edit().putString(KEY_SUGGESTED_PLAN, planId).commit());
    }

    /**
     * Selecting the empty id clears the selection (the user goes back to choosing a plan).
     */
    public Completable setSelectedMealPlan(String planId) {
        // Putting "" stores the empty id, which getMealPlanById treats like no id and resolves
        // through the selection.
        return Completable.fromAction(() -> prefs().edit().putString(KEY_SELECTED_PLAN, planId).commit());
    }

    public String getSuggestedMealPlanId() {
        // Null when no plan was ever suggested.
        return prefs().getString(KEY_SUGGESTED_PLAN, null);
    }

    public String getSelectedMealPlanId() {
        return prefs().getString(KEY_SELECTED_PLAN, null);
    }

    @Override
    public Single<Map<MealType, Set<MealPlanRecipe>>> recipes() {
        return recipesById().map(byId -> {
            // EnumMap iterates the groups in MealType declaration order.
            Map<MealType, Set<MealPlanRecipe>> grouped = new EnumMap<>(MealType.class);
            for (MealPlanRecipe recipe : byId.values()) {
                // mealType decides first; tags are consulted only while the type is still null, so
                // the first tag that yields a type wins and later tags leave it. Tags are split on
                // commas without trimming, so "vegan, lunch" passes " lunch" with its space.
                MealType type = MealType.fromName(recipe.mealType);
                for (String tag : recipe.tags != null ? recipe.tags.split(",") : new String[0]) {
                    type = type != null ? type : MealType.fromName(tag);
                }
                // A recipe whose type resolves from neither source appears in no group.
                if (type == null) {
                    continue;
                }
                Set<MealPlanRecipe> set = grouped.get(type);
                if (set == null) {
                    // Keeps recipes in map iteration order; since recipes are equal by id, each id
                    // appears at most once per group.
                    set = new LinkedHashSet<>();
                    grouped.put(type, set);
                }
                set.add(recipe);
            }
            return grouped;
        });
    }

    @Override
    public Single<Set<MealPlanRecipe>> userFavouriteRecipes(UserProfile profile) {
        return recipesById().map(byId -> {
            Set<MealPlanRecipe> favourites = new HashSet<>();
            // A null profile, or one reporting no favourites, yields an empty set.
            if (profile != null && !profile.hasNoFavouriteRecipes()) {
                for (String id : profile.favouriteRecipes) {
                    for (MealPlanRecipe recipe : byId.values()) {
                        // Ids match ignoring case, and every stored id scans all recipes, so the
                        // cost is favourites times recipes.
                        if (recipe.id != null && recipe.id.equalsIgnoreCase(id)) {
                            favourites.add(recipe);
                        }
                    }
                }
            }
            return favourites;
        });
    }

    @Override
    public Completable updateUserFavouriteRecipes(List<String> favouriteRecipeIds) {
        return Completable.fromAction(() -> {
            UserProfileRetriever retriever = new UserProfileRetriever();
            // The logged-in profile takes precedence, and only it is pushed through the sync
            // service with the "Update" action.
            UserProfile profile = retriever.forceRetrieve(UserProfileSources.LOGGED);
            if (profile != null) {
                // Stores a copy of the given list, so the caller's later changes do not reach the
                // profile; a null list throws and fails the Completable.
                profile.favouriteRecipes = new ArrayList<>(favouriteRecipeIds);
                UserProfileManager.setLoggedUserProfile(profile);
                Intent service = new Intent(context, UserProfileSyncService.class);
                service.putExtra("Action", "Update");
                context.startService(service);
            } else {
                // With no logged-in and no guest profile nothing is stored, and the Completable
                // still completes normally.
                profile = retriever.forceRetrieve(UserProfileSources.NOT_LOGGED);
                if (profile != null) {
                    profile.favouriteRecipes = new ArrayList<>(favouriteRecipeIds);
                    UserProfileManager.setNonLoggedUserProfile(profile);
                }
            }
        });
    }
}
