/*
 * Shows a choice option in a spinner whose list ends with a hidden "---" entry that stands for no
 * selection. setViewState builds that list and installs the adapter. fillOptionView then selects
 * the stored index or, when the value is null, the placeholder's position, so it relies on the
 * adapter setViewState has already installed.
 */
package com.tellalio.android.argus.fragments.option_value_fillers;

import android.content.Context;
import android.view.View;
import android.widget.Spinner;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.fragments.option_value_types.ChoiceOptionValue;
import com.tellalio.android.argus.view.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class ChoiceOptionValueViewFiller implements OptionValueViewFiller<Spinner,ChoiceOptionValue> {
    @Override
    public void fillOptionView(Spinner spinner, ChoiceOptionValue optionValue) {
        Integer selectedValueIndex = optionValue.getValue();
        int intValue;
        if (selectedValueIndex == null) {
            // With three choices the list holds four items, and a null value selects position 3,
            // the placeholder; with no choices at all the spinner is moved to INVALID_POSITION.
            intValue = optionValue.getValues() == null ? Spinner.INVALID_POSITION : optionValue.getValues().size();
        } else {
            intValue = selectedValueIndex;
        }
        if (spinner.getSelectedItemPosition() != intValue) {
            spinner.setSelection(intValue, true);
        }
    }

    @Override
    public void setViewState(View optionContainer, Spinner optionView, ChoiceOptionValue optionValue) {
        ArrayList<CharSequence> values;
        if (optionValue.getValues() != null) {
            // Capacity is one more than the number of choices to make room for the placeholder,
            // which must stay last for the adapter below to hide it.
            values = new ArrayList<>(optionValue.getValues().size() + 1);
            values.addAll(optionValue.getValues());
            values.add(NO_VALUE_PLACEHOLDER);
        } else {
            values = new ArrayList<>();
        }
        NoSelectionSpinnerAdapter<CharSequence> choiceArray = new NoSelectionSpinnerAdapter<CharSequence>(
                optionContainer.getContext(), R.layout.option_spinner_item, values
        );
        choiceArray.setDropDownViewResource(R.layout.option_spinner_item_drop_down);
        optionView.setAdapter(choiceArray);
        optionContainer.setClickable(optionValue.isEnabled());
        optionContainer.setEnabled(optionValue.isEnabled());
        optionView.setEnabled(optionValue.isEnabled());
    }

    // Hides the trailing "no selection" placeholder item from the dropdown list.
    private static class NoSelectionSpinnerAdapter<T> extends ArrayAdapter<T> {
        private NoSelectionSpinnerAdapter(Context context, int resource, List<T> objects) {
            super(context, resource, objects);
        }

        @Override
        public int getCount() {
            // Reporting one fewer item drops the last entry, the placeholder, from the dropdown
            // while the backing list still holds it.
            return super.getCount() - 1;
        }
    }

}
