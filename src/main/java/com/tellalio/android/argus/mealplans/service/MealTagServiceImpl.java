/*
 * Fetches the recipe filter tags from a tags file found next to the recipe database address and
 * returns them as a MealTag list.
 */
package com.tellalio.android.argus.mealplans.service;

import com.tellalio.android.argus.api.MealPlanApiFactory;
import com.tellalio.android.argus.mealplans.MealTag;
import com.tellalio.android.argus.mealplans.MealTagJson;
import com.tellalio.android.argus.utils.AZB;
import com.tellalio.android.argus.utils.AZBRecipeDatabaseDescription;

import io.reactivex.Single;
import okhttp3.HttpUrl;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the filter tags from "tags.json" beside the recipe database.
 */
public class MealTagServiceImpl implements MealTagService {

    static final String TAGS_FILE = "tags.json";

    public static MealTagServiceImpl newInstance() {
        return new MealTagServiceImpl();
    }

    @Override
    public Single<List<MealTag>> tags() {
        return Single.defer(() -> {
            AZBRecipeDatabaseDescription recipes = AZB.getMealPlanRecipeDatabaseDescription();
            // HttpUrl.parse gives null for an address it cannot parse, so then the bare file name
            // is requested instead.
            HttpUrl base = recipes != null && recipes.url != null ? HttpUrl.parse(recipes.url) : null;
            // Relative resolution replaces the last path segment, e.g. a base ending in
            // /data/recipes.json gives /data/tags.json.
            String url = base != null ? base.resolve(TAGS_FILE).toString() : TAGS_FILE;
            return MealPlanApiFactory.getMealPlanAPi().getTags(url);
        }).map(tags -> {
            List<MealTag> result = new ArrayList<>();
            // A file without a tags list gives an empty result, not an error.
            if (tags.tags != null) {
                for (MealTagJson tag : tags.tags) {
                    result.add(tag);
                }
            }
            return result;
        });
    }
}
