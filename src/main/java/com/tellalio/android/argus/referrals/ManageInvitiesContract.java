/*
 * Declares the two sides of the invites screen: the View a presenter drives to show rewards,
 * history, expiration, progress and messages, and the Presenter that receives lifecycle calls and
 * user actions.
 */
package com.tellalio.android.argus.referrals;

import com.tellalio.android.argus.api.model.Reward;

import java.util.Date;
import java.util.List;

public interface ManageInvitiesContract {
    interface View {
        /**
         * Every method here has an empty body, so this instance can be held in place of a real
         * view and called without null checks.
         */
        View NULL = new View() {
            @Override
            public void showCurrentRewards(final List<String> rewards) {
            }

            @Override
            public void showRewardHistory(final List<Reward> history) {
            }

            @Override
            public void setPremiumExpirationVisible(final boolean visible) {
            }

            @Override
            public void showPremiumExpirationDate(final Date date) {
            }

            @Override
            public void showProgressVisible(final boolean progress) {
            }

            @Override
            public void setSendInvitesVisible(final boolean visible) {
            }

            @Override
            public void showAlreadyPremiumMessage() {
            }

        };

        void showCurrentRewards(List<String> rewards);

        void showRewardHistory(List<Reward> history);

        void setPremiumExpirationVisible(boolean visible);

        /**
         * ManageInvitiesActivity ignores a null date, leaving the expiration views as they were.
         */
        void showPremiumExpirationDate(Date date);

        void showProgressVisible(boolean progress);

        void setSendInvitesVisible(boolean visible);

        void showAlreadyPremiumMessage();
    }

    /**
     * ManageInvitiesActivity calls the four lifecycle methods from its matching callbacks, each
     * after the superclass call. It calls onSendInvites on the Send Invites button and
     * onActivateEarnedPremium on a current reward's activate control.
     */
    interface Presenter {
        void onSendInvites();


        void onCreate();

        void onResume();

        void onPause();

        void onDestroy();

        void onActivateEarnedPremium();
    }
}
