/*
 * Wraps one mutable int count, read from a JSON "count" key or a Parcel, with helpers that move it
 * up or down by one.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CountingHeader extends AbstractAPIObject {

    protected CountingHeader(Parcel source) {
        mCount = source.readInt();
    }

    public CountingHeader(@JsonProperty("count") int count) {
        mCount = count;
    }

    public int getCount() {
        return mCount;
    }

    public void increase() {
        mCount++;
    }

    /**
     * There is no lower bound, so decrease on 0 gives -1; likewise increase on Integer.MAX_VALUE
     * wraps to Integer.MIN_VALUE.
     */
    public void decrease() {
        mCount--;
    }

    public void setCount(int count) {
        mCount = count;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mCount);
    }

    public static final Parcelable.Creator<CountingHeader> CREATOR = new Parcelable.Creator<CountingHeader>() {
        @Override
        public CountingHeader createFromParcel(Parcel source) {
            return new CountingHeader(source);
        }

        @Override
        public CountingHeader[] newArray(int size) {
            return new CountingHeader[size];
        }
    };

    /**
     * Protected, so subclasses and classes in this package can change it without going through the
     * setters.
     */
    @JsonProperty("count")
    protected int mCount;
}
