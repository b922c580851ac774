/*
 * Connects StepsGoalActivity's two bound fields to views. The constructor looks each one up by id
 * in source and casts it, and unbind clears both fields. A second unbind call throws, because the
 * first one nulls target.
 */
package com.tellalio.android.argus.onboarding;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tellalio.android.argus.R;

public class StepsGoalActivity_ViewBinding<T extends StepsGoalActivity> implements Unbinder {
  protected T target;

  @UiThread
  public StepsGoalActivity_ViewBinding(T target, View source) {
    this.target = target;

    // The required lookup throws when the id is missing or the view has another type, quoting the
    // field name in its message.
    target.finishLayout = Utils.findRequiredViewAsType(source, R.id.finishLayout, "field 'finishLayout'", LinearLayout.class);
    target.finishText = Utils.findRequiredViewAsType(source, R.id.finishText, "field 'finishText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.finishLayout = null;
    target.finishText = null;

    this.target = null;
  }
}
