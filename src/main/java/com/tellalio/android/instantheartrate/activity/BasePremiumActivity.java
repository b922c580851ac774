/*
 * Shows a paywall-style screen that closes itself as soon as the user turns out to be premium. On
 * creation it asks a UserProfileRetriever for the profile, trying the logged-in source first and
 * then the not-logged one, and finishes in onRetrieved if the premium flag is set. While the
 * activity is resumed it is also registered with PremiumStatusHandler, so a status change pushed
 * through update closes it too. Subclasses call refreshUserStatus to trigger a new check and
 * getProducts to get the two product ids to offer.
 */
package com.tellalio.android.instantheartrate.activity;

import android.os.Bundle;

import com.tellalio.android.argus.api.model.PremiumStatus;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.PremiumStatusHandler;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.authentication.UserProfileSources;
import com.tellalio.android.argus.common.BaseCommonActivity;
import com.tellalio.android.argus.settings.SettingsHelper;
import com.tellalio.android.argus.utils.AZB;
import com.tellalio.android.argus.utils.LooperAwareObservable;

import java.util.ArrayList;
import java.util.HashMap;

public class BasePremiumActivity extends BaseCommonActivity implements PremiumStatusHandler.PremiumWatcher, UserProfileRetriever.UserRetrieveListener {

    /**
     * Tag for log output; nothing in the shown code uses it.
     */
    private static final String LOG_TAG = BasePremiumActivity.class.getSimpleName();

    /**
     * Product ids returned by getProducts; reset to empty in onCreate.
     */
    protected ArrayList<String> mProducts = new ArrayList<>();
    private static String PRODUCTIDS = "productIds";
    /**
     * Stays false until a non-null profile arrives in onRetrieved; a null profile leaves the
     * earlier value in place.
     */
    protected boolean isPremium;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProducts = new ArrayList<>();
        SettingsHelper mSettingsHelper = new SettingsHelper(this);

        UserProfileRetriever mUserProfileRetriever = new UserProfileRetriever(mSettingsHelper);
        mUserProfileRetriever.setRetrieveListener(this);
        mUserProfileRetriever.retrieve(UserProfileSources.LOGGED, UserProfileSources.NOT_LOGGED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so premium updates only reach this screen
        // while it is in the foreground.
        PremiumStatusHandler.removePremiumObserver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PremiumStatusHandler.addPremiumObserver(this);
    }

    @Override
    public void update(LooperAwareObservable<PremiumStatus> observable, PremiumStatus data) {
        if(PremiumStatus.isPremium(data))
            finish();
    }

    /**
     * This method will be called after user profile handling.
     *
     * @param userProfile which have information about
     *                    user premium status
     */
    @Override
    public void onRetrieved(UserProfile userProfile) {
        // The flag is read from the static UserProfile.getPremiumStatus(), not from the
        // userProfile argument; the argument only gates whether the read happens.
        if(userProfile != null)
            isPremium = PremiumStatus.isPremium(UserProfile.getPremiumStatus());
        if (isPremium)
            finish();
    }

    protected void refreshUserStatus() {
        Session session = SessionController.getDefaultSession();
        // Checks the default session's status; a premium result is expected to come back through
        // update while this activity is registered.
        new PremiumStatusHandler().checkUserStatus(session);
    }

    /**
     * Each call appends two entries to mProducts without clearing it, so a second call returns
     * four items.
     */
    protected ArrayList<String> getProducts() {

        HashMap<String, String> productIds = AZB.GetProductIds();
        if (productIds != null) {
            // The stored value is split on commas and its first two parts are used, so it must
            // hold at least two comma-separated ids.
            String[] splitData = productIds.get(PRODUCTIDS).split(",");
            mProducts.add(splitData[0]);
            mProducts.add(splitData[1]);
        } else {
            mProducts.add("com.fitnessbuddy.premium.argus.1m.10usd.trial.7d");
            mProducts.add("com.fitnessbuddy.premium.argus.1y.30usd.trial.7d");
        }

        return mProducts;
    }


}
