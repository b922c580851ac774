package com.tellalio.android.argus.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A food search term sent to v2/food/searchterm: the text searched and the food picked for it.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CaloriesSearchLog {

    @JsonProperty("term")
    private String mTerm;

    /**
     * The class is marked NON_NULL, so a null food id leaves the key out instead of sending null.
     */
    @JsonProperty("food_id")
    private String mFoodId;

    public CaloriesSearchLog(String term, String foodId) {
        mTerm = term;
        mFoodId = foodId;
    }

    public String getTerm() {
        return mTerm;
    }

    public String getFoodId() {
        return mFoodId;
    }
}
