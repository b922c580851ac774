/*
 * Geometry helpers that place points, markers and labels around the progress ring, using Canvas
 * angles measured clockwise from three o'clock with y growing downward.
 */
package com.tellalio.android.argus.view;

import android.graphics.Point;
import android.graphics.RectF;
import android.support.annotation.NonNull;

public class CircleProgressMath {

    /**
     * An angle above (0 degrees mathematical notation).
     */
    static float TWELVE_O_CLOCK = 270;

    /**
     * The radius comes from the rect width only. Example: for a 200px square at the origin, alpha
     * 0 gives (200, 100) and alpha 90 gives (100, 200), below the center.
     */
    static Point onCircumference(RectF circle, double alpha) {

        double radius = circle.width()/2;
        double toRadians = toRadians(alpha);
        double xOffset = radius * Math.cos(toRadians);
        double yOffset = radius * Math.sin(toRadians);
        double x = xOffset + circle.centerX();
        double y = yOffset + circle.centerY();

        return new Point(round(x), round(y));
    }

    /**
     * Rounds a given double.
     *
     * @param doubleValue The (double) value to round.
     * @return The value rounded.
     */
    private static int round(double doubleValue) {
        // Math.round on a double returns a long, which intValue narrows to an int.
        return Long.valueOf(Math.round(doubleValue)).intValue();
    }

    /**
     * Creates a rect given a center point and a diameter
     */
    static RectF squareOfSize(Point center, float size) {

        float halfSize = size / 2;

        float x = center.x - halfSize;
        float y = center.y - halfSize;
        float right = center.x + halfSize;
        float bottom = center.y + halfSize;

        return new RectF(x, y, right, bottom);
    }

    /**
     * Turns an angle measured clockwise from twelve o'clock into Canvas terms: 0 becomes 270 and
     * 90 becomes 0.
     */
    static float normalizeAngle(float angle) {
        return (TWELVE_O_CLOCK + angle) % 360;
    }

    static double getDiagonal(int labelTextWidth, int labelTextHeight) {
        return Math.sqrt(Math.pow(labelTextWidth, 2) + Math.pow(labelTextHeight, 2));
    }

    private static double toRadians(double angle) {
        return angle * Math.PI / 180.0;
    }

    @NonNull
    static Point calculateLabelLocation(int circleLeftEdge,
                                        int circleDiameter,
                                        int angularLocation,
                                        int labelTextHeight,
                                        int labelTextWidth) {

        // The margin is half the label's diagonal plus 25 percent: a 40×30 label has a diagonal of
        // 50, so the margin is 31.
        final double diagonal = getDiagonal(labelTextWidth, labelTextHeight) / 2;
        final int margin = (int)(diagonal * 1.25);

        // The area grows by the margin on the left, right and bottom but not above, and
        // onCircumference takes its radius from the width, so labels follow a circle of radius
        // diameter/2 + margin.
        int top = (int)(0);
        int left = (int)(circleLeftEdge - margin);
        int bottom =(int)(top + circleDiameter + margin);
        int right = (int)(circleLeftEdge + circleDiameter + margin);

        RectF wholeAreaWithSpaceForLabels = new RectF(left, top, right, bottom);
        float normalizedAngle = normalizeAngle(angularLocation);

        Point polarLocation = onCircumference(wholeAreaWithSpaceForLabels, normalizedAngle);

        int offsetToCenterLabels = labelTextWidth/2;
        int leftTextPadding = 15;
        int rightTextPadding = -15;
        int x = polarLocation.x - offsetToCenterLabels;

        int axis = circleLeftEdge + circleDiameter/2;
        // After being centered horizontally on the point, labels right of the vertical center axis
        // move 15px right and the others move 15px left.
        x+= x > axis? leftTextPadding : rightTextPadding;

        int bottomTextPadding = (int) (labelTextHeight / 2.25);
        // y is scaled to 90 percent and then raised by the label height / 2.25, which is 13px for
        // a 30px label.
        int y = polarLocation.y * 9 / 10 - bottomTextPadding;

        Point labelDrawingPosition = new Point(x, y);

        return labelDrawingPosition;
    }


}
