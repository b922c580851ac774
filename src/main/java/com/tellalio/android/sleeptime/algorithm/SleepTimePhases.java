/*
 * Holds the deep, light and awake durations and an efficiency figure as an immutable value. It is
 * exchanged as JSON through the Jackson-annotated constructor and getters, and across processes
 * through a Parcel. The public constructor clamps its inputs, while the Parcel path restores
 * stored values as written. The total and the per-phase fractions are computed on each call from
 * the stored durations and are marked JsonIgnore, so they are not serialized.
 */
package com.tellalio.android.sleeptime.algorithm;

import android.os.Parcel;
import android.os.Parcelable;

import com.tellalio.android.argus.api.model.AbstractAPIObject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class SleepTimePhases extends AbstractAPIObject {

    @JsonProperty("deepDuration")
    private final double mDeepDuration;

    @JsonProperty("lightDuration")
    private final double mLightDuration;

    @JsonProperty("awakeDuration")
    private final double mAwakeDuration;

    @JsonProperty("efficiency")
    private final double mEfficiency;

    /**
     * Constructor.
     * 
     * @param deepDuration Duration of deep sleep time phase
     * @param lightDuration Duration of light sleep time phase
     * @param awakeDuration Duration of awake sleep time phase
     * @param efficiency Efficiency indicator
     */
    @JsonCreator
    public SleepTimePhases(@JsonProperty("deepDuration") double deepDuration,
            @JsonProperty("lightDuration") double lightDuration, @JsonProperty("awakeDuration") double awakeDuration,
            @JsonProperty("efficiency") final double efficiency) {
        super();
        // A negative, zero or NaN duration is stored as 0, because NaN > 0 is false; e.g. -5.0
        // becomes 0 and 12.5 stays 12.5.
        mDeepDuration = deepDuration > 0 ? deepDuration : 0;
        mLightDuration = lightDuration > 0 ? lightDuration : 0;
        mAwakeDuration = awakeDuration > 0 ? awakeDuration : 0;
        // Efficiency is clamped into 0..100, so 130 becomes 100 and -4 becomes 0. A NaN passes
        // through unchanged, since Math.min and Math.max return NaN for it.
        mEfficiency = Math.max(Math.min(efficiency, 100), 0);
    }

    protected SleepTimePhases(final Parcel source) {
        super();
        // Reads four doubles in the exact order writeToParcel writes them (deep, light, awake,
        // efficiency) and skips the clamping done by the public constructor.
        mDeepDuration = source.readDouble();
        mLightDuration = source.readDouble();
        mAwakeDuration = source.readDouble();
        mEfficiency = source.readDouble();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(final Parcel destination, final int flags) {
        destination.writeDouble(mDeepDuration);
        destination.writeDouble(mLightDuration);
        destination.writeDouble(mAwakeDuration);
        destination.writeDouble(mEfficiency);
    }

    @JsonProperty("deepDuration")
    public double getDeepDuration() {
        return mDeepDuration;
    }

    @JsonProperty("lightDuration")
    public double getLightDuration() {
        return mLightDuration;
    }

    @JsonProperty("awakeDuration")
    public double getAwakeDuration() {
        return mAwakeDuration;
    }

    @JsonProperty("efficiency")
    public double getEfficiency() {
        return mEfficiency;
    }

    /**
     * The total includes the awake phase. When the total is positive, the three fractions below
     * therefore sum to about 1.
     */
    @JsonIgnore
    public double getSleepDuration() {
        return getAwakeDuration() + getLightDuration() + getDeepDuration();
    }
    
    /**
     * Returns awake percentage. If no sleep duration then returns 100.0.
     * 
     * @return Awake percentage as a fraction of the sleep duration.
     */
    @JsonIgnore
    public float getAwakePercentage() {
        // With awake 30, light 50 and deep 20, the total is 100 and this returns 0.3; the double
        // quotient is narrowed to float.
        final double sleepDuration = getSleepDuration();
        return sleepDuration > 0 ? (float) (getAwakeDuration() / sleepDuration) : 100.0f;
    }
    
    /**
     * Returns deep sleep percentage. If no sleep duration then returns 0.0.
     * 
     * @return Deep sleep percentage. Number in range [0.0 .. 1.0]. 0 is equal 0%. 1 is equal 100%.
     */
    @JsonIgnore
    public float getDeepPercentage() {
        final double sleepDuration = getSleepDuration();
        return sleepDuration > 0 ? (float) (getDeepDuration() / sleepDuration) : 0.0f;
    }
    
    /**
     * Returns light sleep percentage. If no sleep duration then returns 0.0.
     * 
     * @return Light sleep percentage. Number in range [0.0 .. 1.0]. 0 is equal 0%. 1 is equal 100%.
     */
    @JsonIgnore
    public float getLightPercentage() {
        final double sleepDuration = getSleepDuration();
        return sleepDuration > 0 ? (float) (getLightDuration() / sleepDuration) : 0.0f;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof SleepTimePhases))
            return false;

        SleepTimePhases that = (SleepTimePhases) o;

        // Double.compare makes NaN fields compare equal to each other and 0.0 differ from -0.0,
        // consistent with hashCode hashing doubleToLongBits.
        if (Double.compare(that.mDeepDuration, mDeepDuration) != 0)
            return false;
        if (Double.compare(that.mLightDuration, mLightDuration) != 0)
            return false;
        if (Double.compare(that.mAwakeDuration, mAwakeDuration) != 0)
            return false;
        if (Double.compare(that.mEfficiency, mEfficiency) != 0)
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
        // Each double is folded into an int by XORing the high and low 32 bits of its bit pattern.
        // The fields are combined in the same order as equals, with multiplier 31.
        temp = Double.doubleToLongBits(mDeepDuration);
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mLightDuration);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mAwakeDuration);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mEfficiency);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("SleepTimePhases");
        sb.append("{ deepDuration=").append(mDeepDuration);
        sb.append(", lightDuration=").append(mLightDuration);
        sb.append(", awakeDuration=").append(mAwakeDuration);
        sb.append(", efficiency=").append(mEfficiency);
        sb.append('}');
        return sb.toString();
    }
    
    /**
     * Parcelable creator.
     */
    public static final Parcelable.Creator<SleepTimePhases> CREATOR = new Parcelable.Creator<SleepTimePhases>() {
        
        @Override
        public SleepTimePhases createFromParcel(Parcel source) {
            // Android calls this to rebuild an instance from a Parcel through the protected Parcel
            // constructor.
            return new SleepTimePhases(source);
        }

        @Override
        public SleepTimePhases[] newArray(int size) {
            return new SleepTimePhases[size];
        }
    };
}
