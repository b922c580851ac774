/*
 * Fills AdmobBanner's adView and closeButton from the ids ad_view_banner and ad_view_banner_close,
 * requiring each to be present and checking adView's type. unbind nulls both fields and the
 * target, and throws IllegalStateException if it is called again.
 */
package com.tellalio.android.argus.ads;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tellalio.android.argus.R;
import com.google.android.gms.ads.AdView;

public class AdmobBanner_ViewBinding<T extends AdmobBanner> implements Unbinder {
  protected T target;

  @UiThread
  public AdmobBanner_ViewBinding(T target, View source) {
    this.target = target;

    target.adView = Utils.findRequiredViewAsType(source, R.id.ad_view_banner, "field 'adView'", AdView.class);
    target.closeButton = Utils.findRequiredView(source, R.id.ad_view_banner_close, "field 'closeButton'");
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A null target means the bindings were already cleared by an earlier unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.adView = null;
    target.closeButton = null;

    this.target = null;
  }
}
