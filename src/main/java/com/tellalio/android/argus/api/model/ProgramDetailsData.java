/*
 * Wraps a single program id read from JSON, ignoring any other keys, and can be written to and
 * restored from a Parcel.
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
public class ProgramDetailsData extends AbstractAPIObject {

    @JsonProperty("id")
    private String mId;

    /**
     * Stores the id as given, so it is null when the JSON lacks the key.
     */
    @JsonCreator
    public ProgramDetailsData(@JsonProperty("id") String id) {
        mId = id;
    }

    /**
     * Restores the id through the ParcelHelper read that pairs with writeNullable in
     * writeToParcel.
     */
    protected ProgramDetailsData(@NonNull Parcel source) {
        mId = ParcelHelper.readNullableString(source);
    }

    @JsonProperty("id")
    public String getId() {
        return mId;
    }

    @Override
    public void writeToParcel(Parcel destination, int flags) {
        ParcelHelper.writeNullable(destination, mId);
    }
    /**
     * Android uses this creator to rebuild instances from a Parcel and to allocate typed arrays.
     */
    public static final Parcelable.Creator<ProgramDetailsData> CREATOR = new Parcelable.Creator<ProgramDetailsData>() {
        @NonNull
        @Override
        public ProgramDetailsData createFromParcel(@NonNull Parcel source) {
            return new ProgramDetailsData(source);
        }

        @NonNull
        @Override
        public ProgramDetailsData[] newArray(int size) {
            return new ProgramDetailsData[size];
        }
    };
}
