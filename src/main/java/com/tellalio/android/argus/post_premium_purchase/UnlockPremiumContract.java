package com.tellalio.android.argus.post_premium_purchase;

import java.util.ArrayList;

/**
 * MVP contract for the screen shown after a premium purchase: two cards of what premium unlocks,
 * in the colours of the remote settings.
 */
public interface UnlockPremiumContract {

    /**
     * Implemented by the screen. The presenter calls these to fill the two cards and set the
     * colours.
     */
    interface View {

        void showProgress(boolean show);

        /**
         * @param buttonColor colour text, with or without a leading "#"
         * @param deeplink    the app link the card's button opens
         */
        void showCardOneData(String title, String buttonText, String buttonColor, String deeplink);

        void showCardOneContent(ArrayList<String> content);

        void showCardTwoData(String title, String buttonText, String buttonColor, String deeplink);

        void showCardTwoContent(ArrayList<String> content);

        /**
         * The int colours are Android colour values (ARGB).
         */
        void setBackgroundColor(int color);

        void setHeaderColor(int color);

        void setTextColor(int color);
    }

    interface Presenter {

        /**
         * Forwarded by the screen from its own onCreate and onDestroy.
         */
        void onCreate();

        void onDestroy();
    }
}
