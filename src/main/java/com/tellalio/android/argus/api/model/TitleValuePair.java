/*
 * Carries a title string and a value string from JSON, either of which may be null. It moves them
 * across a Parcel with ParcelHelper's nullable string helpers.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.tellalio.android.argus.utils.ParcelHelper;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class TitleValuePair extends AbstractAPIObject {

    @JsonProperty("title")
    private String mTitle;
    @JsonProperty("value")
    private String mValue;

    @JsonCreator
    public TitleValuePair(@JsonProperty("title") String title,
                          @JsonProperty("value") String value) {
        mTitle = title;
        mValue = value;
    }

    // region *** Parcelable related ***

    protected TitleValuePair(Parcel in) {
        // Reads title and then value, the same order writeToParcel uses; swapping either side
        // would exchange the two strings on arrival.
        mTitle = ParcelHelper.readNullableString(in);
        mValue = ParcelHelper.readNullableString(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelHelper.writeNullable(dest, mTitle);
        ParcelHelper.writeNullable(dest, mValue);
    }

    /**
     * Rebuilds instances through the Parcel constructor when Android unparcels them.
     */
    public static final Parcelable.Creator<TitleValuePair> CREATOR = new Parcelable.Creator<TitleValuePair>() {
        @Override
        public TitleValuePair createFromParcel(Parcel in) {
            return new TitleValuePair(in);
        }

        @Override
        public TitleValuePair[] newArray(int size) {
            return new TitleValuePair[size];
        }
    };

    //endregion
}
