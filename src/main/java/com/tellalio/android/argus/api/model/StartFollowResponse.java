/*
 * Carries the single id returned in JSON under the key "id". It is set through the creator
 * constructor and moves across Parcels as one nullable string.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.utils.ParcelHelper;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class StartFollowResponse extends AbstractAPIObject {
    @JsonProperty("id")
    private String id;

    @JsonCreator
    public StartFollowResponse(@JsonProperty(value = "id") String id) {
        this.id = id;
    }

    //region Parcelable implementation
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This is the only field written, and the Parcel constructor reads exactly one nullable
        // string, so adding a field needs changes on both sides in the same order.
        ParcelHelper.writeNullable(dest, id);
    }

    protected StartFollowResponse(@NonNull Parcel in) {
        this.id = ParcelHelper.readNullableString(in);
    }

    public static final Parcelable.Creator<StartFollowResponse> CREATOR = new Parcelable.Creator<StartFollowResponse>() {
        @Override
        public @NonNull StartFollowResponse createFromParcel(@NonNull Parcel source) {
            return new StartFollowResponse(source);
        }

        @Override
        public @NonNull StartFollowResponse[] newArray(int size) {
            return new StartFollowResponse[size];
        }
    };
    //endregion

    public String getId() {
        return id;
    }

}
