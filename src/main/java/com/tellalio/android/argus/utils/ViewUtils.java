package com.tellalio.android.argus.utils;

import android.animation.LayoutTransition;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Small view helpers.
 */
public final class ViewUtils {

    /**
     * Text sizes the views had before adjustTextSize changed them, so repeated calls don't shrink
     * the text further.
     */
    private static final Map<TextView, Float> ORIGINAL_TEXT_SIZES = new WeakHashMap<>();

    /**
     * Not instantiable; only static helpers.
     */
    private ViewUtils() {
    }

    public static void setBackground(View view, Drawable background) {
        view.setBackground(background);
    }

    /**
     * Animates every kind of layout change of the group (or none).
     */
    public static void setLayoutTransitionToAnimateAll(ViewGroup viewGroup, boolean animate) {
        if (!animate) {
            viewGroup.setLayoutTransition(null);
            return;
        }
        final LayoutTransition transition = new LayoutTransition();
        // LayoutTransition leaves CHANGING off by default. Enabling it also animates children that
        // move or resize because of other layout changes.
        transition.enableTransitionType(LayoutTransition.CHANGING);
        viewGroup.setLayoutTransition(transition);
    }

    public static void setMarginToView(View view, int left, int top, int right, int bottom) {
        final ViewGroup.LayoutParams params = view.getLayoutParams();

        // Views without margin params are left unchanged. setLayoutParams is called again so the
        // new margins cause a layout pass.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).setMargins(left, top, right, bottom);
            view.setLayoutParams(params);
        }
    }

    /**
     * Shrinks the text so it fits the view's width on one line.
     */
    public static void adjustTextSize(TextView textView) {
        adjustTextSize(textView, 1.0);
    }

    /**
     * Scales the text size by the factor, then shrinks it further if it doesn't fit the view's
     * width on one line.
     */
    public static void adjustTextSize(TextView textView, double factor) {
        // The factor always applies to the first size seen for this view, not the current one. So
        // 40px with 0.5 gives 20px on every call, and later size changes made elsewhere are
        // ignored.
        Float original = ORIGINAL_TEXT_SIZES.get(textView);

        if (original == null) {
            original = textView.getTextSize();
            ORIGINAL_TEXT_SIZES.put(textView, original);
        }
        float size = (float) (original * factor);

        final int available = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
        final CharSequence text = textView.getText();

        // Before layout, the width is 0 and only the factor is applied.
        if (available > 0 && text != null && text.length() > 0) {
            // The paint measures at the current size, so the width is scaled to the target size.
            // For example, 300px at 30px becomes 400px at 40px, and with 200px available the size
            // becomes 40 × 200 / 400 = 20px.
            final float width = textView.getPaint().measureText(text, 0, text.length())
                    * size / textView.getTextSize();
            if (width > available) {
                size = size * available / width;
            }
        }
        // Pixels, because getTextSize returns pixels. The default sp unit would scale the size
        // again.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    public static void removeOnGlobalLayoutListener(ViewTreeObserver observer,
                                                    ViewTreeObserver.OnGlobalLayoutListener listener) {
        observer.removeOnGlobalLayoutListener(listener);
    }

    /**
     * Gives the view a rounded rectangle background of the colour.
     */
    public static void setRoundedBackgroundToView(View view, int cornerRadius, int color) {
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(cornerRadius);
        drawable.setColor(color);
        view.setBackground(drawable);
    }

    /**
     * Makes the view (a horizontal row) take the weight of a vertical LinearLayout's height.
     */
    public static void setWeightToViewHorizontal(View view, int weight) {
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, weight));
    }

    /**
     * Makes the view (a cell of a row) take the weight of a horizontal LinearLayout's width.
     */
    public static void setWeightToViewVertical(View view, int weight) {
        view.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight));
    }

    /**
     * @return 10^digits for a positive count of fraction digits, else 0.
     */
    public static int fractionDigitsToFractionRange(int fractionDigits) {
        // For example, 2 gives 100, while 0 or a negative count gives 0, not 1. From 10 digits up,
        // the cast clamps to Integer.MAX_VALUE.
        return fractionDigits > 0 ? (int) Math.pow(10, fractionDigits) : 0;
    }
}
