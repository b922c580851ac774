/*
 * Maps location client kinds to JSON strings and back. fromStringValue returns GOOGLE only for
 * "google" in any letter case. Any other text, including null (equalsIgnoreCase returns false),
 * becomes NATIVE.
 */
package com.tellalio.android.argus.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum LocationClientType {
    GOOGLE("google"),
    NATIVE("native");




    LocationClientType(String stringValue) {
        mValue = stringValue;
    }

    private final String mValue;

    @JsonCreator
    public static final LocationClientType fromStringValue(String stringValue) {
        if(GOOGLE.getStringValue().equalsIgnoreCase(stringValue)){
            return GOOGLE;
        }
        else{
            return NATIVE;
        }
    }

    @JsonValue
    public String getStringValue() {
        return mValue;
    }
}
