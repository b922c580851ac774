/*
 * Holds an activity type, a subtype and an integer priority as a value object that can be sorted,
 * serialized and sent through an Android Parcel. Sorting puts higher priorities first, then orders
 * by type and then by subtype, with nulls placed before strings. Equality and the hash cover the
 * same three fields.
 */
package com.tellalio.android.argus.check_ins;

import android.os.Parcel;
import android.os.Parcelable;

import com.tellalio.android.argus.utils.ParcelHelper;

import java.io.Serializable;

public class ActivityPriority implements Comparable<ActivityPriority>, Serializable, Parcelable {

    /**
     * Larger values sort earlier in compareTo.
     */
    private int mPriority;

    private String mType;
    private String mSubtype;

    /**
     * Reads type, then subtype, then priority, the same order writeToParcel writes them. If one
     * side changes without the other, the fields come back mixed up.
     */
    protected ActivityPriority(Parcel in) {
        mType = ParcelHelper.readNullableString(in);
        mSubtype = ParcelHelper.readNullableString(in);
        mPriority = in.readInt();
    }

    public ActivityPriority(String type, String subtype, int priority) {
        mType = type;
        mSubtype = subtype;
        mPriority = priority;
    }

    public String getType() {
        return mType;
    }

    public String getSubtype() {
        return mSubtype;
    }

    public int getPriority() {
        return mPriority;
    }

    @Override
    public int compareTo(ActivityPriority another) {
        // A null argument leaves -1, so this object sorts before it.
        int rv = -1;
        if (another != null) {
            // Gives descending order. For example, this 5 against another 3 gives 3 - 5 = -2, so
            // the higher priority comes first.
            rv = another.getPriority() - getPriority();
            // At equal priority a null type sorts before any non-null type.
            if (rv == 0) {
                rv = compareNullsFirst(mType, another.getType());
                if (rv == 0) {
                    // A null subtype sorts first, and two null subtypes compare as equal.
                    rv = compareNullsFirst(mSubtype, another.getSubtype());
                }
            }
        }
        return rv;
    }

    /**
     * Puts null before any string and otherwise uses String.compareTo. For example, (null, "a")
     * gives -1 and ("b", "a") gives a positive value.
     */
    private static int compareNullsFirst(String a, String b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        return b == null ? 1 : a.compareTo(b);
    }

    /**
     * Equal only when priority, subtype and type all match, with null matching only null. These
     * are the same cases in which compareTo returns 0.
     */
    public boolean equals(Object o) {
        boolean rv;
        if (this == o) {
            rv = true;
        } else if (!(o instanceof ActivityPriority)) {
            rv = false;
        } else {
            ActivityPriority that = (ActivityPriority) o;
            if (mPriority != that.mPriority) {
                rv = false;
            } else {
                if (mSubtype != null ? !mSubtype.equals(that.mSubtype) : that.mSubtype != null) {
                    rv = false;
                } else {
                    if (mType != null ? !mType.equals(that.mType) : that.mType != null) {
                        rv = false;
                    } else {
                        rv = true;
                    }
                }
            }
        }
        return rv;
    }

    /**
     * Combines type, subtype and priority with a factor of 31, counting null strings as 0. With
     * both strings null and priority 7, the hash is 7. Objects that are equal under equals get the
     * same hash.
     */
    public int hashCode() {
        int result = mType != null ? mType.hashCode() : 0;
        result = result * 31 + (mSubtype != null ? mSubtype.hashCode() : 0);
        result = result * 31 + mPriority;
        return result;
    }

    @Override
    public int describeContents() {
        // Nothing written holds file descriptors, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelHelper.writeNullable(dest, mType);
        ParcelHelper.writeNullable(dest, mSubtype);
        dest.writeInt(mPriority);
    }

    /**
     * Lets Android rebuild instances from a Parcel through the protected Parcel constructor, and
     * create typed arrays of them.
     */
    public static final Creator<ActivityPriority> CREATOR = new Creator<ActivityPriority>() {
        @Override
        public ActivityPriority createFromParcel(Parcel in) {
            return new ActivityPriority(in);
        }

        @Override
        public ActivityPriority[] newArray(int size) {
            return new ActivityPriority[size];
        }
    };
}
