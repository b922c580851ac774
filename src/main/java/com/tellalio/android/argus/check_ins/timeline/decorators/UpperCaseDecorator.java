/*
 * Decorator that returns its input upper-cased in the device's default locale.
 */
package com.tellalio.android.argus.check_ins.timeline.decorators;

import java.util.Locale;

public class UpperCaseDecorator implements CharSequenceDecorator {
    /**
     * Shared instance, which is possible because the decorator holds no state.
     */
    public static final UpperCaseDecorator INSTANCE = new UpperCaseDecorator();

    @Override
    public CharSequence decorate(CharSequence charSequence) {
        // Null passes through unchanged. The result is a plain String, so any spans on the input
        // are dropped.
        return charSequence != null ? charSequence.toString().toUpperCase(Locale.getDefault()) : charSequence;
    }
}
