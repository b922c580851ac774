/*
 * Frame layout that can clip its whole rendering, and optionally its touch input, to the alpha of
 * a mask drawable. With a mask set, draw renders the layout into an offscreen ARGB bitmap,
 * multiplies it by a cached bitmap of the mask through a DST_IN paint, and copies the result to
 * the real canvas. ensureDrawVariablesExist lazily creates both bitmaps at the view's current
 * size, and the invalidate and onSizeChanged overrides discard them when that size changes. State,
 * jump and hotspot callbacks are forwarded to the mask and flag it for re-rendering.
 */
package com.tellalio.android.argus.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.tellalio.android.argus.R;

import hell.views.Size;

public class MaskFrameLayout extends FrameLayout {

  private Drawable mMaskDrawable;
  private Paint mCacheBitmapPaint;
  /**
   * Size the cache bitmaps were created for; null means they must be rebuilt before the next draw.
   */
  private Size mCacheBitmapSize;
  private Bitmap mCacheBitmap;
  private Canvas mCacheCanvas;
  private Bitmap mCacheMask;
  private Canvas mCacheMaskCanvas;
  /**
   * Set whenever the mask drawable or its state changes; the next ensure pass re-renders the mask
   * bitmap and clears it.
   */
  private boolean mCacheRedrawMask;
  private Paint mCacheMaskPaint;
  /**
   * When true, ACTION_DOWN events that land only on fully transparent mask pixels are not
   * dispatched; defaults to true.
   */
  private boolean mMaskTouches;

  public MaskFrameLayout(Context context) {
    super(context);
    initialize(context, null, 0, 0);
  }

  public MaskFrameLayout(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    initialize(context, attributeSet, 0, 0);
  }

  public MaskFrameLayout(Context context, AttributeSet attributeSet, int defaultStyleAttribute) {
    super(context, attributeSet, defaultStyleAttribute);
    initialize(context, attributeSet, defaultStyleAttribute, 0);
  }

  @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
  public MaskFrameLayout(Context context, AttributeSet attributeSet,
                         int defaultStyleAttribute, int defaultStyleResource) {
    super(context, attributeSet, defaultStyleAttribute, defaultStyleResource);
    initialize(context, attributeSet, defaultStyleAttribute, defaultStyleResource);
  }

  private void initialize(Context context, AttributeSet attributeSet,
                          int defaultStyleAttribute, int defaultStyleResource) {
    mCacheBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    mCacheMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // DST_IN keeps the already drawn content only where the mask has alpha, scaled by that alpha.
    mCacheMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

    mMaskTouches = true;
    // Attributes are read only when an AttributeSet is given; instances created in code start with
    // no mask and with touch masking on.
    if (attributeSet != null) {
      TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.MaskFrameLayout,
                                                             defaultStyleAttribute, defaultStyleResource);
      // index 0: mask drawable, index 1: whether touches are masked
      setMaskDrawable(typedArray.getDrawable(0));
      mMaskTouches = typedArray.getBoolean(1, true);
      typedArray.recycle();
    }
  }

  @Override
  protected boolean verifyDrawable(Drawable who) {
    // Lets the mask drawable's invalidate and scheduling callbacks reach this view.
    return super.verifyDrawable(who) || (who == mMaskDrawable);
  }

  public void setMaskDrawable (Drawable drawable) {
    if (mMaskDrawable != drawable) {
      // The old drawable's callback is cleared and its scheduled actions are dropped so it no
      // longer drives this view.
      if (mMaskDrawable != null) {
        mMaskDrawable.setCallback(null);
        unscheduleDrawable(mMaskDrawable);
      }

      mMaskDrawable = drawable;
      // Without a mask the view may skip its own drawing pass; with one, draw must run to apply
      // it.
      setWillNotDraw(mMaskDrawable == null);
      if (mMaskDrawable != null) {
        mCacheRedrawMask = true;
        mMaskDrawable.setCallback(this);
        if (mMaskDrawable.isStateful())
          mMaskDrawable.setState(getDrawableState());
      }
      invalidate();
    }
  }

  @Override
  public void jumpDrawablesToCurrentState() {
    super.jumpDrawablesToCurrentState();
    if (mMaskDrawable != null) {
      mCacheRedrawMask = true;
      mMaskDrawable.jumpToCurrentState();
    }
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    if ((mMaskDrawable != null) && mMaskDrawable.isStateful()) {
      mCacheRedrawMask = true;
      mMaskDrawable.setState(getDrawableState());
    }
  }

  @Override
  @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
  public void drawableHotspotChanged(float x, float y) {
    super.drawableHotspotChanged(x, y);
    if (mMaskDrawable != null)
      mMaskDrawable.setHotspot(x, y);
  }

  public Drawable getMaskDrawable () {
    return mMaskDrawable;
  }

  /**
   * Each invalidate variant also checks the cached size, so a resize drops the caches before the
   * next draw.
   */
  @Override
  public void invalidate () {
    super.invalidate();
    handleInvalidate();
  }

  @Override
  public void invalidate(Rect dirty) {
    super.invalidate(dirty);
    handleInvalidate();
  }

  @Override
  public void invalidate(int l, int t, int r, int b) {
    super.invalidate(l, t, r, b);
    handleInvalidate();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    handleInvalidate();
  }

  private void handleInvalidate() {
    // The null check makes this a no-op until the first cache has been built.
    if ((mCacheBitmapSize != null) &&
        ((mCacheBitmapSize.getWidth() != getWidth()) || (mCacheBitmapSize.getHeight() != getHeight())))
      resetCacheBitmap();
  }

  private void resetCacheBitmap () {
    // Recycling frees the pixel memory at once, and nulling the fields makes
    // ensureDrawVariablesExist recreate both bitmaps at the new size.
    mCacheBitmapSize = null;
    mCacheCanvas = null;
    if ((mCacheBitmap != null) && !mCacheBitmap.isRecycled())
      mCacheBitmap.recycle();

    if ((mCacheMask != null) && !mCacheMask.isRecycled())
      mCacheMask.recycle();

    mCacheCanvas = null;
    mCacheMask = null;
    mCacheBitmap = null;
  }

  private void ensureDrawVariablesExist() {
    if (mCacheBitmap == null) {
      // The size is captured here and kept until handleInvalidate sees a different width or
      // height; createBitmap rejects a zero width or height, so this needs a laid-out, non-empty
      // view.
      if (mCacheBitmapSize == null)
        mCacheBitmapSize = new Size(getWidth(), getHeight());

      if (mCacheBitmap == null) {
        mCacheBitmap = Bitmap.createBitmap(mCacheBitmapSize.getWidth(), mCacheBitmapSize.getHeight(),
                                        Bitmap.Config.ARGB_8888);
        mCacheCanvas = new Canvas(mCacheBitmap);
      }
    }

    if (mMaskDrawable != null) {
      if (mCacheMask == null) {
        // A fresh mask bitmap is blank, so it must be rendered before use.
        mCacheRedrawMask = true;

        mCacheMask = Bitmap.createBitmap(mCacheBitmapSize.getWidth(), mCacheBitmapSize.getHeight(),
                                      Bitmap.Config.ARGB_8888);
        mCacheMaskCanvas = new Canvas(mCacheMask);
        mMaskDrawable.setBounds(0, 0, mCacheMask.getWidth(), mCacheMask.getHeight());
      }

      if (mCacheRedrawMask) {
        // Clearing first stops the previous mask image from showing through transparent parts of
        // the new one.
        mCacheMaskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        mMaskDrawable.setBounds(0, 0, mCacheMask.getWidth(), mCacheMask.getHeight());
        mMaskDrawable.draw(mCacheMaskCanvas);
        mCacheRedrawMask = false;
      }
    } else {
      // With no mask, the mask bitmap is released, and dispatchTouchEvent then skips filtering
      // because it only filters when the bitmap is non-null.
      if ((mCacheMask != null) && !mCacheMask.isRecycled())
        mCacheMask.recycle();

      mCacheMask = null;
      mCacheMaskCanvas = null;
    }
  }

  public void setMaskTouches (boolean enable) {
    mMaskTouches = enable;
  }

  public boolean isMaskingTouches() {
    return mMaskTouches;
  }

  @Override
  public void draw(Canvas canvas) {
    if (mMaskDrawable != null) {
      ensureDrawVariablesExist();
      // Clearing each frame removes the previous frame's pixels, which DST_IN would otherwise keep
      // wherever the mask is opaque.
      mCacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
      super.draw(mCacheCanvas);
      mCacheCanvas.drawBitmap(mCacheMask, 0.0f, 0.0f, mCacheMaskPaint);
      canvas.drawBitmap(mCacheBitmap, 0.0f, 0.0f, mCacheBitmapPaint);
    } else {
      // Without a mask only the children are drawn, through dispatchDraw.
      super.dispatchDraw(canvas);
    }
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // Runs for every event so the mask bitmap exists before hit testing; this also creates the
    // content cache.
    ensureDrawVariablesExist();
    boolean dispatchEvent = true;
    // Only ACTION_DOWN is checked. If any pointer lands on a mask pixel with non-zero alpha the
    // event is dispatched; otherwise false is returned. For example, a down at (10, 20) over a
    // fully transparent mask pixel is refused, and points outside the bitmap count as transparent.
    if ((mCacheMask != null) && mMaskTouches && (ev.getActionMasked() == MotionEvent.ACTION_DOWN)) {
      dispatchEvent = false;
      for (int i = 0; i < ev.getPointerCount(); i++) {
        int x = (int)ev.getX(i);
        int y = (int)ev.getY(i);
        if ((x >= 0) && (x < mCacheMask.getWidth()) &&
            (y >= 0) && (y < mCacheMask.getHeight())) {
          int colorValue = mCacheMask.getPixel(x, y);
          if (Color.alpha(colorValue) != 0) {
            dispatchEvent = true;
            break;
          }
        }
      }
    }

    return (dispatchEvent) ? super.dispatchTouchEvent(ev) : false;
  }
}
