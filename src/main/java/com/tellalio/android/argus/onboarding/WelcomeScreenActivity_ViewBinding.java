/*
 * Puts the two views that WelcomeScreenActivity uses onto its fields, looking each up by id inside
 * the source view, and clears them in unbind. The constructor must run before unbind, and unbind
 * works only once: a second call throws IllegalStateException.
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

public class WelcomeScreenActivity_ViewBinding<T extends WelcomeScreenActivity> implements Unbinder {
  protected T target;

  @UiThread
  public WelcomeScreenActivity_ViewBinding(T target, View source) {
    this.target = target;

    // The quoted field name is the one reported if the id is missing from the layout or the view
    // has a different class.
    target.getStarted = Utils
            .findRequiredViewAsType(source, R.id.getstartedbtn, "field 'getStarted'", TextView.class);
    target.bottomlayout = Utils
        .findRequiredViewAsType(source, R.id.bottomlayout, "field 'bottomlayout'",
            LinearLayout.class);
  }

  @CallSuper @Override public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.getStarted = null;
    target.bottomlayout = null;

    // Clearing target is what makes a repeated unbind fail its null check.
    this.target = null;
  }
}
