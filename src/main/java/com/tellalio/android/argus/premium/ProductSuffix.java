/*
 * Lists subscription product-id suffixes for monthly and yearly plans, with or without a trial.
 * @JsonValue makes Jackson write each constant as its suffix, and UNKNOWN as null.
 */
package com.tellalio.android.argus.premium;

import com.fasterxml.jackson.annotation.JsonValue;

public enum ProductSuffix {
    UNKNOWN(null), MONTHLY(".1m"), YEARLY(".1y"), MONTHLY_TRIAL(".1m.withtrial"), YEARLY_TRIAL(".1y.withtrial");

    private final String mValue;

    ProductSuffix(String value) {
        mValue = value;
    }

    @JsonValue
    public String getStringValue() {
        return mValue;
    }
}
