/*
 * Welcome-page contract: the presenter handles closing and teardown, and the view only finishes.
 */
package com.tellalio.android.argus.referrals;

public interface UserInvitedContract {

  interface View {

    void finish();
  }

  interface Presenter {

    void onPageClosed();

    void onDestroy();
  }
}
