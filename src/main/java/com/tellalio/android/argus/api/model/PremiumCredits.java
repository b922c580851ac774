/*
 * Holds a credit count in a public mutable field.
 */
package com.tellalio.android.argus.api.model;

public class PremiumCredits {
    public int credits;
}
