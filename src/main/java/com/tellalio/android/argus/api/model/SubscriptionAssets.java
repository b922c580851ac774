/*
 * Describes one subscription record: id, type, client id, user id, status, and three long
 * timestamps for end, creation and start. Jackson maps the snake_case JSON keys onto the fields
 * through the eight-argument creator and ignores unknown keys. The Parcel constructor and
 * writeToParcel move the five strings and then the three longs, and the read sequence must mirror
 * the write sequence exactly. There are no setters, so values change only by building a new
 * instance.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.utils.ParcelHelper;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SubscriptionAssets extends AbstractAPIObject {

    /**
     * Getters carry the same JSON names as the fields, so serializing gives back the snake_case
     * keys such as client_id and end_date.
     */
    @JsonProperty("id")
    public String getId() {
        return mId;
    }

    @JsonProperty("type")
    public String getType() {
        return mType;
    }

    @JsonProperty("client_id")
    public String getClientId() {
        return mClientId;
    }

    @JsonProperty("user_id")
    public String getUserId() {
        return mUserId;
    }

    @JsonProperty("status")
    public String getStatus() {
        return mStatus;
    }

    /**
     * Timestamps are primitive longs, so they are never null; this class does not fix their unit.
     */
    @JsonProperty("end_date")
    public long getEndDate() {
        return mEndDate;
    }

    @JsonProperty("created")
    public long getCreated() {
        return mCreated;
    }

    @JsonProperty("start_date")
    public long getStartDate() {
        return mStartDate;
    }

    //==============================================================================================
    // Fields
    //==============================================================================================
    @JsonProperty("id")
    private String mId;

    @JsonProperty("type")
    private String mType;

    @JsonProperty("client_id")
    private String mClientId;

    @JsonProperty("user_id")
    private String mUserId;

    @JsonProperty("status")
    private String mStatus;

    @JsonProperty("end_date")
    private long mEndDate;

    @JsonProperty("created")
    private long mCreated;

    @JsonProperty("start_date")
    private long mStartDate;

    //==============================================================================================
    // Initializer
    //==============================================================================================
    @JsonCreator
    public SubscriptionAssets(
            @JsonProperty("id") String id,
            @JsonProperty("type") String type,
            @JsonProperty("client_id") String clientId,
            @JsonProperty("user_id") String userId,
            @JsonProperty("status") String status,
            @JsonProperty("end_date") long endDate,
            @JsonProperty("created") long created,
            @JsonProperty("start_date") long startDate) {
        // When end_date, created or start_date is absent, Jackson by default passes 0 for these
        // primitive parameters, so an absent date reads the same as a real 0.
        mId = id;
        mType = type;
        mClientId = clientId;
        mUserId = userId;
        mStatus = status;
        mEndDate = endDate;
        mCreated = created;
        mStartDate = startDate;
    }

    //region Parcelable implementation
    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     *              May be 0 or {@link #PARCELABLE_WRITE_RETURN_VALUE}.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strings come first in the order id, type, client id, user id, status, then the three
        // longs in the order end date, created, start date.
        ParcelHelper.writeNullable(dest, mId);
        ParcelHelper.writeNullable(dest, mType);
        ParcelHelper.writeNullable(dest, mClientId);
        ParcelHelper.writeNullable(dest, mUserId);
        ParcelHelper.writeNullable(dest, mStatus);
        // The long values go through the same nullable writer as the strings; the Parcel
        // constructor reads them back with readNullableLong.
        ParcelHelper.writeNullable(dest, mEndDate);
        ParcelHelper.writeNullable(dest, mCreated);
        ParcelHelper.writeNullable(dest, mStartDate);
    }

    protected SubscriptionAssets(@NonNull Parcel in) {
        // Each read matches the write at the same position; swapping two string reads would
        // silently exchange values such as client id and user id.
        mId = ParcelHelper.readNullableString(in);
        mType = ParcelHelper.readNullableString(in);
        mClientId = ParcelHelper.readNullableString(in);
        mUserId = ParcelHelper.readNullableString(in);
        mStatus = ParcelHelper.readNullableString(in);
        mEndDate = ParcelHelper.readNullableLong(in);
        mCreated = ParcelHelper.readNullableLong(in);
        mStartDate = ParcelHelper.readNullableLong(in);
    }

    public static final Parcelable.Creator<SubscriptionAssets> CREATOR = new Parcelable.Creator<SubscriptionAssets>() {
        @Override
        public @NonNull SubscriptionAssets createFromParcel(@NonNull Parcel in) {
            return new SubscriptionAssets(in);
        }

        @Override
        public @NonNull SubscriptionAssets[] newArray(int size) {
            return new SubscriptionAssets[size];
        }
    };
    //endregion

}
