/*
 * Fills AdSwitcherImpl's two banner fields from the views with ids inhouse_banner and
 * admob_banner, using ButterKnife's Utils to require each view and check its type. unbind clears
 * both fields and drops the target, so a second unbind throws IllegalStateException.
 */
package com.tellalio.android.argus.ads;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tellalio.android.argus.R;

public class AdSwitcherImpl_ViewBinding<T extends AdSwitcherImpl> implements Unbinder {
  protected T target;

  @UiThread
  public AdSwitcherImpl_ViewBinding(T target, View source) {
    this.target = target;

    target.inhouseAdBanner = Utils.findRequiredViewAsType(source, R.id.inhouse_banner, "field 'inhouseAdBanner'", InhouseAdBanner.class);
    target.admobBanner = Utils.findRequiredViewAsType(source, R.id.admob_banner, "field 'admobBanner'", AdmobBanner.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A null target means unbind already ran.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.inhouseAdBanner = null;
    target.admobBanner = null;

    this.target = null;
  }
}
