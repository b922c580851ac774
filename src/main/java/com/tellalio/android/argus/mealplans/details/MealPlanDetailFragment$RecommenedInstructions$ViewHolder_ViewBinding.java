/*
 * Binds the recommendation row holder's icon and text fields to views inside an inflated row, and
 * clears them again on unbind. The constructor looks up each view by id and by type and stores the
 * holder as its target. unbind nulls both fields and the target, so each binding can be cleared
 * only once.
 */
package com.tellalio.android.argus.mealplans.details;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.view.CenteredCustomFontView;

public class MealPlanDetailFragment$RecommenedInstructions$ViewHolder_ViewBinding<T extends MealPlanDetailFragment.RecommenedInstructions.ViewHolder> implements Unbinder {
  protected T target;

  @UiThread
  public MealPlanDetailFragment$RecommenedInstructions$ViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view has a different type; the
    // quoted field name is used in that error message.
    target.iconCode = Utils.findRequiredViewAsType(source, R.id.iconCode, "field 'iconCode'", CenteredCustomFontView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.instructionText, "field 'title'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind finds the target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.iconCode = null;
    target.title = null;

    this.target = null;
  }
}
