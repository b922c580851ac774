package com.tellalio.android.argus.utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;

/**
 * Colouring of views' background drawables.
 */
public final class Globals {

    private Globals() {
    }

    /**
     * Tints the view's background with the colour resource.
     */
    public static void changeDrawableBackground(View view, Context context, int colorResId) {
        changeDrawableBackgroundFromAZB(view, ContextCompat.getColor(context, colorResId));
    }

    /**
     * Tints the view's background with the colour (e.g. one from the remote app settings).
     */
    public static void changeDrawableBackgroundFromAZB(View view, int color) {
        final Drawable background = view != null ? view.getBackground() : null;

        if (background != null) {
            background.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        } else if (view != null) {
            view.setBackgroundColor(color);
        }
    }
}
