/*
 * Immutable location fix exchanged with the native motion processor. It is built from an Android
 * Location, from raw values or from a Parcel, and can be flattened into a Number array. Parcel
 * reading and writing share one fixed field order, and equals and hashCode cover all seven fields.
 */
package com.tellalio.matlab;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

public class MotionProcessorLocation implements Parcelable
{
    /**
     * Returns, in order: the timestamp relative to the given offset, latitude, longitude,
     * horizontal accuracy, altitude and vertical accuracy; speed is left out. Example: timestamp
     * 5000 with offset 2000 puts 3000 first. Primitives are boxed, so the first element is a Long,
     * the next two are Doubles and the rest are Floats.
     */
    public static final Number[] toArray(long offsetSinceStartingActivityTimestamp,
            MotionProcessorLocation motionProcessorLocation)
    {
        Number[] object = new Number[] { motionProcessorLocation.getTimestamp()
                - offsetSinceStartingActivityTimestamp, motionProcessorLocation.getLatitude(),
                motionProcessorLocation.getLongitude(),
                motionProcessorLocation.getHorizontalAccuracy(),
                motionProcessorLocation.getAltitude(), motionProcessorLocation.getVerticalAccuracy() };
        return object;
    }

    /**
     * Rebuilds instances from a Parcel through the protected constructor, as Parcelable requires.
     */
    public static final Creator<MotionProcessorLocation> CREATOR = new Creator<MotionProcessorLocation>()
    {

        @Override
        public MotionProcessorLocation createFromParcel(Parcel source)
        {
            return new MotionProcessorLocation(source);
        }

        @Override
        public MotionProcessorLocation[] newArray(int size)
        {
            return new MotionProcessorLocation[size];
        }
    };

    /**
     * Location.getAccuracy() fills both accuracy fields, and altitude is narrowed from double to
     * float.
     */
    public static MotionProcessorLocation fromLocation(Location location)
    {
        return new MotionProcessorLocation(location.getTime(), location.getLongitude(),
                location.getLatitude(), location.getAccuracy(), (float) location.getAltitude(),
                location.getAccuracy(), location.getSpeed());
    }

    private final double mLongitude;

    private final double mLatitude;

    private final float mHorizontalAccuracy;

    private final float mAltitude;

    private final float mVerticalAccuracy;

    private final long mTimestamp;

    private final float mSpeed;

    /**
     * Reads in the exact order writeToParcel writes, with altitude before horizontal accuracy
     * unlike the field order. Reordering either side alone scrambles the fields.
     */
    protected MotionProcessorLocation(Parcel source)
    {
        mLongitude = source.readDouble();
        mLatitude = source.readDouble();
        mAltitude = source.readFloat();
        mHorizontalAccuracy = source.readFloat();
        mVerticalAccuracy = source.readFloat();
        mTimestamp = source.readLong();
        mSpeed = source.readFloat();
    }

    public MotionProcessorLocation(long timestamp, double longitude, double latitude,
            float horizontalAccuracy, float altitude, float verticalAccuracy, float speed)
    {
        mLongitude = longitude;
        mLatitude = latitude;
        mHorizontalAccuracy = horizontalAccuracy;
        mAltitude = altitude;
        mVerticalAccuracy = verticalAccuracy;
        mTimestamp = timestamp;
        mSpeed = speed;
    }

    public double getLongitude()
    {
        return mLongitude;
    }

    public double getLatitude()
    {
        return mLatitude;
    }

    public float getHorizontalAccuracy()
    {
        return mHorizontalAccuracy;
    }

    public float getAltitude()
    {
        return mAltitude;
    }

    public float getVerticalAccuracy()
    {
        return mVerticalAccuracy;
    }

    public long getTimestamp()
    {
        return mTimestamp;
    }

    public float getSpeed()
    {
        return mSpeed;
    }

    /**
     * Float.compare and Double.compare make NaN equal to itself and tell 0.0 apart from -0.0.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof MotionProcessorLocation))
            return false;

        MotionProcessorLocation that = (MotionProcessorLocation) o;

        if (Float.compare(that.mAltitude, mAltitude) != 0)
            return false;
        if (Float.compare(that.mHorizontalAccuracy, mHorizontalAccuracy) != 0)
            return false;
        if (Double.compare(that.mLatitude, mLatitude) != 0)
            return false;
        if (Double.compare(that.mLongitude, mLongitude) != 0)
            return false;
        if (Float.compare(that.mSpeed, mSpeed) != 0)
            return false;
        // The long timestamp is widened to double for this comparison.
        if (Double.compare(that.mTimestamp, mTimestamp) != 0)
            return false;
        return Float.compare(that.mVerticalAccuracy, mVerticalAccuracy) == 0;

    }

    @Override
    public int hashCode()
    {
        int result;
        long temp;
        temp = Double.doubleToLongBits(mLongitude);
        result = (int)(temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mLatitude);
        result = 31 * result + (int)(temp ^ (temp >>> 32));
        // -0.0f equals +0.0f under !=, so both hash as 0 while equals still tells them apart;
        // equal objects still get equal hashes.
        result = 31 * result + (mHorizontalAccuracy != +0.0f ? Float.floatToIntBits(mHorizontalAccuracy) : 0);
        result = 31 * result + (mAltitude != +0.0f ? Float.floatToIntBits(mAltitude) : 0);
        result = 31 * result + (mVerticalAccuracy != +0.0f ? Float.floatToIntBits(mVerticalAccuracy) : 0);
        // The timestamp is hashed through its double bit pattern, matching how equals compares it.
        temp = Double.doubleToLongBits(mTimestamp);
        result = 31 * result + (int)(temp ^ (temp >>> 32));
        result = 31 * result + (mSpeed != +0.0f ? Float.floatToIntBits(mSpeed) : 0);
        return result;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append(" timestamp = ").append(mTimestamp);
        sb.append(", longitude = ").append(mLongitude);
        sb.append(", latitude = ").append(mLatitude);
        sb.append(", horizontalAccuracy = ").append(mHorizontalAccuracy);
        sb.append(", altitude = ").append(mAltitude);
        sb.append(", verticalAccuracy = ").append(mVerticalAccuracy);
        sb.append(", speed = ").append(mSpeed);
        sb.append(" }");
        return sb.toString();
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeDouble(mLongitude);
        dest.writeDouble(mLatitude);
        dest.writeFloat(mAltitude);
        dest.writeFloat(mHorizontalAccuracy);
        dest.writeFloat(mVerticalAccuracy);
        dest.writeLong(mTimestamp);
        dest.writeFloat(mSpeed);
    }
}
