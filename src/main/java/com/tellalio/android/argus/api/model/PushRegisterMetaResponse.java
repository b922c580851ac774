/*
 * Carries the numeric code from the meta block of a push registration response. It is readable
 * from JSON and passed through a Parcel as a single int.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class PushRegisterMetaResponse extends AbstractAPIObject {

    /**
     * Primitive int, so it has no null state. The Parcel constructor and writeToParcel move it as
     * one plain int, with no nullable wrapper.
     */
    @JsonProperty("code")
    private int mCode;

    @JsonCreator
    public PushRegisterMetaResponse(@JsonProperty("code") int code) {
        mCode = code;
    }

    protected PushRegisterMetaResponse(@NonNull Parcel source) {
        mCode = source.readInt();
    }

    @Override
    public void writeToParcel(@NonNull Parcel destination, int flags) {
        destination.writeInt(mCode);
    }

    /**
     * Used for logging and prints the code, for example PushRegisterMetaResponse{mCode=200}.
     */
    @Override
    public String toString() {
        return "PushRegisterMetaResponse{" +
                "mCode=" + mCode +
                '}';
    }

    public static final Parcelable.Creator<PushRegisterMetaResponse> CREATOR = new Parcelable.Creator<PushRegisterMetaResponse>() {
        @NonNull
        @Override
        public PushRegisterMetaResponse createFromParcel(@NonNull Parcel source) {
            return new PushRegisterMetaResponse(source);
        }

        @NonNull
        @Override
        public PushRegisterMetaResponse[] newArray(int size) {
            return new PushRegisterMetaResponse[size];
        }
    };
}
