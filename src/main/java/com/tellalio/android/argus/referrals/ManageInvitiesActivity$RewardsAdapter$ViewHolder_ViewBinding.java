/*
 * Binds the two views of one rewards row into a ViewHolder and clears them on unbind, which may
 * run only once.
 */
package com.tellalio.android.argus.referrals;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tellalio.android.argus.R;

public class ManageInvitiesActivity$RewardsAdapter$ViewHolder_ViewBinding<T extends ManageInvitiesActivity.RewardsAdapter.ViewHolder> implements Unbinder {
  protected T target;

  @UiThread
  public ManageInvitiesActivity$RewardsAdapter$ViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the row layout lacks this id or the view is not of the
    // given class, so a layout mismatch fails when the row is first bound.
    target.activateView = Utils.findRequiredViewAsType(source, R.id.activateView, "field 'activateView'", LinearLayout.class);
    target.membershipText = Utils.findRequiredViewAsType(source, R.id.membershipText, "field 'membershipText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws here, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.activateView = null;
    target.membershipText = null;

    this.target = null;
  }
}
