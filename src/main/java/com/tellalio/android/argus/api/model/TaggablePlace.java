/*
 * Holds a place with address, icon, name and an optional Location, built from JSON values or from
 * a Parcel. Equality and hashing look only at the location. Two places with the same location but
 * different names are equal, and any two places without a location are equal and hash to 0. The
 * Parcel format is icon, location, address, name, which differs from the field order and must
 * match in both directions.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.utils.ParcelHelper;
import com.fasterxml.jackson.annotation.JsonProperty;

public class TaggablePlace extends AbstractAPIObject {
    @JsonProperty("address")
    private String address;
    @JsonProperty("icon")
    private String icon;
    @JsonProperty("location")
    private Location location;
    @JsonProperty("name")
    private String name;

    public TaggablePlace(@NonNull Parcel in) {
        this.icon = ParcelHelper.readNullableString(in);
        // Location is read as a nullable Parcelable with its own class loader, mirroring the
        // flags-taking write in writeToParcel.
        this.location = (Location) ParcelHelper.readNullableParcelable(in, Location.class.getClassLoader());
        this.address = ParcelHelper.readNullableString(in);
        this.name = ParcelHelper.readNullableString(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order icon, location, address, name is the wire format; the Parcel constructor reads
        // in exactly this order.
        ParcelHelper.writeNullable(dest, this.icon);
        ParcelHelper.writeNullable(dest, this.location, flags);
        ParcelHelper.writeNullable(dest, this.address);
        ParcelHelper.writeNullable(dest, this.name);
    }

    public static final Parcelable.Creator<TaggablePlace> CREATOR = new Parcelable.Creator<TaggablePlace>() {
        public TaggablePlace createFromParcel(Parcel source) {
            return new TaggablePlace(source);
        }

        public TaggablePlace[] newArray(int size) {
            return new TaggablePlace[size];
        }
    };

    public TaggablePlace(
            @JsonProperty("icon") String icon,
            @JsonProperty("location") Location location,
            @JsonProperty("address") String address,
            @JsonProperty("name") String name) {
        this.icon = icon;
        this.location = location;
        this.address = address;
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public String getIcon() {
        return icon;
    }

    public Location getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // Location prints through its own toString; a null location prints as null.
        return String.format("TaggablePlace{address='%s', icon='%s', location=%s, name='%s'}", address, icon, String.valueOf(location), name);
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = true;
        if (this != o) {
            if(!(o instanceof TaggablePlace)) {
                equal = false;
            } else {
                TaggablePlace that = (TaggablePlace) o;
                // Location alone decides equality: equal locations match, one null and one
                // non-null do not, and both null do.
                if(this.location != null) {
                    equal = this.location.equals(that.location);
                } else if(that.location != null) {
                    equal = false;
                }
            }
        }

        return equal;
    }

    @Override
    public int hashCode() {
        // The hash is 0 without a location and the location's hash otherwise, which keeps it
        // consistent with equals.
        int result = 0;
        if(this.location != null) {
            result = this.location.hashCode();
        }
        return result;
    }
}
