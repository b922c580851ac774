package com.tellalio.android.argus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/**
 * A toggle button whose font comes from an asset file named by the xmlTypefaceFontPath attribute.
 */
public class XMLTypefaceToggleButton extends ToggleButton {

    public XMLTypefaceToggleButton(Context context) {
        super(context);
    }

    public XMLTypefaceToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        XMLTypefaceTextView.applyTypeface(this, attrs);
    }

    public XMLTypefaceToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        XMLTypefaceTextView.applyTypeface(this, attrs);
    }
}
