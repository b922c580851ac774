/*
 * Maps the measurement system to and from its JSON string; IMPERIAL is sent as "english".
 */
package com.tellalio.android.argus.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum UnitsType {

	IMPERIAL("english"), // same as 'imperial'
	METRIC("metric"),

	;

    public static final UnitsType DEFAULT = IMPERIAL;

	private final String mValue;

    UnitsType(String value) {
		mValue = value;
	}

    /**
     * Accepts "english" or "imperial" in any case as IMPERIAL; any other string, null included,
     * yields METRIC.
     */
    @JsonCreator
    public static final UnitsType fromStringValue(String value) {
        return IMPERIAL.getStringValue().equalsIgnoreCase(value)
                || "imperial".equalsIgnoreCase(value)? IMPERIAL : METRIC;
    }

    @JsonValue
	public String getStringValue() {
        return mValue;
	}
}
