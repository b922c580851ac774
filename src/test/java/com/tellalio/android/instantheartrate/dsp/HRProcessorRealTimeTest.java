package com.tellalio.android.instantheartrate.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Beat detection on a camera-like signal: the luma sum of a fingertip frame with a pulse in it,
 * run through the app's own filter chain (HrpFilter) as HeartBeat does.
 */
@RunWith(RobolectricTestRunner.class)
// One sandbox (same instrumented packages) for every test that reaches the native sleep-algorithm
// library: a JVM links a native library to one class loader only. The instrumented packages run on
// Robolectric's clock (System.currentTimeMillis/nanoTime), so that a night or a measurement passes
// in seconds.
@Config(instrumentedPackages = {"com.tellalio.android.instantheartrate.dsp", "com.tellalio.android.sleeptime.service"})
public class HRProcessorRealTimeTest {

    private static final int FPS = 30;

    private int lastBpm;
    private int maxStableMs;

    // pulse is the luma swing of a beat, noise the standard deviation of the added luma noise, and
    // seed makes each run repeatable.
    private HRProcessorRealTime feed(double bpm, double pulse, double noise, int seconds, long seed) {
        HRProcessorRealTime processor = new HRProcessorRealTime();
        processor.setHrListener(new HRListener() {
            @Override
            public void onValidRR(long timestamp, int rr) {
            }

            @Override
            public void onValidatedRR(long timestamp, int rr) {
            }

            @Override
            public void onHRUpdate(int beatsPerMinute, int stableMs, int beatCount) {
                lastBpm = beatsPerMinute;
                maxStableMs = Math.max(maxStableMs, stableMs);
            }
        });
        Random random = new Random(seed);
        for (int i = 0; i < FPS * seconds; i++) {
            // Timestamps start at 5,000,000 ms and use integer division: frame 1 is at 33 ms,
            // frame 3 at 100 ms.
            long t = 5_000_000L + i * 1000L / FPS;
            double phase = t / 1000.0 * bpm / 60.0;
            phase -= Math.floor(phase);
            double shape = phase < 0.15 ? phase / 0.15 : Math.exp(-(phase - 0.15) * 4);
            double luma = 180 + pulse * shape + noise * random.nextGaussian();
            // The luma is scaled to thousandths and negated: 180.5 becomes -180500, and a darker
            // frame gives a larger sample.
            int value = -(int) Math.round(luma * 1000);
            // The DC filter runs first and the low-pass second, in that order.
            processor.addSample(t, (int) HrpFilter.hrp_filter(HrpFilter._lpFilter, HrpFilter.hrp_filter(HrpFilter._dcFilter, value)));
        }
        return processor;
    }

    @Test
    public void steadyPulseGivesItsRateAndFifteenSecondsOfStableSignal() {
        HRProcessorRealTime processor = feed(72, 2, 0.3, 25, 1);

        assertEquals(72, lastBpm, 2);
        assertTrue("stable ms " + maxStableMs, maxStableMs >= 15000);
        Sample[] rr = processor.getRR();
        assertTrue(rr.length >= 20);
        double sum = 0;
        for (int i = rr.length - 10; i < rr.length; i++) {
            sum += rr[i].v;
        }
        // 60000 / 72 = 833.3 ms between beats; the mean of the last ten intervals must be within
        // 15 ms of it.
        assertEquals(833, sum / 10, 15);
        // The last entry of the bpm series is the value last reported to the listener.
        assertEquals(processor.getBpm()[processor.getBpm().length - 1].v, lastBpm, 0);
    }

    @Test
    public void noiseWithoutPulseNeverReachesAReading() {
        feed(72, 0, 1, 25, 3);
        // the screen shows a reading from 5 s of stable signal on
        assertTrue("stable ms " + maxStableMs, maxStableMs < 5000);
    }

    @Test
    public void aGapInTheSignalStartsTheStableTimeAgain() {
        HRProcessorRealTime processor = new HRProcessorRealTime();
        // This is a one-element array, so the anonymous listener can write to it.
        final int[] stable = new int[1];
        processor.setHrListener(new HRListener() {
            public void onValidRR(long timestamp, int rr) {
            }

            public void onValidatedRR(long timestamp, int rr) {
            }

            public void onHRUpdate(int bpm, int stableMs, int n) {
                stable[0] = stableMs;
            }
        });
        // a clean square-ish pulse at 60 bpm for 10 s, 3 s of flat signal, then 3 beats again
        long t = 0;
        // t steps by 33 ms, not 33.3, so the 480 samples span 15.84 s; at that pace the sine is
        // about 60 bpm.
        for (int i = 0; i < 16 * FPS; i++, t += 1000 / FPS) {
            boolean flat = i >= 10 * FPS && i < 13 * FPS;
            double v = flat ? 0 : Math.sin(2 * Math.PI * t / 1000.0) * 1000;
            processor.addSample(t, (int) v);
            // The last sample before the flat stretch is at i = 299.
            if (i == 10 * FPS - 1) {
                assertTrue("before the gap " + stable[0], stable[0] >= 5000);
            }
        }
        // Only about 3 s of beats follow the gap, so the stable time must have restarted and
        // stayed at 2 s or less.
        assertTrue("after the gap " + stable[0], stable[0] <= 2000);
    }

    @Test
    public void displayWaveformIsTheLastFifteenSecondsScaledIntoMinusOneToOne() {
        // 20 s of samples is more than the 15 s the display window holds.
        HRProcessorRealTime processor = feed(72, 2, 0.3, 20, 4);
        List<Double> wave = processor.waveformForDisplay();
        // 15 s at 30 fps is 451 samples counting both ends; one more or one fewer is accepted.
        assertEquals(15 * FPS + 1, wave.size(), 1);
        double max = 0;
        for (double d : wave) {
            max = Math.max(max, Math.abs(d));
        }
        // The largest magnitude is exactly 1, so the wave is scaled by its own peak.
        assertEquals(1.0, max, 1e-9);
    }
}
