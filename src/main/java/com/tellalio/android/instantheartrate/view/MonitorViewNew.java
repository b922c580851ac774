/*
 * Assembles the heart-rate monitor screen from a circular progress background, a status label, a
 * "bpm" label, two heart icons and a start button. All children are placed by onLayout at fixed
 * fractions of this group's size around its centre. init creates and adds the children once, and
 * onLayout recomputes positions only when the bounds change. onBeat flashes the red heart by
 * showing it and posting a hide on the shared handler 200 ms later.
 */
package com.tellalio.android.instantheartrate.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.tellalio.android.argus.R;

public class MonitorViewNew extends ViewGroup {

	private static final String LOG_TAG = "MonitorViewNew";
	
	/** values */
	private int w, h;

	/** positions */
	private Point center;

	/** animation timing */
	Handler handler = new Handler();


	/** animations */
	private Animation heartAnimation;


	/** UI elements */
	public MeasuringProgress monitorBg;
	public MonitorViewLCD lcd;
	public ImageView heart, heartRed;
	public TextView bpmUnit;
	public GraphTwo graph;
	public TextView statusLabel;
	public Button startMeasurement;

	public MonitorViewNew(Context context) {
		super(context);
		init();
	}

	public MonitorViewNew(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MonitorViewNew(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public MonitorViewNew(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	/** call this on every heart beat */
	public void onBeat() {
		heartRed.setVisibility(View.VISIBLE);
		// Each beat posts its own hide; when beats come closer than 200 ms apart, the earlier
		// pending post hides the heart before the latest beat's 200 ms are up.
		handler.postDelayed(heartAnimRunnable, 200);
	}

	/**************** internals *******************/

	/** hides the heart after a beat */
	private Runnable heartAnimRunnable = new Runnable() {
		@Override
		public void run() {
			heartRed.setVisibility(View.INVISIBLE);
		}
	};

	private void init() {
		monitorBg = new MeasuringProgress(getContext());
		addView(monitorBg);

		lcd = new MonitorViewLCD(getContext());

		statusLabel = new TextView(getContext());
		statusLabel.setText(getContext().getString(R.string.status_detecting));
		statusLabel.setGravity(Gravity.CENTER);
		statusLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		statusLabel.setTypeface(Typeface.DEFAULT_BOLD);
		statusLabel.setTextColor(Color.rgb(100, 114, 134));
		statusLabel.setVisibility(View.VISIBLE);
		statusLabel.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(statusLabel);

		bpmUnit = new TextView(getContext());
		bpmUnit.setText("bpm");
		bpmUnit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		bpmUnit.setTypeface(Typeface.DEFAULT_BOLD);
		bpmUnit.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
		bpmUnit.setVisibility(View.GONE);
		bpmUnit.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(bpmUnit);

		initHearts();

		graph = new GraphTwo(getContext());

		initMeasurement();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Positions are recomputed only when the bounds change; a relayout with the same bounds
		// keeps the previous child rectangles.
		if (changed) {
			w = r - l;
			h = b - t;
			center = new Point(w / 2, h / 2);
			monitorBg.layout(0, 0, getWidth(), getHeight());

			// Sizes are fixed fractions of the group: for a 680 x 680 group, lcdSizeW = 70 and
			// lcdSizeH = 110.
			float lcdSizeW = 0.10294118f * w; // lcd width
			float lcdSizeH = 0.16176471f * h; // lcd height
			float lcdBaseAdjust = -5f; // adjustment

			// The lcd box runs from two widths left of centre to one width right, shifted 5 px
			// left. With the example numbers, x runs from cx-145 to cx+65 and y from cy-55 to
			// cy+55, so the digits end just right of centre.
			lcd.layout((int) (center.x - 2 * lcdSizeW + lcdBaseAdjust), (int) (center.y - lcdSizeH / 2), (int) (center.x + lcdSizeW + lcdBaseAdjust), (int) (center.y + lcdSizeH / 2));

			float statusLabelSizeW = 0.3529412f * w;
			float sratusLabelSizeH = 0.16176471f * h;
			// The label sits above the lcd: for lcdSizeH 110 its bottom is cy - 110/2.6 ≈ cy-42,
			// and its box is 110 high and 240 wide at w 680.
			statusLabel.layout((int) (center.x - statusLabelSizeW / 2), (int) (center.y - lcdSizeH / 2.6 - sratusLabelSizeH), (int) (center.x + statusLabelSizeW / 2), (int) (center.y - lcdSizeH / 2.6));
			statusLabel.measure((int)statusLabelSizeW, (int)sratusLabelSizeH);
			// 45% of the lcd height, truncated: 49 px for 110.
			int heartSize = (int) (lcdSizeH * .45);
			int heartMarginTop = 1;
			int heartMarginLeft = -2;
			// The heart sits just right of the lcd box at its top: x = cx + 70 - 2 and y = cy - 55
			// + 1 for the example sizes. Both hearts share this square, so the red one covers the
			// grey one when shown.
			int heartxOnCircle = (int) (center.x + lcdSizeW) + heartMarginLeft;
			int heartyOnCircle = (int) (center.y - lcdSizeH / 2f) + heartMarginTop;

			if (heart != null && heartRed != null) {
				heart.layout(heartxOnCircle, heartyOnCircle, heartxOnCircle + heartSize, heartyOnCircle + heartSize);
				heartRed.layout(heartxOnCircle, heartyOnCircle, heartxOnCircle + heartSize, heartyOnCircle + heartSize);
				
				// The bpm label starts at the heart's corner, pushed down by
				// margin_measurement_value, and is wider than the heart by that same margin.
				bpmUnit.layout(heartxOnCircle, heartyOnCircle + getResources().getDimensionPixelOffset(R.dimen.margin_measurement_value), heartxOnCircle + heartSize + getResources().getDimensionPixelOffset(R.dimen.margin_measurement_value), heartyOnCircle + heartSize + getResources().getDimensionPixelOffset(R.dimen.margin_measurement_value));
			}
			
			//default
			float graphWidth = 0.29411766f * w;
			float graphHeight = 0.14705883f * h;
			
			//custom
			float graphScale = .8f;

			// The scale applies only to the height; the width stays at 29.4% of w.
			graphHeight *= graphScale;
			
			float measureButtonWidth = 0.29411766f * w;
			float measureButtonHeight = 0.14705883f * h;
			measureButtonHeight *= graphScale;
			
			// Divisors 1.8 and 1.65 make the button reach slightly further right than left: for a
			// width of 200 it spans cx-111 to cx+121, starting margin_value below the centre.
			startMeasurement.layout((int) (center.x - measureButtonWidth / 1.8), (int) (center.y + getResources().getDimensionPixelOffset(R.dimen.margin_value)), (int) (center.x + measureButtonWidth / 1.65), (int) (center.y + getResources().getDimensionPixelOffset(R.dimen.margin_value) + measureButtonHeight));

			if (graph != null) {
				// With lcdSizeH 110 and graphHeight 80, the graph spans cy+66 to cy+135 vertically
				// and is 200 px wide at w 680.
				graph.layout((int) (center.x - graphWidth / 2), (int) (center.y + lcdSizeH / 2.0 * 1.2), (int) (center.x + graphWidth / 2), (int) (center.y + lcdSizeH / 2 + graphHeight));
			}
		}

	}

	private void initHearts() {
		heart = new ImageView(getContext());
		heart.setImageResource(R.drawable.heart);
		heart.setScaleType(ScaleType.FIT_XY);
		heart.setTag("heart_button");
		// Both hearts start GONE; onBeat makes the red one visible.
		heart.setVisibility(View.GONE);
		heartRed = new ImageView(getContext());
		heartRed.setImageResource(R.drawable.heart_red);
		heartRed.setScaleType(ScaleType.FIT_XY);
		heartRed.setTag("heart_button_red");
		heartRed.setVisibility(View.GONE);
		addView(heart);
		addView(heartRed);
	}

	private void initMeasurement() {
		startMeasurement = new Button(getContext());
		startMeasurement.setGravity(Gravity.CENTER);
		startMeasurement.setVisibility(View.VISIBLE);
		startMeasurement.setBackgroundResource(R.drawable.begin_measurement);
		startMeasurement.setTypeface(Typeface.DEFAULT_BOLD);
		startMeasurement.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
		addView(startMeasurement);
	}

}
