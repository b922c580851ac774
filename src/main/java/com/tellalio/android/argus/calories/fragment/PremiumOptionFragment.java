/*
 * Base fragment that tracks whether the user is premium. On resume it registers with
 * PremiumStatusHandler unless it already knows of a premium status that has not yet expired. On
 * pause it unregisters, so updates arrive only while the fragment is resumed. update() stores the
 * premium flag and expiry time that isPremium() and the next resume check read.
 */
package com.tellalio.android.argus.calories.fragment;

import com.tellalio.android.argus.api.model.PremiumStatus;
import com.tellalio.android.argus.authentication.PremiumStatusHandler;
import com.tellalio.android.argus.calories.common.BaseFragment;
import com.tellalio.android.argus.utils.LooperAwareObservable;

import java.util.Date;

public abstract class PremiumOptionFragment extends BaseFragment implements PremiumStatusHandler.PremiumWatcher {
    private static final String LOG_TAG = PremiumOptionFragment.class.getSimpleName();

    private boolean isPremium = false;
    /**
     * Expiry in epoch milliseconds. It is null when the user is not premium or when the status
     * carries no expiration date.
     */
    private Long expiryTime;

    public boolean isPremium() {
        return isPremium;
    }

    @Override
    public void onResume() {
        super.onResume();
        checkForPremium();
    }

    @Override
    public void onPause() {
        PremiumStatusHandler.removePremiumObserver(this);
        super.onPause();
    }

    private void checkForPremium() {
        // Example: when premium with an expiry one hour ahead, no observer is added. When not
        // premium, expired, or premium with a null expiry, the observer is added again.
        if (!isPremium || (expiryTime == null || expiryTime <= new Date().getTime()))
            PremiumStatusHandler.addPremiumObserver(this);
    }

    @Override
    public void update(LooperAwareObservable<PremiumStatus> premiumStatusLooperAwareObservable, PremiumStatus premiumStatus) {
        isPremium = PremiumStatus.isPremium(premiumStatus);
        if (isPremium && (premiumStatus != null)) {
            Date responseExpirationDate = premiumStatus.getExpirationDate();
            // A premium status without a date leaves expiry null, which makes the next resume
            // subscribe again.
            expiryTime = responseExpirationDate != null ? responseExpirationDate.getTime() : null;
        } else {
            expiryTime = null;
        }
    }
}
