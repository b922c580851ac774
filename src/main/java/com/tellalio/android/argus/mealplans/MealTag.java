/*
 * A tag with a display label, a filter value and an inverted flag.
 */
package com.tellalio.android.argus.mealplans;

public interface MealTag {

    String displayName();
    String filterValue();
    boolean isInverted();
    
}
