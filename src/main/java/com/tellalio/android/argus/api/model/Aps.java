/*
 * Holds a notification payload of alert text, image, URL and timeout. The annotated constructor
 * creates it from JSON, and it moves between Android components as a Parcelable. The three strings
 * go through the nullable Parcel helpers. The primitive timeout is written and read directly as a
 * long, in the same last position on both sides.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.utils.ParcelHelper;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Aps extends AbstractAPIObject {


    @JsonProperty("alert")
    private String mAlert;

    @JsonProperty("img")
    private String mImage;

    @JsonProperty("url")
    private String mURL;

    /**
     * A primitive, so it is never null; Jackson supplies 0 when the JSON omits timeout.
     */
    @JsonProperty("timeout")
    private long mTimeout;

    @JsonCreator
    public Aps(@JsonProperty("alert") String alert, @JsonProperty("img") String image, @JsonProperty("url") String url, @JsonProperty("timeout") long timeout) {
        mAlert = alert;
        mImage = image;
        mURL = url;
        mTimeout = timeout;
    }

    /**
     * Reads alert, image and URL, then the raw long, matching the write order in writeToParcel.
     */
    protected Aps(@NonNull Parcel source) {
        mAlert = ParcelHelper.readNullableString(source);
        mImage = ParcelHelper.readNullableString(source);
        mURL = ParcelHelper.readNullableString(source);
        mTimeout = source.readLong();
    }

    @Override
    public void writeToParcel(@NonNull Parcel destination, int flags) {
        ParcelHelper.writeNullable(destination, mAlert);
        ParcelHelper.writeNullable(destination, mImage);
        ParcelHelper.writeNullable(destination, mURL);
        // Written with writeLong because a primitive needs no null marker.
        destination.writeLong(mTimeout);
    }

    public static final Parcelable.Creator<Aps> CREATOR = new Parcelable.Creator<Aps>() {

        @Override
        @NonNull
        public Aps createFromParcel(@NonNull Parcel source) {
            return new Aps(source);
        }

        @Override
        @NonNull
        public Aps[] newArray(int size) {
            return new Aps[size];
        }
    };

    public String getAlert() {
        return mAlert;
    }

    public String getImage() {
        return mImage;
    }

    public String getURL() {
        return mURL;
    }

    public long getTimeout() {
        return mTimeout;
    }

    /**
     * A null string field prints as the word null inside the quotes, for example mAlert='null'.
     */
    @Override
    public String toString() {
        return "Aps{" +
                "mAlert='" + mAlert + '\'' +
                ", mImage='" + mImage + '\'' +
                ", mURL='" + mURL + '\'' +
                ", mTimeout=" + mTimeout +
                '}';
    }
}
