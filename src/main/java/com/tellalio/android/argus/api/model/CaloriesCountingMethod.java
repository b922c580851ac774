/*
 * Wraps the calorie-counting method choice for JSON and Parcel transport, and normalizes input so
 * the stored type is never null. Jackson passes the method value through the enum's creator, and a
 * null falls back to MET here. The Parcel round trip goes through the enum's string value and
 * fromStringValue, which also cannot yield null.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Any JSON key named factor1 is dropped during binding.
 */
@JsonIgnoreProperties("factor1")
public class CaloriesCountingMethod extends AbstractAPIObject {

    @JsonProperty("method")
    private CaloriesCountingMethodType mMethodType;

    @JsonCreator
    public CaloriesCountingMethod(@JsonProperty("method") CaloriesCountingMethodType methodType) {
        // A missing or null method becomes MET. This is what lets getMethodType be marked NonNull
        // and lets hashCode call the field without a null check.
        mMethodType = methodType == null ? CaloriesCountingMethodType.MET : methodType;
    }

    protected CaloriesCountingMethod(@NonNull Parcel source) {
        // Reads back the string writeToParcel wrote. fromStringValue maps "run" to RUN and
        // everything else to MET.
        mMethodType = CaloriesCountingMethodType.fromStringValue(source.readString());
    }

    @NonNull
    public CaloriesCountingMethodType getMethodType() {
        return mMethodType;
    }

    @Override
    public void writeToParcel(@NonNull Parcel destination, int flags) {
        destination.writeString(mMethodType.getStringValue());
    }

    public static final Parcelable.Creator<CaloriesCountingMethod> CREATOR = new Parcelable.Creator<CaloriesCountingMethod>() {

        @Override
        @NonNull
        public CaloriesCountingMethod createFromParcel(@NonNull Parcel source) {
            return new CaloriesCountingMethod(source);
        }

        @Override
        @NonNull
        public CaloriesCountingMethod[] newArray(int size) {
            return new CaloriesCountingMethod[size];
        }
    };

    /**
     * Two instances are equal when they hold the same enum constant. Enum constants are
     * singletons, so == compares them fully.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CaloriesCountingMethod)) return false;

        CaloriesCountingMethod that = (CaloriesCountingMethod) o;

        return mMethodType == that.mMethodType;

    }

    @Override
    public int hashCode() {
        return mMethodType.hashCode();
    }
}
