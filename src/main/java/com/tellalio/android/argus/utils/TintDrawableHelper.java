/*
 * Builds ColorStateLists from optional colours, filling any null from the Context's theme through
 * themeColor. It applies them to drawables loaded from resources via tint, which mutates and wraps
 * each drawable before tinting. The control, progress, switch and toolbar variants differ in which
 * states they list, their order, and the alpha applied. The status bar and toolbar background can
 * also be coloured from the theme's primary colours. The only state is the context given at
 * construction.
 */
package com.tellalio.android.argus.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;

import com.tellalio.android.argus.R;

/**
 * Tints drawables with state lists built from given colours, falling back to the theme's control
 * colours (colorControlNormal, colorControlActivated, colorControlHighlight) and toolbar colours
 * (colorPrimary, colorPrimaryDark).
 */
public class TintDrawableHelper {

    /**
     * Alpha of the disabled state's colour, derived from the normal colour.
     */
    private static final float DISABLED_ALPHA = 0.4f;

    /**
     * A negative attribute matches views without that state, here "not enabled".
     */
    private static final int[] DISABLED_STATE = {-android.R.attr.state_enabled};
    private static final int[] PRESSED_STATE = {android.R.attr.state_pressed};
    private static final int[] FOCUSED_STATE = {android.R.attr.state_focused};
    private static final int[] ACTIVATED_STATE = {android.R.attr.state_activated};
    private static final int[] CHECKED_STATE = {android.R.attr.state_checked};
    private static final int[] SELECTED_STATE = {android.R.attr.state_selected};
    /**
     * Matches every state, so it must be the last spec in each list.
     */
    private static final int[] DEFAULT_STATE = {};

    private final Context mContext;

    public TintDrawableHelper(Context context) {
        mContext = context;
    }

    public int getControlNormalColor() {
        return themeColor(R.attr.colorControlNormal, Color.GRAY);
    }

    private int getControlActivatedColor() {
        // Tries colorControlActivated, then colorAccent, then dark grey; the accent lookup runs
        // even when the first attribute resolves.
        return themeColor(R.attr.colorControlActivated, themeColor(R.attr.colorAccent, Color.DKGRAY));
    }

    /**
     * @param normalColor colour of the normal state (null: theme's control colour).
     * @param pressedColor colour while pressed (null: the active colour).
     * @param activeColor colour while checked, activated, selected or focused (null: theme's activated colour).
     */
    public ColorStateList getDefaultColorStateList(Integer normalColor, Integer pressedColor, Integer activeColor) {
        final int normal = normalColor != null ? normalColor : getControlNormalColor();
        final int active = activeColor != null ? activeColor : getControlActivatedColor();
        // Resolved after active because it defaults to it.
        final int pressed = pressedColor != null ? pressedColor : active;

        // ColorStateList takes the first matching spec, so this order sets priority. An enabled,
        // pressed and checked view gets the pressed colour. A disabled, checked view gets the
        // faded normal colour.
        return new ColorStateList(
                new int[][]{DISABLED_STATE, PRESSED_STATE, CHECKED_STATE, ACTIVATED_STATE, SELECTED_STATE, FOCUSED_STATE, DEFAULT_STATE},
                new int[]{disabled(normal), pressed, active, active, active, active, normal});
    }

    public Drawable getControlDrawable(Integer normalColor, Integer pressedColor, Integer activeColor, int drawableResId) {
        // SRC_IN replaces the drawable's colours while keeping its alpha shape.
        return getControlDrawable(normalColor, pressedColor, activeColor, drawableResId, PorterDuff.Mode.SRC_IN);
    }

    public Drawable getControlDrawable(Integer normalColor, Integer pressedColor, Integer activeColor, int drawableResId,
                                       PorterDuff.Mode mode) {
        return tint(drawableResId, getDefaultColorStateList(normalColor, pressedColor, activeColor), mode);
    }

    public Drawable getProgressThumbDrawable(Integer normalColor, Integer pressedColor, Integer activeColor, int drawableResId) {
        return getControlDrawable(normalColor, pressedColor, activeColor != null ? activeColor : getControlActivatedColor(), drawableResId);
    }

    /**
     * @return a progress drawable: the background in the normal colour, the progress part in the
     * active colour.
     */
    public Drawable getProgressTrackDrawable(Integer normalColor, Integer pressedColor, Integer activeColor,
                                             int backgroundResId, int foregroundResId) {
        final int active = activeColor != null ? activeColor : getControlActivatedColor();
        // When normalColor is given, every enabled state uses it and only the disabled state
        // fades. When it is null, the normal colour comes from the theme, and pressed and active
        // states take the theme's activated colour.
        final Drawable background = tint(backgroundResId, getDefaultColorStateList(normalColor, normalColor, normalColor), PorterDuff.Mode.SRC_IN);
        // Clipped horizontally from the start edge, so only the part matching the drawable's level
        // is shown; a null pressedColor falls back to active.
        final Drawable progress = new android.graphics.drawable.ClipDrawable(
                tint(foregroundResId, getDefaultColorStateList(active, pressedColor, active), PorterDuff.Mode.SRC_IN),
                android.view.Gravity.START, android.graphics.drawable.ClipDrawable.HORIZONTAL);
        final LayerDrawable layers = new LayerDrawable(new Drawable[]{background, progress});
        // These ids let a ProgressBar find its background and progress layers.
        layers.setId(0, android.R.id.background);
        layers.setId(1, android.R.id.progress);
        return layers;
    }

    /**
     * @param disabledColor colour while disabled (null: the normal colour, transparent).
     * @param normalColor colour while off (null: theme's control colour).
     * @param checkedColor colour while on (null: theme's activated colour).
     */
    public Drawable getSwitchThumbDrawable(Integer disabledColor, Integer normalColor, Integer checkedColor) {
        // MULTIPLY keeps the thumb image's own shading under the colour, whereas the track uses
        // SRC_IN.
        return tint(R.drawable.abc_switch_thumb_material, getSwitchColorStateList(disabledColor, normalColor, checkedColor, 1f),
                PorterDuff.Mode.MULTIPLY);
    }

    /**
     * The track is the thumb's colours, half transparent.
     */
    public Drawable getSwitchTrackDrawable(Integer disabledColor, Integer normalColor, Integer checkedColor) {
        return tint(R.drawable.abc_switch_track_mtrl_alpha, getSwitchColorStateList(disabledColor, normalColor, checkedColor, 0.5f),
                PorterDuff.Mode.SRC_IN);
    }

    private ColorStateList getSwitchColorStateList(Integer disabledColor, Integer normalColor, Integer checkedColor, float alpha) {
        final int normal = normalColor != null ? normalColor : getControlNormalColor();
        final int checked = checkedColor != null ? checkedColor : getControlActivatedColor();
        // Derived from the already-resolved normal colour, so a null normalColor still yields a
        // faded theme colour.
        final int disabled = disabledColor != null ? disabledColor : disabled(normal);
        // Each colour's own alpha is scaled. With alpha 0.5, an opaque checked colour gets
        // round(127.5) = 128; an opaque default disabled colour gets 255 × 0.4 = 102, then 51.
        return new ColorStateList(new int[][]{DISABLED_STATE, CHECKED_STATE, DEFAULT_STATE},
                new int[]{withAlpha(disabled, alpha), withAlpha(checked, alpha), withAlpha(normal, alpha)});
    }

    /**
     * @return the toolbar's text and icon colours (theme's colorControlNormal).
     */
    public ColorStateList getToolbarColorStateList() {
        return getToolbarColorStateList(null, null, getControlNormalColor());
    }

    /**
     * @param pressedColor colour while pressed (null: the normal colour, half transparent).
     * @param disabledColor colour while disabled (null: the normal colour, more transparent).
     */
    public ColorStateList getToolbarColorStateList(Integer pressedColor, Integer disabledColor, int normalColor) {
        // For an opaque normal colour, the pressed alpha is round(255 × 0.6) = 153.
        final int pressed = pressedColor != null ? pressedColor : withAlpha(normalColor, 0.6f);
        final int disabled = disabledColor != null ? disabledColor : disabled(normalColor);
        return new ColorStateList(new int[][]{DISABLED_STATE, PRESSED_STATE, DEFAULT_STATE},
                new int[]{disabled, pressed, normalColor});
    }

    public Drawable getToolbarDrawable(int drawableResId) {
        return tint(drawableResId, getToolbarColorStateList(), PorterDuff.Mode.SRC_IN);
    }

    public Drawable getToolbarDrawable(Integer pressedColor, Integer disabledColor, int normalColor, int drawableResId,
                                       PorterDuff.Mode mode) {
        return tint(drawableResId, getToolbarColorStateList(pressedColor, disabledColor, normalColor), mode);
    }

    /**
     * Colours the status bar with the theme's colorPrimaryDark.
     */
    public void setupStatusBarBackgroundFromTheme(Activity activity) {
        // Falls back to black when the theme has no colorPrimaryDark.
        ColorUtils.setStatusBarColor(activity, themeColor(R.attr.colorPrimaryDark, Color.BLACK));
    }

    /**
     * Colours the toolbar background with the theme's colorPrimary.
     */
    public void setupToolbarBackgroundFromTheme(Toolbar toolbar) {
        toolbar.setBackgroundColor(themeColor(R.attr.colorPrimary, Color.BLACK));
    }

    private Drawable tint(int drawableResId, ColorStateList colors, PorterDuff.Mode mode) {
        // If the resource yields no drawable, tint returns null, so every drawable getter here can
        // return null.
        final Drawable drawable = ContextCompat.getDrawable(mContext, drawableResId);

        if (drawable == null) {
            return null;
        }
        // Mutating first keeps the tint off other drawables that share this resource's state; wrap
        // lets DrawableCompat apply the tint.
        final Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTintList(wrapped, colors);
        // A null mode falls back to SRC_IN.
        DrawableCompat.setTintMode(wrapped, mode != null ? mode : PorterDuff.Mode.SRC_IN);
        return wrapped;
    }

    private int themeColor(int attr, int defaultColor) {
        final TypedValue value = new TypedValue();

        // References are followed; an attribute missing from the theme returns the default.
        if (!mContext.getTheme().resolveAttribute(attr, value, true)) {
            return defaultColor;
        }
        // A nonzero resourceId means the value came from a colour resource, which is read through
        // ContextCompat.getColor.
        if (value.resourceId != 0) {
            return ContextCompat.getColor(mContext, value.resourceId);
        }
        // Inline values that are not colours, such as dimensions, fall back to the default.
        return value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT ? value.data : defaultColor;
    }

    private static int disabled(int color) {
        return withAlpha(color, DISABLED_ALPHA);
    }

    private static int withAlpha(int color, float alpha) {
        // Multiplies the existing alpha rather than replacing it. Opaque at 0.4 gives 102, and an
        // input alpha of 128 gives round(51.2) = 51.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
