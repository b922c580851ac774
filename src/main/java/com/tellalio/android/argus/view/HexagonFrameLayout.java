/*
 * Clips a FrameLayout's children to a rounded hexagon and can stroke a border along that outline.
 * Children are drawn into an offscreen bitmap the size of the view. A BitmapShader built on that
 * bitmap fills the hexagon path on the real canvas. The path and a hit-test region are built
 * lazily in ensureDrawVariablesExist, and the unscaled path and region are shared by all instances
 * through a static map keyed by size and corner radius. handleInvalidate runs from every
 * invalidate overload and from onSizeChanged: it drops the bitmap when the size changes, and drops
 * the path when the radius or border width changes, so the next draw or touch rebuilds them. Touch
 * dispatch uses the same region to ignore gestures that start outside the hexagon.
 */
package com.tellalio.android.argus.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.HexagonHelper;

import hell.views.Size;

import java.util.HashMap;

/**
 * Class what represent a frame layout in a fronm of a hexagon.
 * <p/>
 * Allows set a corners radius and border size with color.
 */
public class HexagonFrameLayout extends FrameLayout {
    /**
     * Given in dp. initialize multiplies it by display density, so at density 2.0 the default
     * radius becomes 30 px.
     */
    private static final int DEFAULT_CORNERS_RADIUS_IN_MDPI = 15;

    private static final int DEFAULT_BORDER_COLOR = Color.WHITE;

    /**
     * Static and never cleared here. It maps a (size, radius) key to the unscaled path and its
     * region. Keys are android.util.Pair, whose equality delegates to its two elements.
     */
    private static final HashMap<Pair<Size, Integer>, Pair<Path, Region>> HEXAGON_PATHS_CACHE = new HashMap<>();

    private Canvas mCacheCanvas;
    private Paint  mCacheBitmapPaint;
    private Paint  mBorderPaint;
    /**
     * Either the shared base path taken from the cache (no border) or a scaled copy of it. It is
     * drawn, never edited.
     */
    private Path   mCachePath;
    private Region mCacheRegion;
    /**
     * The radius and border width the current mCachePath was built with. handleInvalidate compares
     * live values against these to decide whether to rebuild.
     */
    private int    mCacheCornerRadius;
    private int    mCacheBorderSize;

    private int mCornersRadius;

    private Bitmap      mCacheBitmap;
    /**
     * The view size recorded when the bitmap and path were built. Null means that size must be
     * taken again on the next build.
     */
    private Size        mCacheBitmapSize;
    private ColorStateList mBorderColor;

    public HexagonFrameLayout(final Context context) {
        super(context);
        // The attribute set is null here, so no styled attributes are read and only the
        // density-based radius, a zero border and the white default apply.
        initialize(context, null, 0, R.attr.hexagonFrameLayoutStyle);
    }

    public HexagonFrameLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs, R.attr.hexagonFrameLayoutStyle, 0);
    }

    public HexagonFrameLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public HexagonFrameLayout(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context, attrs, defStyleAttr, defStyleRes);
    }

    private void initialize(final Context context, final AttributeSet attributeSet, final int defStyleAttribute, final int defStyleResource) {
        mCacheBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        final float density = context.getResources().getDisplayMetrics().density;
        //try to set default values by density if attributes are missing.
        mCornersRadius = (int) (DEFAULT_CORNERS_RADIUS_IN_MDPI * density);
        if (attributeSet != null) {
            // Values resolve in this order: the XML attributes, then the theme style named by
            // defStyleAttribute, then defStyleResource.
            final TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.HexagonFrameLayout, defStyleAttribute, defStyleResource);
            // index 0: corners radius
            mCornersRadius = typedArray.getDimensionPixelOffset(0, mCornersRadius);
            // index 2: border color
            mBorderColor = typedArray.getColorStateList(2);
            if (mBorderColor == null) {
                mBorderColor = ColorStateList.valueOf(DEFAULT_BORDER_COLOR);
            }
            // index 1: border size
            mBorderPaint.setStrokeWidth(typedArray.getDimensionPixelOffset(1, 0));
            // The TypedArray must be recycled once it has been read, and must not be read after
            // this.
            typedArray.recycle();
        } else {
            mBorderPaint.setStrokeWidth(0f);
            mBorderColor = ColorStateList.valueOf(DEFAULT_BORDER_COLOR);
        }
        // Picks the color for the view's current state, falling back to white when no state in the
        // list matches.
        mBorderPaint.setColor(mBorderColor.getColorForState(getDrawableState(), DEFAULT_BORDER_COLOR));
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A stateless list has a single color, so a state change cannot alter the paint.
        if (mBorderColor.isStateful()) {
            mBorderPaint.setColor(mBorderColor.getColorForState(getDrawableState(), DEFAULT_BORDER_COLOR));
            // A redraw is only needed when a border is actually stroked.
            if (mBorderPaint.getStrokeWidth() > 0f) {
                invalidate();
            }
        }
    }

    /**
     * @param cornersRadius - corners radius, px.
     */
    public void setCornersRadius(final int cornersRadius) {
        // An equal value skips the redraw. Otherwise invalidate reaches handleInvalidate, which
        // sees the radius differ from mCacheCornerRadius and drops the path.
        if (mCornersRadius != cornersRadius) {
            mCornersRadius = cornersRadius;
            invalidate();
        }
    }

    /**
     * @return current corners radius, px.
     */
    public int getCornersRadius() {
        return mCornersRadius;
    }


    /**
     * @param borderSize - border size, px. Use 0 to disable border.
     */
    public void setBorderSize(final int borderSize) {
        // Negative sizes clamp to zero, so -4 disables the border instead of giving a negative
        // stroke.
        final int newSize = Math.max(borderSize, 0);
        if (mBorderPaint.getStrokeWidth() != newSize) {
            mBorderPaint.setStrokeWidth(newSize);
            invalidate();
        }
    }

    /**
     * @return current border size, px.
     */
    public int getBorderSize() {
        // The float stroke width is truncated to an int.
        return (int) mBorderPaint.getStrokeWidth();
    }

    /**
     * @param borderColor - new border color for state.
     */
    public void setBorderColor(final int borderColor) {
        setBorderColor(ColorStateList.valueOf(borderColor));
    }

    public void setBorderColor(ColorStateList borderColor) {
        // The check compares references. A null argument resets the color to white, and passing
        // the current instance again does nothing.
        if (mBorderColor != borderColor) {
            mBorderColor = borderColor == null ? ColorStateList.valueOf(DEFAULT_BORDER_COLOR) : borderColor;
            mBorderPaint.setColor(mBorderColor.getColorForState(getDrawableState(), DEFAULT_BORDER_COLOR));
            invalidate();
        }
    }

    /**
     * @return - border colors by state.
     */
    public ColorStateList getBorderColor() {
        return mBorderColor;
    }

    @Override
    public void invalidate() {
        // Each invalidate overload also runs handleInvalidate, so stale caches are dropped
        // whenever a redraw is requested.
        super.invalidate();
        handleInvalidate();
    }

    @Override
    public void invalidate(final Rect dirty) {
        super.invalidate(dirty);
        handleInvalidate();
    }

    @Override
    public void invalidate(final int l, final int t, final int r, final int b) {
        super.invalidate(l, t, r, b);
        handleInvalidate();
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        handleInvalidate();
    }

    private void handleInvalidate() {
        if (mCacheBitmapSize != null) {
            // The size differs, so the bitmap is recycled and the shader, canvas, path and region
            // are all cleared. ensureDrawVariablesExist then rebuilds everything at the new size.
            if (mCacheBitmapSize.getWidth() != getWidth() || mCacheBitmapSize.getHeight() != getHeight()) {
                mCacheBitmapSize = null;
                mCacheBitmapPaint.setShader(null);
                mCacheCanvas = null;
                if (mCacheBitmap != null && !mCacheBitmap.isRecycled()) {
                    mCacheBitmap.recycle();
                }
                mCacheBitmap = null;
                mCachePath = null;
                mCacheRegion = null;
            }
        }
        // Only the path and region depend on radius and border width. The bitmap is kept because
        // the size is unchanged.
        if (mCornersRadius != mCacheCornerRadius || mCacheBorderSize != getBorderSize()) {
            mCachePath = null;
            mCacheRegion = null;
        }
    }

    private void ensureDrawVariablesExist() {
        // Everything is rebuilt only when the path has been dropped, so repeated draws and touches
        // reuse the cached objects.
        if (mCachePath == null) {
            if (mCacheBitmapSize == null) {
                mCacheBitmapSize = new Size(getWidth(), getHeight());
            }
            // These snapshot the values the path is built from, for handleInvalidate to compare
            // against later.
            mCacheCornerRadius = mCornersRadius;
            mCacheBorderSize = getBorderSize();
            final Pair<Size, Integer> pairKey = new Pair<>(mCacheBitmapSize, mCacheCornerRadius);
            Pair<Path, Region> region = HEXAGON_PATHS_CACHE.get(pairKey);
            Path basePath;
            Region baseRegion;
            if (region != null) {
                basePath = region.first;
                baseRegion = region.second;
            } else {
                basePath = HexagonHelper.buildHexagonPath(mCacheBitmapSize.getWidth(), mCacheBitmapSize.getHeight(), mCacheCornerRadius);
                // Region.setPath needs a clip region, so the path bounds are truncated to ints to
                // form it.
                basePath.setFillType(Path.FillType.EVEN_ODD);
                final RectF bounds = new RectF();
                basePath.computeBounds(bounds, true);
                baseRegion = new Region();
                baseRegion.setPath(basePath, new Region((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom));
                // Storing the result lets every other instance with the same size and radius skip
                // building it.
                HEXAGON_PATHS_CACHE.put(pairKey, new Pair<>(basePath, baseRegion));
            }
            // The region stays unscaled even when there is a border, so touches are tested against
            // the full hexagon.
            mCacheRegion = baseRegion;
            if (mCacheBorderSize > 0) {
                final float scaleFactor = mBorderPaint.getStrokeWidth();
                final Matrix matrix = new Matrix();
                //Find scale factor by border size.
                matrix.preScale((mCacheBitmapSize.getWidth() - scaleFactor) / (float) mCacheBitmapSize.getWidth(), (mCacheBitmapSize.getHeight() - scaleFactor) / (float) mCacheBitmapSize.getHeight(), mCacheBitmapSize.getWidth() / 2f, mCacheBitmapSize.getHeight() / 2f);
                // The transform writes into a new Path, so the shared cached base path is left
                // unchanged.
                mCachePath = new Path();
                basePath.transform(matrix, mCachePath);
                mCachePath.setFillType(Path.FillType.EVEN_ODD);
            } else {
                mCachePath = basePath;
            }
            // The bitmap is only created when missing, so it survives rebuilds caused by radius or
            // border changes alone. CLAMP is used because the bitmap exactly matches the view.
            if (mCacheBitmap == null) {
                mCacheBitmap = Bitmap.createBitmap(mCacheBitmapSize.getWidth(), mCacheBitmapSize.getHeight(), Bitmap.Config.ARGB_8888);
                final BitmapShader bitmapShader = new BitmapShader(mCacheBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                mCacheBitmapPaint.setShader(bitmapShader);
                mCacheCanvas = new Canvas(mCacheBitmap);
            }
        }
    }

    @Override
    protected void dispatchDraw(final Canvas canvas) {
        ensureDrawVariablesExist();
        // Clears the bitmap to transparent so pixels from the previous frame don't show through.
        mCacheCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        // Children draw into the offscreen bitmap instead of the real canvas.
        super.dispatchDraw(mCacheCanvas);
        // The shader maps bitmap pixels one-to-one onto view coordinates, so filling the path
        // shows the children only inside the hexagon.
        canvas.drawPath(mCachePath, mCacheBitmapPaint);
        if (mBorderPaint.getStrokeWidth() > 0f) {
            // The border is drawn after the fill, so the stroke covers the edge of the clipped
            // content.
            canvas.drawPath(mCachePath, mBorderPaint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        // A gesture reaches the children only when its down event falls inside the hexagon
        // region. Otherwise the event is reported as not handled; later events pass through.
        ensureDrawVariablesExist();
        boolean contains = false;
        // The event counts as inside if any one of its pointers lies in the region.
        for (int i = 0; i <ev.getPointerCount(); i++) {
            if (mCacheRegion.contains((int) ev.getX(i), (int) ev.getY(i))) {
                contains = true;
                break;
            }
        }
        // The ternary binds looser than ||, so this reads (contains || not a down) ? dispatch :
        // false.
        return contains || ev.getActionMasked() != MotionEvent.ACTION_DOWN ? super.dispatchTouchEvent(ev) : false;
    }
}
