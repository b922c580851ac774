package com.tellalio.android.argus.main_menu.ads;

/**
 * Rules encoded as stable integers, 0 to 2, so they can be turned back from a stored or configured
 * number.
 */
public enum RotationalRule {

    ON_APP_OPEN(0),

    ON_VIEW_REVISITED(1),

    CAROUSEL(2);

    private final int value;

    RotationalRule(int value) {
        this.value = value;
    }

    /**
     * Linear search over the constants. Any value other than 0, 1 or 2, such as 3, throws
     * IllegalArgumentException.
     */
    public static RotationalRule fromInt(int value) {
        for (RotationalRule rr : RotationalRule.values()) {
            if (rr.value == value) return rr;
        }
        throw new IllegalArgumentException("Value: " + value + " not supported!");
    }
}
