package com.tellalio.android.argus.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;

/**
 * Helper class used to have reusable methods for hexagons
 *
 */
public class HexagonHelper {
    private static final double SQRT_3 = Math.sqrt(3);

    /**
     * Creates a new vector by subtracting two points.
     * @param outVector the resulting vector
     * @param end end point
     * @param start start point
     */
    private static void vector(PointF outVector, PointF end, PointF start) {
        outVector.x = end.x - start.x;
        outVector.y = end.y - start.y;
    }

    /**
     * Scale vector to a given magnitude.
     * @param outVector out vector that will be scaled
     * @param desiredMagnitude magnitude the vector should have, limited to half of its length
     */
    private static void scaleVectorToMagnitude(PointF outVector, float desiredMagnitude) {
        if (desiredMagnitude == 0) {
            return;
        }
        // Length of the edge vector, used to shrink it without changing direction.
        float vectorMagnitude = (float) Math.sqrt(outVector.x * outVector.x + outVector.y * outVector.y);
        // we limit the magnitude to be less than half of the vector's length
        float magnitude = Math.min(desiredMagnitude, vectorMagnitude / 2);
        // A zero-length edge gives a zero offset instead of dividing by zero.
        float scaleFactor = vectorMagnitude > 0 ? (magnitude / vectorMagnitude) : 0;
        outVector.x *= scaleFactor;
        outVector.y *= scaleFactor;
    }

    /**
     * Builds a closed hexagon path with a vertex at the top and bottom center,
     * optionally with corners rounded by the given radius.
     */
    public static Path buildHexagonPath(float width, float height, float cornersRadius) {
        // Circumradius is half the height, since vertices sit at the top and bottom centre.
        float r = height / 2;

        // Horizontal distance from centre to the side vertices: r·√3/2, e.g. height 100 gives r 50
        // and about 43.3.
        float HorizontalVertexOffset = (float)(r * SQRT_3 / 2);

        PointF pt1_draw = new PointF(width / 2,0);
        // Side vertices sit a quarter of the height above and below the middle, e.g. at 25 and 75
        // for height 100.
        PointF pt2_draw = new PointF(width / 2 + HorizontalVertexOffset, height / 2 - (height / 4));
        PointF pt3_draw = new PointF(width / 2 + HorizontalVertexOffset, height / 2 + (height / 4));
        PointF pt4_draw = new PointF(width / 2, height);
        PointF pt5_draw = new PointF(width / 2 - HorizontalVertexOffset, height / 2 + (height / 4));
        PointF pt6_draw = new PointF(width / 2 - HorizontalVertexOffset, height / 2 - (height / 4));

        PointF vec = new PointF();
        Path hexagonPath = new Path();

        // Each edge is drawn shortened by the scaled vector at both ends, and each corner is
        // bridged with a quadratic curve using the vertex as control point.
        if (cornersRadius > 0) {
            //*****Drawing first edge**********
            vector(vec, pt2_draw, pt1_draw);  //V0: vector from point 1 to point 2
            scaleVectorToMagnitude(vec, cornersRadius);
            //move to LE1 based on V0
            hexagonPath.moveTo(pt1_draw.x + vec.x, pt1_draw.y + vec.y);

            //*****Drawing second edge**********
            hexagonPath.lineTo(pt2_draw.x - vec.x, pt2_draw.y - vec.y);
            vector(vec, pt3_draw, pt2_draw); //V1: vector from point 2 to 3
            scaleVectorToMagnitude(vec, cornersRadius);

            hexagonPath.quadTo(pt2_draw.x, pt2_draw.y, pt2_draw.x + vec.x, pt2_draw.y + vec.y);
            //*****Drawing third edge**********
            hexagonPath.lineTo(pt3_draw.x - vec.x, pt3_draw.y - vec.y);
            vector(vec, pt4_draw, pt3_draw); //V2: vector from point 3 to point 4
            scaleVectorToMagnitude(vec, cornersRadius);

            hexagonPath.quadTo(pt3_draw.x, pt3_draw.y, pt3_draw.x + vec.x, pt3_draw.y + vec.y);

            //*****Drawing 4th edge**********
            hexagonPath.lineTo(pt4_draw.x - vec.x, pt4_draw.y - vec.y);
            vector(vec, pt5_draw, pt4_draw); //V3: vector from point 4 to 5
            scaleVectorToMagnitude(vec, cornersRadius);

            hexagonPath.quadTo(pt4_draw.x, pt4_draw.y, pt4_draw.x + vec.x, pt4_draw.y + vec.y);

            //*****Drawing 5th edge**********
            hexagonPath.lineTo(pt5_draw.x - vec.x, pt5_draw.y - vec.y);
            vector(vec, pt6_draw, pt5_draw); //V4: vector from point 5 to 6

            scaleVectorToMagnitude(vec, cornersRadius);

            hexagonPath.quadTo(pt5_draw.x, pt5_draw.y, pt5_draw.x + vec.x, pt5_draw.y + vec.y);

            //*****Drawing 6th edge**********
            hexagonPath.lineTo(pt6_draw.x - vec.x, pt6_draw.y - vec.y);
            vector(vec, pt1_draw, pt6_draw); //V5: vector from point 6 to 1
            scaleVectorToMagnitude(vec, cornersRadius);

            hexagonPath.quadTo(pt6_draw.x, pt6_draw.y, pt6_draw.x + vec.x, pt6_draw.y + vec.y);
            //move to FS1 based on V5

            hexagonPath.lineTo(pt1_draw.x - vec.x, pt1_draw.y - vec.y);

            // The first edge's vector is recomputed because vec now holds the last edge's, and the
            // final curve must end where the path began.
            vector(vec, pt2_draw, pt1_draw); //V0: vector from point 1 to point 2
            scaleVectorToMagnitude(vec, cornersRadius);

            hexagonPath.quadTo(pt1_draw.x, pt1_draw.y, pt1_draw.x + vec.x, pt1_draw.y + vec.y);
        } else {
            hexagonPath.moveTo(pt1_draw.x, pt1_draw.y);
            hexagonPath.lineTo(pt2_draw.x, pt2_draw.y);
            hexagonPath.lineTo(pt3_draw.x, pt3_draw.y);
            hexagonPath.lineTo(pt4_draw.x, pt4_draw.y);
            hexagonPath.lineTo(pt5_draw.x, pt5_draw.y);
            hexagonPath.lineTo(pt6_draw.x, pt6_draw.y);
        }

        hexagonPath.close();
        return hexagonPath;

    }

    public static Bitmap createHexagonBitmap(Bitmap originalBitmap, float width, float height, float cornersRadius) {
        Bitmap hexagonBitmap = null;
        // Sizes are rounded up so the whole hexagon fits in the pixel bitmap.
        int intWidth = (int)Math.ceil(width);
        int intHeight = (int)Math.ceil(height);

        if (originalBitmap != null) {
            Bitmap scaledBitmap = null;
            // Scaling is skipped when the source already matches, so the original bitmap is never
            // recycled here.
            if ((originalBitmap.getWidth() != intWidth) || (originalBitmap.getHeight() != intHeight)) {
                scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, intWidth, intHeight, true);
            }

            // CLAMP repeats edge pixels if the path reaches past the image.
            BitmapShader bitmapShader = new BitmapShader(
                    scaledBitmap != null ? scaledBitmap : originalBitmap,
                    Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

            Paint hexagonPaint = new Paint();
            hexagonPaint.setAntiAlias(true);
            hexagonPaint.setFilterBitmap(true);
            hexagonPaint.setShader(bitmapShader);

            Path hexagonPath = buildHexagonPath(width, height, cornersRadius);

            hexagonBitmap = Bitmap.createBitmap(intWidth, intHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(hexagonBitmap);
            canvas.drawPath(hexagonPath, hexagonPaint);

            if (scaledBitmap != null) {
                // The scaled copy is no longer needed once drawn into the output bitmap.
                scaledBitmap.recycle();
            }
        }

        // Null when no source bitmap is given.
        return hexagonBitmap;
    }

    private HexagonHelper() {}
}
