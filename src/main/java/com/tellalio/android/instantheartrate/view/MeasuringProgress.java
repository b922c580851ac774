/*
 * Draws a circular progress meter. A full-ring image is copied into an offscreen bitmap, and a pie
 * wedge covering the unfinished share is erased from it. The result is drawn centred over a white
 * disc, with a frame image on top. setProgress rebuilds the offscreen bitmap and invalidates,
 * while onDraw only composites the prepared bitmaps. init must run before either, since it decodes
 * the images and takes the view's size from the frame image. animate hands a target value to a
 * ProgressAnimator built around this meter.
 */
package com.tellalio.android.instantheartrate.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.tellalio.android.argus.R;
import com.tellalio.android.instantheartrate.animations.ProgressAnimator;
import com.tellalio.android.instantheartrate.animations.ProgressMeter;

public class MeasuringProgress extends View implements ProgressMeter {

	private Bitmap progressBg, progressBitmap, progressFull;
	private Path progressMask;
	private RectF progressMaskArea;
	private Paint progressMaskPaint, paintClear, paintEmpty, whitePaint;
	private Canvas progressMaskCanvas;
	private PorterDuffXfermode progressMaskPorter;
	private int width;
	private int height;
	private int progress;
	private Handler animationHandler;
	private boolean changed = true;

	/**
	 * Save count of the offscreen canvas taken right after creation; setProgress restores to it so
	 * each redraw starts from the initial canvas state (matrix and clip, not pixels).
	 */
	int progressMaskCanvasInitial = 0;
	private ProgressAnimator progressAnimator;

	public MeasuringProgress(Context context) {
		super(context);
		init();
	}

	public MeasuringProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MeasuringProgress(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public MeasuringProgress(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's constraints and always requests exactly the frame image's pixel
		// size, so the bitmaps drawn at fixed offsets match the view bounds.
		super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			drawWhite(canvas);
			// Centres the offscreen bitmap; it has the same size as the measured view, so the
			// offsets are normally zero.
			canvas.drawBitmap(progressBitmap, (getWidth() / 2) - (progressBitmap.getWidth() / 2), (getHeight() / 2) - (progressBitmap.getHeight() / 2), paintEmpty);

			// The frame image is drawn last so it lies over the disc and the ring.
			canvas.drawBitmap(progressBg, 0, 0, paintEmpty);
			setDrawingCacheEnabled(true);
	}

	public void init() {
		// A Handler built with no arguments binds to the Looper of the constructing thread,
		// normally the UI thread.
		animationHandler = new Handler();
		progressAnimator = new ProgressAnimator(this);

		progressFull = BitmapFactory.decodeResource(getResources(), R.drawable.monitor_bg_full);
		progressBg = BitmapFactory.decodeResource(getResources(), R.drawable.monitor_bg_white);
		progressFull.prepareToDraw();
		progressBg.prepareToDraw();
		width = progressBg.getWidth();
		height = progressBg.getHeight();
		progressMask = new Path();
		progressMaskArea = new RectF(0, 0, width, height);
		progressMaskPaint = new Paint();
		progressMaskPaint.setAntiAlias(true);
		// ARGB_8888 keeps an alpha channel, which the DST_OUT erase in setProgress needs to leave
		// transparent pixels.
		progressBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		progressMaskCanvas = new Canvas(progressBitmap);
		progressMaskCanvasInitial = progressMaskCanvas.save();
		progressMaskPorter = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
		paintClear = new Paint();
		paintEmpty = new Paint();
		
		AppParams.initInstance(getContext());
	}

	private void drawWhite(Bitmap bitmap) {
		Canvas whiteCanvas = new Canvas(bitmap);
		Paint paintTest = new Paint();
		paintTest.setColor(Color.WHITE);
		whiteCanvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, (int) (progressFull.getWidth() / 2 * 0.8), paintTest);
	}
	
	private void drawWhite(Canvas c) {
		if (whitePaint == null) {
			whitePaint = new Paint();
			whitePaint.setColor(Color.WHITE);
		}
		// Radius is 80% of half the frame width, halved in integer maths first: a 301 px frame
		// gives 150 * 0.8 = 120 px.
		c.drawCircle(getWidth() / 2, getHeight() / 2, (int) (progressBg.getWidth() / 2 * 0.8), whitePaint);
		
	}

	private void generateProgressMask() {
		progressMask.reset();
		progressMask.moveTo(width / 2, height / 2);
		progressMask.lineTo(width / 2, 0);
		// Sweep starts at 12 o'clock (-90°) and runs clockwise over the unfinished share, in whole
		// degrees by integer division. Example: progress 25 gives 75 * 360 / 100 = 270°, erasing
		// from 12 o'clock round to 9 o'clock; progress 100 gives 0° and progress 0 a full circle.
		progressMask.addArc(progressMaskArea, -90, ((100 - progress) * 360) / 100);
		progressMask.lineTo(width / 2, height / 2);
	}

	@Override
	public int getProgressMax() {
		return 100;
	}

	@Override
	public int getProgressMin() {
		return 0;
	}

	@Override
	public int getProgress() {
		return progress;
	}

	@Override
	public void setProgress(int progress) {
		// Turned off here and back on at the end of onDraw, so the cached drawing is rebuilt after
		// each change.
		setDrawingCacheEnabled(false);
		this.progress = progress;
		generateProgressMask();
		progressMaskCanvas.restoreToCount(progressMaskCanvasInitial);
		// Repaints the full ring over the previous result before the new wedge is cut.
		progressMaskCanvas.drawBitmap(progressFull, (width / 2) - (progressFull.getWidth() / 2), (height / 2) - (progressFull.getHeight() / 2), progressMaskPaint);
		// DST_OUT clears destination pixels wherever the path is filled; the mode is reset right
		// after so the next call's ring draw paints normally.
		progressMaskPaint.setXfermode(progressMaskPorter);
		progressMaskCanvas.drawPath(progressMask, progressMaskPaint);
		progressMaskPaint.setXfermode(null);
		invalidate();
	}

	@Override
	public void animate(int desiredProgress, boolean fromZero) {
		if (fromZero) {
			// Resetting to zero first makes the animation start from an empty meter instead of the
			// current value.
			setProgress(0);
		}
		progressAnimator.setDesiredProgress(desiredProgress);
		progressAnimator.setAnimationStepDelay(50);
		// A running animation is stopped before start is called with the new target.
		if (progressAnimator.isRunning()) {
			progressAnimator.abort();
		}
		progressAnimator.start();
	}

	@Override
	public void animateIncreasingly(int progressChange) {}

	@Override
	public void increaseProgress(int progressChange) {}

	@Override
	public Handler getAnimationHandler() {
		return animationHandler;
	}

	@Override
	public void setAnimationHandler(Handler animationHandler) {
		this.animationHandler = animationHandler;
	}
}
