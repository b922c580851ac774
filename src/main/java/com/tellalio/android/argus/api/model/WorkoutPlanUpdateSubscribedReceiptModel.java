/*
 * Holds a subscription receipt returned by the API: identifiers (id, userId, clientId, productId),
 * a type, a status and three nullable Long timestamps (startDate, created, endDate). Jackson
 * builds it through the annotated constructor and writes it back through the annotated getters.
 * Android rebuilds it through CREATOR and the protected Parcel constructor. Both constructors
 * derive isActive from the status in the same way. The nine fields are parcelled in one fixed
 * order: id, startDate, status, created, userId, endDate, type, clientId, productId.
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

/**
 * Unknown JSON keys are ignored, so the server may add fields without breaking parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkoutPlanUpdateSubscribedReceiptModel extends AbstractAPIObject {

    /**
     * Android uses this to rebuild instances and typed arrays from a Parcel; it delegates to the
     * protected Parcel constructor.
     */
    public static final Parcelable.Creator<WorkoutPlanUpdateSubscribedReceiptModel> CREATOR = new Parcelable.Creator<WorkoutPlanUpdateSubscribedReceiptModel>() {
        @NonNull
        @Override
        public WorkoutPlanUpdateSubscribedReceiptModel createFromParcel(@NonNull Parcel source) {
            return new WorkoutPlanUpdateSubscribedReceiptModel(source);
        }

        @NonNull
        @Override
        public WorkoutPlanUpdateSubscribedReceiptModel[] newArray(int size) {
            return new WorkoutPlanUpdateSubscribedReceiptModel[size];
        }
    };

    @JsonProperty("id")
    private String mId;

    /**
     * A boxed Long, so a missing key stays null rather than becoming 0; the same holds for
     * mCreated and mEndDate.
     */
    @JsonProperty("startDate")
    private Long mStartDate;

    @JsonProperty("status")
    private String mStatus;

    @JsonProperty("created")
    private Long mCreated;

    @JsonProperty("userId")
    private String mUserId;

    @JsonProperty("endDate")
    private Long mEndDate;

    @JsonProperty("type")
    private String mType;

    @JsonProperty("clientId")
    private String mClientId;

    @JsonProperty("productId")
    private String mProductId;

    /**
     * Not part of the JSON or the Parcel; both constructors recompute it from mStatus.
     */
    @JsonIgnore
    private boolean isActive;


    /**
     * Jackson matches each parameter to its JSON key, and a key absent from the payload arrives as
     * null, so any field may be null.
     */
    @JsonCreator
    public WorkoutPlanUpdateSubscribedReceiptModel(@JsonProperty("id") String id,
                                                   @JsonProperty("startDate") Long startDate,
                                                   @JsonProperty("status") String status,
                                                   @JsonProperty("created") Long created,
                                                   @JsonProperty("userId") String userId,
                                                   @JsonProperty("endDate") Long endDate,
                                                   @JsonProperty("type") String type,
                                                   @JsonProperty("clientId") String clientId,
                                                   @JsonProperty("productId") String productId) {
        this.mId = id;
        this.mStartDate = startDate;
        this.mStatus = status;
        this.mCreated = created;
        this.mUserId = userId;
        this.mEndDate = endDate;
        this.mType = type;
        this.mClientId = clientId;
        this.mProductId = productId;
        // True only for a non-null status equal to "active" ignoring case; for example, "ACTIVE"
        // gives true and "cancelled" gives false.
        this.isActive = mStatus != null && "active".equalsIgnoreCase(mStatus);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side would
     * shift later values into the wrong fields or types.
     */
    protected WorkoutPlanUpdateSubscribedReceiptModel(@NonNull Parcel source) {
        // read id from parcel
        this.mId = ParcelHelper.readNullableString(source);

        // read start date from parcel
        this.mStartDate = ParcelHelper.readNullableLong(source);

        // read status from parcel
        this.mStatus = ParcelHelper.readNullableString(source);

        // read created from parcel
        this.mCreated = ParcelHelper.readNullableLong(source);

        // read user id from parcel
        this.mUserId = ParcelHelper.readNullableString(source);

        // read end date from parcel
        this.mEndDate = ParcelHelper.readNullableLong(source);

        // read type from parcel
        this.mType = ParcelHelper.readNullableString(source);

        // read client id from parcel
        this.mClientId = ParcelHelper.readNullableString(source);

        // read product id from parcel
        this.mProductId = ParcelHelper.readNullableString(source);

        // Recomputed because isActive is not stored in the Parcel.
        this.isActive = mStatus != null && "active".equalsIgnoreCase(mStatus);
    }

    @JsonProperty("status")
    public String getStatus() {
        return mStatus;
    }

    /**
     * Excluded from JSON output, so only the raw status is serialized.
     */
    @JsonIgnore
    public boolean isActive() { return isActive; }

    @JsonProperty("id")
    public String getId() {
        return mId;
    }

    @JsonProperty("startDate")
    public Long getStartDate() {
        return mStartDate;
    }

    @JsonProperty("endDate")
    public Long getEndDate() {
        return mEndDate;
    }

    @JsonProperty("created")
    public Long getCreated() {
        return mCreated;
    }

    @JsonProperty("userId")
    public String getUserId() { return mUserId; }

    @JsonProperty("type")
    public String getType() {
        return mType;
    }

    @JsonProperty("clientId")
    public String getClientId() { return mClientId; }

    @JsonProperty("productId")
    public String getProductId() {
        return mProductId;
    }


    /**
     * To add a field, append it here and read it at the same position in the Parcel constructor.
     */
    @Override
    public void writeToParcel(@NonNull Parcel destination, int flags) {
        // Write id to parcel
        ParcelHelper.writeNullable(destination, mId);
        // Write start date to parcel
        ParcelHelper.writeNullable(destination, mStartDate);
        // Write status to parcel
        ParcelHelper.writeNullable(destination, mStatus);
        // Write created to parcel
        ParcelHelper.writeNullable(destination, mCreated);
        // Write user id to parcel
        ParcelHelper.writeNullable(destination, mUserId);
        // Write end date to parcel
        ParcelHelper.writeNullable(destination, mEndDate);
        // Write type to parcel
        ParcelHelper.writeNullable(destination, mType);
        // Write client id to parcel
        ParcelHelper.writeNullable(destination, mClientId);
        // Write product id to parcel
        ParcelHelper.writeNullable(destination, mProductId);
    }

}
