package com.tellalio.android.instantheartrate.dsp;

import com.tellalio.android.instantheartrate.jni.HRInterface;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Real-time beat detector for the camera PPG signal that HeartBeat feeds in (DC-blocked and
 * smoothed, one value per frame). The signal swings around zero; a beat is a rise from below to
 * above a hysteresis band (a fraction of the mean absolute level of the last two seconds), timed
 * where the rising edge crosses zero (interpolated between frames), and its peak is the highest
 * sample before the signal falls below the band again. A beat that comes sooner than 300 ms, or
 * than 60% of the recent intervals, after the last one is a second crest of the same beat. The
 * time between two beats is an RR interval when it is at most 2000 ms (30 bpm); it is validated
 * when it is within 20% of the median of the recent RR intervals. Validated intervals add up to the time of
 * stable signal, which is reported in milliseconds with every beat; two unsteady intervals in a row,
 * or no beat for over two seconds, start that count again from zero.
 */
public class HRProcessorRealTime implements HRProcessorI {

    private static final int MIN_RR_MS = 300;
    private static final int MAX_RR_MS = 2000;
    private static final double RR_TOLERANCE = 0.2;
    private static final double EARLY_BEAT = 0.6;
    private static final int RR_HISTORY = 5;
    private static final int BPM_HISTORY = 8;
    private static final long LEVEL_WINDOW_MS = 2000;
    private static final double HYSTERESIS = 0.3;
    private static final long DISPLAY_WINDOW_MS = 15000;
    /**
     * The limit is 1800 samples, which is one minute at 30 per second. The oldest samples go
     * first.
     */
    private static final int MAX_KEPT_SAMPLES = 60 * 30;
    private static final int MAX_KEPT_EVENTS = 600;

    private HRListener hrListener;

    private final LinkedList<Sample> samples = new LinkedList<>();
    private final LinkedList<Sample> zeroCross = new LinkedList<>();
    private final LinkedList<Sample> peaks = new LinkedList<>();
    private final LinkedList<Sample> peaksGood = new LinkedList<>();
    private final LinkedList<Sample> rr = new LinkedList<>();
    private final LinkedList<Sample> bpm = new LinkedList<>();

    /**
     * This holds the last two seconds of samples, and levelSum is the sum of their absolute
     * values, so the mean level costs constant time per sample.
     */
    private final ArrayDeque<Sample> levelWindow = new ArrayDeque<>();
    private double levelSum;

    private boolean armed;
    private Sample previousSample;
    private long risingEdgeTime;
    private Sample cycleMax;
    private Sample lastBeat;
    private final ArrayDeque<Integer> recentRR = new ArrayDeque<>();
    private final ArrayDeque<Integer> recentValidatedRR = new ArrayDeque<>();
    private long stableMs;
    private boolean lastWasUnsteady;
    private int beatCount;

    public HRProcessorRealTime() {
        reset();
    }

    @Override
    public void setHrListener(HRListener l) {
        hrListener = l;
    }

    /**
     * Forgets the signal and every result, as at the start of a new measurement.
     */
    public synchronized void reset() {
        samples.clear();
        zeroCross.clear();
        peaks.clear();
        peaksGood.clear();
        rr.clear();
        bpm.clear();
        levelWindow.clear();
        levelSum = 0;
        armed = false;
        previousSample = null;
        risingEdgeTime = 0;
        cycleMax = null;
        lastBeat = null;
        recentRR.clear();
        recentValidatedRR.clear();
        stableMs = 0;
        lastWasUnsteady = false;
        beatPeakPending = false;
        beatCount = 0;
    }

    /**
     * Adds one filtered frame value taken at timeMs.
     */
    public synchronized void addSample(long timeMs, int value) {
        Sample s = sample(timeMs, value);
        keep(samples, s, MAX_KEPT_SAMPLES);

        levelWindow.addLast(s);
        levelSum += Math.abs(s.v);
        // The newest sample is never older than 2000 ms, so the window is never empty when the
        // band is computed.
        while (timeMs - levelWindow.getFirst().t > LEVEL_WINDOW_MS) {
            levelSum -= Math.abs(levelWindow.removeFirst().v);
        }
        // For example, a mean absolute level of 100 gives a band of 30. The signal must then fall
        // below -30 to arm and rise above +30 to count.
        double band = HYSTERESIS * levelSum / levelWindow.size();

        // This is checked before the sample is used. After more than 2000 ms without a beat, the
        // next beat starts a new series with no interval.
        if (lastBeat != null && timeMs - lastBeat.t > MAX_RR_MS) {
            signalLost();
        }

        // While in a cycle, the highest sample is tracked. Falling below -band ends the cycle,
        // records its peak and re-arms.
        if (cycleMax != null) {
            if (s.v > cycleMax.v) {
                cycleMax = s;
            } else if (s.v < -band) {
                Sample peak = cycleMax;
                cycleMax = null;
                armed = true;
                onPeak(peak);
            }
        } else if (s.v < -band) {
            armed = true;
        } else if (armed) {
            // The denominator is always positive here. For example, -20 at 1000 ms and 40 at 1033
            // ms give 1000 + round(33 * 20 / 60) = 1011 ms.
            if (previousSample != null && previousSample.v < 0 && s.v >= 0) {
                risingEdgeTime = previousSample.t
                        + Math.round((s.t - previousSample.t) * -previousSample.v / (s.v - previousSample.v));
            }
            // Arming needs a sample below -band, so the crossing from below zero is always seen
            // before +band is passed. That means risingEdgeTime belongs to this rise.
            if (s.v > band) {
                armed = false;
                // The crossing is kept even when onBeat drops it as an early crest.
                keep(zeroCross, sample(risingEdgeTime, 0), MAX_KEPT_EVENTS);
                cycleMax = s;
                onBeat(risingEdgeTime);
            }
        }
        previousSample = s;
    }

    private void signalLost() {
        lastBeat = null;
        recentRR.clear();
        recentValidatedRR.clear();
        stableMs = 0;
        lastWasUnsteady = false;
    }

    private void onPeak(Sample peak) {
        keep(peaks, peak, MAX_KEPT_EVENTS);
        // Only the peak of a cycle whose rise was accepted as a beat is a good peak.
        if (beatPeakPending) {
            beatPeakPending = false;
            keep(peaksGood, peak, MAX_KEPT_EVENTS);
        }
    }

    private boolean beatPeakPending;

    private void onBeat(long time) {
        if (lastBeat != null) {
            // For example, a median of 1000 ms drops rises within 600 ms of the last beat.
            double earliest = MIN_RR_MS;
            if (recentRR.size() >= 2) {
                earliest = Math.max(earliest, EARLY_BEAT * median(recentRR));
            }
            if (time - lastBeat.t < earliest) {
                // A second crest inside one beat (a notch or noise): not a beat of its own.
                return;
            }
        }
        beatPeakPending = true;
        beatCount++;
        Sample previous = lastBeat;
        lastBeat = sample(time, 0);

        if (previous != null) {
            // The interval is always 300..2000 ms. Shorter is dropped above, and longer clears
            // lastBeat in signalLost first.
            int interval = (int) (time - previous.t);
            keep(rr, sample(time, interval), MAX_KEPT_EVENTS);
            if (hrListener != null) {
                hrListener.onValidRR(time, interval);
            }
            boolean validated = false;
            // The first two intervals of a series cannot be validated; they only seed the median.
            if (recentRR.size() >= 2) {
                double median = median(recentRR);
                // For example, a median of 800 ms validates 640..960 ms.
                validated = Math.abs(interval - median) <= RR_TOLERANCE * median;
            }
            // The interval is pushed after it is judged, so it is compared only with earlier
            // intervals.
            push(recentRR, interval, RR_HISTORY);
            if (validated) {
                push(recentValidatedRR, interval, BPM_HISTORY);
                stableMs += interval;
                lastWasUnsteady = false;
                if (hrListener != null) {
                    hrListener.onValidatedRR(time, interval);
                }
            } else {
                // One unsteady interval is tolerated. A second in a row clears the stable time and
                // the validated history.
                if (lastWasUnsteady) {
                    stableMs = 0;
                    recentValidatedRR.clear();
                }
                lastWasUnsteady = true;
            }
        }

        int currentBpm = 0;
        if (!recentValidatedRR.isEmpty()) {
            // For example, a median of 750 ms gives 80 bpm. Until the first interval of a series
            // the value is 0, which is reported but not stored.
            currentBpm = (int) Math.round(60000.0 / median(recentValidatedRR));
        } else if (!recentRR.isEmpty()) {
            currentBpm = (int) Math.round(60000.0 / median(recentRR));
        }
        if (currentBpm > 0) {
            keep(bpm, sample(time, currentBpm), MAX_KEPT_EVENTS);
        }
        if (hrListener != null) {
            // This runs inside the lock, on the thread that called addSample.
            hrListener.onHRUpdate(currentBpm, (int) stableMs, beatCount);
        }
    }

    /**
     * The last 15 seconds of the signal, shaped for drawing by the native display filter (baseline
     * removed, smoothed, scaled into -1..1).
     */
    public synchronized List<Double> waveformForDisplay() {
        List<Double> rv = new ArrayList<>();
        if (samples.isEmpty()) {
            return rv;
        }
        long from = samples.getLast().t - DISPLAY_WINDOW_MS;
        List<Double> values = new ArrayList<>();
        for (Sample s : samples) {
            if (s.t >= from) {
                values.add(s.v);
            }
        }
        double[] data = new double[values.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = values.get(i);
        }
        for (double d : new HRInterface().filterForDisplay(data)) {
            rv.add(d);
        }
        return rv;
    }

    @Override
    public synchronized Sample[] getBpm() {
        return bpm.toArray(new Sample[0]);
    }

    @Override
    public synchronized Sample[] getPeaksGood() {
        return peaksGood.toArray(new Sample[0]);
    }

    @Override
    public synchronized Sample[] getPeaks() {
        return peaks.toArray(new Sample[0]);
    }

    @Override
    public synchronized Sample[] getSamples() {
        return samples.toArray(new Sample[0]);
    }

    @Override
    public synchronized Sample[] getZeroCross() {
        return zeroCross.toArray(new Sample[0]);
    }

    @Override
    public synchronized Sample[] getRR() {
        return rr.toArray(new Sample[0]);
    }

    private Sample[] loaded = new Sample[0];

    /**
     * Runs the samples given to loadSamples through the detector from a fresh start.
     */
    @Override
    public synchronized void processAll() {
        Sample[] data = loaded;
        // reset leaves loaded alone, so the same data can be replayed again. Listener calls fire
        // again for every beat.
        reset();
        for (Sample s : data) {
            // Fractional sample values are cut to whole numbers.
            addSample(s.t, (int) s.v);
        }
    }

    @Override
    public synchronized void loadSamples(Sample[] data) {
        // The array is copied, so later changes to the caller's array do not affect a replay.
        loaded = data != null ? Arrays.copyOf(data, data.length) : new Sample[0];
    }

    private static Sample sample(long t, double v) {
        Sample s = new Sample();
        s.t = t;
        s.v = v;
        return s;
    }

    private static void keep(LinkedList<Sample> list, Sample s, int max) {
        list.addLast(s);
        if (list.size() > max) {
            list.removeFirst();
        }
    }

    private static void push(ArrayDeque<Integer> deque, int value, int max) {
        deque.addLast(value);
        if (deque.size() > max) {
            deque.removeFirst();
        }
    }

    private static double median(ArrayDeque<Integer> values) {
        int[] sorted = new int[values.size()];
        Iterator<Integer> it = values.iterator();
        for (int i = 0; i < sorted.length; i++) {
            sorted[i] = it.next();
        }
        Arrays.sort(sorted);
        int n = sorted.length;
        // Callers pass only non-empty deques. With an even count the middle two are averaged, so
        // 800, 820, 900, 1000 give 860.
        return n % 2 == 1 ? sorted[n / 2] : (sorted[n / 2 - 1] + sorted[n / 2]) / 2.0;
    }
}
