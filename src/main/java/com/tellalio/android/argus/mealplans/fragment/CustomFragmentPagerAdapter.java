/*
 * Pager adapter that builds one HorizontalImageFragment per page and picks the kind of page from
 * the constructor that was used. The first constructor gives pages for one day plan. The second
 * gives recipe pages for a meal type, with a favourite callback. getCount returns the size passed
 * to the constructor, not a size read from the data.
 */
package com.tellalio.android.argus.mealplans.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.tellalio.android.argus.mealplans.model.DayPlan;
import com.tellalio.android.argus.mealplans.model.MealPlanRecipe;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CustomFragmentPagerAdapter extends FragmentStatePagerAdapter {

  private int size;
  private DayPlan dayPlan;
  private String mealType;
  private List<MealPlanRecipe> recipeList;
  private AddRemoveFavouriteItem addRemoveFavouriteItem;

  public CustomFragmentPagerAdapter(FragmentManager fragmentManager, DayPlan dayPlan, int size) {
    super(fragmentManager);
    this.dayPlan = dayPlan;
    this.size = size;
  }

  public CustomFragmentPagerAdapter(FragmentManager fragmentManager, String mealType, Set<MealPlanRecipe> mealPlanRecipe, int size, AddRemoveFavouriteItem addRemoveFavouriteItem) {
    super(fragmentManager);
    this.mealType = mealType;
    // The set is copied into a list so pages can reach recipes by position. Positions follow the
    // set's iteration order.
    this.recipeList = new ArrayList<>(mealPlanRecipe);
    this.size = size;
    this.addRemoveFavouriteItem = addRemoveFavouriteItem;
  }

  @Override
  public Fragment getItem(int position) {
    // dayPlan is checked first, then recipeList; with neither, the page gets only its index. For
    // example, position 2 with a day plan becomes the single-day page that shows that DayPlan's
    // dinner.
    return dayPlan != null ? HorizontalImageFragment.newInstance(position, dayPlan)
            : recipeList != null ? HorizontalImageFragment.newInstance(position, mealType, recipeList, addRemoveFavouriteItem)
                    : HorizontalImageFragment.newInstance(position);
  }

  @Override
  public int getCount() {
    return size;
  }
}
