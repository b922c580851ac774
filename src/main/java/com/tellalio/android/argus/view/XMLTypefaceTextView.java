/*
 * Sets a text view's typeface from an asset path given in XML, through a static helper that other
 * views in the package reuse.
 */
package com.tellalio.android.argus.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.TextUtils;

/**
 * A text view whose font comes from an asset file named by the xmlTypefaceFontPath attribute.
 */
public class XMLTypefaceTextView extends TextView {

    public XMLTypefaceTextView(Context context) {
        super(context);
    }

    public XMLTypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(this, attrs);
    }

    public XMLTypefaceTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTypeface(this, attrs);
    }

    /**
     * Does nothing when there are no attributes, in the layout editor, or when the attribute is
     * absent, leaving the theme's typeface; the one-argument constructor does not call this, so
     * views built in code keep their typeface.
     */
    static void applyTypeface(TextView view, AttributeSet attrs) {
        if (attrs == null || view.isInEditMode()) {
            return;
        }
        final TypedArray a = view.getContext().obtainStyledAttributes(attrs, R.styleable.XMLTypefaceView);
        final String fontPath = a.getString(R.styleable.XMLTypefaceView_xmlTypefaceFontPath);
        // The path is read before recycling, since the TypedArray must not be used afterwards.
        a.recycle();

        if (fontPath != null) {
            view.setTypeface(TextUtils.loadTypefaceFromAssets(view.getContext(), fontPath));
        }
    }
}
