/*
 * Connects the four annotated view fields of UserPointerListActivity to views found by id in a
 * source view, and clears them again. The constructor does the lookups, and unbind nulls the
 * fields and the stored target.
 */
package com.tellalio.android.argus.community;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tellalio.android.argus.R;

public class UserPointerListActivity_ViewBinding<T extends UserPointerListActivity> implements Unbinder {
  protected T target;

  @UiThread
  public UserPointerListActivity_ViewBinding(T target, View source) {
    this.target = target;

    // The quoted description names the field in the error thrown when a required view is missing
    // or has another type.
    target.mTextView = Utils.findRequiredViewAsType(source, R.id.activity_with_fragment_toolbar_textview, "field 'mTextView'", TextView.class);
    target.doneText = Utils.findRequiredView(source, R.id.toolbar_done, "field 'doneText'");
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.activity_with_fragment_progressbar, "field 'progressBar'", ProgressBar.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.main_menu_toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind call fails here, because the first call nulled the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mTextView = null;
    target.doneText = null;
    target.progressBar = null;
    target.toolbar = null;

    this.target = null;
  }
}
