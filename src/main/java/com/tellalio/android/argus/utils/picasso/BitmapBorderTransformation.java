/*
 * Picasso transformation that fills the whole output with the border colour and then draws the
 * source, filtered and scaled down, into the inner rectangle, so the result keeps the source's
 * dimensions. The key joins width and colour so that each variant is cached on its own.
 */
package com.tellalio.android.argus.utils.picasso;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.squareup.picasso.Transformation;

/**
 * Frames the image with a border of the given width (pixels) and colour, keeping its size: the
 * picture is drawn inside the border.
 */
public class BitmapBorderTransformation implements Transformation {

    private final int mBorderWidth;
    private final int mColor;

    public BitmapBorderTransformation(int borderWidth, int color) {
        mBorderWidth = borderWidth;
        mColor = color;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // Returns the source untouched when there is no border or when the border would leave no
        // inner area, e.g. a 10 px border on a 20 px wide image.
        if (mBorderWidth <= 0 || source.getWidth() <= 2 * mBorderWidth || source.getHeight() <= 2 * mBorderWidth) {
            return source;
        }
        final Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
        final Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), config);
        final Canvas canvas = new Canvas(result);
        canvas.drawColor(mColor);
        canvas.drawBitmap(source, null, new Rect(mBorderWidth, mBorderWidth,
                source.getWidth() - mBorderWidth, source.getHeight() - mBorderWidth), new Paint(Paint.FILTER_BITMAP_FLAG));
        // Picasso expects a transformation that returns a new bitmap to recycle the source.
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        return "border(" + mBorderWidth + "," + mColor + ")";
    }
}
