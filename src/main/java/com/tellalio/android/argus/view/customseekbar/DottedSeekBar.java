/*
 * Draws a seek bar with text labels above the track, captions with vertical indicator bars below
 * it, and a bitmap thumb instead of the usual knob. Callers pass in lists of elements through the
 * setters, each element pairing a progress position with a value. Each setter only stores its list
 * and calls invalidate, so all drawing happens in onDraw. There, each position becomes an x
 * coordinate: it is scaled to the measured width minus 40 dp of margin, then the left padding is
 * added. One Paint is shared by all text and bars, so its color and text size carry over between
 * drawing steps.
 */
package com.tellalio.android.argus.view.customseekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.goals.DottedSeekBarElement;
import com.tellalio.android.instantheartrate.utils.Utils;

import java.util.List;

/**
 * Custom seek bar that draws numbers above the track, captions with indicators below it
 * and a custom thumb bitmap.
 */
public class DottedSeekBar extends SeekBar {

    /**
     * Positions are in progress units, the same scale as getMax().
     */
    private List<DottedSeekBarElement<Integer>> mDotsPosition;
    /**
     * Text drawn above the track, centered on each element's position.
     */
    private List<DottedSeekBarElement<String>> mNumbers;
    /**
     * Text drawn near the bottom of the view, each with an indicator bar between it and the track.
     */
    private List<DottedSeekBarElement<String>> mCaptions;

    private Bitmap mDotBitmap = null;
    private Paint mPaint;

    private Bitmap mThumbBitmap = null;
    /**
     * Reused on every draw to hold measured text bounds, so onDraw allocates no Rect.
     */
    private Rect mBounds = new Rect();

    private boolean mIsKnobVisible = true;

    private float mCaptionTextSizeNormal;
    private float mCaptionTextSizeBig;
    private float mCaptionIndicatorWidth;
    private float mCaptionSeparatorSpace;

    private boolean mOpenedFromIHR = false;

    /**
     * Kept for the dp-to-pixel conversions in onDraw.
     */
    private Context mContext;

    public DottedSeekBar(Context context) {
        super(context);
        this.mContext = context;
        init(null);
    }

    public DottedSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init(attrs);
    }

    public DottedSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        init(attrs);
    }

    public void hideKnob() {
        mIsKnobVisible = false;
        invalidate();
    }

    public void showKnob() {
        mIsKnobVisible = true;
        invalidate();
    }

    /**
     * Passing true switches drawing to white and replaces the thumb with the white dot bitmap.
     * Passing false only clears the flag and keeps whichever thumb bitmap is loaded.
     */
    public void openedFrom(boolean flag) {
        mOpenedFromIHR = flag;

        if (mOpenedFromIHR) {
            mThumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.goal_seekbar_dot_white);
        }
    }

    private void init(AttributeSet attrs) {

        // Dimension offsets are whole pixels, stored as floats for use with Paint and Canvas.
        mCaptionTextSizeNormal = getResources().getDimensionPixelOffset(R.dimen.goal_setting_caption_text_size_normal);
        mCaptionTextSizeBig = getResources().getDimensionPixelOffset(R.dimen.goal_setting_caption_text_size_big);
        mCaptionIndicatorWidth = getResources().getDimensionPixelOffset(R.dimen.goal_setting_caption_indicator_width);
        mCaptionSeparatorSpace = getResources().getDimensionPixelOffset(R.dimen.goal_setting_caption_separator_space);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.BLACK);
        mPaint.setTextSize(mCaptionTextSizeNormal);

        TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.DottedSeekBar, 0, 0
        );

        int dottedId = a.getResourceId(1, 0);
        if (dottedId != 0) {
            mDotBitmap = BitmapFactory.decodeResource(getResources(), dottedId);
        }

        // Both bitmaps are decoded here, so they are non-null by the time onDraw reads their
        // sizes.
        mThumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.goal_real_thumb);
        mDotBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.goal_seekbar_dot);
    }

    public void setDotsPosition(List<DottedSeekBarElement<Integer>> positions) {
        this.mDotsPosition = positions;
        invalidate();
    }

    public void setNumbers(List<DottedSeekBarElement<String>> numbers) {
        this.mNumbers = numbers;
        invalidate();
    }

    public void setCaptions(List<DottedSeekBarElement<String>> captions) {
        this.mCaptions = captions;
        invalidate();
    }

    /**
     * Like setNumbers(numbers), but also sets the white-drawing flag directly, without replacing
     * the thumb as openedFrom does. A null flag throws NullPointerException on unboxing.
     */
    public void setNumbers(List<DottedSeekBarElement<String>> numbers, Boolean isGoalSettingDialog) {
        this.mNumbers = numbers;
        mOpenedFromIHR = isGoalSettingDialog;
        invalidate();
    }

    public void setCaptions(List<DottedSeekBarElement<String>> captions, Boolean isGoalSettingDialog) {
        this.mCaptions = captions;
        mOpenedFromIHR = isGoalSettingDialog;
        invalidate();
    }


    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Example: a 400 px wide view where 20 dp is 40 px gives 400 - 40 - 40 = 320 px. With
        // getMax() of 100, each progress unit is 3.2 px, so position 50 lands at 160 px plus the
        // left padding.
        float seekbarWidth = getMeasuredWidth() - Utils.getInstance(mContext).dp2px(20) - Utils.getInstance(mContext).dp2px(20);
        float oneValueInPixels = seekbarWidth / getMax();

        if (mOpenedFromIHR) {
            mPaint.setColor(Color.WHITE);
        }


        if (mDotsPosition != null) {

            for (int i = 0; i < mDotsPosition.size(); i++) {

                float dotsPosition = (float) (mDotsPosition.get(i).getPosition() * oneValueInPixels + getPaddingLeft() - mDotBitmap.getWidth() / 2.0);
            }
        }

        if (mNumbers != null) {

            for (int i = 0; i < mNumbers.size(); i++) {

                float numbersPosition = (mNumbers.get(i).getPosition() * oneValueInPixels + getPaddingLeft());

                // Only the element at index 3 gets the big size; every other element, and every
                // element of a list shorter than four, uses the normal size.
                if (i == 3) {
                    mPaint.setTextSize(mCaptionTextSizeBig);
                } else {
                    mPaint.setTextSize(mCaptionTextSizeNormal);
                }

                mPaint.getTextBounds(mNumbers.get(i).getValue(), 0, mNumbers.get(i).getValue().length(), mBounds);
                // Subtracting half the measured text width centers the label on its position. The
                // baseline sits halfway into the top padding.
                canvas.drawText(mNumbers.get(i).getValue(), (float) (numbersPosition - mBounds.width() / 2.0), (float) (getPaddingTop() / 2.0), mPaint);

            }
        }

        if (mCaptions != null) {

            for (int i = 0; i < mCaptions.size(); i++) {

                float captionsPosition = (mCaptions.get(i).getPosition() * oneValueInPixels + getPaddingLeft());
                // Caption baselines sit one dot-bitmap height above the bottom of the view.
                float captionsTextPositionY = getHeight() - mDotBitmap.getHeight();

                // Captions are measured and drawn at the paint's current text size, which the
                // numbers loop may have changed.
                mPaint.getTextBounds(mCaptions.get(i).getValue(), 0, mCaptions.get(i).getValue().length(), mBounds);
                canvas.drawText(mCaptions.get(i).getValue(), (float) (captionsPosition - mBounds.width() / 2.0), captionsTextPositionY, mPaint);
                // The bar is mCaptionIndicatorWidth wide and centered on the caption. It starts
                // below the dot-bitmap height plus top padding plus the separator gap, and ends
                // one separator gap above the caption's text height.
                canvas.drawRect((captionsPosition - mCaptionIndicatorWidth / 2), mDotBitmap.getHeight() + getPaddingTop() + mCaptionSeparatorSpace, (captionsPosition + mCaptionIndicatorWidth / 2), captionsTextPositionY - mBounds.height() - mCaptionSeparatorSpace, mPaint);
            }
        }

        if (mIsKnobVisible) {
            // A fixed offset from Utils.convertPixelsToDp(38) is added to the progress x, then
            // half the thumb width is subtracted to center the bitmap there.
            float thumbPosition = (float) ((getProgress() * oneValueInPixels) + getPaddingLeft() + Utils.convertPixelsToDp(38) - (mThumbBitmap.getWidth() / 2.0));

            canvas.drawBitmap(mThumbBitmap, thumbPosition, getPaddingTop() - 5, null);
        }
    }
}
