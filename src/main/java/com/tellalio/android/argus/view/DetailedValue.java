/*
 * Shows a value with its unit, a description and an optional divider, all inflated from one layout
 * into this RelativeLayout. Every constructor runs init, which inflates the children and then
 * applies the DetailedValueView styleable attributes to them: text sizes in pixels, the divider's
 * visibility and the description's gravity. Callers fill in the texts through the returned text
 * views.
 */
package com.tellalio.android.argus.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.tellalio.android.argus.R;

public class DetailedValue extends RelativeLayout {

	private View mContainer;
	private XMLTypefaceTextView mValue;
	private XMLTypefaceTextView mUnit;
	private XMLTypefaceTextView mDescription;
	private View mDivider;

	public DetailedValue(Context context) {
		super(context);
		init(context, null, 0);
	}

	public DetailedValue(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public DetailedValue(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
		init(context, attrs, style);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public DetailedValue(Context context, AttributeSet attrs,
						 int defStyleAttr,
						 int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs, defStyleAttr);
	}

	/**
	 * Inflates with attachToRoot true, so the layout's views become children of this view before
	 * the lookups below.
	 */
	private void createViews(Context context) {
		final LayoutInflater layoutInflater = LayoutInflater.from(context);
		layoutInflater.inflate(R.layout.detailed_value, this, true);

		mContainer = findViewById(R.id.detailed_value_container);
		mValue = (XMLTypefaceTextView) findViewById(R.id.detailed_value_text_view_details_value);
		mUnit = (XMLTypefaceTextView) findViewById(R.id.detailed_value_text_view_details_units);
		mDescription = (XMLTypefaceTextView) findViewById(R.id.detailed_value_text_view_details_label);
		mDivider = findViewById(R.id.detailed_value_view_details_divider);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
    	// Order matters: loadXmlVariables sets sizes on the views that createViews looks up.
    	createViews(context);
	    loadXmlVariables(context, attrs, defStyle);
    }

	private void loadXmlVariables(Context context, AttributeSet attributeSet, int defaultStyle) {
		TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.DetailedValueView, defaultStyle, 0);

		// Both sizes default to 150 px when the attribute is absent, which includes a null
		// attribute set.
		int valueTextSize = a.getDimensionPixelOffset(0, 150);
		int descriptionTextSize = a.getDimensionPixelOffset(1,  150);
		boolean showDivider = a.getBoolean(2,  false);
		boolean hasLeftAlignedDescription = a.getBoolean(3,  false);

		mValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueTextSize);
		mDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, descriptionTextSize);
		// The unit is 0.58 of the value size: 150 px gives 87 px.
		mUnit.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(valueTextSize * .58));

		// INVISIBLE rather than GONE, so the divider's space stays in the layout either way.
		mDivider.setVisibility(showDivider ? View.VISIBLE : View.INVISIBLE);
		mDescription.setGravity(hasLeftAlignedDescription ? Gravity.LEFT : Gravity.CENTER);
		mDescription.setGravity(Gravity.CENTER);

		a.recycle();
	}

	/**
	 * Returns this view itself.
	 */
	public View getContainerView() {
		return this;
	}

	public XMLTypefaceTextView getUnitView() {
		return mUnit;
	}

	public XMLTypefaceTextView getValueView() {
		return mValue;
	}

	public XMLTypefaceTextView getDescriptionView() {
		return mDescription;
	}
}
