/*
 * Defines the referral screen's contract. The presenter receives create, destroy and
 * send-invitation events and drives a view that shows progress, invite text and image, a
 * background color and an invite button.
 */
package com.tellalio.android.argus.referrals;

import android.support.annotation.ColorInt;

public interface SendReferralContract {

  interface View {

    /**
     * No-op view that the presenter switches to after teardown, so late calls do nothing.
     */
    View NULL = new View() {
      @Override public void showProgress(boolean show) {
      }

      @Override public void showInviteData(String imageUrl, String title, String subtitle) {
      }

      @Override public void setBackgroundColor(@ColorInt int color) {
      }

      @Override public void setInviteButtonVisible(boolean visible) {
      }
    };

    void showProgress(boolean show);

    void showInviteData(String imageUrl, String title, String subtitle);

    void setBackgroundColor(@ColorInt int color);

    void setInviteButtonVisible(boolean visible);
  }

  interface Presenter {
    void onCreate();

    void onDestroy();

    void onSendInvitation();
  }
}
