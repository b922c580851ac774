/*
 * Shows a duration option as text in a single TextView, using the DurationFormatter handed to the
 * constructor, and toggles whether the option can be used.
 */
package com.tellalio.android.argus.fragments.option_value_fillers;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.tellalio.android.argus.check_ins.timeline.formatters.DurationFormatter;
import com.tellalio.android.argus.fragments.option_value_types.OptionValue;

public class DurationOptionValueViewFiller implements OptionValueViewFiller<TextView,OptionValue> {
    private DurationFormatter mDurationFormatter;

    public DurationOptionValueViewFiller(@NonNull DurationFormatter durationFormatter) {
        mDurationFormatter = durationFormatter;
    }

    @Override
    public void fillOptionView(TextView optionView, OptionValue optionValue) {
        // value is held in milliseconds
        Long value = (Long) optionValue.getValue();
        if (value != null) {
            // Milliseconds are divided by 1000.0 to give seconds as a double, so 90500 becomes
            // 90.5 before formatting. A value that is not a Long fails the cast above with
            // ClassCastException.
            optionView.setText(mDurationFormatter.format((double)value/ 1000.0, null));
        } else {
            // A null duration shows a fixed dashed time rather than the shared placeholder.
            optionView.setText("--:--");
        }
    }

    @Override
    public void setViewState(View optionContainer, TextView optionView, OptionValue optionValue) {
        optionContainer.setClickable(optionValue.isEnabled());
        optionContainer.setEnabled(optionValue.isEnabled());
        optionView.setEnabled(optionValue.isEnabled());
    }
}
