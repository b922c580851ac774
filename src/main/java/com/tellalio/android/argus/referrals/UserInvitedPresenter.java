/*
 * Handles leaving the invited-user welcome page. onPageClosed records the welcome as visited,
 * restarts LaunchHelper's launcher activity in a fresh task, then finishes the view. onDestroy
 * drops the view and the context.
 */
package com.tellalio.android.argus.referrals;

import android.content.Context;
import android.content.Intent;

import com.tellalio.android.argus.main_menu.LaunchHelper;
import com.tellalio.android.instantheartrate.IhrPreferencesManager;

public class UserInvitedPresenter implements UserInvitedContract.Presenter {

  private UserInvitedContract.View view;
  private Context context;

  public UserInvitedPresenter(UserInvitedContract.View view, Context context) {
    this.view = view;
    this.context = context;
  }

  @Override public void onPageClosed() {
    IhrPreferencesManager.setReferralWelcomeVisited(true);
    Intent intent = new Intent(context, LaunchHelper.getLauncherClass());
    // CLEAR_TASK with NEW_TASK removes the existing task so the launcher becomes its root, and
    // NO_ANIMATION suppresses the transition.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK |
        Intent.FLAG_ACTIVITY_NO_ANIMATION);
    context.startActivity(intent);
    view.finish();
  }

  @Override public void onDestroy() {
    context = null;
    view = null;
  }
}
