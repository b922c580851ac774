/*
 * Connects the view fields of HorizontalImageFragment to views in the inflated page, and releases
 * them again. All seven lookups are required, so binding fails unless the layout has every id with
 * the expected view class. unbind nulls the fields and the target, and throws if called a second
 * time.
 */
package com.tellalio.android.argus.mealplans.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tellalio.android.argus.R;

public class HorizontalImageFragment_ViewBinding<T extends HorizontalImageFragment> implements Unbinder {
  protected T target;

  @UiThread
  public HorizontalImageFragment_ViewBinding(T target, View source) {
    this.target = target;

    // The three image lookups are required even for the single-meal and recipe pages, which draw
    // only into breakfastImage.
    target.breakfastImage = Utils.findRequiredViewAsType(source, R.id.breakfast, "field 'breakfastImage'", ImageView.class);
    target.lunchImage = Utils.findRequiredViewAsType(source, R.id.lunch, "field 'lunchImage'", ImageView.class);
    target.dinnerImage = Utils.findRequiredViewAsType(source, R.id.dinner, "field 'dinnerImage'", ImageView.class);
    target.mealType = Utils.findRequiredViewAsType(source, R.id.mealType, "field 'mealType'", TextView.class);
    target.mealRecipe = Utils.findRequiredViewAsType(source, R.id.mealRecipe, "field 'mealRecipe'", TextView.class);
    target.mainView = Utils.findRequiredViewAsType(source, R.id.mainView, "field 'mainView'", LinearLayout.class);
    target.mealDetailView = Utils.findRequiredViewAsType(source, R.id.mealDetailView, "field 'mealDetailView'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A null target means unbind already ran for this binding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.breakfastImage = null;
    target.lunchImage = null;
    target.dinnerImage = null;
    target.mealType = null;
    target.mealRecipe = null;
    target.mainView = null;
    target.mealDetailView = null;

    // Dropping the target after the fields makes any repeat call fail the check above.
    this.target = null;
  }
}
