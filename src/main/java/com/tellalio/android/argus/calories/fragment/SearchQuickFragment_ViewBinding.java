/*
 * Butter Knife binding that assigns SearchQuickFragment's eight view fields from layout ids on
 * construction and sets them all to null on unbind.
 */
package com.tellalio.android.argus.calories.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.view.CenteredCustomFontView;

public class SearchQuickFragment_ViewBinding<T extends SearchQuickFragment> implements Unbinder {
  protected T target;

  @UiThread
  public SearchQuickFragment_ViewBinding(T target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing from the view or has another type. The
    // quoted text names the field in that error.
    target.mName = Utils.findRequiredViewAsType(source, R.id.cell_name, "field 'mName'", EditText.class);
    target.mCalories = Utils.findRequiredViewAsType(source, R.id.cell_calories, "field 'mCalories'", EditText.class);
    target.mCarb = Utils.findRequiredViewAsType(source, R.id.cell_carbohydrates, "field 'mCarb'", EditText.class);
    target.mProteins = Utils.findRequiredViewAsType(source, R.id.cell_protein, "field 'mProteins'", EditText.class);
    target.mFat = Utils.findRequiredViewAsType(source, R.id.cell_fat, "field 'mFat'", EditText.class);
    // Note the pairing: cell_carb feeds mCarbohydrates, a text view, while cell_carbohydrates
    // above feeds mCarb, an edit field.
    target.mCarbohydrates = Utils.findRequiredViewAsType(source, R.id.cell_carb, "field 'mCarbohydrates'", CenteredCustomFontView.class);
    target.mProteinValue = Utils.findRequiredViewAsType(source, R.id.cell_prot, "field 'mProteinValue'", CenteredCustomFontView.class);
    target.mFatValue = Utils.findRequiredViewAsType(source, R.id.fat, "field 'mFatValue'", CenteredCustomFontView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because target was set to null by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mName = null;
    target.mCalories = null;
    target.mCarb = null;
    target.mProteins = null;
    target.mFat = null;
    target.mCarbohydrates = null;
    target.mProteinValue = null;
    target.mFatValue = null;

    this.target = null;
  }
}
