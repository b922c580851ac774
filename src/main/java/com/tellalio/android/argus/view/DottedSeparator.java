/*
 * Draws a row of filled dots along the longer side of the view, spaced gap pixels apart centre to
 * centre, with the first centre half a gap from the start. Orientation and dot radius are set in
 * onSizeChanged from the view's size. Colour and gap come from the DottedSeparator styleable,
 * defaulting to black and 25 px.
 */
package com.tellalio.android.argus.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.tellalio.android.argus.R;

public class DottedSeparator extends View {

	private Paint paint;
	private boolean isHorizontal;
	private int color = Color.BLACK;
	private int gap;
	private int firstDotOffset;
	/**
	 * Half the width and half the height; each serves as both the cross-axis centre and the dot
	 * radius, so dots are as thick as the view.
	 */
	private float halfViewWidth, halfWidthHeight;

	public DottedSeparator(Context context) {
		super(context);
		init(context, null, 0);
	}

	public DottedSeparator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public DottedSeparator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		paint = new Paint();
		isHorizontal = false;

		setWillNotDraw(false);
		loadXmlVariables(context, attrs, defStyle);
		buildPaint();
	}
	
	private void buildPaint() {
		paint.setAntiAlias(true);
		paint.setColor(color);
	}

	private void loadXmlVariables(Context context, AttributeSet attrs, int defStyle) {
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DottedSeparator, defStyle, 0);
		color = (a.getColor(1, Color.BLACK));
		gap = (a.getDimensionPixelSize(0, 25));
		// Example: 25 / 2.0 = 12.5 is truncated to 12.
		firstDotOffset = (int) (gap / 2.0);
		a.recycle();
	}
	 
    @Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		halfViewWidth = (float) (w / 2.0);
		halfWidthHeight = (float) (h / 2.0);

		// A square view counts as vertical; until the first size change, isHorizontal stays false.
		isHorizontal = w > h;
	}

	@Override
    protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isHorizontal) drawHorizontal(canvas);
		else drawVertical(canvas);
    }
	
	private void drawVertical(Canvas canvas) {
		for (int i = firstDotOffset; i < getHeight() ; i += gap) {
			canvas.drawCircle(halfViewWidth, i, halfViewWidth, paint);
		}
	}
	private void drawHorizontal(Canvas canvas) {
		// Example: width 100, height 4 and gap 25 draw dots of radius 2 at x = 12, 37, 62 and 87.
		for (int i = firstDotOffset; i < getWidth(); i += gap) {
			canvas.drawCircle(i, halfWidthHeight, halfWidthHeight, paint);
		}
	}
}
