/*
 * The colour helpers work on packed ARGB ints, splitting and rebuilding the channels with Color.
 * The view helpers change windows, toolbars and drawables in place. They return without effect on
 * a null activity or toolbar, and the window helpers do nothing below Lollipop.
 */
package com.tellalio.android.argus.utils;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Colour arithmetic, and colouring of status bars and toolbars.
 */
public final class ColorUtils {

    /**
     * Perceived brightness (0..255) above which a colour counts as bright.
     */
    private static final int BRIGHTNESS_THRESHOLD = 160;

    private ColorUtils() {
    }

    /**
     * @param factor share (0..1) by which the colour's red, green and blue are lowered.
     */
    public static int darkerColor(int color, float factor) {
        // Alpha is kept and each colour channel is scaled and rounded: factor 0.2 turns red 200
        // into 160.
        final float keep = 1f - factor;
        return Color.argb(Color.alpha(color),
                Math.round(Color.red(color) * keep),
                Math.round(Color.green(color) * keep),
                Math.round(Color.blue(color) * keep));
    }

    /**
     * @return true if the colour's perceived brightness is high (dark text reads well on it).
     */
    public static boolean isBrightColor(int color) {
        // The squared channels are weighted by factors that sum to 1, so the result stays within
        // 0..255. Pure green gives about 212, which is bright; pure red gives about 125, which is
        // not.
        final double brightness = Math.sqrt(Color.red(color) * Color.red(color) * 0.241
                + Color.green(color) * Color.green(color) * 0.691
                + Color.blue(color) * Color.blue(color) * 0.068);
        return brightness > BRIGHTNESS_THRESHOLD;
    }

    /**
     * @param ratio share (0..1) of the first colour; the rest is the second one.
     */
    public static int blendColors(int first, int second, float ratio) {
        final float inverse = 1f - ratio;
        // Alpha is blended too. With ratio 0.25, a first red of 255 and a second red of 0 give
        // 63.75, which rounds to 64.
        return Color.argb(
                Math.round(Color.alpha(first) * ratio + Color.alpha(second) * inverse),
                Math.round(Color.red(first) * ratio + Color.red(second) * inverse),
                Math.round(Color.green(first) * ratio + Color.green(second) * inverse),
                Math.round(Color.blue(first) * ratio + Color.blue(second) * inverse));
    }

    public static void setStatusBarColor(Activity activity, int color) {
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Window window = activity.getWindow();
            // The window must draw the system bar backgrounds itself, or the status bar colour set
            // next has no effect.
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    /**
     * @param statusBarColor status bar colour.
     * @param navigationBarColor navigation bar colour.
     */
    public static void setStatusBarColor(Activity activity, int statusBarColor, int navigationBarColor) {
        // The status bar goes through the single-colour overload, which makes its own null and API
        // checks; the navigation bar needs the same checks here.
        setStatusBarColor(activity, statusBarColor);

        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setNavigationBarColor(navigationBarColor);
        }
    }

    /**
     * Colours the toolbar's title, subtitle, navigation and overflow icons and action views.
     */
    public static void setToolbarTextAndIconColors(Toolbar toolbar, int color) {
        if (toolbar == null) {
            return;
        }
        toolbar.setTitleTextColor(color);
        toolbar.setSubtitleTextColor(color);
        // Null icons are allowed; tint skips them.
        tint(toolbar.getNavigationIcon(), color);
        tint(toolbar.getOverflowIcon(), color);

        // Only the toolbar's direct children and the items of an action menu are visited. Text
        // items get the text colour and tinted compound drawables, and icon items get a tinted
        // drawable.
        for (int i = 0; i < toolbar.getChildCount(); ++i) {
            final View child = toolbar.getChildAt(i);

            if (child instanceof ActionMenuView) {
                final ActionMenuView menuView = (ActionMenuView) child;
                for (int j = 0; j < menuView.getChildCount(); ++j) {
                    colorView(menuView.getChildAt(j), color);
                }
            } else if (child instanceof ImageView) {
                // Any other ImageView child, such as a toolbar button, gets its drawable tinted.
                tint(((ImageView) child).getDrawable(), color);
            }
        }
    }

    private static void colorView(View view, int color) {
        if (view instanceof TextView) {
            final TextView textView = (TextView) view;
            textView.setTextColor(color);
            for (Drawable drawable : textView.getCompoundDrawables()) {
                tint(drawable, color);
            }
        } else if (view instanceof ImageView) {
            tint(((ImageView) view).getDrawable(), color);
        }
    }

    private static void tint(Drawable drawable, int color) {
        if (drawable != null) {
            // mutate keeps the tint from spreading to other views that share the same drawable
            // state. SRC_ATOP paints the colour only where the drawable is opaque, so the icon
            // keeps its shape.
            drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }
}
