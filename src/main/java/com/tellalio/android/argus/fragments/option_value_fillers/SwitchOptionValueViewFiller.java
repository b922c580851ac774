/*
 * Mirrors a boolean option onto a switch and enables or disables the switch together with its
 * container.
 */
package com.tellalio.android.argus.fragments.option_value_fillers;

import android.support.v7.widget.SwitchCompat;
import android.view.View;

import com.tellalio.android.argus.fragments.option_value_types.OptionValue;

public class SwitchOptionValueViewFiller implements OptionValueViewFiller<SwitchCompat,OptionValue> {
    @Override
    public void fillOptionView(SwitchCompat optionView, OptionValue optionValue) {
        Boolean value = (Boolean) optionValue.getValue();
        // A null value is shown as off. The value must be a Boolean, or the cast above throws
        // ClassCastException.
        if (value == null) {
            value = false;
        }
        if (optionView.isChecked() != value) {
            optionView.setChecked(value.booleanValue());
        }
    }

    @Override
    public void setViewState(View optionContainer, SwitchCompat optionView, OptionValue optionValue) {
        optionContainer.setClickable(optionValue.isEnabled());
        optionContainer.setEnabled(optionValue.isEnabled());
        optionView.setEnabled(optionValue.isEnabled());
    }
}
