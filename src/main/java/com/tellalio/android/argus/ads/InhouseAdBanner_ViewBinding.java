/*
 * Assigns the banner's pager and page indicator fields from views looked up by id in the given
 * source view, and sets them back to null on unbind.
 */
package com.tellalio.android.argus.ads;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.viewpagerindicator.CirclePageIndicator;
import com.tellalio.android.instantheartrate.CustomViewPager;

public class InhouseAdBanner_ViewBinding<T extends InhouseAdBanner> implements Unbinder {
  protected T target;

  @UiThread
  public InhouseAdBanner_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup is required: a missing view or a view of another type makes binding throw.
    target.pager = Utils.findRequiredViewAsType(source, R.id.inhouse_ad_pager, "field 'pager'", CustomViewPager.class);
    target.pageIndicator = Utils.findRequiredViewAsType(source, R.id.inhouse_ad_page_indicator, "field 'pageIndicator'", CirclePageIndicator.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // The target is set to null at the end of unbind, so a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.pager = null;
    target.pageIndicator = null;

    this.target = null;
  }
}
