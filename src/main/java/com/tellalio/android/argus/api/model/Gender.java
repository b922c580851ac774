/*
 * Maps gender strings from JSON to enum constants, each carrying a stride factor and the lowercase
 * string it serializes to.
 */
package com.tellalio.android.argus.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum Gender {
    MALE(0.415, "male"),
    FEMALE(0.413, "female"),
    OTHER(0.413, "other"),
    UNKNOWN(0.413, null);

    @JsonCreator
    public static Gender fromStringValue(String value) {
        // Matches case-insensitively, so "Female" gives FEMALE; null or any other text, such as
        // "x", falls through to UNKNOWN, whose value serializes as null.
        return MALE.getStringValue().equalsIgnoreCase(value) ? MALE :
                FEMALE.getStringValue().equalsIgnoreCase(value) ? FEMALE :
                OTHER.getStringValue().equalsIgnoreCase(value) ? OTHER : UNKNOWN;
    }

    private final double mStrideFactor;
    private final String mValue;

    Gender(double strideFactor, String value) {
        mStrideFactor = strideFactor;
        mValue = value;
    }

    public double getStrideFactor() {
        return mStrideFactor;
    }

    @JsonValue
    public String getStringValue() {
        return mValue;
    }
}
