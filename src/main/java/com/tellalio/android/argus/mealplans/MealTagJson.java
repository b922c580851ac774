/*
 * Jackson-mapped tag data behind MealTag: the label falls back to name when displayName is empty,
 * the filter value is the lowercased name, and any positive inverse counts as inverted.
 */
package com.tellalio.android.argus.mealplans;

import com.tellalio.android.argus.utils.TextUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

public class MealTagJson implements MealTag {

    public String name;
    public String displayName;
    public String mealIdentifier;
    @JsonProperty("private")
    public int privateNumber;
    public int inverse = 0;

    @Override
    public String displayName() {
        return TextUtils.isEmpty(displayName) ? name : displayName;
    }

    @Override
    public String filterValue() {
        return name.toLowerCase();
    }

    @Override
    public boolean isInverted() {
        return inverse > 0;
    }
}
