/*
 * Draws a translucent dark overlay across the whole bitmap in place and returns that bitmap or its
 * copy; the key is a constant because the transformation has no parameters.
 */
package com.tellalio.android.argus.utils.picasso;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that darkens the image with a mirrored vertical gradient.
 */
public class TextSaverTransformation implements Transformation {

    @Override
    public Bitmap transform(Bitmap bitmap) {
        // An immutable bitmap is replaced by a mutable copy before drawing on it.
        if (bitmap == null) return null;
        if (!bitmap.isMutable()) {
            // When a copy is made the original is recycled, because Picasso expects the source
            // released whenever a different bitmap is returned.
            Bitmap mutable = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            bitmap.recycle();
            bitmap = mutable;
        }

        float width = bitmap.getWidth();
        float height = bitmap.getHeight();

        Canvas canvas = new Canvas(bitmap);

        // The gradient runs from about 26% black at the top to transparent at mid-height; MIRROR
        // tiling reflects it so the bottom edge is dark again.
        Shader savePreviewShader = new LinearGradient(width / 2, 0, width / 2, height / 2,
                Color.argb(0x43, 0, 0, 0), Color.argb(0, 255, 255, 255), Shader.TileMode.MIRROR);

        Paint savePreviewPaint = new Paint();
        savePreviewPaint.setDither(true);
        savePreviewPaint.setShader(savePreviewShader);

        canvas.drawRect(0, 0, width, height, savePreviewPaint);

        return bitmap;
    }

    @Override
    public String key() {
        return "textSaver()";
    }
}
