package com.tellalio.android.argus.view;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.calories.fragment.CircleProgressSegment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import junit.framework.Assert;

/**
 * * Layouts N angular intervals on a circumference by only keeping relative
 * positioning.
 * <p>
 * There are two spaces described
 * <p>
 * Mathematical coordinates clockwise (MC-cw)
 * ---------------------------------------------------------------------------
 * 90
 * 135                 45
 * [0, 135]                       [0, 90]               [0, 45]
 * ---------------------------------------------------------------------------
 * 180                  O    0
 * [180, 180][180, 0]
 * ---------------------------------------------------------------------------
 * 225                 315-270
 * [180, 225]                    [0, 270]               [0, 315]
 * ---------------------------------------------------------------------------
 * <p>
 * and
 * <p>
 * Screen coordinates counter-clock (SC-ccw)
 * ---------------------------------------------------------------------------
 * 270
 * 225                 315
 * [0, 225]                       [0, 270]               [0, 315]
 * ---------------------------------------------------------------------------
 * 180                   O    0
 * [180, 180][180, 0]
 * ---------------------------------------------------------------------------
 * 135                45-90
 * [0, 135]                       [0, 90]               [0, 45]
 * ---------------------------------------------------------------------------
 * <p>
 * Keep in mind that in MC-cw if we are in screen coordinates we are talking
 * about SC-ccw orientation.I.e. 315 degrees in mathematical coordinates is the
 * same as 45 is screen coordinates.This means that to move around on MC-cw one
 * has to:
 * <p>
 * -Reduce degrees to move clockwise -Increase degrees to move counter clockwise
 * <p>
 * and on SC-ccw do the opposite.
 *
 * @note At crossing points (0, 90, 180, 270, ...) objects will jump from end to
 * start.This is done to enable labels spread around them to never
 * exit from it.
 */
public final class CircleProgressLabelsSpreader {

    private static final int DEFAULT_MINIMUM_ANGULAR_DISTANCE = 30;

    private int mMinimumDistance = 0;

    private int mMinimumAcceptedAngle = 0,
            mMaximumAcceptedAngle = 360;

    /**
     * Creates a new instance of {@link CircleProgressLabelsSpreader}.
     *
     * @param minimumDistance The minimum angular distance that can be kept from
     *                        two adjacent objects.
     * @see #CircleProgressLabelsSpreader(int, int, int)
     */
    public CircleProgressLabelsSpreader(int minimumDistance) {
        // junit Assert throws an AssertionFailedError at runtime, so a negative distance fails
        // construction.
        Assert.assertTrue("minimumDistance can't be a negative number", minimumDistance >= 0);

        this.mMinimumDistance = minimumDistance;
    }

    public static List<CircleProgressSegment> convertSegments(int minimumAcceptedAngle,
                                                              int maximumAcceptedAngle,
                                                              List<CircleProgressSegment> oldSegments) {

        // With zero or one segment the default of 30 is kept. Otherwise the spacing is capped so
        // that n-1 gaps fit the covered range; for example, 0 to 360 with 25 segments gives
        // min(360/24, 30) = 15.
        int distance = DEFAULT_MINIMUM_ANGULAR_DISTANCE;
        if (oldSegments.size() > 1) {
            int coveredAngle = maximumAcceptedAngle - minimumAcceptedAngle;
            int numberOfDistances = oldSegments.size() - 1;
            int largestRealisticPossibleDistance = coveredAngle / numberOfDistances;
            distance = Math.min(largestRealisticPossibleDistance, DEFAULT_MINIMUM_ANGULAR_DISTANCE);
        }

        CircleProgressLabelsSpreader spreader = new CircleProgressLabelsSpreader(distance,
                minimumAcceptedAngle,
                maximumAcceptedAngle);
        List<Integer> inputAngles = new ArrayList<>();
        for (CircleProgressSegment segment : oldSegments) {
            inputAngles.add(segment.angle);
        }

        List<Angles> outcome = spreader.spreadKeepingDistance(inputAngles);

        List<Integer> order = new ArrayList<>();
        for (int k = 0; k < oldSegments.size(); k++) {
            order.add(k);
        }
        Collections.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return Integer.valueOf(oldSegments.get(a).angle).compareTo(oldSegments.get(b).angle);
            }
        });

        List<CircleProgressSegment> newSegments = new ArrayList<>(oldSegments);
        int i = 0;
        for (Integer index : order) {
            CircleProgressSegment segment = oldSegments.get(index);
            int currentAngle = segment.angle;
            // The outcome is in sorted order, so the segments are visited in angle order and
            // each result is stored back at its input position.
            int inputAngle = outcome.get(i).oldAngle;
            Assert.assertEquals(currentAngle, inputAngle);
            int newAngle = outcome.get(i).newAngle;
            CircleProgressSegment newSegment = segment.withAngle(newAngle);
            newSegments.set(index, newSegment);
            i++;
        }

        return newSegments;
    }

    /***
     * Creates a new instance of {@link CircleProgressLabelsSpreader}.
     *
     * @param minimumDistance The minimum angular distance that can be kept from
     *                        two adjacent objects.
     * @param acceptedStart   The minimum accepted degree for the first item(usually 0)
     * @param acceptedEnd     The maximum accepted degree for the last item (usually 360).
     * @note In case you want to lay labels out in certain other intervals that
     * 180/ -180 degrees interval, you are going to have to apply a
     * translation on input points before processing with the spreader and
     * complementary operation on its output.
     */
    public CircleProgressLabelsSpreader(int minimumDistance,
                                        int acceptedStart,
                                        int acceptedEnd) {
        this(minimumDistance);

        Assert.assertFalse("minimumAcceptedAngle can't be greater than maximumAcceptedAngle",
                acceptedStart > acceptedEnd);
        Assert.assertFalse("minimumAcceptedAngle cannot exceed 360 degrees",
                acceptedStart > 360);
        Assert.assertFalse("maximumAcceptedAngle cannot exceed 360 degrees",
                acceptedEnd > 360);

        mMinimumAcceptedAngle = acceptedStart;
        mMaximumAcceptedAngle = acceptedEnd;
    }

    /**
     * Moves object in a way that they stay between the minimum distance from
     * each other and still they take to a point which is "as close as possible"
     * to their input locations.
     *
     * @param angles The input positions(in degrees).
     * @note There are improvements to be made to insure
     * "minimality"(check code for details).
     */
    @NonNull
    public List<Angles> spreadKeepingDistance(@NonNull List<Integer> angles) {
        Assert.assertNotNull("angles can't be null", angles);

        List<Integer> sortedAngles = new ArrayList<>(angles);
        Collections.sort(sortedAngles);

        // Sorting comes first because the boundary pushes stop at the first in-range element from
        // each end.
        List<Integer> sortedAnglesOutOfForbiddenZone = pushOutOfForbiddenZone(sortedAngles);

        Distances distances = new Distances(sortedAnglesOutOfForbiddenZone);

        // Distances re-sorts its argument in place, but that list is already sorted.
        List<Integer> improvedAngles = distances.improve().applyOn(sortedAnglesOutOfForbiddenZone);

        List<Angles> anglesPairs = new ArrayList<>();

        int i = 0;
        // Output pairs follow sorted order, not the caller's order.
        for (Integer input : sortedAngles) {
            Integer output = improvedAngles.get(i);
            anglesPairs.add(new Angles(input, output));
            i++;
        }

        return anglesPairs;
    }

    private List<Integer> pushOutOfForbiddenZone(List<Integer> sortedAngles) {

        // All that are <= minimumAccepted -> push clockwise to that threshold
        List<Integer> anglesClockwise = pushOutOfForbiddenZone(sortedAngles, mMinimumAcceptedAngle, true);

        // And all that are >= maximumAccepted -> push counter clockwise to that threshold
        List<Integer> anglesClockwiseAndCounterClockwise = pushOutOfForbiddenZone(anglesClockwise, mMaximumAcceptedAngle, false);

        return anglesClockwiseAndCounterClockwise;
    }

    /**
     * Pushes the elements from a sorted list, out of range in the direction specified
     * until the boundary is hit.
     *
     * @param angles                  The list.
     * @param anglesBoundary          The boundary.
     * @param pushingForwardThreshold Whether should push forward or backwards.
     */
    private List<Integer> pushOutOfForbiddenZone(List<Integer> angles, int anglesBoundary, boolean pushingForwardThreshold) {
        List<Integer> mutateAngles = new ArrayList<>(angles);

        if (mutateAngles.isEmpty()) {
            return mutateAngles;
        }

        int start = pushingForwardThreshold ? 0 : angles.size() - 1;
        int end = pushingForwardThreshold ? angles.size() - 1 : 0;
        int increment = pushingForwardThreshold ? 1 : -1;

        // Walks inward from one end and stops at the first angle within bounds. Earlier angles
        // equal to or beyond the boundary are clamped onto it.
        for (int i = start; i != end + increment; i += increment) {
            // Elements that need to be pushed, are the ones that are either <= the minimum accepted
            // in a clockwise movement or >= the maximum accepted in a counter clockwise movement.
            Integer angle = angles.get(i);

            boolean isOutOfBoundary = pushingForwardThreshold ?
                    angle <= anglesBoundary :
                    angle >= anglesBoundary;

            if (!isOutOfBoundary) {
                break;
            }

            mutateAngles.set(i, anglesBoundary);
        }

        return mutateAngles;
    }

    /**
     * Keeps the distances between an array of objects. Used represent angles on
     * a cycle ordered in clock-wise direction on mathematical coordinates and
     * counter clock-wise in screen coordinates though don't care about thereby.
     *
     * @see com.tellalio.android.argus.view.CircleProgressLabelsSpreader
     */
    private class Distances {

        private final List<Integer> distances = new ArrayList<>();

        /**
         * Initializes the object by building distances from inputAngles
         * (sorted in place first).
         *
         * @param inputAngles Input angles to compute distances from.
         */
        private Distances(List<Integer> inputAngles) {
            this();

            // This sort mutates the caller's list.
            Collections.sort(inputAngles);

            int previousAngle;
            for (int i = 0; i < inputAngles.size(); i++) {
                int currentAngle = inputAngles.get(i);

                // The first distance is measured from 0, so it is the first angle itself; applyOn
                // rebuilds angles by a running sum from 0.
                previousAngle = 0;
                if (i > 0) {
                    previousAngle = inputAngles.get(i - 1);
                }

                distances.add(currentAngle - previousAngle);
            }
        }

        /**
         * Keeps the minimum distances required but compensates by trying to
         * minimize total distance on the circle. This is achieved by (a) first
         * augmenting all distances smaller than the minimum to minimum and then
         * (b) shrinking larger distances by a factor that keeps them minimum.
         *
         * @note The complexity of this method is linear but has a flaw: At step
         * (b) it always recommends a solution that is proportionally
         * better( taking into consideration the distance to the minimum
         * value). E.g. If it still has to shrink to an equal amount ten
         * with an element which is 5 above its threshold and
         * another one which is, for example, 10 above its threshold then
         * it will try and get the element above the lower threshold as
         * near as possible to its threshold and take the rest of the
         * savings from the other one. However two backward iterations of
         * the algorithm would make things better. This could be achieved
         * by first this algorithm and then reverting the list and running
         * the same thing again.
         */
        Distances improve() {

            Distances improvedDistances = this;

            if (distances.isEmpty()) {
                return this;
            }

            // Augment the distances for all first angles so they won't be smaller
            // than the minimum.
            improvedDistances = improvedDistances.enforceMinimums();

            // Shrink the distances of the larger ones to obtain the effect of
            // moving closer to other objects. Also take it easy and don't shrink
            // bellow the minimum.
            int sum = improvedDistances.sum();

            // The excess is taken over the maximum accepted angle. For example, gaps summing to
            // 400 with a maximum of 360 require 40 to be cut.
            int total = sum - mMaximumAcceptedAngle;
            if (total <= 0) {
                return improvedDistances;
            }

            improvedDistances = improvedDistances.shrankBy(total);

            return improvedDistances;
        }

        /**
         * Makes sure all distances are larger than the values that are imposed
         * as a minimum.
         */
        private Distances enforceMinimums() {
            Distances improvedDistances = new Distances();

            for (int i = 0; i < distances.size(); i++) {
                int distance = distances.get(i);

                int minimum = getMinimumFor(i);
                int largerDistance = Math.max(distance, minimum);

                improvedDistances.distances.add(largerDistance);
            }

            return improvedDistances;
        }

        /**
         * Shrinks all distances by the value passed.
         *
         * @note Each distance is cut in proportion to how far it lies above
         * its minimum.
         */
        private Distances shrankBy(int total) {
            List<Integer> diffsFromAccepted = new ArrayList<>();
            int totalDiffsFromAccepted = 0;
            int i = 0;

            for (Integer distance : distances) {

                int minimum = getMinimumFor(i++);
                int diffFromAccepted = distance - minimum;

                diffsFromAccepted.add(diffFromAccepted);

                totalDiffsFromAccepted += diffFromAccepted;
            }

            List<Double> cuts = new ArrayList<>();

            // The bigger the difference to the minimum, the bigger the share
            // of the total the element loses.
            for (Integer diffFromAccepted : diffsFromAccepted) {
                // If every distance already sits at its minimum, totalDiffsFromAccepted is 0 and
                // the cut becomes NaN; casting NaN to int then gives 0 at line 577.
                double cut = total * (diffFromAccepted / (double) totalDiffsFromAccepted);

                cuts.add(cut);
            }

            Distances shrankDistances = new Distances();

            // Cut and create shrinked distances.
            i = 0;
            for (Double cut : cuts) {

                double newAngle = distances.get(i) - cut;
                // The int cast truncates toward zero, so the result can sum slightly above the
                // maximum.
                shrankDistances.distances.add((int) newAngle);

                i++;
            }

            return shrankDistances;
        }

        /**
         * Gets the threshold for the passed index.
         *
         * @return The threshold.
         */
        private int getMinimumFor(int index) {
            // Index 0 holds the absolute first angle, so its floor is the start bound rather than
            // the spacing.
            return index == 0 ? mMinimumAcceptedAngle : mMinimumDistance;
        }

        private Integer sum() {
            int sum = 0;

            for (Integer distance : this.distances) {
                sum += distance;
            }

            return sum;
        }

        /**
         * Computes and returns angles for the objects based on a starting point
         * and a mapping of distances.
         *
         * @param startingPoint The starting point to apply the distances on.
         * @return The list of final angles.
         */
        List<Integer> applyOn(List<Integer> startingPoint) {

            List<Integer> finalAngles = new ArrayList<>();

            // With fewer than two angles, the clamped inputs are returned unchanged and no
            // improvement is applied.
            if (startingPoint.size() < 2) {
                finalAngles.addAll(startingPoint);

                return finalAngles;
            }

            Integer startAngle = 0;
            Integer realAngle;

            for (Integer distance : distances) {
                realAngle = startAngle + distance;
                finalAngles.add(realAngle);
                startAngle = realAngle;
            }

            return finalAngles;
        }

        private Distances() {
            // Hide... constructor.
        }
    }

    public static class Angles {

        public final int oldAngle;
        public final int newAngle;

        public Angles(int inputAngle, int outputAngle) {
            this.oldAngle = inputAngle;
            this.newAngle = outputAngle;
        }

        @Override
        public String toString() {
            return "" + oldAngle + " -> " + newAngle;
        }
    }
}
