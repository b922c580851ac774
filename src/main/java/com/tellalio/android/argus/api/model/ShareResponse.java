/*
 * Holds the two links parsed from the JSON keys "link" and "shortlink". Jackson builds it through
 * the creator constructor, and it moves across Parcels as two nullable strings in a fixed order.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.tellalio.android.argus.utils.ParcelHelper;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ShareResponse extends AbstractAPIObject{

    @JsonProperty("link")
    private String mLink;
    /**
     * The JSON key is all lower case, shortlink, while the Java name is camel case.
     */
    @JsonProperty("shortlink")
    private String mShortLink;

    @JsonCreator
    public ShareResponse(@JsonProperty("link") String link, @JsonProperty("shortlink") String shortlink) {
        this.mLink = link;
        this.mShortLink = shortlink;
    }

    //region Parcelable implementation
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Link first, then short link; the Parcel constructor must read in this same order or the
        // two values swap.
        ParcelHelper.writeNullable(dest, mLink);
        ParcelHelper.writeNullable(dest, mShortLink);
    }

    protected ShareResponse(Parcel in) {
        mLink = ParcelHelper.readNullableString(in);
        mShortLink = ParcelHelper.readNullableString(in);
    }

    public static final Parcelable.Creator<ShareResponse> CREATOR = new Parcelable.Creator<ShareResponse>() {
        @Override
        public ShareResponse createFromParcel(Parcel source) {
            return new ShareResponse(source);
        }

        @Override
        public ShareResponse[] newArray(int size) {
            return new ShareResponse[size];
        }
    };
    //endregion

    public String getLink() {
        return mLink;
    }

    public String getShortLink() {
        return mShortLink;
    }

    /**
     * Either link may print as null when absent from the response.
     */
    @Override
    public String toString() {
        return "ShareResponse{" +
                "mLink='" + mLink + '\'' +
                ", mShortLink='" + mShortLink + '\'' +
                '}';
    }
}
