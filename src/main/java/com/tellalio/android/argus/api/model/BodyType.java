/*
 * Maps body-type strings to enum constants in both directions for Jackson.
 */
package com.tellalio.android.argus.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum BodyType {
    @SuppressWarnings("unused")
    UNKNOWN(null),
    REGULAR("regular"),
    ATHLETIC("athletic");

    private final String mValue;

    BodyType(String value) {
        mValue = value;
    }

    @JsonValue
    public String getStringValue() {
        return mValue;
    }

    /**
     * Matching ignores case, so "Athletic" gives ATHLETIC. A null or any unmatched text gives
     * UNKNOWN, whose JSON value is null.
     */
    @JsonCreator
    public static final BodyType fromStringValue(String value) {
        return BodyType.ATHLETIC.getStringValue().equalsIgnoreCase(value) ? ATHLETIC :  BodyType.REGULAR.getStringValue().equalsIgnoreCase(value) ? REGULAR : UNKNOWN;
    }
}
