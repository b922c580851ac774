/*
 * Pairs a place name with a Location, built from JSON, from a Parcel or from a TaggablePlace.
 * Either value may be null. The parcel constructor reads the name and then the location, in the
 * order writeToParcel writes them.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.tellalio.android.argus.utils.ParcelHelper;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Geolocation place
 */
public class Place extends AbstractAPIObject {
    public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel source) {
            return new Place(source);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };
    @JsonProperty("name")
    private String mName;
    @JsonProperty("location")
    private Location mLocation;

    @JsonCreator
    public Place(@JsonProperty("name") String name, @JsonProperty("location") Location location) {
        this.mName = name;
        this.mLocation = location;
    }

    /**
     * The reads must stay in step with writeToParcel, so a new field goes into both methods at the
     * same position.
     */
    protected Place(Parcel source) {
        mName = ParcelHelper.readNullableString(source);
        mLocation = (Location) ParcelHelper.readNullableParcelable(source, Location.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel destination, int flags) {
        ParcelHelper.writeNullable(destination, mName);
        ParcelHelper.writeNullable(destination, mLocation, flags);
    }

    /**
     * location info for the place
     */
    public Location getLocation() {
        return mLocation;
    }


    /**
     * name of the place
     */
    public String getName() {
        return mName;
    }

    /**
     * Copies the name and location by reference; a null tPlace throws NullPointerException.
     */
    public static Place fromTaggablePlace(TaggablePlace tPlace) {
        return new Place(tPlace.getName(), tPlace.getLocation());
    }
}
