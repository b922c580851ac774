/*
 * Decides which paid features apply, from the build's R.bool.isFree resource and the user's
 * premium status from UserProfile. Each from() call makes a new instance holding the context's
 * Resources. Each decision reads both inputs fresh on every call, so a change in premium status
 * shows up at the next call.
 */
package com.tellalio.android.argus.main_menu;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.PremiumStatus;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.utils.Log;

import junit.framework.Assert;

public class PaidFeaturesPolicyProvider {

    public static PaidFeaturesPolicyProvider from(@NonNull Context context) {
        return new PaidFeaturesPolicyProvider(context);
    }

    private static final String LOG_TAG = PaidFeaturesPolicyProvider.class.getSimpleName();
    private final Resources resources;

    public boolean isFreeVersion() {
        // Read from resources on every call, so it follows the resource value for the build and
        // configuration.
        return resources.getBoolean(R.bool.isFree);
    }

    public boolean shouldShowAds() {

        final boolean isFree = isFreeVersion();
        final boolean hasPremiumStatus = PremiumStatus.isPremium(UserProfile.getPremiumStatus());

        // Ads show only in the free build for a non-premium user: free and premium gives false,
        // free and not premium gives true, a paid build always gives false.
        boolean shouldShowAds = isFree && !hasPremiumStatus;

        // Ads are never shown on ZTE devices.
        if (Build.MANUFACTURER.equalsIgnoreCase("zte")) {
            // The manufacturer check comes after the premium logic, so it overrides it even for a
            // free, non-premium user.
            shouldShowAds = false;
        }

        Log.d(LOG_TAG, String.format(
                "Deciding to %s ads. Is the app free? %s. Is user of premium status? %s",
                shouldShowAds ? "show" : "hide", isFree, hasPremiumStatus));

        return shouldShowAds;
    }

    public boolean shouldUnlockTimeSpans() {

        final boolean isFree = isFreeVersion();
        final boolean hasPremiumStatus = PremiumStatus.isPremium(UserProfile.getPremiumStatus());

        // Unlocks for a paid build or a premium user; only a free build with a non-premium user
        // gets false, the reverse of shouldShowAds before the ZTE override.
        boolean shouldUnlockTimeSpans = !isFree || hasPremiumStatus;

        Log.d(LOG_TAG, String.format(
                "Deciding to %s time spans. Is the app free? %s. Is user of premium status? %s",
                shouldUnlockTimeSpans ? "unlock" : "lock", isFree, hasPremiumStatus));

        return shouldUnlockTimeSpans;
    }

    private PaidFeaturesPolicyProvider(Context context) {
        // Throws junit's AssertionFailedError for a null context, before getResources could fail
        // on it.
        Assert.assertNotNull("context can't be null", context);
        resources = context.getResources();
    }
}
