/*
 * Connects the view fields of MealPlanDetailFragment to views found in a layout root, and clears
 * them again. The constructor looks up each view by id in the given source view and writes it
 * straight into the target's fields. unbind nulls those fields and drops the target, so it can run
 * only once per binding.
 */
package com.tellalio.android.argus.mealplans.details;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.view.CenteredCustomFontView;

public class MealPlanDetailFragment_ViewBinding<T extends MealPlanDetailFragment> implements Unbinder {
  /**
   * Holds the target from the constructor until unbind. A null value marks the binding as already
   * cleared.
   */
  protected T target;

  @UiThread
  public MealPlanDetailFragment_ViewBinding(T target, View source) {
    this.target = target;

    // The first five lookups are optional, so a layout without these ids leaves the fields null
    // instead of failing. Code that reads mImageView, mealName, mealTitle, recommenedList or
    // startPlan has to allow for null.
    target.mImageView = Utils.findOptionalViewAsType(source, R.id.imageview, "field 'mImageView'", ImageView.class);
    target.mealName = Utils.findOptionalViewAsType(source, R.id.mealName, "field 'mealName'", TextView.class);
    target.mealTitle = Utils.findOptionalViewAsType(source, R.id.mealTitle, "field 'mealTitle'", TextView.class);
    target.recommenedList = Utils.findOptionalViewAsType(source, R.id.recommenedList, "field 'recommenedList'", ListView.class);
    target.startPlan = Utils.findOptionalViewAsType(source, R.id.startPlan, "field 'startPlan'", RelativeLayout.class);
    // crossview, toolbar and progress are required. Binding fails if the source has no view with
    // the id, or, for the typed lookups, if the view is not of the given class.
    target.crossview = Utils.findRequiredViewAsType(source, R.id.cross, "field 'crossview'", CenteredCustomFontView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.main_menu_toolbar, "field 'toolbar'", Toolbar.class);
    // progress is kept as a plain View, so no class check is made on it.
    target.progress = Utils.findRequiredView(source, R.id.full_screen_progress, "field 'progress'");
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind call throws here, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mImageView = null;
    target.mealName = null;
    target.mealTitle = null;
    target.recommenedList = null;
    target.startPlan = null;
    target.crossview = null;
    target.toolbar = null;
    target.progress = null;

    // Clearing the target last makes this binding refuse any further unbind call.
    this.target = null;
  }
}
