/*
 * Pairs a user id with a display name, reads both from JSON and writes them back with unknown
 * properties ignored, and passes them across a Parcel. It supplies the id and name to the
 * AbstractUserPointer contract and orders pointers by name.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.community.AbstractUserPointer;
import com.tellalio.android.argus.utils.ParcelHelper;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserPointer extends AbstractUserPointer implements Comparable<UserPointer> {

    @JsonProperty("id")
    private String mId;
    @JsonProperty("name")
    private String mName;

    public UserPointer(@JsonProperty("id") @NonNull String id,
                       @JsonProperty("name") String name) {
        mId = id;
        mName = name;
    }

    @JsonProperty("id")
    public String getId() {
        return mId;
    }

    @JsonProperty("name")
    public String getName() {
        return mName;
    }

    /**
     * Orders by name ignoring case, with null names first. A named pointer is greater than a
     * null-named one or a null argument, two null names compare equal, and "alice" against "Bob"
     * gives a negative result. Ids play no part, so different users with the same name compare as
     * 0.
     */
    @Override
    public int compareTo(UserPointer another) {
        int result;
        if (another == null) {
            if (getName() == null) {
                result = 0;
            } else {
                result = 1;
            }
        } else {
            if (getName() == null && another.getName() == null) {
                result = 0;
            } else {
                if (another.getName() == null) {
                    result = 1;
                } else {
                    if (getName() == null) {
                        result = -1;
                    } else {
                        result = getName().compareToIgnoreCase(another.getName());
                    }
                }
            }
        }

        return result;
    }

    // region *** Parcelable related ***

    private UserPointer(Parcel in) {
        // Reads the id and then the name, matching writeToParcel; the id is declared NonNull but
        // is still parcelled with the nullable helpers.
        mId = ParcelHelper.readNullableString(in);
        mName = ParcelHelper.readNullableString(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelHelper.writeNullable(dest, mId);
        ParcelHelper.writeNullable(dest, mName);
    }

    public static final Parcelable.Creator<UserPointer> CREATOR = new Parcelable.Creator<UserPointer>() {
        @Override
        public UserPointer createFromParcel(Parcel in) {
            return new UserPointer(in);
        }

        @Override
        public UserPointer[] newArray(int size) {
            return new UserPointer[size];
        }
    };

    // endregion

    @JsonIgnore
    @Override
    public String getPointerId() {
        // Delegates to getId; the JsonIgnore on this override keeps the id from being written a
        // second time under another property name.
        return getId();
    }

    @JsonIgnore
    @Override
    public String getPointerName() {
        return getName();
    }
}
