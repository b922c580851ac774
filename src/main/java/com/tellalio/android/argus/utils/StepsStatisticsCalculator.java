/*
 * Turns step counts into frequency, distance and a MET intensity estimate. Frequency in steps per
 * second chooses between running and walking stride length, with the boundary at 150 steps per
 * minute. Distance is steps times stride, speed is frequency times stride, and MET is a polynomial
 * in speed. Time spans arrive either as millisecond timestamps or as seconds.
 */
package com.tellalio.android.argus.utils;

import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.utils.datetime.DateUtils;

public class StepsStatisticsCalculator {
    private StepsStatisticsCalculator() {
    }

    /**
     * steps per second
     */
    public static float computeStepsFrequency(int steps, long startTime, long endTime) {
        // Milliseconds to seconds; e.g. 0 to 60000 ms gives 60 s.
        double timeInSeconds = (endTime - startTime) / 1000.;
        return computeStepsFrequency(steps, timeInSeconds);
    }

    /**
     * steps per second
     */
    public static float computeStepsFrequency(int steps, double timeInSeconds) {
        // A zero or negative duration yields 0 instead of dividing by zero.
        return timeInSeconds > 0 ? (float) (steps / timeInSeconds) : 0;
    }

    public static float computeDistance(UserProfile userProfile, int totalSteps, long startTime, long endTime) {
        double timeInSeconds = (endTime - startTime) / 1000.;
        return computeDistance(userProfile, totalSteps, timeInSeconds);
    }

    public static float computeDistance(UserProfile userProfile, int totalSteps, double timeInSeconds) {
        double defaultStrideLength = UserProfile.getDefaultStrideLength();
        // A null profile uses the default stride for both running and walking.
        double runningStrideLength = userProfile == null ? defaultStrideLength : userProfile.getAutomaticRunningStrideLength();
        double walkingStrideLength = userProfile == null ? defaultStrideLength : userProfile.getAutomaticWalkingStrideLength();
        if (timeInSeconds > 0) {
            float stepsFreq = computeStepsFrequency(totalSteps, timeInSeconds);
            // e.g. 180 steps in 60 s is 3 steps per second, above the running boundary, so the
            // running stride is used.
            return (float) (totalSteps * (isRunning(stepsFreq) ? runningStrideLength : walkingStrideLength));
        }
        return 0;
    }

    public static boolean isRunning(double stepsFreq) {
        // The boundary is 150 steps per minute converted to steps per second, and a frequency
        // exactly at the boundary counts as walking.
        return stepsFreq > 150.0 / DateUtils.SECONDS_IN_MINUTE;
    }

    public static float computeDistanceFromStepsFrequency(float stepsFreq, int totalSteps, UserProfile userProfile) {
        // Uses the OrDefault stride getters rather than the automatic ones used by
        // computeDistance.
        double runningStrideLength = userProfile.getRunningStrideLengthOrDefault();
        double walkingStrideLength = userProfile.getWalkingStrideLengthOrDefault();
        return (float) (totalSteps * (isRunning(stepsFreq) ? runningStrideLength : walkingStrideLength));
    }


    public static float computeMetFromStepsFrequency(float stepsFreq, UserProfile userProfile) {
        // Coefficients run from the fifth power of speed down to the constant term.
        double[] mph2metPoly = {-0.000361510301913,
                0.014756633080024,
                -0.211029809107955,
                1.254365611786121,
                -1.255714894083003,
                1.191652301433052};
        double speedKmph = computeSpeedFromStepsFrequency(stepsFreq, userProfile);
        double speedMph = speedKmph / .44704;
        double speedPower = 1;
        // Starts from the constant term, and the loop multiplies in one more power of speed per
        // step, so index 4 takes speed to the first power and index 0 takes speed to the fifth.
        double met = mph2metPoly[mph2metPoly.length - 1];
        for (int i = mph2metPoly.length - 2; i >= 0; i--) {
            speedPower *= speedMph;
            met += mph2metPoly[i] * speedPower;
        }
        // Clamped so that low or zero speed never gives a MET below 1.
        if (met < 1) {
            met = 1;
        }
        return (float) met;
    }

    private static float computeSpeedFromStepsFrequency(float stepsFrequency, UserProfile userProfile) {
        double runningStrideLength;
        if (userProfile == null) {
            runningStrideLength = UserProfile.getDefaultStrideLength();
        } else {
            runningStrideLength = userProfile.getRunningStrideLengthOrDefault();
        }
        double walkingStrideLength;
        if (userProfile == null) {
            walkingStrideLength = UserProfile.getDefaultStrideLength();
        } else {
            walkingStrideLength = userProfile.getWalkingStrideLengthOrDefault();
        }
        // Speed is steps per second times the chosen stride length.
        return (float) (stepsFrequency * (isRunning(stepsFrequency) ? runningStrideLength : walkingStrideLength));
    }
}
