/*
 * Contract for classes that copy an option's value and enabled state onto its view, sharing one
 * placeholder for an empty value.
 */
package com.tellalio.android.argus.fragments.option_value_fillers;

import android.view.View;

import com.tellalio.android.argus.fragments.option_value_types.OptionValue;

public interface OptionValueViewFiller<T extends View,E extends OptionValue> {
    public static final String NO_VALUE_PLACEHOLDER = "---";
    public void fillOptionView(T optionView, E optionValue);
    public void setViewState(View optionContainer, T optionView, E optionValue);
}
