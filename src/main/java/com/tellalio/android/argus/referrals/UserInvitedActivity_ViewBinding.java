/*
 * Binds UserInvitedActivity's close icon and premium view from the inflated layout and later
 * clears them. The constructor throws if either id is missing or if cross is not a
 * CenteredCustomFontView. unbind nulls both fields and then target, so a second unbind throws.
 */
package com.tellalio.android.argus.referrals;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.view.CenteredCustomFontView;

public class UserInvitedActivity_ViewBinding<T extends UserInvitedActivity> implements Unbinder {
  protected T target;

  @UiThread
  public UserInvitedActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.cross = Utils.findRequiredViewAsType(source, R.id.cross, "field 'cross'", CenteredCustomFontView.class);
    target.getPremiumView = Utils.findRequiredView(source, R.id.getPremiumView, "field 'getPremiumView'");
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.cross = null;
    target.getPremiumView = null;

    this.target = null;
  }
}
