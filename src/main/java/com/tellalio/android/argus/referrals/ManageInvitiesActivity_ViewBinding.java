/*
 * Sets each of the activity's eight @BindView fields to the view with the matching id inside the
 * source view, and on unbind sets all of them and its own target back to null. Every lookup is
 * required, so a missing id or a wrong view type fails during ButterKnife.bind rather than on
 * first use.
 */
package com.tellalio.android.argus.referrals;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tellalio.android.argus.R;

public class ManageInvitiesActivity_ViewBinding<T extends ManageInvitiesActivity> implements Unbinder {
  protected T target;

  @UiThread
  public ManageInvitiesActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.rewardListView = Utils.findRequiredViewAsType(source, R.id.reward_list_view, "field 'rewardListView'", ListView.class);
    target.rewardHistoryListView = Utils.findRequiredViewAsType(source, R.id.reward_history_list_view, "field 'rewardHistoryListView'", ListView.class);
    target.expirationView = Utils.findRequiredViewAsType(source, R.id.expiration_view, "field 'expirationView'", RelativeLayout.class);
    target.expirationDate = Utils.findRequiredViewAsType(source, R.id.expiration_date, "field 'expirationDate'", TextView.class);
    target.sendInvites = Utils.findRequiredViewAsType(source, R.id.sendInvites, "field 'sendInvites'", Button.class);
    target.noRewardsView = Utils.findRequiredViewAsType(source, R.id.noRewardsView, "field 'noRewardsView'", TextView.class);
    // progressView is declared as a plain View, so this lookup needs no type check.
    target.progressView = Utils.findRequiredView(source, R.id.full_screen_progress, "field 'progressView'");
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar_main, "field 'toolbar'", Toolbar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Clearing target at the end is what makes a repeated unbind fail here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.rewardListView = null;
    target.rewardHistoryListView = null;
    target.expirationView = null;
    target.expirationDate = null;
    target.sendInvites = null;
    target.noRewardsView = null;
    target.progressView = null;
    target.toolbar = null;

    this.target = null;
  }
}
