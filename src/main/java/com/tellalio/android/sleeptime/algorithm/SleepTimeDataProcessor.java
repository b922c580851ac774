package com.tellalio.android.sleeptime.algorithm;

import java.util.ArrayList;

/**
 * A set of methods to normalize data points collected during sleep tracking.
 * 
 */
public class SleepTimeDataProcessor {

    public static final double PHASE_WAKE_THRESHOLD = 0.8999999761581421;
    public static final double PHASE_LIGHT_THRESHOLD = 0.4000000059604645;

    /**
     * Normalizes data points.
     * 
     * @param timestampDateStart Start of the accepted timestamp range
     * @param timestampDateEnd End of the accepted timestamp range
     * @param sleepTimeDataPoints Points to normalize. May be null.
     * @return Points within the range scaled by the maximum value, or null if no input
     */
    public SleepTimeDataPoint[] normalize(final long timestampDateStart, final long timestampDateEnd, final SleepTimeDataPoint[] sleepTimeDataPoints) {
        SleepTimeDataPoint[] rv = null;
        if (sleepTimeDataPoints != null && sleepTimeDataPoints.length > 0) {
            final ArrayList<SleepTimeDataPoint> listPointsTemp = new ArrayList<SleepTimeDataPoint>(
                    sleepTimeDataPoints.length);
            // Starting at 0.0 means the coefficient stays 0.0 when all in-range values are zero or
            // negative, and normalization is then skipped.
            double normalizeCoefficient = 0.0;
            
            // Process collection specified
            for (final SleepTimeDataPoint sleepTimeDataPoint : sleepTimeDataPoints) {
                
                // Add only points passing given timestamp range
                if (timestampDateStart <= sleepTimeDataPoint.getTimestamp()
                        && sleepTimeDataPoint.getTimestamp() <= timestampDateEnd) {
                    
                    // Get sleep time data point value
                    final double dValue = sleepTimeDataPoint.getValue();
                    
                    // If current value is bigger than max then assign it to normalizeCoefficient
                    if (dValue > normalizeCoefficient) {
                        normalizeCoefficient = dValue;
                    }
                    listPointsTemp.add(sleepTimeDataPoint);
                }
            }
            
            // Normalize points if its needed
            rv = new SleepTimeDataPoint[listPointsTemp.size()];
            listPointsTemp.toArray(rv);
            // Skips division when the maximum is already 1.0 or no positive maximum exists,
            // avoiding division by zero. Example: maximum 4.0 turns a value of 2.0 into 0.5.
            if (normalizeCoefficient != 1.0 && normalizeCoefficient != 0.0) {
                for (int i = 0; i < rv.length; ++i) {
                    final SleepTimeDataPoint sleepTimeDataPoint = rv[i];
                    if (sleepTimeDataPoint == null) {
                        continue;
                    }
                    final double dValue = sleepTimeDataPoint.getValue();
                    // The point holding the maximum is set to 1.0 directly, since dividing it would
                    // only yield 1.0.
                    if (dValue != normalizeCoefficient) {
                        // Points are immutable, so scaled values replace array entries with new
                        // objects; the caller's array is never modified.
                        rv[i] = new SleepTimeDataPoint(sleepTimeDataPoint.getTimestamp(), dValue
                                / normalizeCoefficient);
                    } else {
                        rv[i] = new SleepTimeDataPoint(sleepTimeDataPoint.getTimestamp(), 1.0);
                    }
                }
            }
        }
        // Returns null only for null or empty input; if no point falls in the range the result is
        // an empty array.
        return rv;
    }

    /**
     * Counts sleep time phases.
     * 
     * @param timestampDateStart Sleep start timestamp in milliseconds
     * @param timestampDateEnd Sleep end timestamp in milliseconds
     * @param sleepTimeDataPoints Normalized data points. May be null.
     * @return Counted phases, or null if no data points
     */
    public SleepTimePhases countSleepTimePhases(final long timestampDateStart, final long timestampDateEnd,
            final SleepTimeDataPoint[] sleepTimeDataPoints) {
        SleepTimePhases rv = null;
        if (sleepTimeDataPoints != null && sleepTimeDataPoints.length > 0) {
            // Math.abs makes swapped start and end give the same positive duration in seconds.
            final double dSleepTimeDurationDpv = Math.abs(timestampDateEnd - timestampDateStart) / 1000.0; // seconds
            // With too few points the whole duration counts as awake
            double dAwakeDuration = dSleepTimeDurationDpv;
            double dLightDuration = 0;
            double dDeepDuration = 0;
            double dEfficiency = 0;
            // With fewer than 30 points the counts are not used; the whole duration is reported as
            // awake and efficiency stays 0.
            if (sleepTimeDataPoints.length >= 30) {
                int nWakeCount = 0;
                int nLightCount = 0;
                int nDeepCount = 0;
                for (final SleepTimeDataPoint sleepTimeDataPoint : sleepTimeDataPoints) {
                    final double dValue = sleepTimeDataPoint.getValue();
                    if (dValue >= PHASE_WAKE_THRESHOLD) {
                        ++nWakeCount;
                    } else if (dValue < PHASE_WAKE_THRESHOLD && dValue >= PHASE_LIGHT_THRESHOLD) {
                        ++nLightCount;
                    } else {
                        ++nDeepCount;
                    }
                }
                // Each phase gets the share of the duration matching its share of points. Example:
                // 8 hours (28800 s), 60 points, 15 wake points gives 7200 s awake and 75%
                // efficiency.
                dAwakeDuration = nWakeCount * dSleepTimeDurationDpv / sleepTimeDataPoints.length;
                dLightDuration = nLightCount * dSleepTimeDurationDpv / sleepTimeDataPoints.length;
                dDeepDuration = nDeepCount * dSleepTimeDurationDpv / sleepTimeDataPoints.length;
                // With zero duration this divides 0 by 0, giving NaN.
                dEfficiency = 100.0 * (dSleepTimeDurationDpv - dAwakeDuration) / dSleepTimeDurationDpv;
            }
            rv = new SleepTimePhases(dDeepDuration, dLightDuration, dAwakeDuration, dEfficiency);
        }
        return rv;
    }
}
