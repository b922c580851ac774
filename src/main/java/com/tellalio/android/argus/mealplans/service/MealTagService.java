package com.tellalio.android.argus.mealplans.service;

import com.tellalio.android.argus.mealplans.MealTag;

import io.reactivex.Single;

import java.util.List;

/**
 * The tags the recipes screen filters by.
 */
public interface MealTagService {

    /**
     * Failures arrive through the Single's error.
     */
    Single<List<MealTag>> tags();
}
