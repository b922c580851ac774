/*
 * Draws six fixed heart-rate zone captions over the view's background, plus two marker drawables
 * at a horizontal position given by a progress fraction. calculateProgress turns heart rates into
 * that fraction, and reloadPoints converts it into marker bounds using the current size.
 * onSizeChanged reruns reloadPoints and rescales the caption text, so everything tracks the view's
 * height.
 */
package com.tellalio.android.argus.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.tellalio.android.argus.R;

import java.util.ArrayList;

/**
 * A view that shows a rainbow-colored bar with heart rate zones as captions.
 */
public class RainbowView extends ImageView {
	/**
	 * Width-to-height ratio of the marker drawables; marker height is the marker width divided by
	 * this.
	 */
	static final float ASSET_RATIO=1.375f;

	/**
	 * Fraction from 0 to 1 along the width where both markers are centered.
	 */
	private float progress;

	private Paint paint;
	private Rect bounds;

	private ArrayList<CaptionToDisplay> captions;
	private Drawable drawableTop;
	private Drawable drawableBottom;

	public RainbowView(Context context) {
		super(context);
		init(context, null, 0);
	}

	public RainbowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public RainbowView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs, defStyleAttr);
	}

	@TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
	public RainbowView(Context context, AttributeSet attrs,
					   int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs, defStyleAttr);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		setBackgroundResource(R.drawable.heart_rate_indicator_background);
		setWillNotDraw(false);

		paint=new Paint();
		paint.setAntiAlias(true);
		paint.setColor(0xFF000000);

		bounds=new Rect();

		captions=new ArrayList<CaptionToDisplay>();

		// Each position is the fraction of the view width at which that caption's center is
		// placed.
		captions.add(new CaptionToDisplay("REST",0.064f));
		captions.add(new CaptionToDisplay("WARM UP",0.242f));
		captions.add(new CaptionToDisplay("FAT BURN",0.418f));
		captions.add(new CaptionToDisplay("CARDIO",0.605f));
		captions.add(new CaptionToDisplay("XTREME",0.782f));
		captions.add(new CaptionToDisplay("MAX",0.932f));

		drawableTop = ResourcesCompat.getDrawable(context.getResources(), R.drawable.heart_rate_indicator_top, context.getTheme());
		drawableBottom = ResourcesCompat.getDrawable(context.getResources(), R.drawable.heart_rate_indicator_bottom, context.getTheme());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		for(CaptionToDisplay captionToDisplay:captions){
			paint.getTextBounds(captionToDisplay.text,0,captionToDisplay.text.length(),bounds);
			// Centers the text horizontally on width × position; for example, 0.605 of 1000 px is
			// 605 px minus half the text width. The vertical term puts the measured text box in
			// the middle of the height.
			canvas.drawText(captionToDisplay.text, (getWidth()*captionToDisplay.position) - bounds.exactCenterX(), (getHeight()+bounds.height())/2-bounds.bottom, paint);
		}

		// Drawn after the captions so the markers sit on top of the text.
		drawableTop.draw(canvas);
		drawableBottom.draw(canvas);
	}

	/**
	 * Calculates the progress of how far into rainbow user is
	 * @param rHR resting heart rate
	 * @param mHR max heart rate
	 * @param currentBpm current in beats per minute
	 */
	public void calculateProgress(int rHR, int mHR, int currentBpm) {
		int hrReserve = mHR - rHR;
		// Fraction of the heart-rate reserve in use; for example, rest 60, max 180 and current 150
		// give 90 / 120 = 0.75. Results below 0 or above 1 are clamped.
		this.progress = ((float) currentBpm - (float) rHR) / (float) hrReserve;

		if (this.progress < 0) {
			this.progress = 0;
		}

		if (this.progress > 1) {
			this.progress = 1;
		}
		reloadPoints();
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Caption text height is the view height divided by 3.5; for example, 90 px gives about
		// 25.7 px.
		paint.setTextSize((float)(h/3.5));
		reloadPoints();
	}

	private void reloadPoints() {
		// Markers are the view height divided by 4.5 wide, centered on progress × width. For
		// example, height 90, width 800 and progress 0.75 give a width of 20 spanning 590 to 610
		// and a height of 14, so the top marker covers 0 to 14 and the bottom one 76 to 90.
		int drawableWidth = (int) (getHeight() / 4.5);
		int drawableLeft = (int) ((progress * getWidth()) - (drawableWidth / 2.0));
		int drawableRight = drawableLeft + drawableWidth;
		int drawableHeight = (int) (drawableWidth / ASSET_RATIO);

		drawableTop.setBounds(drawableLeft, 0, drawableRight, drawableHeight);
		drawableBottom.setBounds(drawableLeft, getHeight() - drawableHeight, drawableRight, getHeight());
	}

	private class CaptionToDisplay{
		private String text;
		private float position;		//0.0f - 1.0f

		public CaptionToDisplay(String text, float position) {
			this.text = text;
			this.position = position;
		}
	}
}
