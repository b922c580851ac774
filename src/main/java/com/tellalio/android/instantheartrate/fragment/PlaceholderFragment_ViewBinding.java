/*
 * Connects the fragment's view fields to the inflated layout for ButterKnife. The constructor
 * looks up each id in the source view and assigns it to the matching package-visible field of the
 * fragment. Utils.findRequiredViewAsType throws if a view is missing or has the wrong type, naming
 * the field in the message. unbind later clears every field and the target reference.
 */
package com.tellalio.android.instantheartrate.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.view.CenteredCustomFontView;

public class PlaceholderFragment_ViewBinding<T extends PlaceholderFragment> implements Unbinder {
  /**
   * Held until unbind; a null value marks the bindings as already cleared.
   */
  protected T target;

  @UiThread
  public PlaceholderFragment_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup pairs a layout id with a field name, used in the exception message if the view
    // is missing or cannot be cast to the stated class.
    target.subTitle = Utils.findRequiredViewAsType(source, R.id.headersSubTitle, "field 'subTitle'", TextView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.headerTitle, "field 'title'", TextView.class);
    target.monthText = Utils.findRequiredViewAsType(source, R.id.monthtext, "field 'monthText'", TextView.class);
    target.monthText2 = Utils.findRequiredViewAsType(source, R.id.monthtext2, "field 'monthText2'", TextView.class);
    target.yearText = Utils.findRequiredViewAsType(source, R.id.yeartext, "field 'yearText'", TextView.class);
    target.yearText2 = Utils.findRequiredViewAsType(source, R.id.yeartext2, "field 'yearText2'", TextView.class);
    target.bannerText = Utils.findRequiredViewAsType(source, R.id.banner, "field 'bannerText'", TextView.class);
    target.headerImage = Utils.findRequiredViewAsType(source, R.id.header_image, "field 'headerImage'", ImageView.class);
    target.discountText = Utils.findRequiredViewAsType(source, R.id.discountext, "field 'discountText'", CenteredCustomFontView.class);
    target.discounValue = Utils.findRequiredViewAsType(source, R.id.discounValue, "field 'discounValue'", CenteredCustomFontView.class);
    target.discountView = Utils.findRequiredViewAsType(source, R.id.discountImg, "field 'discountView'", FrameLayout.class);
    target.yearlyDiscount = Utils.findRequiredViewAsType(source, R.id.yearlyDiscount, "field 'yearlyDiscount'", FrameLayout.class);
    target.bottomView = Utils.findRequiredViewAsType(source, R.id.bottomView, "field 'bottomView'", LinearLayout.class);
    target.rowLayout = Utils.findRequiredViewAsType(source, R.id.rowLayout, "field 'rowLayout'", LinearLayout.class);
    target.multitabView = Utils.findRequiredViewAsType(source, R.id.multitabView, "field 'multitabView'", LinearLayout.class);
    target.premiumBtnMonthly = Utils.findRequiredViewAsType(source, R.id.premiumbtnMonthly, "field 'premiumBtnMonthly'", LinearLayout.class);
    target.premiumbtnYearly = Utils.findRequiredViewAsType(source, R.id.premiumbtnYearly, "field 'premiumbtnYearly'", LinearLayout.class);
    target.learnPremium = Utils.findRequiredViewAsType(source, R.id.learnPremium, "field 'learnPremium'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second call to unbind fails here instead of silently clearing an already-cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.subTitle = null;
    target.title = null;
    target.monthText = null;
    target.monthText2 = null;
    target.yearText = null;
    target.yearText2 = null;
    target.bannerText = null;
    target.headerImage = null;
    target.discountText = null;
    target.discounValue = null;
    target.discountView = null;
    target.yearlyDiscount = null;
    target.bottomView = null;
    target.rowLayout = null;
    target.multitabView = null;
    target.premiumBtnMonthly = null;
    target.premiumbtnYearly = null;
    target.learnPremium = null;

    // Clearing the reference releases the fragment and makes any later unbind throw.
    this.target = null;
  }
}
