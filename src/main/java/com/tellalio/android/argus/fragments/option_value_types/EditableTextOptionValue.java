/*
 * Holds a free-text option whose value is a CharSequence, plus a hint, input type, IME options and
 * a continuous-update flag for the editor that shows it. A value that arrives as an Editable is
 * copied to a String, so later edits in the widget do not change the stored value. equals and
 * hashCode add the hint and input type to the base fields, and leave out IME options and update
 * mode.
 */
package com.tellalio.android.argus.fragments.option_value_types;

import android.text.Editable;

public class EditableTextOptionValue extends OptionValue {
    private CharSequence mHint;
    private int mInputType;
    private int mImeOptions;

    /**
     * Set only in the constructor, because no setter exists, and read through
     * isContinuousUpdateModeEnabled.
     */
    private boolean mContinuousUpdateMode;

    public EditableTextOptionValue(int valueType, boolean enabled, boolean optional, boolean continuousUpdateMode, CharSequence name, CharSequence value) {
        // The base constructor calls the overridden setValue(Object), so an Editable passed here
        // is already copied to a String before mContinuousUpdateMode is assigned.
        super(valueType, enabled, optional, name, value);

        mContinuousUpdateMode = continuousUpdateMode;
    }

    /**
     * Other CharSequence values, such as a String, are stored as the same object.
     */
    public void setValue(CharSequence value) {
        //Use String instead of the passed CharSequence. CharSequence could be EditText,
        //so when the EditText is being altered - this parameter will also be changed.
        //To prevent it, we will use string instead!
        if(value instanceof Editable)
            super.setValue(value.toString());
        else
            super.setValue(value);
    }

    @Override
    public void setValue(Object value) {
        // An argument that is neither null nor a CharSequence throws ClassCastException.
        setValue((CharSequence) value);
    }

    @Override
    public CharSequence getValue() {
        return (CharSequence)super.getValue();
    }

    public void setHint(CharSequence hint) {
        mHint = hint;
    }

    public CharSequence getHint() {
        return mHint;
    }

    public void setInputType(int inputType) {
        mInputType = inputType;
    }

    public int getInputType() {
        return mInputType;
    }

    public void setImeOptions(int imeOptions) {
        mImeOptions = imeOptions;
    }

    public int getImeOptions() {
        return mImeOptions;
    }

    public boolean isContinuousUpdateModeEnabled() {
        return mContinuousUpdateMode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EditableTextOptionValue)) return false;
        if (!super.equals(o)) return false;

        EditableTextOptionValue that = (EditableTextOptionValue) o;

        // The hint is compared with its own equals, so a String hint never equals a non-String
        // CharSequence holding the same characters.
        return mInputType == that.mInputType && !(mHint != null ? !mHint.equals(that.mHint) : that.mHint != null);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (mHint != null ? mHint.hashCode() : 0);
        result = 31 * result + mInputType;
        return result;
    }
}
