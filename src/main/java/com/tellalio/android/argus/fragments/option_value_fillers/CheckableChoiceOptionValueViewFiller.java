/*
 * Mirrors a choice option's selected index onto a group of checkable radio buttons and sets
 * whether the group and its container accept input. The stored index is used directly as the id of
 * the radio button to check.
 */
package com.tellalio.android.argus.fragments.option_value_fillers;

import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.tellalio.android.argus.fragments.option_value_types.ChoiceOptionValue;

import hell.layouts.CheckablesGroup;

public class CheckableChoiceOptionValueViewFiller implements OptionValueViewFiller<CheckablesGroup,ChoiceOptionValue> {
    @Override
    public void fillOptionView(CheckablesGroup radioGroup, ChoiceOptionValue optionValue) {
        Integer selectedValueIndex = optionValue.getValue();
        int assumedSelectedItemPosition = Spinner.INVALID_POSITION;
        if (selectedValueIndex != null) {
            assumedSelectedItemPosition = selectedValueIndex;
        }
        // A null value becomes INVALID_POSITION (-1), so nothing changes when no button is checked
        // either. Otherwise, for value 2 with button 0 checked, the button with id 2 is checked,
        // while a null value unchecks whichever button is currently checked.
        if (radioGroup.getCheckedId() != assumedSelectedItemPosition) {
            if (assumedSelectedItemPosition != Spinner.INVALID_POSITION) {
                ((RadioButton)radioGroup.findViewById(assumedSelectedItemPosition)).setChecked(true);
            } else {
                ((RadioButton)radioGroup.findViewById(radioGroup.getCheckedId())).setChecked(false);
            }
        }
    }

    @Override
    public void setViewState(View optionContainer, CheckablesGroup optionView, ChoiceOptionValue optionValue) {
        optionContainer.setClickable(optionValue.isEnabled());
        optionContainer.setEnabled(optionValue.isEnabled());
        optionView.setEnabled(optionValue.isEnabled());
    }
}
