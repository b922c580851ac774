/*
 * Fills its bounds with a honeycomb of equal hexagons by drawing one horizontal strip into an
 * offscreen bitmap, then painting the bounds with a BitmapShader that repeats the strip vertically
 * and clamps it horizontally. The strip is as wide as the bounds and two row steps tall. It is
 * redrawn in draw only while mDirty is set, which color, state, radius, alpha, filter and size
 * changes do. A size change also discards the bitmap and shader, so draw recreates them at the new
 * width.
 */
package com.tellalio.android.argus.drawable;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.tellalio.android.argus.utils.HexagonHelper;

import hell.views.Size;

public class HexagonsDrawable extends Drawable {
	public static final String TAG = "HexagonDrawable";

	private static final double SQRT_3 = Math.sqrt(3);

	private static final int DEFAULT_FOREGROUND_COLOR = 0xff000000;
	private static final int DEFAULT_BACKGROUND_COLOR = 0x00000000;

	private ColorStateList mForegroundColor = ColorStateList.valueOf(DEFAULT_FOREGROUND_COLOR);
	private ColorStateList mBackgroundColor = ColorStateList.valueOf(DEFAULT_BACKGROUND_COLOR);
	private final Rect mPreChangeBounds = new Rect();
	private float mCornerRadius = 0;
	private float mPreChangeCornerRadius = 0;
	private boolean mDirty = false;

	private final Size mHexagonSize;
	private final int mHexagonsSpacing;

	private Bitmap mBitmap;
	private Canvas mBitmapCanvas;

	private final Paint mForegroundPaint;
	private Path mHexagonPath;
	private Paint mPaint = new Paint();
	private final Matrix mShaderMatrix = new Matrix();

	private int mBackgroundUsedColor;

	public HexagonsDrawable(Size hexagonSize, int hexagonsSpacing) {
		super();

		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		mPaint.setDither(false);

		mDirty = true;

		mForegroundPaint = new Paint();
		mForegroundPaint.setAntiAlias(true);
		mForegroundPaint.setColor(mForegroundColor.getColorForState(getState(), DEFAULT_FOREGROUND_COLOR));
		mBackgroundUsedColor = mBackgroundColor.getColorForState(getState(), DEFAULT_BACKGROUND_COLOR);

		// Fits a hexagon whose height is 2/√3 of its width inside the requested size: for 100×100,
		// width-leading gives 100×115, too tall, so height-leading gives 87×100.
		final Size widthLeadingSize = new Size(hexagonSize.getWidth(), (int) Math.round(2.0f * hexagonSize.getWidth() / SQRT_3));
		final Size heightLeadingSize = new Size((int) Math.round(hexagonSize.getHeight() / 2.0f * SQRT_3), hexagonSize.getHeight());

		if (widthLeadingSize.getWidth() <= hexagonSize.getWidth() && widthLeadingSize.getHeight() <= hexagonSize.getHeight()) {
			mHexagonSize = widthLeadingSize;
		} else {
			mHexagonSize = heightLeadingSize;
		}

		// Zero or negative spacing means hexagons touch.
		mHexagonsSpacing = (hexagonsSpacing <= 0) ? 0 : hexagonsSpacing;
	}

	@Override
	public boolean isStateful() {
		return mForegroundColor.isStateful() || mBackgroundColor.isStateful();
	}

	@Override
	protected boolean onStateChange(int[] state) {
		boolean rv = super.onStateChange(state);
		int newColor = mForegroundColor.getColorForState(state, DEFAULT_FOREGROUND_COLOR);

		if (mForegroundPaint.getColor() != newColor) {
			mForegroundPaint.setColor(newColor);
			mDirty = true;
			rv = true;
		}

		newColor = mBackgroundColor.getColorForState(state, DEFAULT_BACKGROUND_COLOR);

		if (mBackgroundUsedColor != newColor) {
			mBackgroundUsedColor = newColor;
			mDirty = true;
			rv = true;
		}

		return rv;
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);

		if (bounds.width() != mPreChangeBounds.width() || bounds.height() != mPreChangeBounds.height()) {
			mDirty = true;

			// Drops the bitmap and its shader so the next draw allocates one matching the new
			// width.
			mPaint.setShader(null);
			mBitmapCanvas = null;

			if (mBitmap != null && !mBitmap.isRecycled())
				mBitmap.recycle();
			mBitmap = null;

			// Recording the size means a pure move keeps the strip, since draw only translates the
			// shader to the new position.
			mPreChangeBounds.set(bounds);
		}

		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		final Rect rect = getBounds();

		// A bitmap cannot be created with zero width, so nothing is drawn then.
		if (rect.width() <= 0) {
			return;
		}

		if (mDirty) {
			if (mBitmap == null) {
				mBitmap = Bitmap.createBitmap(rect.width(), getTileHeight(), Bitmap.Config.ARGB_8888);
				mBitmapCanvas = new Canvas(mBitmap);

				// CLAMP horizontally because the strip already spans the full width; REPEAT
				// vertically tiles it down the bounds.
				mPaint.setShader(new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.REPEAT));
			} else {
				// A reused bitmap is cleared first so stale hexagons or background do not show
				// through.
				mBitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			}

			mBitmapCanvas.save();

			// The path is sized by the hexagon, not the bounds, so only a radius change requires
			// rebuilding it.
			if (mHexagonPath == null || mPreChangeCornerRadius != mCornerRadius) {
				mHexagonPath = HexagonHelper.buildHexagonPath(mHexagonSize.getWidth(), mHexagonSize.getHeight(), mCornerRadius);

				mPreChangeCornerRadius = mCornerRadius;
			}

			if ((mBackgroundUsedColor & 0xff000000) != 0) {
				mBitmapCanvas.drawColor(mBackgroundUsedColor);
			}

			final int boundsWidth = getBounds().width();
			// Amount of columns of hexagons that will span in horizontal direction (width) on pattern's full size
			final int columnsCount = (boundsWidth - mHexagonsSpacing) / (mHexagonSize.getWidth() + mHexagonsSpacing);
			final int startXOffset = mHexagonsSpacing;
			final int overlapHeight = mHexagonSize.getHeight() / 4; // Hexagons in column overlap with 1/4th of hexagon height
			// Row 2 lands exactly one strip height below row 0, so their cut-off halves join when
			// the strip repeats: with height 100 and spacing 10 the overlap is 25, rows start at
			// -75, 10 and 95, and 95 - (-75) = 170 = getTileHeight().
			final int startYOffset = overlapHeight - mHexagonSize.getHeight();

			mBitmapCanvas.translate(startXOffset, startYOffset);

			// For each row of hexagons in pattern
			for (int hexagonsRow = 0; hexagonsRow < 3; hexagonsRow++) {
				mBitmapCanvas.save();

				int drawCount = columnsCount;

				// On every odd hexagon's row we translate to half-hexagon and draw an additional hexagon
				if (hexagonsRow % 2 == 0) {
					drawCount++;

					// Rows 0 and 2 shift left by half a column step, rounded up (87 + 10 gives
					// 49), and get one extra hexagon so the right edge stays covered.
					mBitmapCanvas.translate(-(int) Math.ceil((mHexagonSize.getWidth() + mHexagonsSpacing) / 2.0f), 0);
				}

				// For each hexagon in a row
				for (int hexagon = 0; hexagon < drawCount; hexagon++) {
					mBitmapCanvas.drawPath(mHexagonPath, mForegroundPaint);
					mBitmapCanvas.translate(mHexagonsSpacing + mHexagonSize.getWidth(), 0);
				}

				// Undoes the row's horizontal moves; the next translate steps down by height plus
				// spacing minus the overlap.
				mBitmapCanvas.restore();
				mBitmapCanvas.translate(0, mHexagonsSpacing + mHexagonSize.getHeight() - overlapHeight);
			}

			mBitmapCanvas.restore();

			// Later draws then reuse the strip and only reposition the shader.
			mDirty = false;
		}

		// The shader is positioned at the bounds' top-left corner, so the tile repeats vertically
		// from there.
		mShaderMatrix.setTranslate(rect.left, rect.top);
		mPaint.getShader().setLocalMatrix(mShaderMatrix);
		canvas.drawRect(rect, mPaint);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		// Alpha and color filter go on the shader paint and apply to the whole strip when it is
		// painted; the strip is also marked for redraw.
		mPaint.setAlpha(alpha);
		mDirty = true;
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
		mDirty = true;
		invalidateSelf();
	}

	@Override
	public void setDither(boolean dither) {
		// Ignored; the paint's dithering is fixed
	}

	@Override
	public void setFilterBitmap(boolean filter) {
		// Ignored; the paint's bitmap filtering is fixed
	}

	@Override
	public int getIntrinsicWidth() {
		return -1;
	}

	@Override
	public int getIntrinsicHeight() {
		return -1;
	}

	private int getTileHeight() {
		// One row step: height plus spacing minus the quarter-height overlap, so height 100 and
		// spacing 10 give 85 and a strip of 170.
		final int hexagonsSpanHeight = mHexagonSize.getHeight() + mHexagonsSpacing - mHexagonSize.getHeight() / 4;

		return hexagonsSpanHeight * 2;
	}

	public float getCornerRadius() {
		return mCornerRadius;
	}

	public HexagonsDrawable setCornersRadius(float radius) {
		mCornerRadius = radius;

		// draw notices the radius differs from mPreChangeCornerRadius and rebuilds the path.
		mDirty = true;
		invalidateSelf();
		return this;
	}

	public HexagonsDrawable setBackgroundColor(int color) {
		return setBackgroundColor(ColorStateList.valueOf(color));
	}

	public HexagonsDrawable setBackgroundColor(ColorStateList colors) {
		// Null falls back to the transparent default; returning this allows chained setters.
		mBackgroundColor = (colors == null) ? ColorStateList.valueOf(DEFAULT_BACKGROUND_COLOR) : colors;
		mBackgroundUsedColor = mBackgroundColor.getColorForState(getState(), DEFAULT_BACKGROUND_COLOR);

		mDirty = true;
		invalidateSelf();
		return this;
	}

	public ColorStateList getBackgroundColor() {
		return mBackgroundColor;
	}

	public HexagonsDrawable setForegroundColor(int color) {
		return setForegroundColor(ColorStateList.valueOf(color));
	}

	public HexagonsDrawable setForegroundColor(ColorStateList colors) {
		mForegroundColor = (colors == null) ? ColorStateList.valueOf(DEFAULT_FOREGROUND_COLOR) : colors;
		mForegroundPaint.setColor(mForegroundColor.getColorForState(getState(), DEFAULT_FOREGROUND_COLOR));

		mDirty = true;
		invalidateSelf();
		return this;
	}

	public ColorStateList getForegroundColor() {
		return mForegroundColor;
	}

}
