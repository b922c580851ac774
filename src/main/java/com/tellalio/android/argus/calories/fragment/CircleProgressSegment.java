/*
 * Immutable value for one segment of a circular progress display: a calorie count, a sweep angle
 * in degrees and a meal type, with equals and hashCode computed over all three fields.
 */
package com.tellalio.android.argus.calories.fragment;

public final class CircleProgressSegment {

    public final int calories;
    public final int angle;
    public final String mealType;

    public CircleProgressSegment(int calories, int progressPercent, String mealType)
    {
        super();

        this.calories = calories;
        // Percent is turned into degrees with integer math and capped at 100 percent, so 25 gives
        // 90 and 150 gives 360.
        this.angle = (Math.min(progressPercent, 100)) * 360 / 100;
        // A null meal type is stored as an empty string.
        this.mealType = mealType == null ? "" : mealType;
    }

    public CircleProgressSegment withAngle(int angle)
    {
        // Converts degrees back to a percent and rebuilds, so integer truncation can shift the
        // angle: withAngle(100) gives percent 27 and angle 97.
        return new CircleProgressSegment(calories, angle * 100 / 360, mealType);
    }

    @Override
    public String toString()
    {
        return String.format("CircleProgressSegment{calories=%d, angle=%d, mealType='%s'}", calories, angle, mealType);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CircleProgressSegment that = (CircleProgressSegment) o;

        if (angle != that.angle) return false;
        if (calories != that.calories) return false;
        return !(mealType != null ? !mealType.equals(that.mealType) : that.mealType != null);

    }

    @Override
    public int hashCode()
    {
        int result = angle;
        result = 31 * result + calories;
        result = 31 * result + (mealType != null ? mealType.hashCode() : 0);
        return result;
    }
}
