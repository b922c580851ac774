/*
 * Wires the ten overlay views of an InsightOverlayDialog from a source view into its fields, and
 * unbind clears them all. The constructor looks up each id as a required view of the stated type,
 * so a layout without one of them stops the binding. unbind nulls every field and then the target,
 * so it can succeed only once per binding.
 */
package com.tellalio.android.argus.mealplans.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tellalio.android.argus.R;

public class InsightOverlayDialog_ViewBinding<T extends InsightOverlayDialog> implements Unbinder {
  protected T target;

  @UiThread
  public InsightOverlayDialog_ViewBinding(T target, View source) {
    this.target = target;

    // The quoted text names the field and is used to describe a lookup that fails.
    target.arrow = Utils.findRequiredViewAsType(source, R.id.arrow, "field 'arrow'", AppCompatImageView.class);
    target.arrow1 = Utils.findRequiredViewAsType(source, R.id.arrow1, "field 'arrow1'", AppCompatImageView.class);
    target.upArrow = Utils.findRequiredViewAsType(source, R.id.upArrow, "field 'upArrow'", AppCompatImageView.class);
    target.learnMore = Utils.findRequiredViewAsType(source, R.id.learnMore, "field 'learnMore'", LinearLayout.class);
    target.learnMorehint = Utils.findRequiredViewAsType(source, R.id.learnMorehint, "field 'learnMorehint'", RelativeLayout.class);
    target.mealplanTestHint = Utils.findRequiredViewAsType(source, R.id.mealplanTestHint, "field 'mealplanTestHint'", RelativeLayout.class);
    target.nextBtnView = Utils.findRequiredViewAsType(source, R.id.nextBtnView, "field 'nextBtnView'", RelativeLayout.class);
    target.measurementTooltipView = Utils.findRequiredViewAsType(source, R.id.measurementTooltipView, "field 'measurementTooltipView'", RelativeLayout.class);
    target.measurementView = Utils.findRequiredViewAsType(source, R.id.measurementView, "field 'measurementView'", LinearLayout.class);
    // The view with id generateReport is stored in the field insightButton, so the id and the
    // field name differ here.
    target.insightButton = Utils.findRequiredViewAsType(source, R.id.generateReport, "field 'insightButton'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Throws if the bindings were already cleared, so each binding can be unbound only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.arrow = null;
    target.arrow1 = null;
    target.upArrow = null;
    target.learnMore = null;
    target.learnMorehint = null;
    target.mealplanTestHint = null;
    target.nextBtnView = null;
    target.measurementTooltipView = null;
    target.measurementView = null;
    target.insightButton = null;

    // Dropping the target reference is what makes a later unbind throw.
    this.target = null;
  }
}
