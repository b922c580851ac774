/*
 * Deprecated ImageView that shows its drawable cropped to a hexagon with rounded corners and an
 * optional stroked border. onDraw turns the drawable into a bitmap and passes it to
 * getRoundedCroppedBitmap, which scales it to cover the canvas, centres it and keeps only the
 * pixels inside a hexagon. onDraw then draws the result and, when a border width is set, strokes a
 * slightly inset copy of the same hexagon. buildHexPath serves both the mask and the border and
 * reads the view's current width and height, so its output depends on layout having sized the
 * view.
 */
package com.tellalio.android.argus.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.tellalio.android.argus.R;

@Deprecated
public class HexImageView extends ImageView {

    /**
     * This is the divisor for corner rounding: the radius is the width divided by 12, for example
     * 20 px for a 240 px wide view.
     */
    public static final float CORNER_RATIO = 12.0f;
    private int mBorderWidth;
    private Paint mBorderPaint;
    
    public HexImageView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public HexImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public HexImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Load attributes
        setWillNotDraw(false);
        mBorderPaint = new Paint();
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setColor(0xFFFFFFFF);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        loadXmlVariables(context, attrs, defStyle);
    }

    private void loadXmlVariables(Context context, AttributeSet attrs, int defStyle) {
        // A border width of 0, the default, turns off border drawing in onDraw.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.HexImageView, defStyle, 0);
        // border size attribute
        mBorderWidth = typedArray.getDimensionPixelSize(0,
                0);

        // border color attribute
        mBorderPaint.setColor(typedArray.getColor(1,
                0xFFFFFFFF));
        typedArray.recycle();
    }

    public void setBorderColor(final int borderColor)
    {
        // An unchanged color does nothing. A redraw is requested only when a border is actually
        // drawn.
        if (borderColor == mBorderPaint.getColor()) {
            return;
        }

        mBorderPaint.setColor(borderColor);
        if (mBorderWidth > 0)
            invalidate();
    }

    public int getBorderColor() {
        return mBorderPaint.getColor();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();

        // Nothing is drawn without a drawable or before the view has a size, because a bitmap
        // cannot be created with zero width or height.
        if (drawable == null) {
            return;
        }

        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }

        // Non-bitmap drawables are first rendered into a temporary bitmap.
        Bitmap b;
        if (drawable instanceof BitmapDrawable) {
            b = ((BitmapDrawable)drawable).getBitmap();
        } else {
            // The drawable's intrinsic size is used when positive, otherwise the view size. Its
            // bounds are restored afterwards so its own layout is left as it was.
            int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : getWidth();
            int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : getHeight();
            b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Rect oldBounds = drawable.copyBounds();
            drawable.setBounds(0, 0, w, h);
            drawable.draw(new Canvas(b));
            drawable.setBounds(oldBounds);
        }
        // A new bitmap the size of the canvas is built on every draw; it is recycled below only
        // for software canvases.
        Bitmap bitmap = getRoundedCroppedBitmap(b, canvas.getWidth(), canvas.getHeight());
        // The bitmap already matches the canvas size, so it is drawn at the origin with no paint.
        canvas.drawBitmap(bitmap, 0, 0, null);

        if (mBorderWidth != 0) {
            mBorderPaint.setStrokeWidth(mBorderWidth);
            // The border's rounding uses the same width/12 ratio as the mask, and the path is
            // inset by a third of the border width: a 6 px border gives a 2 px inset.
            mBorderPaint.setPathEffect(new CornerPathEffect(bitmap.getWidth()/CORNER_RATIO));
            canvas.drawPath(buildHexPath(mBorderWidth/3), mBorderPaint);
        }
        if (!canvas.isHardwareAccelerated()) {
            bitmap.recycle();
        }
    }


    /**
     * Builds a pointy-top hexagon path whose side length is half the view height,
     * inset by the given margin.
     */
    private Path buildHexPath(int BorderMargin)
    {
        // Side length of the hexagon
        int radius = getHeight()/2;

        // Horizontal distance from the center to the left and right edges
        int sqrt_3 = (int) (radius*Math.sqrt(3)/2.0);

        // Border points
        Point A_new;
        Point B_new;
        Point C_new;
        Point D_new;
        Point E_new;
        Point F_new;

        // A (top) and D (bottom) lie on the vertical centre line, and E, C (right) and F, B (left)
        // lie a quarter of the height above and below the centre. For a 200×200 view with margin
        // 0, radius is 100 and sqrt_3 is 86, giving E (186,50), C (186,150) and D (100,200). The
        // margin moves the top and bottom vertices inward vertically and the side vertices inward
        // horizontally.
        A_new  = new Point(getWidth()/2, BorderMargin);
        C_new  = new Point(getWidth()/2+sqrt_3-BorderMargin, getHeight()/2+getHeight()/4);
        E_new  = new Point(getWidth()/2+sqrt_3-BorderMargin, getHeight()/2-getHeight()/4);
        D_new  = new Point(getWidth()/2, getHeight()-BorderMargin);
        F_new  = new Point(getWidth()/2-sqrt_3+BorderMargin, getHeight()/2-getHeight()/4);
        B_new  = new Point(getWidth()/2-sqrt_3+BorderMargin, getHeight()/2+getHeight()/4);

        // Create Path by drawing lines
        Path hexPath = new Path();

        // The path runs clockwise from the top through A, E, C, D, B and F, and closes back to A.
        hexPath.moveTo(A_new.x,A_new.y);
        hexPath.lineTo(E_new.x,E_new.y);
        hexPath.lineTo(C_new.x,C_new.y);
        hexPath.lineTo(D_new.x,D_new.y);
        hexPath.lineTo(B_new.x,B_new.y);
        hexPath.lineTo(F_new.x,F_new.y);
        hexPath.close();
        return hexPath;
    }

    /**
     * Uses centre-crop scaling: the larger ratio makes the bitmap cover the whole target. A 100×50
     * bitmap into 200×200 gets xScale 2 and yScale 4, so scale 4 gives a 400×200 image with left
     * -100 and top 0.
     */
    public Bitmap getRoundedCroppedBitmap(Bitmap bitmap, int width, int height) {
        Bitmap finalBitmap;

        finalBitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(finalBitmap);

        float xScale = (float) width / bitmap.getWidth();
        float yScale = (float) height / bitmap.getHeight();
        float scale = Math.max(xScale, yScale);

        float scaledWidth = scale * bitmap.getWidth();
        float scaledHeight = scale * bitmap.getHeight();
        float left = (width - scaledWidth) / 2;
        float top = (height - scaledHeight) / 2;

        Matrix transformation = new Matrix();
        transformation.postTranslate(left, top);
        // Because preScale follows postTranslate, points are scaled first and then translated, so
        // left and top act in target pixels.
        transformation.preScale(scale, scale);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);

        if (!this.isInEditMode()) {
            // Corner rounding is skipped in the layout editor preview, which leaves sharp corners
            // there.
            paint.setPathEffect(new CornerPathEffect(width / CORNER_RATIO));
        }
        // The mask path is built from the view's own width and height, not from the width and
        // height arguments.
        canvas.drawPath(buildHexPath(0), paint);

        // SRC_IN keeps bitmap pixels only where the opaque hexagon was painted, so everything
        // outside the shape stays transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, transformation, paint);

        return finalBitmap;
    }
}
