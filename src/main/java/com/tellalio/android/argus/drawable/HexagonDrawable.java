/*
 * Draws a single hexagon stretched to fill the drawable's bounds in a state-dependent foreground
 * color, optionally over a background color. Both colors come from ColorStateLists resolved
 * against the current state in the constructor, in the setters and in onStateChange. The resolved
 * foreground is kept in the paint and the resolved background in mBackgroundUsedColor. The hexagon
 * path is built lazily in draw and reused until the bounds or corner radius differ from those
 * recorded at the last build.
 */
package com.tellalio.android.argus.drawable;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.tellalio.android.argus.utils.HexagonHelper;

public class HexagonDrawable extends Drawable {
	public static final String TAG = "HexagonDrawable";

	private static final int DEFAULT_FOREGROUND_COLOR = 0xff000000;
	private static final int DEFAULT_BACKGROUND_COLOR = 0x00000000;

	private ColorStateList mForegroundColor = ColorStateList.valueOf(DEFAULT_FOREGROUND_COLOR);
	private ColorStateList mBackgroundColor = ColorStateList.valueOf(DEFAULT_BACKGROUND_COLOR);
	/**
	 * Bounds and radius the cached path was last built for; draw compares against them to decide
	 * whether to rebuild.
	 */
	private final Rect mPreChangeBounds = new Rect();
	private float mCornerRadius = 0;
	private float mPreChangeCornerRadius = 0;

	private final Paint mForegroundPaint;
	private Path mHexagonPath;

	private int mBackgroundUsedColor;

	public HexagonDrawable() {
		super();

		mForegroundPaint = new Paint();
		mForegroundPaint.setAntiAlias(true);
		mForegroundPaint.setColor(mForegroundColor.getColorForState(getState(), DEFAULT_FOREGROUND_COLOR));
		mBackgroundUsedColor = mBackgroundColor.getColorForState(getState(), DEFAULT_BACKGROUND_COLOR);
	}

	@Override
	public boolean isStateful() {
		return mForegroundColor.isStateful() || mBackgroundColor.isStateful();
	}

	@Override
	protected boolean onStateChange(int[] state) {
		boolean rv = super.onStateChange(state);
		// Returns true when either resolved color changed, so a redraw is requested even if the
		// superclass reported no change.
		int newColor = mForegroundColor.getColorForState(state, DEFAULT_FOREGROUND_COLOR);

		if (mForegroundPaint.getColor() != newColor) {
			mForegroundPaint.setColor(newColor);
			rv = true;
		}

		newColor = mBackgroundColor.getColorForState(state, DEFAULT_BACKGROUND_COLOR);

		if (mBackgroundUsedColor != newColor) {
			mBackgroundUsedColor = newColor;
			rv = true;
		}

		return rv;
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);

		// Only a size change invalidates here; a pure move is still handled in draw, which
		// rebuilds whenever the bounds differ at all.
		if (bounds.width() != mPreChangeBounds.width() || bounds.height() != mPreChangeBounds.height()) {
			invalidateSelf();
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if (mHexagonPath == null || !getBounds().equals(mPreChangeBounds) || mPreChangeCornerRadius != mCornerRadius) {
			mHexagonPath = HexagonHelper.buildHexagonPath(getBounds().width(), getBounds().height(), mCornerRadius);
			// Offsetting by the bounds' top-left places the path inside the bounds, which is why a
			// move alone also forces a rebuild.
			mHexagonPath.offset(getBounds().left, getBounds().top);

			mPreChangeCornerRadius = mCornerRadius;
			mPreChangeBounds.set(getBounds());
		}

		// Skips the fill when the alpha byte is zero, as with the default 0x00000000; drawColor
		// covers the whole clip, not only the bounds.
		if ((mBackgroundUsedColor & 0xff000000) != 0) {
			canvas.drawColor(mBackgroundUsedColor);
		}

		canvas.drawPath(mHexagonPath, mForegroundPaint);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		// Alpha, color filter, dither and bitmap filtering change only the foreground paint; the
		// background fill ignores them.
		mForegroundPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mForegroundPaint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public void setDither(boolean dither) {
		mForegroundPaint.setDither(dither);
		invalidateSelf();
	}

	@Override
	public void setFilterBitmap(boolean filter) {
		mForegroundPaint.setFilterBitmap(filter);
		invalidateSelf();
	}

	@Override
	public int getIntrinsicWidth() {
		return -1;
	}

	@Override
	public int getIntrinsicHeight() {
		return -1;
	}

	public float getCornerRadius() {
		return mCornerRadius;
	}

	public HexagonDrawable setCornersRadius(float radius) {
		// The new radius differs from mPreChangeCornerRadius at the next draw, which triggers a
		// path rebuild.
		mCornerRadius = radius;

		invalidateSelf();
		return this;
	}

	public HexagonDrawable setBackgroundColor(int color) {
		return setBackgroundColor(ColorStateList.valueOf(color));
	}

	public HexagonDrawable setBackgroundColor(ColorStateList colors) {
		// A null list falls back to the transparent default, whose fill draw then skips; returning
		// this allows chained setters.
		mBackgroundColor = (colors == null) ? ColorStateList.valueOf(DEFAULT_BACKGROUND_COLOR) : colors;
		mBackgroundUsedColor = mBackgroundColor.getColorForState(getState(), DEFAULT_BACKGROUND_COLOR);

		invalidateSelf();
		return this;
	}

	public ColorStateList getBackgroundColor() {
		return mBackgroundColor;
	}

	public HexagonDrawable setForegroundColor(int color) {
		return setForegroundColor(ColorStateList.valueOf(color));
	}

	public HexagonDrawable setForegroundColor(ColorStateList colors) {
		mForegroundColor = (colors == null) ? ColorStateList.valueOf(DEFAULT_FOREGROUND_COLOR) : colors;
		mForegroundPaint.setColor(mForegroundColor.getColorForState(getState(), DEFAULT_FOREGROUND_COLOR));

		invalidateSelf();
		return this;
	}

	public ColorStateList getForegroundColor() {
		return mForegroundColor;
	}

}
