/*
 * Binds twelve views from the layout into fields of PremiumScreenActivity and clears them again on
 * unbind. The constructor runs with the activity and its root view, and unbind may be called only
 * once. After unbind, neither the activity nor this binding holds any view reference.
 */
package com.tellalio.android.argus.premium;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.view.CenteredCustomFontView;

public class PremiumScreenActivity_ViewBinding<T extends PremiumScreenActivity> implements Unbinder {
  protected T target;

  @UiThread
  public PremiumScreenActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.yearlyText = Utils.findRequiredViewAsType(source, R.id.yearlytext, "field 'yearlyText'", TextView.class);
    target.yeartlyText2 = Utils.findRequiredViewAsType(source, R.id.yearlytext2, "field 'yeartlyText2'", TextView.class);
    target.monthlyText = Utils.findRequiredViewAsType(source, R.id.monthtext, "field 'monthlyText'", TextView.class);
    target.monthlyText2 = Utils.findRequiredViewAsType(source, R.id.monthtext2, "field 'monthlyText2'", TextView.class);
    target.premiumViewMonthly = Utils.findRequiredViewAsType(source, R.id.premiumViewMonthly, "field 'premiumViewMonthly'", RelativeLayout.class);
    target.yearlyview = Utils.findRequiredViewAsType(source, R.id.yearlyview, "field 'yearlyview'", RelativeLayout.class);
    target.monthlyView = Utils.findRequiredViewAsType(source, R.id.monthlyView, "field 'monthlyView'", RelativeLayout.class);
    target.premiumText = Utils.findRequiredViewAsType(source, R.id.getpremiumtext, "field 'premiumText'", TextView.class);
    target.imageview = Utils.findRequiredViewAsType(source, R.id.imageview, "field 'imageview'", ImageView.class);
    target.pagerIndicatorView = Utils.findRequiredViewAsType(source, R.id.pagerIndicatorView, "field 'pagerIndicatorView'", LinearLayout.class);
    target.premiumView = Utils.findRequiredViewAsType(source, R.id.getPremiumView, "field 'premiumView'", RelativeLayout.class);
    target.crossview = Utils.findRequiredViewAsType(source, R.id.cross, "field 'crossview'", CenteredCustomFontView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second call throws, because the first call clears target at its end.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.yearlyText = null;
    target.yeartlyText2 = null;
    target.monthlyText = null;
    target.monthlyText2 = null;
    target.premiumViewMonthly = null;
    target.yearlyview = null;
    target.monthlyView = null;
    target.premiumText = null;
    target.imageview = null;
    target.pagerIndicatorView = null;
    target.premiumView = null;
    target.crossview = null;

    // Clearing target releases the activity and also marks the binding as used. Because of
    // @CallSuper, any override must call super.unbind.
    this.target = null;
  }
}
