/*
 * Picasso transformation that cuts the loaded bitmap into a hexagon of fixed width, height and
 * corner radius, leaving the drawing to HexagonHelper.
 */
package com.tellalio.android.argus.utils.picasso;

import android.graphics.Bitmap;

import com.tellalio.android.argus.utils.HexagonHelper;
import com.squareup.picasso.Transformation;

public class HexagonTransformation implements Transformation {

    private int mHexagonWidth;
    private int mHexagonHeight;
    private int mHexagonCornersRadius;

    public HexagonTransformation(int hexagonWidth, int hexagonHeight, int hexagonCornersRadius) {

        mHexagonWidth = hexagonWidth;
        mHexagonHeight = hexagonHeight;
        mHexagonCornersRadius = hexagonCornersRadius;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap outBitmap = null;

        // A null source yields null rather than throwing.
        if (source != null) {
            outBitmap = HexagonHelper.createHexagonBitmap(source, mHexagonWidth, mHexagonHeight, mHexagonCornersRadius);
            // The source is recycled once the helper has produced its output, as Picasso expects
            // when a transformation returns a new bitmap; the isRecycled check avoids recycling it
            // twice.
            if (!source.isRecycled()) {
                source.recycle();
            }
        }
        return outBitmap;
    }

    @Override
    public String key() {
        // Must contain unique name and parameters of this transformation.
        // Otherwise Picasso can use wrong image from the cache.
        return "hexagon" + ":" + mHexagonWidth + ":" + mHexagonHeight + ":" + mHexagonCornersRadius;
    }
}
