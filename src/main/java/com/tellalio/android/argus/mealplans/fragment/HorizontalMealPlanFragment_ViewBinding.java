/*
 * Butter Knife binding that fills the card fragment's view fields from its layout in the
 * constructor and clears them again in unbind. Every lookup is required, so a layout lacking one
 * of these ids, or holding a view of another type there, fails at bind time with the quoted field
 * name in the message. The binding keeps the fragment only between those two calls.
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
import com.tellalio.android.argus.mealplans.MealViewPager;

/**
 * Binds the views of one meal-plan card (fragment_horizontal_meal_view); all are required.
 */
public class HorizontalMealPlanFragment_ViewBinding<T extends HorizontalMealPlanFragment> implements Unbinder {
  protected T target;

  @UiThread
  public HorizontalMealPlanFragment_ViewBinding(T target, View source) {
    this.target = target;

    // All eight fields are assigned before the constructor returns, so the fragment may use any of
    // them right after binding.
    target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.description, "field 'description'", TextView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.learnMore = Utils.findRequiredViewAsType(source, R.id.learnMore, "field 'learnMore'", LinearLayout.class);
    // The field name and the layout id differ here, suggestedIcon against suggestionIcon.
    target.suggestedIcon = Utils.findRequiredViewAsType(source, R.id.suggestionIcon, "field 'suggestedIcon'", ImageView.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'viewPager'", MealViewPager.class);
    target.mainLayout = Utils.findRequiredViewAsType(source, R.id.main_layout, "field 'mainLayout'", LinearLayout.class);
    target.mealDay = Utils.findRequiredViewAsType(source, R.id.mealDay, "field 'mealDay'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Each binding can be cleared once; a second unbind finds the target already dropped and
    // throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.name = null;
    target.description = null;
    target.title = null;
    target.learnMore = null;
    target.suggestedIcon = null;
    target.viewPager = null;
    target.mainLayout = null;
    target.mealDay = null;

    // Dropping the target releases the fragment and marks this binding as used.
    this.target = null;
  }
}
