/*
 * Holds one immutable step-counter sample (timestamp, steps per minute, speed, cumulative
 * distance) that can be passed between Android components as a Parcelable. Static helpers turn a
 * sample into a two-element pair of offset and value, where the offset is the timestamp minus a
 * period start, ready for building a series. The parcel constructor and writeToParcel must keep
 * the same field order.
 */
package com.tellalio.matlab;

import android.os.Parcel;
import android.os.Parcelable;

public class MotionProcessorStepCounterDetail implements Parcelable {

    private final long mTimestamp;

    private final float mSpeed;

    private final float mCumulativeDistance;

    private final float mStepsPerMinute;

    /**
     * Returns timestamp minus startPeriodDate and the steps per minute, boxed as Long and Float; a
     * timestamp of 5000 with a start of 2000 gives an offset of 3000.
     */
    public static final Number[] toStepsPerMinuteArray(long startPeriodDate, MotionProcessorStepCounterDetail detail) {
        Number[] v = new Number[]{detail.getTimestamp() - startPeriodDate, detail.getStepsPerMinute()};
        return v;
    }

    public static final Number[] toSpeedArray(long startPeriodDate, MotionProcessorStepCounterDetail detail) {
        Number[] v = new Number[]{detail.getTimestamp() - startPeriodDate, detail.getSpeed()};
        return v;
    }

    /**
     * Adds initialCumulativeDistance to the stored distance, so a stored 1.5 with an initial 10
     * yields 11.5 at that offset.
     */
    public static final Number[] toCumulativeDistanceArray(long startPeriodDate, MotionProcessorStepCounterDetail detail, float initialCumulativeDistance) {
        Number[] v = new Number[]{detail.getTimestamp() - startPeriodDate, initialCumulativeDistance + detail.getCumulativeDistance()};
        return v;
    }


    /**
     * Reads the long, then speed, distance and steps per minute, exactly as writeToParcel writes
     * them; changing one order without the other would shift values into the wrong fields.
     */
    protected MotionProcessorStepCounterDetail(Parcel in) {
        mTimestamp = in.readLong();
        mSpeed = in.readFloat();
        mCumulativeDistance = in.readFloat();
        mStepsPerMinute = in.readFloat();
    }

    /**
     * The arguments take steps per minute before speed, unlike the field and parcel order, so
     * callers must not pass them positionally in field order.
     */
    public MotionProcessorStepCounterDetail(long timestamp, float stepsPerMinute, float speed, float cumulativeDistance) {
        mTimestamp = timestamp;
        mSpeed = speed;
        mCumulativeDistance = cumulativeDistance;
        mStepsPerMinute = stepsPerMinute;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public float getSpeed() {
        return mSpeed;
    }

    public float getCumulativeDistance() {
        return mCumulativeDistance;
    }

    public float getStepsPerMinute() {
        return mStepsPerMinute;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MotionProcessorStepCounterDetail)) {
            return false;
        }

        MotionProcessorStepCounterDetail that = (MotionProcessorStepCounterDetail) o;

        // Float.compare treats NaN as equal to itself and tells 0.0f apart from -0.0f, unlike ==.
        if (Float.compare(that.mCumulativeDistance, mCumulativeDistance) != 0) {
            return false;
        }
        if (Float.compare(that.mSpeed, mSpeed) != 0) {
            return false;
        }
        if (Float.compare(that.mStepsPerMinute, mStepsPerMinute) != 0) {
            return false;
        }
        if (mTimestamp != that.mTimestamp) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits of the timestamp into the low bits before each float is mixed in
        // with the multiplier 31.
        int result = (int) (mTimestamp ^ (mTimestamp >>> 32));
        // Both zeros compare equal to +0.0f here, so either zero contributes 0 to the hash.
        result = 31 * result + (mSpeed != +0.0f ? Float.floatToIntBits(mSpeed) : 0);
        result = 31 * result + (mCumulativeDistance != +0.0f ? Float.floatToIntBits(mCumulativeDistance) : 0);
        result = 31 * result + (mStepsPerMinute != +0.0f ? Float.floatToIntBits(mStepsPerMinute) : 0);
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append(" timestamp = ").append(mTimestamp);
        sb.append(", speed = ").append(mSpeed);
        sb.append(", cumulativeDistance = ").append(mCumulativeDistance);
        sb.append(", stepsPerMinute = ").append(mStepsPerMinute);
        sb.append(" }");
        return sb.toString();
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mTimestamp);
        dest.writeFloat(mSpeed);
        dest.writeFloat(mCumulativeDistance);
        dest.writeFloat(mStepsPerMinute);
    }

    /**
     * Android rebuilds instances through this static field; newArray returns an array whose slots
     * are all null.
     */
    public static final Creator<MotionProcessorStepCounterDetail> CREATOR = new Creator<MotionProcessorStepCounterDetail>() {
        @Override
        public MotionProcessorStepCounterDetail createFromParcel(Parcel in) {
            return new MotionProcessorStepCounterDetail(in);
        }

        @Override
        public MotionProcessorStepCounterDetail[] newArray(int size) {
            return new MotionProcessorStepCounterDetail[size];
        }
    };

}
