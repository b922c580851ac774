/*
 * Pairs a long timestamp with a double value as an immutable record. Jackson builds it through the
 * annotated constructor, and Android rebuilds it from a Parcel through CREATOR. Writing to and
 * reading from a Parcel must keep the same field order, long then double. equals, hashCode and the
 * array toString helper give value comparison and a compact log form.
 */
package com.tellalio.android.sleeptime.algorithm;

import android.os.Parcel;
import android.os.Parcelable;

import com.tellalio.android.argus.api.model.AbstractAPIObject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class SleepTimeDataPoint extends AbstractAPIObject {

    @JsonProperty("timestamp")
    private final long mTimestamp;

    @JsonProperty("value")
    private final double mValue;

    @JsonCreator
    public SleepTimeDataPoint(@JsonProperty("timestamp") final long timestamp,
            @JsonProperty("value") final double value) {
        super();
        mTimestamp = timestamp;
        mValue = value;
    }
    
    protected SleepTimeDataPoint(final Parcel source) {
        super();
        // Fields are read in the order writeToParcel writes them; reordering one side alone would
        // put the long and double bits into the wrong fields.
        mTimestamp = source.readLong();
        mValue = source.readDouble();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(final Parcel destination, final int flags) {
        destination.writeLong(mTimestamp);
        destination.writeDouble(mValue);
    }

    @JsonProperty("timestamp")
    public long getTimestamp() {
        return mTimestamp;
    }

    @JsonProperty("value")
    public double getValue() {
        return mValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        if (!(o instanceof SleepTimeDataPoint))
            return false;

        final SleepTimeDataPoint that = (SleepTimeDataPoint) o;

        if (mTimestamp != that.mTimestamp)
            return false;
        // Double.compare makes NaN equal to NaN and 0.0 unequal to -0.0, which keeps equals
        // consistent with the bit-based hash below.
        if (Double.compare(that.mValue, mValue) != 0)
            return false;

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        int result;
        long temp;
        // The timestamp's high and low 32 bits are XORed into one int. The value's bit pattern is
        // then folded the same way and mixed in with multiplier 31.
        result = (int) (mTimestamp ^ (mTimestamp >>> 32));
        temp = Double.doubleToLongBits(mValue);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("SleepTimeDataPoint");
        sb.append("{timestamp=").append(mTimestamp);
        sb.append(", value=").append(mValue);
        sb.append('}');
        return sb.toString();
    }
    
    /**
     * Converts array of SleepTimeDataPoint to string
     * 
     * @param arrSleepTimeDataPoint Array to convert to string. May be null.
     * @return String representation of argument array
     */
    public static String toString(final SleepTimeDataPoint[] arrSleepTimeDataPoint) {
        String rv = null;
        if (arrSleepTimeDataPoint == null) {
            rv = "null";
        } else if (arrSleepTimeDataPoint.length == 0) {
            rv = "empty array";
        } else {
            final StringBuilder sb = new StringBuilder();
            for (final SleepTimeDataPoint sleepTimeDataPoint : arrSleepTimeDataPoint) {
                // Only timestamps are printed, each followed by "; ", so points at 1000 and 2000
                // give "1000; 2000; " with a trailing separator; values are left out.
                sb.append(sleepTimeDataPoint.getTimestamp()).append("; ");
            }
            rv = sb.toString();
        }
        return rv;
    }
    
    /**
     * Parcelable creator.
     */
    public static final Parcelable.Creator<SleepTimeDataPoint> CREATOR = new Parcelable.Creator<SleepTimeDataPoint>() {
        
        @Override
        public SleepTimeDataPoint createFromParcel(Parcel source) {
            // Delegates to the protected Parcel constructor, so the read order is defined in one
            // place.
            return new SleepTimeDataPoint(source);
        }

        @Override
        public SleepTimeDataPoint[] newArray(int size) {
            return new SleepTimeDataPoint[size];
        }
    };
}
