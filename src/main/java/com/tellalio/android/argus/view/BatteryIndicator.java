/*
 * Draws a battery icon from bitmaps: a frame plus a fill bar whose width follows the charge level,
 * switching to warning bitmaps below 20 percent. init decodes the four bitmaps and sets the
 * starting level, which is 50 in the layout editor and the battery manager's reading otherwise.
 * While attached, the view is registered with the battery manager, whose change callback stores
 * the new level and requests a redraw. It measures to exactly the frame bitmap's size.
 */
package com.tellalio.android.argus.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.tellalio.android.argus.R;
import com.tellalio.android.sleeptime.util.TellalioBatteryManager;

/**
 * Battery indicator view.
 */
public class BatteryIndicator extends View implements TellalioBatteryManager.OnBatteryLevelChanged {

    /**
     * Levels strictly below this switch to the warning frame and bar, so 19 warns and 20 does not.
     */
    private int mMinBattLevel = 20;
    private int mBatteryLevel = 100;
    private Bitmap mBatteryFrame;
    private Bitmap mBatteryBar;
    private Bitmap mBatteryFrameWarning;
    private Bitmap mBatteryBarWarning;
    private Paint mRenderPaint;

    /**
     * Filled in lazily on the first draw together with mRenderPaint. A null paint means these are
     * not set yet.
     */
    int mBarWidth;
    int mBarHeight;
    float mBarMargin;

    private RectF mBarRect;


    public BatteryIndicator(Context context) {
        super(context);
        init();
    }

    public BatteryIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BatteryIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BatteryIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void  init(){
        mBatteryFrame = BitmapFactory.decodeResource(getResources(), R.drawable.battery_frame_normal);
        mBatteryFrameWarning = BitmapFactory.decodeResource(getResources(), R.drawable.battery_frame_warning);
        mBatteryBar = BitmapFactory.decodeResource(getResources(), R.drawable.battery_bar_normal);
        mBatteryBarWarning = BitmapFactory.decodeResource(getResources(), R.drawable.battery_bar_warning);

        // The layout editor gets a fixed level of 50 instead of a battery manager reading.
        if (isInEditMode()) {
            setBatteryLevel(50);
        }
        else {
            final TellalioBatteryManager batteryManager = new TellalioBatteryManager();
            setBatteryLevel(batteryManager.getLevelInt());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's constraints and requests exactly the frame bitmap's pixel size, so
        // layout width and height settings do not resize the view.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(mBatteryFrame.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mBatteryFrame.getHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the removal on detach, so only attached views receive level changes.
        TellalioBatteryManager.addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {

        // Remove the battery manager listener when this view is detached from the window.
        TellalioBatteryManager.removeListener(this);

        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }


    private void render(Canvas canvas){
       
      // Runs on the first draw only. The bar size, paint and inset are computed once and cached,
      // and later draws reuse them.
      if (mRenderPaint == null){
        
        mBarWidth = mBatteryBar.getWidth();
        mBarHeight = mBatteryBar.getHeight();
        
        mRenderPaint = new Paint();
        
        mRenderPaint.setAntiAlias(true);
        mRenderPaint.setFilterBitmap(true);

        // The bar is inset by half the height difference on both the top and the left. For
        // example, a 40 px frame with a 30 px bar gives a 5 px inset, and an odd difference
        // truncates: 41 − 30 = 11 also gives 5.
        float hDiff = mBatteryFrame.getHeight() - mBarHeight;
        mBarMargin = (int)(hDiff* 0.5f);
        mBarRect = new RectF(mBarMargin, mBarMargin, mBarMargin + mBarWidth, mBarMargin + mBarHeight);
       
      }


        // The fill width is the level's share of the full bar width. For example, level 45 with a
        // 100 px bar gives 45 px. It is kept as a float so fractions are not lost.
        final float barWidth = (mBatteryLevel / (float)100) * mBarWidth;
        Bitmap frame = mBatteryLevel < mMinBattLevel ? mBatteryFrameWarning : mBatteryFrame;
        Bitmap bar = mBatteryLevel < mMinBattLevel ? mBatteryBarWarning : mBatteryBar;

        canvas.drawBitmap(frame, 0, 0, mRenderPaint);
        // A width under one pixel, such as level 0, draws no bar. Otherwise only the rect's right
        // edge moves, and the whole bar bitmap is scaled horizontally into that narrower rect.
        if (barWidth >= 1) {
          mBarRect.right = mBarMargin + barWidth;
          canvas.drawBitmap(bar, null,mBarRect, mRenderPaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        render(canvas);
    }

    /** Set the Battery Level in 0 - 100 % */
    public void setBatteryLevel(int level) {
        if (level != mBatteryLevel) {
            mBatteryLevel = level;
        }
        invalidate();
    }

    /** Gets the battery level 0 - 100 % */
    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    @Override
    public void OnChange(float levelFloat, int levelInt, String levelString, boolean isLow, boolean isCharging) {
        // Only the integer level is used. The other values passed in are not read here.
        setBatteryLevel(levelInt);
    }
}
