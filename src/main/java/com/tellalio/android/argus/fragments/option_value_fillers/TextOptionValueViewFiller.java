/*
 * Shows a read-only text option in a TextView and lets its row act as a link only when the option
 * carries a launch URI, showing or hiding a go-to image to match.
 */
package com.tellalio.android.argus.fragments.option_value_fillers;

import android.view.View;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.fragments.option_value_types.OptionValue;

public class TextOptionValueViewFiller implements OptionValueViewFiller<TextView,OptionValue> {
    @Override
    public void fillOptionView(TextView textView, OptionValue optionValue) {
        CharSequence value = (CharSequence) optionValue.getValue();
        // Text is replaced only when it differs both by reference and by equals, so refreshing
        // with the same value leaves the view untouched, while a null value clears the text.
        if (value != textView.getText() && (value == null || !value.equals(textView.getText()))) {
            textView.setText(value);
        }
    }

    @Override
    public void setViewState(View optionContainer, TextView optionView, OptionValue optionValue) {
        // only clickable when there is somewhere to launch to
        boolean enabled = optionValue.isEnabled() && optionValue.getLaunchUri() != null;
        optionContainer.setClickable(enabled);
        optionContainer.setEnabled(enabled);
        optionView.setEnabled(enabled);
        View view;
        // The go-to image may be absent from the container's layout; when it is found, it is shown
        // only if there is a launch URI.
        if ((view = optionContainer.findViewById(R.id.img_go_to)) != null) {
            view.setVisibility(optionValue.getLaunchUri() == null ? View.GONE : View.VISIBLE);
        }
    }
}
