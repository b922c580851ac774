/*
 * Base holder for one configurable option: a fixed type code and name, a mutable enabled flag, an
 * untyped value, an optional launch Uri and an optional flag. Subclasses narrow the value's type
 * by overriding setValue(Object) and getValue with casts. The constructor stores the value through
 * setValue, so those overrides run before subclass constructors assign their own fields. equals,
 * hashCode and toString cover all six fields here. Choice, EditableText and Number subclasses
 * extend equals and hashCode by calling these first. @JsonCreator marks this constructor for
 * Jackson to use when building instances.
 */
package com.tellalio.android.argus.fragments.option_value_types;

import android.net.Uri;

import com.fasterxml.jackson.annotation.JsonCreator;

public class OptionValue {
    private final int mValueType;
    private final CharSequence mName;
    private boolean mEnabled;

    /**
     * Stored as Object, and the only type checks on it are the casts in subclass setValue and
     * getValue overrides.
     */
    private Object mValue;
    private Uri mLaunchUri;

    /**
     * Set only by the constructor, because unlike mEnabled it has no setter.
     */
    private boolean mOptional;

    @JsonCreator
    public OptionValue(int valueType, boolean enabled, boolean optional, CharSequence name, Object value) {
        mValueType = valueType;
        mName = name;
        mEnabled = enabled;
        // setValue is virtual, so a subclass override runs here. For example,
        // EditableTextOptionValue copies an Editable to a String before storing it.
        setValue(value);
        mOptional = optional;
    }

    public void setLaunchUri(Uri launchUri) {
        mLaunchUri = launchUri;
    }

    public Uri getLaunchUri() {
        return mLaunchUri;
    }

    public CharSequence getName() {
        return mName;
    }

    public int getValueType() {
        return mValueType;
    }

    public Object getValue() {
        return mValue;
    }

    public void setValue(Object value) {
        mValue = value;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isOptional(){
        return mOptional;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OptionValue)) return false;

        OptionValue that = (OptionValue) o;

        if (mEnabled != that.mEnabled) return false;
        if (mValueType != that.mValueType) return false;
        if (mLaunchUri != null ? !mLaunchUri.equals(that.mLaunchUri) : that.mLaunchUri != null)
            return false;
        if (mName != null ? !mName.equals(that.mName) : that.mName != null) return false;
        if (mValue != null ? !mValue.equals(that.mValue) : that.mValue != null) return false;
        return mOptional == that.mOptional;
    }

    @Override
    public int hashCode() {
        // The hash combines the same six fields that equals checks, each step multiplying by 31,
        // so equal objects get equal hashes.
        int result = mEnabled ? 1 : 0;
        result = 31 * result + mValueType;
        result = 31 * result + (mName != null ? mName.hashCode() : 0);
        result = 31 * result + (mValue != null ? mValue.hashCode() : 0);
        result = 31 * result + (mLaunchUri != null ? mLaunchUri.hashCode() : 0);
        result = 31 * result + (mOptional ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("OptionValue{");
        sb.append("enabled=").append(mEnabled);
        sb.append(", valueType=").append(mValueType);
        sb.append(", name=").append(mName);
        sb.append(", value=").append(mValue);
        // Only the launch Uri is wrapped in quotes. A null field prints as the text null, because
        // StringBuilder appends null that way.
        sb.append(", launchUri='").append(mLaunchUri).append('\'');
        sb.append(", optional=").append(mOptional);
        sb.append('}');
        return sb.toString();
    }
}
