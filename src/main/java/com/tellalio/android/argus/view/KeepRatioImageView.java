/*
 * Measures itself to the width the parent offers and to a height taken from the drawable's
 * intrinsic aspect ratio; when that ratio is unknown, ImageView's own measuring is used instead.
 */
package com.tellalio.android.argus.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view as wide as it is laid out and as tall as its image's aspect ratio requires.
 */
public class KeepRatioImageView extends ImageView {

    public KeepRatioImageView(Context context) {
        super(context);
    }

    public KeepRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeepRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final Drawable drawable = getDrawable();

        // Drawables without an intrinsic size, such as plain colours, report -1, which would give
        // a zero or negative ratio.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        // A 1080px width and a 400x300 image give round(1080 * 300 / 400) = 810px.
        final int height = Math.round(width * drawable.getIntrinsicHeight() / (float) drawable.getIntrinsicWidth());
        setMeasuredDimension(width, height);
    }
}
