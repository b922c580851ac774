/*
 * Immutable, parcelable description of one statistic: a property name together with its display
 * text, unit and icon name. Each constructor argument goes through TextUtils.emptyIfNull, which
 * backs the @NonNull getters. The parcel holds the four strings in constructor order, so CREATOR
 * can pass them straight back.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.utils.TextUtils;

public class StatElement implements Parcelable {
    private final String displayText;
    private final String propertyName;
    private final String unit;
    private final String icon;

    public StatElement(String propertyName, String displayText, String unit, String icon) {
        this.displayText = TextUtils.emptyIfNull(displayText);
        this.propertyName = TextUtils.emptyIfNull(propertyName);
        this.unit = TextUtils.emptyIfNull(unit);
        this.icon = TextUtils.emptyIfNull(icon);
    }

    public StatElement(String propertyName) {
        // Uses the property name for all four values; for example, StatElement("pace") has display
        // text, unit and icon all set to "pace".
        this(propertyName, propertyName, propertyName, propertyName);
    }

    @NonNull
    public String getPropertyName() {
        return propertyName;
    }

    @NonNull
    public String getDisplayText() {
        return displayText;
    }

    @NonNull
    public String getUnit() {
        return unit;
    }

    @NonNull
    public String getIcon() {
        return icon;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order matches the constructor's parameter order, so changing one means
        // changing the other and createFromParcel too.
        dest.writeString(propertyName);
        dest.writeString(displayText);
        dest.writeString(unit);
        dest.writeString(icon);
    }

    public static final Creator<StatElement> CREATOR = new Creator<StatElement>() {
        @Override
        public StatElement createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the four reads come back in the order
            // they were written.
            return new StatElement(source.readString(), source.readString(), source.readString(), source.readString());
        }

        @Override
        public StatElement[] newArray(int size) {
            return new StatElement[size];
        }
    };
}
