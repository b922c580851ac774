/*
 * Describes a statistic as a triple of aggregation method, grouping type and property name, and
 * carries it between Android components as a Parcelable. The public constructor rejects null
 * parts, writeToParcel writes the three values as strings, and the Parcel constructor reads them
 * back in the same order, so these two must change together.
 */
package com.tellalio.android.argus.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import junit.framework.Assert;

public class Statistic implements Parcelable {

    private final StatisticMethod mMethod;
    private final StatisticType mType;
    private final String mProperty;

    protected Statistic(Parcel source) {
        // valueOf throws IllegalArgumentException when the parceled name matches no enum constant.
        mMethod = StatisticMethod.valueOf(source.readString());
        mType = StatisticType.valueOf(source.readString());
        mProperty = source.readString();
    }

    public Statistic(StatisticMethod method, StatisticType type, String property) {
        // A failed JUnit assertion throws AssertionFailedError, so a null part stops construction
        // here.
        Assert.assertNotNull("Method cannot be null!", method);
        Assert.assertNotNull("Type cannot be null!", type);
        Assert.assertNotNull("Property cannot be null!", property);

        mMethod = method;
        mType = type;
        mProperty = property;
    }

    @NonNull
    public StatisticMethod getMethod() {
        return mMethod;
    }

    @NonNull
    public StatisticType getType() {
        return mType;
    }

    @NonNull
    public String getProperty() {
        return mProperty;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Enums travel by name(), matching the valueOf reads and their order in the Parcel
        // constructor.
        dest.writeString(mMethod.name());
        dest.writeString(mType.name());
        dest.writeString(mProperty);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this field to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<Statistic> CREATOR = new Parcelable.Creator<Statistic>() {
        @Override
        public Statistic createFromParcel(Parcel source) {
            return new Statistic(source);
        }

        @Override
        public Statistic[] newArray(int size) {
            return new Statistic[size];
        }
    };
}
