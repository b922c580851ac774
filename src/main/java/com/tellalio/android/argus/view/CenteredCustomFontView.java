/*
 * Draws one string centred inside the padding, in a typeface loaded from an asset path, at a text
 * size that defaults to 24dp. The constructors pass the XML attributes to init, which sets the
 * text, colour list, size, checked text and font. Later setters change the same fields and then
 * request a layout or a redraw. Checking swaps in the checked text when one is set and adds
 * state_checked to the drawable state; drawableStateChanged then picks the paint colour for that
 * state from the colour list. onMeasure and onDraw both use getShownText, so both size and drawing
 * follow the checked state.
 */
package com.tellalio.android.argus.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Checkable;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.TextUtils;

/**
 * Draws a text (usually one glyph of an icon font, see ArgusIconMap and MaterialDesignIconMap)
 * centred in the view. It is checkable: when checked it shows the checked text (if any) and the
 * text colour for the checked state.
 */
public class CenteredCustomFontView extends View implements Checkable {

    /**
     * Merged into the drawable state while checked, so the colour list can match its state_checked
     * entries.
     */
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private static final float DEFAULT_TEXT_SIZE_DP = 24f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by onDraw to hold the shown text's bounds, so drawing allocates no Rect.
     */
    private final Rect mTextBounds = new Rect();

    private String mText;
    private String mTextChecked;
    /**
     * Black until an attribute or a setter replaces it; setTextColor(null) also falls back to
     * black.
     */
    private ColorStateList mTextColor = ColorStateList.valueOf(Color.BLACK);
    private boolean mChecked;

    public CenteredCustomFontView(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public CenteredCustomFontView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public CenteredCustomFontView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CenteredCustomFontView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Defaults are set first and XML values override them; the font and the paint colour are
     * applied last, after every attribute has been read.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        mPaint.setTextAlign(Paint.Align.CENTER);
        // Converts 24dp to pixels, e.g. 72px on a display with density 3.
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_TEXT_SIZE_DP,
                getResources().getDisplayMetrics()));
        String fontPath = null;

        if (attrs != null) {
            // Only an inflated view has attributes to read, and the TypedArray must be recycled
            // once they are read.
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CenteredCustomFontView, defStyleAttr, defStyleRes);
            mText = a.getString(R.styleable.CenteredCustomFontView_centeredCustomFontViewText);
            final ColorStateList textColor = a.getColorStateList(R.styleable.CenteredCustomFontView_centeredCustomFontViewTextColor);
            if (textColor != null) {
                mTextColor = textColor;
            }
            if (a.hasValue(R.styleable.CenteredCustomFontView_centeredCustomFontViewTextSize)) {
                mPaint.setTextSize(a.getDimensionPixelSize(R.styleable.CenteredCustomFontView_centeredCustomFontViewTextSize, 0));
            }
            fontPath = a.getString(R.styleable.CenteredCustomFontView_centeredCustomFontViewFontPath);
            mTextChecked = a.getString(R.styleable.CenteredCustomFontView_centeredCustomFontViewTextChecked);
            a.recycle();
        }
        // The layout editor skips asset loading; elsewhere, when there is no fontPath attribute,
        // the path from the string resource is used.
        if (!isInEditMode()) {
            setFontPath(fontPath != null ? fontPath : context.getString(R.string.font_path_argus_set));
        }
        // The colour depends on the drawable state, so it is resolved now rather than waiting for
        // the first state change.
        updatePaintColor();
    }

    public void setFontPath(String fontPath) {
        mPaint.setTypeface(TextUtils.loadTypefaceFromAssets(getContext(), fontPath));
        // A new typeface changes the glyph widths, so the size is measured again.
        requestLayout();
        invalidate();
    }

    public void setText(CharSequence text) {
        mText = text != null ? text.toString() : null;
        requestLayout();
        invalidate();
    }

    public void setText(String text) {
        // The cast selects the CharSequence overload; without it this method would call itself.
        setText((CharSequence) text);
    }

    public CharSequence getText() {
        return mText;
    }

    /**
     * Text shown while checked; null shows the normal text.
     */
    public void setTextChecked(String textChecked) {
        mTextChecked = textChecked;
        // A layout is requested because the checked text can have a different width from the
        // normal text.
        requestLayout();
        invalidate();
    }

    public void setTextColor(int color) {
        setTextColor(ColorStateList.valueOf(color));
    }

    public void setTextColor(ColorStateList colors) {
        mTextColor = colors != null ? colors : ColorStateList.valueOf(Color.BLACK);
        updatePaintColor();
        invalidate();
    }

    public ColorStateList getTextColor() {
        return mTextColor;
    }

    /**
     * @param size text size in pixels.
     */
    public void setTextSize(int size) {
        mPaint.setTextSize(size);
        requestLayout();
        invalidate();
    }

    private String getShownText() {
        // The checked text is shown only while checked and non-null; otherwise the normal text is
        // shown, which may itself be null.
        return mChecked && mTextChecked != null ? mTextChecked : mText;
    }

    private void updatePaintColor() {
        // Falls back to the list's default colour when no entry matches the current state.
        mPaint.setColor(mTextColor.getColorForState(getDrawableState(), mTextColor.getDefaultColor()));
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        updatePaintColor();
        invalidate();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved for state_checked, which mergeDrawableStates writes into the
        // array.
        final int[] state = super.onCreateDrawableState(extraSpace + 1);

        if (mChecked) {
            mergeDrawableStates(state, CHECKED_STATE_SET);
        }
        return state;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final String text = getShownText();
        int width = getPaddingLeft() + getPaddingRight();
        int height = getPaddingTop() + getPaddingBottom();

        // Null or empty text measures as the padding only, raised to the suggested minimum.
        if (text != null && !text.isEmpty()) {
            final Paint.FontMetrics metrics = mPaint.getFontMetrics();
            // Widths are rounded up so the text is not clipped, e.g. a width of 23.2px becomes
            // 24px.
            width += (int) Math.ceil(mPaint.measureText(text));
            height += (int) Math.ceil(metrics.descent - metrics.ascent);
        }
        // resolveSize keeps the wanted size within an AT_MOST limit and replaces it with the given
        // size under EXACTLY.
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final String text = getShownText();

        if (text == null || text.isEmpty()) {
            return;
        }
        mPaint.getTextBounds(text, 0, text.length(), mTextBounds);
        // This x alone centres the text horizontally because the paint aligns text to its centre.
        final float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        final float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // The baseline is moved so that the glyph's drawn bounds, not the font's ascent, are
        // centred on centerY; bounds from -20 to 0 give an exactCenterY of -10, so the baseline
        // sits 10px below the centre.
        canvas.drawText(text, centerX, centerY - mTextBounds.exactCenterY(), mPaint);
    }

    @Override
    public void setChecked(boolean checked) {
        if (mChecked != checked) {
            mChecked = checked;
            // Refreshing the drawable state reruns onCreateDrawableState and then
            // drawableStateChanged, which updates the paint colour; a layout is requested because
            // the shown text may change.
            refreshDrawableState();
            requestLayout();
            invalidate();
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }
}
