/*
 * ButterKnife binding for HorizontalPremiumFragment. The constructor looks up the title, header
 * and subtitle views in the source view and writes them into the target's fields. unbind sets
 * those fields to null and drops the target. A second unbind throws IllegalStateException because
 * the first one has already cleared the target.
 */
package com.tellalio.android.argus.premium;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tellalio.android.argus.R;

/**
 * Binds the title, header and subtitle of a premium page and clears them on unbind.
 */
public class HorizontalPremiumFragment_ViewBinding<T extends HorizontalPremiumFragment> implements Unbinder {
  protected T target;

  @UiThread
  public HorizontalPremiumFragment_ViewBinding(T target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the view is missing or has another type, and the given
    // field name appears in the message.
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.header = Utils.findRequiredViewAsType(source, R.id.header, "field 'header'", TextView.class);
    target.subtitle = Utils.findRequiredViewAsType(source, R.id.subtitle, "field 'subtitle'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.title = null;
    target.header = null;
    target.subtitle = null;

    this.target = null;
  }
}
