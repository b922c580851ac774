/*
 * Wraps a single int taken from the JSON "value" field, gives it value equality, and lets Android
 * pass it between components through a Parcel. Jackson builds it through the annotated
 * constructor, while the Parcel constructor and writeToParcel move that same int.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Holder for a template definition value.
 */
public class TemplateDefinition extends AbstractAPIObject {

    @JsonProperty("value")
    private final int mValue;

    @JsonCreator
    public TemplateDefinition(@JsonProperty("value") int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    @Override
    public boolean equals(Object o) {
        // Starts as true so the identity case needs no extra test; a null or
        // non-TemplateDefinition argument, or a different int, turns it false.
        boolean equals = true;

        if (this == o) {
            equals = true;
        } else if (!(o instanceof TemplateDefinition)) {
            equals = false;
        } else {
            TemplateDefinition that = (TemplateDefinition) o;

            if (that.mValue != mValue) equals = false;
        }

        return equals;
    }

    @Override
    public int hashCode() {
        // Uses the int itself, so two instances that are equal under equals always share a hash.
        return mValue;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("  mValue = '").append(mValue).append("'");
        sb.append(" }");
        return sb.toString();
    }

    // region *** Parcelable related ***

    protected TemplateDefinition(Parcel in) {
        // Reads the one int that writeToParcel writes.
        mValue = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mValue);
    }

    public static final Parcelable.Creator<TemplateDefinition> CREATOR = new Parcelable.Creator<TemplateDefinition>() {
        @Override
        public TemplateDefinition createFromParcel(Parcel in) {
            return new TemplateDefinition(in);
        }

        @Override
        public TemplateDefinition[] newArray(int size) {
            return new TemplateDefinition[size];
        }
    };

    // endregion
}
