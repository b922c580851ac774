/*
 * Shows the welcome page for an invited user. onCreate inflates the layout, binds the close icon
 * and the premium view, and sets the close glyph from ArgusIconMap. Both clicks go to the
 * presenter's onPageClosed. The activity serves as the presenter's view and its Context.
 */
package com.tellalio.android.argus.referrals;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.common.BaseCommonActivity;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.view.CenteredCustomFontView;

public class UserInvitedActivity extends BaseCommonActivity implements UserInvitedContract.View {

  @BindView(R.id.getPremiumView) protected View getPremiumView;
  @BindView(R.id.cross) protected CenteredCustomFontView cross;
  private UserInvitedContract.Presenter presenter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_user_invited);
    ButterKnife.bind(this);
    cross.setText(ArgusIconMap.getInstance().get("close"));

    presenter = new UserInvitedPresenter(this, this);
    cross.setOnClickListener(view -> presenter.onPageClosed());
    getPremiumView.setOnClickListener(v -> presenter.onPageClosed());
  }

  @Override
  protected void onDestroy() {
    // The presenter then drops its references to this activity.
    super.onDestroy();
    presenter.onDestroy();
  }

  /**
   * NEW_TASK with CLEAR_TASK removes the existing task first, so this page starts as the only
   * activity in its task. NEW_TASK also lets a non-activity Context start it.
   */
  public static void start(Context context) {
    Intent intent = new Intent(context, UserInvitedActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
        Intent.FLAG_ACTIVITY_CLEAR_TASK |
        Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }
}
