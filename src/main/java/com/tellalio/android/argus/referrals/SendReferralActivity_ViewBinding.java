/*
 * Connects SendReferralActivity's view fields to the inflated layout and disconnects them again.
 * The constructor looks up each view by resource id under source and stores it on target. unbind
 * clears those same fields, so both methods must cover the same set of fields.
 */
package com.tellalio.android.argus.referrals;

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

public class SendReferralActivity_ViewBinding<T extends SendReferralActivity> implements Unbinder {
  protected T target;

  /**
   * Each lookup throws an exception naming the field if the id is absent or the view has another
   * type, so the layout must contain all eight ids. progress uses the untyped lookup and therefore
   * accepts any View.
   */
  @UiThread
  public SendReferralActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.imageView = Utils.findRequiredViewAsType(source, R.id.imageview, "field 'imageView'", ImageView.class);
    target.crossView = Utils.findRequiredViewAsType(source, R.id.cross, "field 'crossView'", CenteredCustomFontView.class);
    target.getpremiumtext = Utils.findRequiredViewAsType(source, R.id.getpremiumtext, "field 'getpremiumtext'", TextView.class);
    target.titleText = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleText'", TextView.class);
    target.subTitleText = Utils.findRequiredViewAsType(source, R.id.subtitle, "field 'subTitleText'", TextView.class);
    target.getPremiumView = Utils.findRequiredViewAsType(source, R.id.getPremiumView, "field 'getPremiumView'", RelativeLayout.class);
    target.mainView = Utils.findRequiredViewAsType(source, R.id.mainView, "field 'mainView'", LinearLayout.class);
    target.progress = Utils.findRequiredView(source, R.id.full_screen_progress, "field 'progress'");
  }

  /**
   * Works once: it nulls every bound field so the activity no longer holds views, then drops
   * target. A second call finds target null and throws.
   */
  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.imageView = null;
    target.crossView = null;
    target.getpremiumtext = null;
    target.titleText = null;
    target.subTitleText = null;
    target.getPremiumView = null;
    target.mainView = null;
    target.progress = null;

    this.target = null;
  }
}
