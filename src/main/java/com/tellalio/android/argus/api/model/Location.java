/*
 * Holds one longitude/latitude pair as immutable doubles, built by Jackson from JSON or rebuilt
 * from a Parcel.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A geographic point: {"longitude","latitude"}.
 */
public class Location extends AbstractAPIObject {

    public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {
        @Override
        public Location createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the first double read becomes the
            // longitude, matching the order writeToParcel uses.
            return new Location(source.readDouble(), source.readDouble());
        }

        @Override
        public Location[] newArray(int size) {
            return new Location[size];
        }
    };

    @JsonProperty("longitude")
    private final double mLongitude;

    @JsonProperty("latitude")
    private final double mLatitude;

    @JsonCreator
    public Location(@JsonProperty("longitude") double longitude, @JsonProperty("latitude") double latitude) {
        mLongitude = longitude;
        mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must stay longitude then latitude, or CREATOR would swap the two values.
        dest.writeDouble(mLongitude);
        dest.writeDouble(mLatitude);
    }
}
