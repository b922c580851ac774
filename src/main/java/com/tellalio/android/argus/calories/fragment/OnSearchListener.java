/*
 * Callbacks for search text edits and completion, view visibility, item removal, premium status
 * refresh and meal type changes.
 */
package com.tellalio.android.argus.calories.fragment;

import com.tellalio.android.argus.api.model.FoodSearchData;

public interface OnSearchListener {
    void onSearchTextChange(String searchText);

    void onSearchTextDone(String searchText);

    void onViewVisibility(boolean isVisible);

    void onRemovedItem(FoodSearchData mapFood);

    void onRefreshPremiumStatus();

    void onMealTypeChanged(String mealName);
}
