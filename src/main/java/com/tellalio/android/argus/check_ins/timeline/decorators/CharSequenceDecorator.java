/*
 * Single-method hook that formatters use to transform their text.
 */
package com.tellalio.android.argus.check_ins.timeline.decorators;

public interface CharSequenceDecorator {
    CharSequence decorate(CharSequence charSequence);
}
