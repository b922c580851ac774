/*
 * Draws a translucent black rounded rectangle shifted down by the shadow size, then clips the
 * image to a rounded rectangle shortened by the same amount, so a band of shadow shows below the
 * image. The corner radius and the shadow size come from dp constants converted once in init.
 */
package com.tellalio.android.argus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * An image view with rounded corners and a soft shadow below them.
 */
public class RoundedImageViewWithShadow extends ImageView {

    private static final float CORNER_RADIUS_DP = 6f;
    private static final float SHADOW_DP = 3f;

    private final Path mClipPath = new Path();
    private final RectF mRect = new RectF();
    private final Paint mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mCornerRadius;
    private float mShadow;

    public RoundedImageViewWithShadow(Context context) {
        super(context);
        init();
    }

    public RoundedImageViewWithShadow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundedImageViewWithShadow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mCornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CORNER_RADIUS_DP, getResources().getDisplayMetrics());
        mShadow = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SHADOW_DP, getResources().getDisplayMetrics());
        // Black at alpha 60 out of 255, roughly a quarter opaque.
        mShadowPaint.setColor(Color.argb(60, 0, 0, 0));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Same width and corners as the image but shifted down by mShadow, so only its lower edge
        // shows from under the image.
        mRect.set(0, mShadow, getWidth(), getHeight());
        canvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, mShadowPaint);

        // The image rectangle stops mShadow above the bottom; on a 100px-tall view with a 9px
        // shadow the image covers 0 to 91 and the shadow 9 to 100.
        mRect.set(0, 0, getWidth(), getHeight() - mShadow);
        mClipPath.reset();
        mClipPath.addRoundRect(mRect, mCornerRadius, mCornerRadius, Path.Direction.CW);
        // save and restore keep the clip from applying to anything the canvas draws after this
        // view.
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
