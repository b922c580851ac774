/*
 * Holds banner rotation settings: whether to randomize, which event rotates the banner, a period
 * for the timer rule, and install-relative day limits; RotationRule maps stored integer codes to
 * constants.
 */
package com.tellalio.android.argus.ads.inhouse;

public class BannerData {
    public enum RotationRule {

        ON_APP_OPEN(0), ON_TAB_CHANGE(1), TIMER(2);

        private int value;

        RotationRule(int i) {
            value = i;
        }

        /**
         * Scans the constants for a matching code, so 2 gives TIMER; a code with no constant, such
         * as -1, throws IllegalArgumentException.
         */
        public static RotationRule valueOf(int i) {
            for (RotationRule r : values()) {
                if (r.value == i) {
                    return r;
                }
            }
            throw new IllegalArgumentException("Value: " + i + " not supported by rotational rule");
        }
    }

    public boolean randomize;
    public int rotationPeriod;
    public RotationRule rotationRule;
    public int numberOfDaysToValidAfterAppInstall;
    public int numberOfDaysToInvalidAfterAppInstall;
}
