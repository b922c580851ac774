/*
 * Wires three views from a source view into the matching fields of an InsightDetailsOverlayDialog
 * and clears them again on unbind. Each lookup needs a view with that id and of that type in the
 * source, and unbind may run only once.
 */
package com.tellalio.android.argus.mealplans.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tellalio.android.argus.R;

public class InsightDetailsOverlayDialog_ViewBinding<T extends InsightDetailsOverlayDialog> implements Unbinder {
  protected T target;

  @UiThread
  public InsightDetailsOverlayDialog_ViewBinding(T target, View source) {
    this.target = target;

    target.arrow = Utils.findRequiredViewAsType(source, R.id.arrow, "field 'arrow'", AppCompatImageView.class);
    target.mealplanTestHint = Utils.findRequiredViewAsType(source, R.id.mealplanTestHint, "field 'mealplanTestHint'", RelativeLayout.class);
    target.nextBtnView = Utils.findRequiredViewAsType(source, R.id.nextBtnView, "field 'nextBtnView'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind finds the target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.arrow = null;
    target.mealplanTestHint = null;
    target.nextBtnView = null;

    this.target = null;
  }
}
