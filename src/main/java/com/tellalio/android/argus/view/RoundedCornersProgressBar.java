/*
 * Draws one filled rounded rectangle that starts at the left edge and whose width is the given
 * percentage of the view width. Color and corner radius start from resources and can be changed
 * later. Each setter stores its value and invalidates, and onDraw recomputes the rectangle from
 * the current size.
 */
package com.tellalio.android.argus.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.tellalio.android.argus.R;

public class RoundedCornersProgressBar extends View {

	private Paint progressPaint;
	private RectF progressRectangle;
	/**
	 * Kept so init can resolve the default color.
	 */
	private Context mContext;

	// values between 0 - 100
	private int progress;
	private int cornerRadius;
	private int color;

	public RoundedCornersProgressBar(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public RoundedCornersProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}


	public RoundedCornersProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mContext = context;
		init();
	}

	@TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
	public RoundedCornersProgressBar(Context context, AttributeSet attrs,
									 int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		mContext = context;
		init();
	}

	private void init() {
		setWillNotDraw(false);
		color = ContextCompat.getColor(mContext, R.color.split_color); 	// default gray
		// The resource value is converted to whole pixels; setCornerRadius can replace it.
		cornerRadius = getResources().getDimensionPixelOffset(R.dimen.split_corner_radius);
		progressRectangle = new RectF(0, 0, 0, 0);

		progressPaint = new Paint();
		progressPaint.setAntiAlias(true);
		progressPaint.setColor(color);
		progressPaint.setStyle(Paint.Style.FILL);
	}

	/**
	 *
	 * @param progress set progress state value between 0 - 100
	 */
	public void setProgress(int progress) {
		// The value is not clamped; only onDraw reads it.
		this.progress = progress;
		invalidate();
	}

	/**
	 * Sets the corners radius
	 * @param cornerRadius corner radius in int value
	 */
	public void setCornerRadius(int cornerRadius) {
		this.cornerRadius = cornerRadius;
		invalidate();
	}


	/**
	 * set the progress color
	 * @param color fill color, for example Color.BLUE
	 */
	public void setColor (int color) {
		this.color = color;
		progressPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// For example, progress 40 on a 500 px wide view gives a rectangle from 0 to 200 px
		// spanning the full height, and progress 0 gives a zero-width rectangle.
		progressRectangle.set(0, 0, (progress / 100.0f) * getWidth(), getHeight());

		// The same radius is used for both corner axes, so corners are circular arcs.
		canvas.drawRoundRect(progressRectangle, cornerRadius, cornerRadius, progressPaint);
	}
}
