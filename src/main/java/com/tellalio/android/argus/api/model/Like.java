/*
 * Records that one user liked a checkin: the like id, the liking user as a UserPointer, and a
 * timestamp. Because it extends AbstractUserPointer, the pointer id and name are both taken from
 * that UserPointer. A Parcel stores the id, then the user, then the timestamp. The constructor and
 * writeToParcel follow the same order.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.community.AbstractUserPointer;
import com.tellalio.android.argus.utils.ParcelHelper;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Checkin like.
 */
@SuppressWarnings("UnusedDeclaration")
public class Like extends AbstractUserPointer {

    public static final Parcelable.Creator<Like> CREATOR = new Parcelable.Creator<Like>() {
        @NonNull
        @Override
        public Like createFromParcel(@NonNull Parcel source) {
            return new Like(source);
        }

        @NonNull
        @Override
        public Like[] newArray(int size) {
            return new Like[size];
        }
    };

    @JsonProperty("id")
    private String mId;

    @JsonProperty("from")
    private UserPointer mFrom;

    @JsonProperty("timestamp")
    private long mTimestamp;


    @JsonCreator
    public Like(@JsonProperty("id") String id,
                @JsonProperty("from") @NonNull UserPointer from,
                @JsonProperty("timestamp") long timestamp) {
        mId = id;
        mFrom = from;
        mTimestamp = timestamp;
    }

    protected Like(@NonNull Parcel source) {
        mId = ParcelHelper.readNullableString(source);
        // UserPointer's class loader is passed so that the nested Parcelable can be instantiated
        // while it is read.
        mFrom = ParcelHelper.readNullableParcelable(source, UserPointer.class.getClassLoader());
        mTimestamp = source.readLong();
    }

    public String getId() {
        return mId;
    }

    public UserPointer getFrom() {
        return mFrom;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    @Override
    public void writeToParcel(@NonNull Parcel destination, int flags) {
        ParcelHelper.writeNullable(destination, mId);
        ParcelHelper.writeNullable(destination, mFrom, flags);
        // The timestamp is a primitive long and is written without a null marker.
        destination.writeLong(mTimestamp);
    }

    /**
     * Requires mFrom to be non-null, because both pointer accessors dereference it.
     */
    @Override
    public String getPointerId() {
        return mFrom.getId();
    }

    @Override
    public String getPointerName() {
        return mFrom.getPointerName();
    }


}
