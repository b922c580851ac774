/*
 * Lists the two calorie-counting methods with the strings used for them in JSON.
 */
package com.tellalio.android.argus.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum CaloriesCountingMethodType {

    RUN("run"),
    MET("met");

    private final String mValue;

    CaloriesCountingMethodType(String value) {
        mValue = value;
    }

    @JsonValue
    public String getStringValue() {
        return mValue;
    }

    /**
     * Only "run", in any letter case, yields RUN. A null or any other value falls back to MET, so
     * this never returns null.
     */
    @JsonCreator
    public static final CaloriesCountingMethodType fromStringValue(String value) {
        return CaloriesCountingMethodType.RUN.getStringValue().equalsIgnoreCase(value) ? RUN : MET;
    }
}
