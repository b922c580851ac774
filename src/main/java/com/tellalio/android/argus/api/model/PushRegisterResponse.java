/*
 * Wraps the meta block of a push registration response. Reading the code is left to
 * PushRegisterMetaResponse, and this class parcels that nested object as its only content.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.utils.ParcelHelper;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class PushRegisterResponse extends AbstractAPIObject {

    @JsonProperty("meta")
    private PushRegisterMetaResponse mMeta;

    @JsonCreator
    public PushRegisterResponse(@JsonProperty("meta") PushRegisterMetaResponse meta) {
        mMeta = meta;
    }

    protected PushRegisterResponse(@NonNull Parcel source) {
        // Passes PushRegisterMetaResponse's class loader so the nested Parcelable class can be
        // resolved while reading. This read mirrors the single nullable write in writeToParcel.
        mMeta = (PushRegisterMetaResponse) ParcelHelper.readNullableParcelable(source, PushRegisterMetaResponse.class.getClassLoader());
    }

    @Override
    public void writeToParcel(@NonNull Parcel destination, int flags) {
        // Uses the nullable writer because mMeta is null when the JSON had no meta key. Flags are
        // passed on to the nested write.
        ParcelHelper.writeNullable(destination, mMeta, flags);
    }

    /**
     * Includes the nested toString, for example
     * PushRegisterResponse{mMeta=PushRegisterMetaResponse{mCode=200}}, or mMeta=null when meta is
     * absent.
     */
    @Override
    public String toString() {
        return "PushRegisterResponse{" +
                "mMeta=" + mMeta +
                '}';
    }

    public static final Parcelable.Creator<PushRegisterResponse> CREATOR = new Parcelable.Creator<PushRegisterResponse>() {
        @NonNull
        @Override
        public PushRegisterResponse createFromParcel(@NonNull Parcel source) {
            return new PushRegisterResponse(source);
        }

        @NonNull
        @Override
        public PushRegisterResponse[] newArray(int size) {
            return new PushRegisterResponse[size];
        }
    };
}
