/*
 * Runnable meant as a menu option's action. It runs the given action for premium users and opens
 * the purchase screen for anyone else. Nothing happens when no profile is available.
 */
package com.tellalio.android.argus.fab;

import android.content.Context;

import com.tellalio.android.argus.api.model.PremiumStatus;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.premium.PremiumPurchaseActivity;
import com.tellalio.android.argus.utils.Supplier;

public class PremiumOnClickAction implements Runnable {

    private final Supplier<UserProfile> profileSupplier;
    private final Context context;
    private final Runnable onPremiumAction;

    public PremiumOnClickAction(Supplier<UserProfile> profileSupplier, Context context, Runnable onPremiumAction) {
        this.profileSupplier = profileSupplier;
        this.context = context;
        this.onPremiumAction = onPremiumAction;
    }

    @Override
    public void run() {
        // The profile is fetched on each run, not at construction, so the check sees the latest
        // profile.
        checkIfPremium(onPremiumAction, profileSupplier.get(), context);
    }

    private void checkIfPremium(Runnable ifPremium, UserProfile user, Context context) {
        // A null profile ends the action silently. Otherwise the premium test reads the static
        // UserProfile.getPremiumStatus(), not a field of this user.
        if (user != null) {
            if (PremiumStatus.isPremium(UserProfile.getPremiumStatus())) {
                ifPremium.run();
            } else {
                PremiumPurchaseActivity.start(context);
            }
        }
    }

}
