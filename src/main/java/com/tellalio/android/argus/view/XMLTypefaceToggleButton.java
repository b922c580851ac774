package com.tellalio.android.argus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import hell.layouts.CheckablesGroup;
import hell.views.Checkable;

/**
 * A toggle button whose font comes from an asset file named by the xmlTypefaceFontPath
 * attribute. It is a hell Checkable, so it can sit in a CheckablesGroup.
 */
public class XMLTypefaceToggleButton extends ToggleButton implements Checkable {

    /**
     * Listener of the hell Checkable interface, kept apart from CompoundButton's own listener.
     */
    private hell.views.OnCheckedChangeListener mOnCheckedChangeListener;
    private CheckablesGroup.OnCheckedChangeCheckableGroupListener mGroupListener;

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

    @Override
    public void setChecked(boolean checked) {
        // Read before super, which updates isChecked. The listeners fire only on a real change.
        final boolean changed = checked != isChecked();
        super.setChecked(checked);

        if (changed) {
            // The fields are null while the superclass constructor sets the first state.
            if (mOnCheckedChangeListener != null) {
                mOnCheckedChangeListener.onCheckedChange(this, checked);
            }
            // The group listener is told after the view's own listener.
            if (mGroupListener != null) {
                mGroupListener.onCheckedChanged(this, checked);
            }
        }
    }

    /**
     * Takes hell's listener type. CompoundButton's own listener setter is left as it is.
     */
    @Override
    public void setOnCheckedChangeListener(hell.views.OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    @Override
    public void setOnCheckedChangeGroupListener(CheckablesGroup.OnCheckedChangeCheckableGroupListener listener) {
        mGroupListener = listener;
    }
}
