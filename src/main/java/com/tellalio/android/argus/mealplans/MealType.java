package com.tellalio.android.argus.mealplans;

/**
 * Groups of the recipes screen: the meal a recipe is served at, plus the user's favourites.
 */
public enum MealType {
    BREAKFAST,
    LUNCH,
    DINNER,
    SNACK,
    FAVOURITES;

    /**
     * The type named by a recipe's meal field ("breakfast", "Lunch"...), or null for an unknown or
     * missing name.
     */
    public static MealType fromName(String name) {
        if (name == null) {
            return null;
        }
        for (MealType type : values()) {
            // FAVOURITES is a screen group, not a meal a recipe can name, so it is skipped.
            // Matching trims and ignores case, so " Lunch " gives LUNCH.
            if (type != FAVOURITES && type.name().equalsIgnoreCase(name.trim())) {
                return type;
            }
        }
        return null;
    }
}
