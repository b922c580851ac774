/*
 * Represents a subscription record that arrives as JSON and can be passed between Android
 * components as a Parcel. Jackson builds it through the annotated constructor and ignores unknown
 * JSON keys. The Parcel constructor rebuilds it from the exact sequence that writeToParcel emits,
 * so both must list the nine fields in the same order. Getters expose every value except
 * productId, which callers read directly as a public field.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.utils.ParcelHelper;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PremiumSubscriptionAssets extends AbstractAPIObject {
    @JsonProperty("id")
    private String mId;

    @JsonProperty("type")
    private String mType;

    @JsonProperty("clientId")
    private String mClientId;

    @JsonProperty("userId")
    private String mUserId;

    @JsonProperty("status")
    private String mStatus;

    /**
     * The three timestamps are primitive longs, so they can never be null; this class does not fix
     * their unit.
     */
    @JsonProperty("endDate")
    private long mEndDate;

    @JsonProperty("created")
    private long mCreated;

    @JsonProperty("startDate")
    private long mStartDate;

    /**
     * Unlike the other fields, this one is public and has no getter. It is still serialized under
     * the productId key and parceled last.
     */
    @JsonProperty("productId")
    public String productId;

    /**
     * Jackson entry point. Every argument is stored unchanged with no null defaults, so a string
     * field stays null when its key is absent.
     */
    @JsonCreator
    public PremiumSubscriptionAssets(@JsonProperty("id") String id,
                                     @JsonProperty("type") String type,
                                     @JsonProperty("clientId") String clientId,
                                     @JsonProperty("userId") String userId,
                                     @JsonProperty("status") String status,
                                     @JsonProperty("endDate") long endDate,
                                     @JsonProperty("created") long created,
                                     @JsonProperty("startDate") long startDate,
                                     @JsonProperty("productId") String productId) {
        mId = id;
        mType = type;
        mClientId = clientId;
        mUserId = userId;
        mStatus = status;
        mEndDate = endDate;
        mCreated = created;
        mStartDate = startDate;
        this.productId = productId;
    }

    /**
     * Reads five strings, then three longs, then productId, which is the order writeToParcel
     * writes them. Changing either side alone shifts every later value.
     */
    protected PremiumSubscriptionAssets(@NonNull Parcel source) {
        mId = ParcelHelper.readNullableString(source);
        mType = ParcelHelper.readNullableString(source);
        mClientId = ParcelHelper.readNullableString(source);
        mUserId = ParcelHelper.readNullableString(source);
        mStatus = ParcelHelper.readNullableString(source);
        mEndDate = ParcelHelper.readNullableLong(source);
        mCreated = ParcelHelper.readNullableLong(source);
        mStartDate = ParcelHelper.readNullableLong(source);
        productId = ParcelHelper.readNullableString(source);
    }

    @Nullable
    @JsonProperty("id")
    public String getId(){
        return mId;
    }
    @Nullable
    @JsonProperty("type")
    public String getType(){
        return mType;
    }
    @Nullable
    @JsonProperty("clientId")
    public String getClientId(){
        return mClientId;
    }
    @Nullable
    @JsonProperty("userId")
    public String getUserId(){
        return mUserId;
    }
    @Nullable
    @JsonProperty("status")
    public String getStatus(){
        return mStatus;
    }
    @Nullable
    @JsonProperty("endDate")
    public long getEndDate(){
        return mEndDate;
    }
    @Nullable
    @JsonProperty("created")
    public long getCreated(){
        return mCreated;
    }
    @Nullable
    @JsonProperty("startDate")
    public long getStartDate(){
        return mStartDate;
    }

    /**
     * Each value goes through ParcelHelper.writeNullable, pairing with the readNullable calls in
     * the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel destination, int flags) {
        ParcelHelper.writeNullable(destination, mId);
        ParcelHelper.writeNullable(destination, mType);
        ParcelHelper.writeNullable(destination, mClientId);
        ParcelHelper.writeNullable(destination, mUserId);
        ParcelHelper.writeNullable(destination, mStatus);
        ParcelHelper.writeNullable(destination, mEndDate);
        ParcelHelper.writeNullable(destination, mCreated);
        ParcelHelper.writeNullable(destination, mStartDate);
        ParcelHelper.writeNullable(destination, productId);
    }

    /**
     * Required by the Parcelable contract. Android calls createFromParcel to rebuild instances and
     * newArray to allocate typed arrays.
     */
    public static final Parcelable.Creator<PremiumSubscriptionAssets> CREATOR = new Parcelable.Creator<PremiumSubscriptionAssets>() {
        @Override
        @NonNull
        public PremiumSubscriptionAssets createFromParcel(@NonNull Parcel source) {
            return new PremiumSubscriptionAssets(source);
        }

        @Override
        @NonNull
        public PremiumSubscriptionAssets[] newArray(int size) {
            return new PremiumSubscriptionAssets[size];
        }
    };
}
