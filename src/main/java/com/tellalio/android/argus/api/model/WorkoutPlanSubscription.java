/*
 * Holds a workout plan subscription read from JSON by Jackson or restored from an Android Parcel:
 * a list of SubscriptionAssets and a status string. Both constructors store the assets as an
 * unmodifiable view and derive isActive from the status the same way, so the flag matches the
 * status however the object was built. writeToParcel and the Parcel constructor must keep the same
 * field order, assets first and then status. isActive itself is not written and is recomputed on
 * read.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.utils.ParcelHelper;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Unknown JSON keys are skipped instead of failing deserialization, so extra fields sent by the
 * server do not break parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkoutPlanSubscription extends AbstractAPIObject {

    public static final Parcelable.Creator<WorkoutPlanSubscription> CREATOR = new Parcelable.Creator<WorkoutPlanSubscription>() {
        @NonNull
        @Override
        public WorkoutPlanSubscription createFromParcel(@NonNull Parcel source) {
            return new WorkoutPlanSubscription(source);
        }

        @NonNull
        @Override
        public WorkoutPlanSubscription[] newArray(int size) {
            return new WorkoutPlanSubscription[size];
        }
    };

    @JsonProperty("assets")
    @JsonDeserialize(as = ArrayList.class, contentAs = SubscriptionAssets.class)
    private List<SubscriptionAssets> mAssets;

    @JsonProperty("status")
    private String mStatus;

    /**
     * Derived from mStatus and excluded from JSON; it is not written to the Parcel either.
     */
    @JsonIgnore
    private boolean isActive;


    @JsonCreator
    public WorkoutPlanSubscription(@JsonProperty("assets") @JsonDeserialize(as = ArrayList.class, contentAs = SubscriptionAssets.class) List<SubscriptionAssets> assets,
                                   @JsonProperty("status") String status) {
        this.mAssets = (assets != null) ? Collections.unmodifiableList(assets) : null;
        this.mStatus = status;
        // The match ignores case: "ACTIVE" or "Active" give true, while null, "expired" or "active
        // " with a trailing space give false.
        this.isActive = mStatus != null && "active".equalsIgnoreCase(mStatus);
    }

    protected WorkoutPlanSubscription(@NonNull Parcel source) {
        // Read list of assets from parcel
        List<SubscriptionAssets> assets = ParcelHelper.readParcelableList(source, SubscriptionAssets.class.getClassLoader());

        // If list is not null, making it immutable
        this.mAssets = (assets != null) ? Collections.unmodifiableList(assets) : null;

        // Read status from parcel
        this.mStatus = ParcelHelper.readNullableString(source);

        // Calculating if plan is active or not
        this.isActive = mStatus != null && "active".equalsIgnoreCase(mStatus);
    }

    @JsonProperty("status")
    public String getStatus() {
        return mStatus;
    }

    @JsonIgnore
    public boolean isActive() { return isActive; }


    @JsonProperty("assets")
    public List<SubscriptionAssets> getAssets() {
        return mAssets;
    }

    /**
     * The order must match the Parcel constructor exactly, because Parcel data carries no field
     * names.
     */
    @Override
    public void writeToParcel(@NonNull Parcel destination, int flags) {
        // Write assets to parcel
        ParcelHelper.writeParcelableList(destination, mAssets, flags);
        // Write status to parcel
        ParcelHelper.writeNullable(destination, mStatus);
    }

}
