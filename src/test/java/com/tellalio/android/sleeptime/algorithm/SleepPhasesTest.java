package com.tellalio.android.sleeptime.algorithm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A six-hour night of accelerometer samples (phone face up on the mattress) through the native
 * sleep algorithm, then normalised and counted into phases the way the service does at the end of
 * a night: restless at both ends, two stretches of light sleep with some turning, still otherwise.
 */
@RunWith(RobolectricTestRunner.class)
// One sandbox (same instrumented packages) for every test that reaches the native sleep-algorithm
// library: a JVM links a native library to one class loader only. The instrumented packages run on
// Robolectric's clock (System.currentTimeMillis/nanoTime), so that a night or a measurement passes
// in seconds.
@Config(instrumentedPackages = {"com.tellalio.android.instantheartrate.dsp", "com.tellalio.android.sleeptime.service"})
public class SleepPhasesTest {

    // A fixed start time and a fixed seed make the night the same on every run.
    private static final long START = 1_700_000_000_000L;
    private static final int HZ = 10;
    /** from minute, to minute, movement (g) */
    private static final double[][] NIGHT = {
            {0, 20, 0.08}, {20, 140, 0}, {140, 170, 0.02}, {170, 300, 0}, {300, 330, 0.02}, {330, 360, 0.08}};

    @Test
    public void aNightOfSamplesGivesAwakeLightAndDeepSleep() {
        AlgorithmInterface algorithm = new AlgorithmInterface();
        algorithm.init();
        Random random = new Random(7);
        // The night is six hours after START: 21,600,000 ms.
        long end = START + 360L * 60 * 1000;
        // 360 minutes at 10 Hz is 216,000 samples.
        for (long i = 0; i < 360L * 60 * HZ; i++) {
            long t = START + i * 1000 / HZ;
            double minute = (t - START) / 60000.0;
            double level = 0;
            for (double[] stretch : NIGHT) {
                if (minute >= stretch[0] && minute < stretch[1]) {
                    level = stretch[2];
                }
            }
            // movement comes in bursts of five seconds; breathing is below the sensor noise
            double m = level > 0 && (i / (HZ * 5)) % 3 == 0 ? level : 0.002;
            // The phone lies face up, so gravity is the 1 g on z.
            algorithm.addSample((float) (m * random.nextGaussian()), (float) (m * random.nextGaussian()),
                    (float) (1 + m * random.nextGaussian()), t);
        }

        SleepTimeDataProcessor processor = new SleepTimeDataProcessor();
        SleepTimeDataPoint[] points = processor.normalize(START, end, algorithm.getDataPoints());
        // Normalising leaves one point per minute.
        assertEquals(360, points.length);
        SleepTimePhases phases = processor.countSleepTimePhases(START, end, points);
        assertNotNull(phases);

        // One hour in seconds; the phase durations are in seconds.
        double hours = 3600;
        // the two restless stretches (50 minutes) are awake
        assertEquals(50 * 60, phases.getAwakeDuration(), 10 * 60);
        // about an hour of light sleep after turning, and the still hours deep
        assertEquals(hours, phases.getLightDuration(), 20 * 60);
        assertTrue(phases.getDeepDuration() > 4 * hours);
        // The three phases must add up to the whole six hours within 1 s.
        assertEquals(6 * hours, phases.getDeepDuration() + phases.getLightDuration() + phases.getAwakeDuration(), 1);
        // Efficiency is the share of the night not awake, in percent.
        assertEquals(100.0 * (6 * hours - phases.getAwakeDuration()) / (6 * hours), phases.getEfficiency(), 1e-6);
    }

    @Test
    public void aNightUnderHalfAnHourOfPointsIsAllAwake() {
        // These are 29 one-minute points, one short of half an hour.
        SleepTimeDataPoint[] points = new SleepTimeDataPoint[29];
        for (int i = 0; i < points.length; i++) {
            points[i] = new SleepTimeDataPoint(START + i * 60000L, 0.1);
        }
        SleepTimePhases phases = new SleepTimeDataProcessor().countSleepTimePhases(START, START + 29 * 60000L, points);
        assertEquals(29 * 60, phases.getAwakeDuration(), 1e-6);
        // With everything awake, the efficiency is 0.
        assertEquals(0, phases.getEfficiency(), 0);
    }
}
