package com.tellalio.android.argus.newsfeed;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws the spanned text with the given typeface (e.g. an icon font inside a plain text).
 */
public class CustomTypefaceSpan extends MetricAffectingSpan {

    private final Typeface typeface;

    public CustomTypefaceSpan(Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        apply(ds);
    }

    /**
     * The same changes apply when measuring and when drawing, so measured widths match the drawn
     * glyphs.
     */
    @Override
    public void updateMeasureState(@NonNull TextPaint paint) {
        apply(paint);
    }

    private void apply(Paint paint) {
        if (typeface == null) {
            return;
        }
        // Keeps the bold/italic of the surrounding text that the new typeface cannot draw itself.
        final Typeface old = paint.getTypeface();
        final int oldStyle = old == null ? Typeface.NORMAL : old.getStyle();
        // Style bits the surrounding text has but the new typeface lacks. For example, BOLD_ITALIC
        // (3) text over a NORMAL (0) typeface gives 3, so both bold and italic are faked.
        final int fake = oldStyle & ~typeface.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((fake & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(typeface);
    }
}
