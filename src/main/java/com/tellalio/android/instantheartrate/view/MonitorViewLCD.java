/*
 * Shows a number as one large white TextView that fills this group, using a font loaded from
 * assets. onLayout ties the font size to the group's height and shifts the text upward. setDim
 * swaps the text colour between full and half alpha.
 */
package com.tellalio.android.instantheartrate.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.instantheartrate.utils.Utils;

public class MonitorViewLCD extends ViewGroup {
	public TextView lcd;
	TextView lcdBack;
	Typeface lcdFont;
	boolean isDim = false;
	int colorOn = Color.argb(255, 255, 255, 255);
	int colorDim = Color.argb(128, 255, 255, 255);
	int colorBack = Color.argb(25, 255, 255, 255);

	public MonitorViewLCD(Context context) {
		super(context);
		init();
	}

	public MonitorViewLCD(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MonitorViewLCD(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public MonitorViewLCD(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	void init() {
		lcdFont = TextUtils.loadTypefaceFromAssets(getContext(), getResources().getString(R.string.font_path_textmeone_regular));
		lcd = new TextView(getContext());
		lcd.setTypeface(lcdFont);
		lcd.setText("00");
		lcd.setTextSize(Utils.getInstance(getContext()).dp2px(50));
		lcd.setTextColor(colorOn);
		lcd.setGravity(Gravity.RIGHT);
		lcd.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(lcd);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The text view is pulled up by 30% of the height, and its font is set to 1.28 times the
		// height in pixels. For a 100 px tall group, the text spans -30..100 and is 128 px, which
		// replaces the size set in init.
		float offset = .3f;
		float factor = 1.28f;
		
		lcd.layout(0, -(int) ((b - t) * offset), r - l, b - t);
		lcd.setTextSize(0, (b - t) * factor);
	}

	public void setDim(boolean dim) {
		// The colour is set only on an actual change; repeated calls with the same value do
		// nothing.
		if (dim != isDim) {
			lcd.setTextColor(dim ? colorDim : colorOn);
			isDim = dim;
		}
	}

	public void blink(int blinkDelay) {
	}

}
