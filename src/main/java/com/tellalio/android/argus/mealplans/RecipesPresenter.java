/*
 * Presenter for a recipe screen. onCreate loads the user profile, then fetches tags and recipes
 * off the main thread and merges the user's favourites into the recipe map under FAVOURITES before
 * showing it. The unfiltered map is kept in allRecipes, and every tag toggle or query change
 * rebuilds a filtered copy from it for the view. Adding or removing a favourite updates the recipe
 * flag, the profile's id list and the FAVOURITES set, then sends the list to the service. These
 * favourite methods expect onCreate to have run and recipes to have loaded.
 */
package com.tellalio.android.argus.mealplans;

import android.content.Context;
import android.support.annotation.NonNull;

import com.tellalio.android.BaseScheduler;
import com.tellalio.android.NormalScheduler;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.authentication.UserProfileSources;
import com.tellalio.android.argus.mealplans.model.MealPlanRecipe;
import com.tellalio.android.argus.mealplans.service.MealPlansService;
import com.tellalio.android.argus.mealplans.service.MealPlansServiceImpl;
import com.tellalio.android.argus.mealplans.service.MealTagService;
import com.tellalio.android.argus.mealplans.service.MealTagServiceImpl;
import com.tellalio.android.argus.utils.Log;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RecipesPresenter implements RecipesContract.Presenter {
    private static final String TAG = "RecipesPresenter";

    private final Context context;

    private RecipesContract.View view;

    private final MealPlansService plansService;

    /**
     * Holds the tag and recipe load subscriptions.
     */
    private final CompositeDisposable disposable = new CompositeDisposable();

    private final MealTagService tagsService;

    /**
     * Kept separate so clearing it cancels only a pending favourites update, never the initial
     * loads.
     */
    private final CompositeDisposable userUpdateDisposables = new CompositeDisposable();

    private final BaseScheduler scheduler;

    /**
     * A recipe must satisfy every tag here: normal tags must be present, inverted tags must be
     * absent.
     */
    private final Set<MealTag> selectedTags = new HashSet<>();

    private UserProfile userProfile;

    /***
     * Non-filtered version of recipes.
     */
    private Map<MealType, Set<MealPlanRecipe>> allRecipes = new HashMap<>();

    private final UserProfileRetriever profileRetriever;
    /**
     * Stored lower-cased; the empty default matches every name, since contains("") is true.
     */
    private String currentQuery = "";

    /**
     * Lets callers supply the services, scheduler and profile retriever; the two-argument
     * constructor fills in the default implementations.
     */
    public RecipesPresenter(RecipesContract.View view,
                            Context context,
                            MealPlansService plansService,
                            MealTagService service,
                            BaseScheduler scheduler,
                            UserProfileRetriever retriever) {
        this.view = view;
        this.context = context;
        this.plansService = plansService;
        this.tagsService = service;
        this.scheduler = scheduler;
        this.profileRetriever = retriever;
    }

    public RecipesPresenter(RecipesContract.View view, Context context) {
        this(view,
                context,
                MealPlansServiceImpl.getInstance(context),
                MealTagServiceImpl.newInstance(),
                new NormalScheduler(),
                new UserProfileRetriever());
    }

    @Override
    public void onCreate() {
        // The profile must be set before processRecipes, because the favourites request is built
        // from it.
        userProfile = profileRetriever.forceRetrieve(UserProfileSources.LOGGED, UserProfileSources.NOT_LOGGED);
        processTags();
        processRecipes();
    }

    private void processRecipes() {
        // zipWith emits once, after both the recipe map and the favourites set arrive; if either
        // fails, the error branch prints the trace and allRecipes keeps its previous value.
        disposable.add(
                plansService.recipes()
                        .subscribeOn(scheduler.backgroundThread())
                        .observeOn(scheduler.mainThread())
                        .zipWith(plansService.userFavouriteRecipes(userProfile),
                                (mealTypeSetMap, mealPlanDatas) -> processFavourites(mealTypeSetMap, mealPlanDatas))
                        .subscribe(
                                (mealTypeSetMap, throwable) -> {
                                    if (throwable != null) {
                                        throwable.printStackTrace();
                                    } else {
                                        // The same map given to the view becomes the unfiltered
                                        // source; filterRecipes later works on copies of it.
                                        allRecipes = mealTypeSetMap;
                                        view.showRecipes(mealTypeSetMap);
                                    }
                                }));
    }

    @NonNull
    private Map<MealType, Set<MealPlanRecipe>> processFavourites(Map<MealType, Set<MealPlanRecipe>> mealTypeSetMap, Set<MealPlanRecipe> mealPlanDatas) {
        markRecipesAsFavourites(mealTypeSetMap, mealPlanDatas);
        mealTypeSetMap.put(MealType.FAVOURITES, mealPlanDatas);
        return mealTypeSetMap;
    }

    /**
     * Only recipes in the favourites set are flagged.
     */
    private void markRecipesAsFavourites(Map<MealType, Set<MealPlanRecipe>> mealTypeSetMap, Set<MealPlanRecipe> mealPlanDatas) {
        for (MealPlanRecipe data: mealPlanDatas) {
            data.isFavourite = true;
        }
    }

    private void processTags() {
        disposable.add(
                tagsService.tags()
                        .subscribeOn(scheduler.backgroundThread())
                        .observeOn(scheduler.mainThread())
                        .subscribe((mealTags, throwable) -> {
                            // On failure the view receives no tags and the screen keeps whatever
                            // it showed.
                            if (throwable != null) {
                                Log.d(TAG, "Error receiving tags:", throwable);
                            } else {
                                view.showTags(mealTags);
                            }
                        })
        );
    }

    @Override
    public void onDestroy() {
        // Swapping in the NULL view means callbacks that finish after destruction do not reach the
        // destroyed view.
        view = RecipesContract.View.NULL;
    }

    @Override
    public void onTagToggled(MealTag tag, boolean enabled) {
        // Being a set, toggling a tag on twice or off when absent leaves selectedTags unchanged.
        if (enabled) {
            selectedTags.add(tag);
        } else {
            selectedTags.remove(tag);
        }
        filterRecipes();
    }

    @Override
    public void onQueryTextChanged(String query) {
        // Lower-casing here and on names in filterRecipes makes the name match case-insensitive.
        currentQuery = query.toLowerCase();
        filterRecipes();
    }

    private void filterRecipes() {
        // A shallow copy: each entry's set is replaced by a new filtered set, so the sets in
        // allRecipes are never altered. With query "curry" and normal tag vegan selected, "Green
        // Curry" tagged "Vegan, Spicy" is kept.
        HashMap<MealType, Set<MealPlanRecipe>> backup = new HashMap<>(this.allRecipes);

        for (Map.Entry<MealType, Set<MealPlanRecipe>> entry : backup.entrySet()) {

            Set<MealPlanRecipe> filtered = new HashSet<>();

            for (MealPlanRecipe data: entry.getValue()) {

                final boolean matchByName = data.name.toLowerCase().contains(currentQuery);
                final boolean matchByTags = testRecipeAgainstCurrentTags(data);

                if (matchByName && matchByTags) {
                    filtered.add(data);
                }
            }

            backup.put(entry.getKey(), filtered);
        }

        view.showRecipes(backup);
    }

    private boolean testRecipeAgainstCurrentTags(MealPlanRecipe data) {
        // Tags are compared lower-cased and split on commas with surrounding spaces dropped, so
        // "Vegan, Dairy" yields "vegan" and "dairy", and filterValue must match that form exactly.
        String[] tags = data.tags.toLowerCase().split("\\s*,\\s*");
        Set<String> tagsSet = new HashSet<>(Arrays.asList(tags));

        // With no selected tags the loop does nothing and every recipe matches. With normal vegan
        // and inverted dairy selected, tags "vegan, dairy" pass vegan but fail on dairy, giving
        // false.
        boolean recipeMatches = true;

        for (MealTag tag : selectedTags) {

            if (!tag.isInverted()) {
                if (!tagsSet.contains(tag.filterValue())) {
                    recipeMatches = false;
                    break;
                }
            } else {
                if (tagsSet.contains(tag.filterValue())) {
                    recipeMatches = false;
                    break;
                }
            }
        }

        return recipeMatches;
    }

    @Override
    public void addRecipeToFavourites(MealPlanRecipe recipe) {

        // Flags the instance the caller passed in, so the view's object reflects the change at
        // once.
        recipe.isFavourite = true;

        List<String> list;

        // A new list is built in both branches rather than appending to the profile's existing
        // list.
        if (userProfile.hasNoFavouriteRecipes()) {
            list = new ArrayList<>();
        } else {
            list = new ArrayList<>(userProfile.favouriteRecipes);
        }

        list.add(recipe.id);

        userProfile.favouriteRecipes = list;

        // Changing the unfiltered set and then re-filtering shows the new favourite under the
        // current query and tags.
        allRecipes.get(MealType.FAVOURITES).add(recipe);

        filterRecipes();

        updateUserProfile();
    }

    private void updateUserProfile() {
        // Disposes any earlier update subscription first, so only the latest request's outcome is
        // logged.
        userUpdateDisposables.clear();

        // Uses the computation and Android main schedulers directly, not the injected scheduler.
        userUpdateDisposables.add(
                plansService.updateUserFavouriteRecipes(userProfile.favouriteRecipes)
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(() -> Log.d("Update finished"),
                                throwable -> Log.d(TAG, "Error updating favourites:", throwable))
        );
    }

    @Override
    public void removeRecipeFromFavourites(MealPlanRecipe recipe) {

        recipe.isFavourite = false;

        // fromIterable with no scheduler runs synchronously, so the profile list is replaced
        // before filterRecipes runs; ids compare case-insensitively, so removing "b2" from ["a1",
        // "B2"] leaves ["a1"].
        Observable.fromIterable(userProfile.favouriteRecipes)
                .filter(s -> !recipe.id.equalsIgnoreCase(s))
                .toList()
                .subscribe(strings -> {
                    userProfile.favouriteRecipes = new ArrayList<>(strings);
                    updateUserProfile();
                });

        // Removes the recipe from the unfiltered FAVOURITES set so the next filter pass drops it
        // from the view.
        allRecipes.get(MealType.FAVOURITES).remove(recipe);

        filterRecipes();
    }
}
