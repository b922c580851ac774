/*
 * Maps snooze kinds to and from their JSON strings; Jackson writes getStringValue and reads
 * through fromStringValue.
 */
package com.tellalio.android.argus.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum SnoozeType {
    UNKNOWN(null),
    AUTOMATIC("Auto"),
    MANUAL("Manual");

    private final String mValue;

    SnoozeType(String value) {
        mValue = value;
    }

    @JsonValue
    public String getStringValue() {
        return mValue;
    }

    @JsonCreator
    public static final SnoozeType fromStringValue(String value) {
        // The match ignores case: "auto" gives AUTOMATIC, "MANUAL" gives MANUAL, and null or any
        // other text gives UNKNOWN.
        return (AUTOMATIC.getStringValue().equalsIgnoreCase(value)) ? AUTOMATIC :
                (MANUAL.getStringValue().equalsIgnoreCase(value)) ? MANUAL : UNKNOWN;
    }
}
