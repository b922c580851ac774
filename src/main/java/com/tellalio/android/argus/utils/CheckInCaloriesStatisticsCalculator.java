/*
 * Estimates kcal burned during a check-in from the activity definition's MET values and the user's
 * profile. The constructor copies the MET and speed breakpoints and picks the counting method.
 * computeCalories then routes a check-in either to a distance-based run formula or to a MET
 * method. The MET method derives speed, maps it to a MET with speedToMet and hands it to the
 * static computeCalories. Static helpers also turn a millisecond span into kcal and prorate a
 * daily kcal total by time of day.
 */
package com.tellalio.android.argus.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.CaloriesCountingMethod;
import com.tellalio.android.argus.api.model.CaloriesCountingMethodType;
import com.tellalio.android.argus.api.model.Gender;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UserProfile;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 *<h1>CheckInCaloriesStatisticsCalculator</h1>
 * CheckInCaloriesStatisticsCalculator class is used to calculate the number of calories burned during a check-in.
 *
 *@see ICheckIn
 *@see ActivityDefinition
 *@see CaloriesCountingMethodType
 * */
public class CheckInCaloriesStatisticsCalculator {
    private final UserProfile mUserProfile;
    /**
     * Indices 0, 1 and 2 hold the low, medium and high breakpoints; speedToMet reads only indices
     * 0 and 2.
     */
    private final double[] mMetSpeed = new double[3];
    private final double[] mMetArray = new double[3];
    private double mMet;
    private CaloriesCountingMethodType mMethodType;

    public CheckInCaloriesStatisticsCalculator(@Nullable UserProfile userProfile, @NonNull ActivityDefinition activityDefinition) {
        mUserProfile = userProfile;
        // Checked explicitly because the annotation alone does not stop a null argument. The
        // profile, by contrast, may be null and is replaced by defaults later.
        if(activityDefinition == null) {
            throw new NullPointerException("ActivityDefinition cannot be null!");
        }
        final CaloriesCountingMethod method = activityDefinition.getCaloriesCountingMethod();
        // An activity without a counting method falls back to the MET method.
        mMethodType = (method != null) ? method.getMethodType() : CaloriesCountingMethodType.MET;

        mMet = activityDefinition.getMet();
        mMetArray[0] = activityDefinition.getMetLow();
        mMetArray[1] = activityDefinition.getMetMedium();
        mMetArray[2] = activityDefinition.getMetHigh();
        // Keeps the high MET strictly above the low one, so the interpolated MET range is
        // positive.
        if (mMetArray[0] >= mMetArray[2]) mMetArray[2] = mMetArray[0] + 0.0001; //ups, just don't want to check everything later

        mMetSpeed[0] = activityDefinition.getSpeedMetLow();
        mMetSpeed[1] = activityDefinition.getSpeedMetMedium();
        mMetSpeed[2] = activityDefinition.getSpeedMetHigh();
        // Keeps the speed denominator in speedToMet non-zero; for example, low and high speeds of
        // 2 and 2 become 2 and 2.0001.
        if (mMetSpeed[0] >= mMetSpeed[2]) mMetSpeed[2] = mMetSpeed[0] + 0.0001; //ups, just don't want to check everything later
    }

    /**
     * Converts speed to met value.
     *
     * @param speed speed
     * @return met
     */
    protected double speedToMet(double speed) {
        double m;
        // With a zero low speed, the speed is ignored and the midpoint of the low and high MET is
        // returned.
        if (mMetSpeed[0] == 0) {
            m = (mMetArray[0] + mMetArray[2]) / 2.0;
        } else {
            // Linear interpolation through (lowSpeed, lowMet) and (highSpeed, highMet). With
            // speeds 1 and 3 and METs 2 and 6, speed 2 gives (2 - 1) * (4 / 2) + 2 = 4.
            m = (speed - mMetSpeed[0]) * ((mMetArray[2] - mMetArray[0]) / (mMetSpeed[2] - mMetSpeed[0])) + mMetArray[0];
            m = Math.max(m, 0);
            // Clamped to the range 0 to 2 * highMet, so in the example above, speed 10 would give
            // 20, which is cut to 12.
            m = Math.min(m, mMetArray[2] * 2);
        }
        return m;
    }

    private Float computeCaloriesWithMetMethod(UserProfile userProfile, ICheckIn checkIn) {
        Float val = null;

        Float dist = checkIn.getDistance();
        if(dist == null) {
            dist = 0f;
        }

        // Active duration is preferred, then total duration, then 0. A duration of 0 makes the
        // static computeCalories return null.
        Double dur = checkIn.getActiveDuration();
        if(dur == null) {
            dur = checkIn.getDuration();
            if (dur == null) {
                dur = 0d;
            }
        }

        double speed = 0;
        // Speed stays 0 without a positive duration. A zero speed, whether from this or from zero
        // distance, selects the activity's single MET instead of speedToMet.
        if (dur > 0) {
            speed = dist / dur;
        }

        double met;
        if (speed > 0) {
            met = speedToMet(speed);
        } else {
            met = mMet;
        }

        // A non-positive MET yields null instead of a zero estimate.
        if (met > 0) {
            val = computeCalories(userProfile, (float) met, dur);
        }

        return val;
    }

    private Float computeCaloriesWithRunMethod(ICheckIn checkIn) {
        Float val = null;

        Float dist = checkIn.getDistance();
        if(dist == null) {
            dist = 0f;
        }

        // Uses the calculator's own profile, not the one passed to computeCalories. The weight
        // defaults to 80 when there is no profile or the weight is below 1.
        double weight = (mUserProfile != null) ? mUserProfile.getWeightOrDefault() : 80.0;
        if (weight < 1) weight = 80.0; //incorrect weight

        final double DRK = dist / 1000.0f;
        final double G = 0; //grade
        final double CFF = 1.07;
        final double TF = 0.84;
        // Distance is divided by 1000 and the grade is fixed at 0, so CB = (0.95 * weight + 0.84)
        // * km * 1.07. For example, 80 and 5000 give 76.84 * 5 * 1.07 ≈ 411.
        double CB = ((0.95 + 0.05 * G) * weight + TF) * DRK * CFF;

        if (CB > 0) {
            val = (float) (CB);
        }

        return val;
    }

    public Float computeCalories(UserProfile userProfile, ICheckIn checkIn) {
        Float val = null;
        if (checkIn != null) {
            if (CaloriesCountingMethodType.RUN == mMethodType) {
                Float dist = checkIn.getDistance();
                // The run formula needs a distance above 0.1; shorter or missing distances fall
                // back to the MET method even for RUN activities.
                if ((dist != null) && (dist > 0.1f)) {
                    val = computeCaloriesWithRunMethod(checkIn);
                } else {
                    val = computeCaloriesWithMetMethod(userProfile, checkIn);
                }
            } else {
                val = computeCaloriesWithMetMethod(userProfile, checkIn);
            }
        }

        return val;
    }

    /**
     * Compute calories from span float.
     *
     * @param userProfile             the user profile
     * @param met                     the met
     * @param startTimeInMilliseconds the span start
     * @param endTimeInMilliseconds   the span end
     * @return the float
     */
    public static Float computeCaloriesFromSpan(UserProfile userProfile, float met, long startTimeInMilliseconds,long endTimeInMilliseconds) {
        // Milliseconds become seconds, so an end at or before the start gives a non-positive span
        // and therefore null.
        double timeSpan = (endTimeInMilliseconds-startTimeInMilliseconds) /1000.0;

        return computeCalories(userProfile,met,timeSpan);
    }

    /**
     * Computes the part of the daily calories elapsed since the start of the day.
     *
     * @param calories  the daily kcal
     * @param timeStamp the time stamp
     * @param timeZone  the time zone
     */
    public static double computeBasalCalories(double calories,
                                            long timeStamp,
                                            TimeZone timeZone
                                            ) {
        final Calendar cal = GregorianCalendar.getInstance(timeZone,Locale.getDefault());

        cal.setTimeInMillis(timeStamp);
        // Keeps the original instant before the calendar is moved back to midnight of the same day
        // in the given zone.
        long timeOffst=cal.getTimeInMillis();
        cal.set(Calendar.MILLISECOND,0);
        cal.set(Calendar.HOUR_OF_DAY,0);
        cal.set(Calendar.MINUTE,0);
        cal.set(Calendar.SECOND,0);

        double timeMid=cal.getTimeInMillis();
        // Elapsed fraction of a fixed 86,400,000 ms day; at 06:00 it is 0.25, so 2000 kcal gives
        // 500.
        double dayPct=(timeOffst-timeMid)/ 8.64E07;
        double rtn= calories*dayPct;

        return rtn;
    }

    @Nullable
    public static Float computeCalories(UserProfile userProfile, float metabolicEquivalent, double durationInSeconds) {

        if (durationInSeconds <= 0) {
            return null;
        }

        // Missing profile values default to weight 80, height 1.75 and age 25. Height is treated
        // as metres and multiplied by 100 in the daily formula.
        double weight = userProfile != null ? userProfile.getWeightOrDefault() : 80.0;
        double height = userProfile != null ? userProfile.getHeightOrDefault() : 1.75;
        final Gender gender = userProfile != null ? userProfile.getGenderOrDefault() :
                UserProfile.DefaultValues.GENDER;
        double age = userProfile != null ? userProfile.getAgeOrDefault() : 25.0;

        if (weight < 1) weight = 80.0;
        // Heights outside the open range 0 to 3 revert to 1.75.
        if ((height <= 0) || (height >= 3)) height = 1.75;
        final double sexTerm = (gender != Gender.FEMALE) ? 5.0 : -161.0;

        /*
         * kcal per day
         * BMR = 10 * weight + 6.25 * height - 5 * age + sexTerm
         */
        final double kcalperday = 10.0 * weight + 6.25 * height * 100.0 - 5.0 * age + sexTerm;

        // Daily kcal is prorated to the duration as durationInSeconds / 86400 of a day.
        double cal = kcalperday * durationInSeconds / 3600.0 / 24.0;

        // The daily kcal cancels out between cal and this factor, so the result equals minutes *
        // MET * 3.5 * weight / 200. For example, weight 80, MET 8 and 1800 s give 30 * 8 * 3.5 *
        // 80 / 200 = 336.
        final double metabolicEquivalentCorFactor = (kcalperday / 1440.0) / 5.0 / weight * 1000.0;
        final double metCor = (3.5 * metabolicEquivalent) / metabolicEquivalentCorFactor;
        cal *= metCor;

        // A zero daily kcal makes the factor zero and the product NaN, which is returned as null.
        Float val = (Double.isInfinite(cal) || Double.isNaN(cal)) ? null : (float) cal;
        return val;
    }
}
