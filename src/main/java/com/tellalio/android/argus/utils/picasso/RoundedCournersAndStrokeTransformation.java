/*
 * Draws the source through a bitmap shader inside a rounded rectangle that covers the whole
 * bitmap, so pixels outside the corners stay transparent. It then strokes the same rounded outline
 * in a faint translucent black. Radius and stroke width are converted from dp to pixels once, at
 * construction.
 */
package com.tellalio.android.argus.utils.picasso;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.TypedValue;

import com.squareup.picasso.Transformation;

/**
 * Rounds the image's corners (radius in dp) and outlines it with a thin light stroke.
 */
public class RoundedCournersAndStrokeTransformation implements Transformation {

    private static final int STROKE_COLOR = Color.argb(40, 0, 0, 0);

    private final float mRadius;
    private final float mStrokeWidth;

    public RoundedCournersAndStrokeTransformation(float radiusDp, Context context) {
        // Both values are pixels for the context's display density; e.g. 8 dp at density 2 gives a
        // 16 px radius, and the stroke is 1 dp.
        mRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radiusDp, context.getResources().getDisplayMetrics());
        mStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, context.getResources().getDisplayMetrics());
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // ARGB_8888 is used whatever the source's config, so the transparent corners have an alpha
        // channel.
        final Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(result);
        final RectF rect = new RectF(0, 0, source.getWidth(), source.getHeight());

        final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        imagePaint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, mRadius, mRadius, imagePaint);

        final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(mStrokeWidth);
        strokePaint.setColor(STROKE_COLOR);
        // A stroke is centred on its path, so insetting by half its width keeps the whole line
        // inside the bitmap instead of clipping its outer half.
        rect.inset(mStrokeWidth / 2, mStrokeWidth / 2);
        canvas.drawRoundRect(rect, mRadius, mRadius, strokePaint);

        source.recycle();
        return result;
    }

    @Override
    public String key() {
        return "roundedStroke(" + mRadius + ")";
    }
}
