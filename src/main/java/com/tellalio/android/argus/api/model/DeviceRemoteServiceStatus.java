/*
 * A mutable status record. Jackson fills its annotated fields after calling the no-argument
 * constructor. It is parcelled field by field in a fixed order.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.tellalio.android.argus.utils.ParcelHelper;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * State of a connected remote service (device or app): a code, a message and the last sync time.
 */
public class DeviceRemoteServiceStatus extends AbstractAPIObject {

    /**
     * Sets the fields directly on a fresh instance, in the same order writeToParcel uses: code,
     * message, last sync time.
     */
    public static final Parcelable.Creator<DeviceRemoteServiceStatus> CREATOR = new Parcelable.Creator<DeviceRemoteServiceStatus>() {
        @Override
        public DeviceRemoteServiceStatus createFromParcel(Parcel source) {
            final DeviceRemoteServiceStatus status = new DeviceRemoteServiceStatus();
            // The code is read as a plain int because it is never null.
            status.mCode = source.readInt();
            status.mMessage = ParcelHelper.readNullableString(source);
            status.mLastSyncTime = ParcelHelper.readNullableLong(source);
            return status;
        }

        @Override
        public DeviceRemoteServiceStatus[] newArray(int size) {
            return new DeviceRemoteServiceStatus[size];
        }
    };

    /**
     * A primitive, so a missing "code" leaves it at 0.
     */
    @JsonProperty("code")
    private int mCode;

    @JsonProperty("message")
    private String mMessage;

    /**
     * Boxed, so a missing "last_sync_time" stays null and survives parcelling through the nullable
     * helpers.
     */
    @JsonProperty("last_sync_time")
    private Long mLastSyncTime;

    public DeviceRemoteServiceStatus() {
    }

    public int getCode() {
        return mCode;
    }

    public void setCode(int code) {
        mCode = code;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * @return time of the last sync in milliseconds, or null if it never synced.
     */
    public Long getLastSyncTime() {
        return mLastSyncTime;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with the reads in CREATOR.
        dest.writeInt(mCode);
        ParcelHelper.writeNullable(dest, mMessage);
        ParcelHelper.writeNullable(dest, mLastSyncTime);
    }
}
