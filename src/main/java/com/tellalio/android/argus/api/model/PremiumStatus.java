/*
 * Holds the premium reply: a top-level status string and a list of subscription assets, filled by
 * Jackson from JSON or rebuilt from a Parcel. isPremium only checks the top-level status.
 * getActiveAssets filters the asset list and feeds both isPremiumFromAward and getExpirationDate.
 * The Parcel constructor reads the fields through ParcelHelper in the same order that
 * writeToParcel writes them.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.tellalio.android.argus.utils.ParcelHelper;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Premium status of the signed-in user, as v2/assets/com.fitnessbuddy.premium answers it:
 * {"status":"active"|..., "assets":[PremiumSubscriptionAssets...]}.
 */
public class PremiumStatus extends AbstractAPIObject {

    public static final Parcelable.Creator<PremiumStatus> CREATOR = new Parcelable.Creator<PremiumStatus>() {
        @Override
        public PremiumStatus createFromParcel(Parcel source) {
            return new PremiumStatus(source);
        }

        @Override
        public PremiumStatus[] newArray(int size) {
            return new PremiumStatus[size];
        }
    };

    /**
     * Compared case-insensitively, both for the top-level status and for each asset's status.
     */
    private static final String STATUS_ACTIVE = "active";

    /**
     * Product id of the premium months granted for referral credits.
     */
    private static final String AWARD_PRODUCT_ID = "branchredeem";

    @JsonProperty("status")
    private String mStatus;

    @JsonProperty("assets")
    private List<PremiumSubscriptionAssets> mAssets;

    @JsonCreator
    public PremiumStatus(@JsonProperty("status") String status,
                         @JsonProperty("assets") List<PremiumSubscriptionAssets> assets) {
        mStatus = status;
        mAssets = assets;
    }

    protected PremiumStatus(Parcel source) {
        // Read order must match writeToParcel: status first, then the asset list.
        mStatus = ParcelHelper.readNullableString(source);
        mAssets = ParcelHelper.readParcelableList(source, PremiumSubscriptionAssets.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelHelper.writeNullable(dest, mStatus);
        ParcelHelper.writeParcelableList(dest, mAssets, flags);
    }

    /**
     * @return false for a null status.
     */
    public static Boolean isPremium(PremiumStatus premiumStatus) {
        // A null status object counts as not premium rather than throwing; the result is boxed
        // even though it is never null.
        return premiumStatus != null && premiumStatus.isPremium();
    }

    /**
     * @return true if the user is premium only through months granted for referral credits.
     */
    public static boolean isPremiumFromAward(PremiumStatus premiumStatus) {
        // Premium is required first, so an inactive status returns false whatever the assets say.
        if (!isPremium(premiumStatus)) {
            return false;
        }
        boolean awarded = false;

        // The first active asset with another product id returns false at once. Only award assets
        // leave awarded true; e.g. two active "branchredeem" assets give true, one of those plus
        // one other gives false. A premium status with no active assets gives false.
        for (PremiumSubscriptionAssets asset : premiumStatus.getActiveAssets()) {
            if (!AWARD_PRODUCT_ID.equals(asset.productId)) {
                return false;
            }
            awarded = true;
        }
        return awarded;
    }

    @JsonIgnore
    public boolean isPremium() {
        // A null mStatus gives false, since equalsIgnoreCase returns false for a null argument.
        return STATUS_ACTIVE.equalsIgnoreCase(mStatus);
    }

    public String getStatus() {
        return mStatus;
    }

    public List<PremiumSubscriptionAssets> getAssets() {
        return mAssets;
    }

    /**
     * @return the latest end date of the active assets, or null if there is none.
     */
    @JsonIgnore
    public Date getExpirationDate() {
        // Starts at 0, so the result is null both when no asset is active and when every end date
        // is 0 or less; otherwise the largest value is taken as epoch milliseconds.
        long expiration = 0;

        for (PremiumSubscriptionAssets asset : getActiveAssets()) {
            expiration = Math.max(expiration, asset.getEndDate());
        }
        return expiration > 0 ? new Date(expiration) : null;
    }

    private List<PremiumSubscriptionAssets> getActiveAssets() {
        final List<PremiumSubscriptionAssets> active = new ArrayList<>();

        if (mAssets != null) {
            for (PremiumSubscriptionAssets asset : mAssets) {
                // Null entries are skipped, and an asset whose status is null counts as active, as
                // does one whose status is "active" in any letter case.
                if (asset != null && (asset.getStatus() == null || STATUS_ACTIVE.equalsIgnoreCase(asset.getStatus()))) {
                    active.add(asset);
                }
            }
        }
        return active;
    }
}
