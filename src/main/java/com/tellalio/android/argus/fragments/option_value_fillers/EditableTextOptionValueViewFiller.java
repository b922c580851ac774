/*
 * Keeps an EditText in step with an editable text option. Text, hint, input type and enabled state
 * are each written only when they differ from what the view already has, so repeated refreshes
 * leave the user's editing alone.
 */
package com.tellalio.android.argus.fragments.option_value_fillers;

import android.view.View;
import android.widget.EditText;

import com.tellalio.android.argus.fragments.option_value_types.EditableTextOptionValue;

public class EditableTextOptionValueViewFiller
        implements OptionValueViewFiller<EditText,EditableTextOptionValue> {

    @Override
    public void fillOptionView(EditText optionView, EditableTextOptionValue optionValue) {
        CharSequence value = optionValue.getValue();
        CharSequence viewValue = optionView.getText();
        // The view returns its Editable rather than a String, so content is compared char by char.
        // Calling setText here would also move the cursor and notify text watchers.
        if (!isEqualText(value, viewValue)) {
            optionView.setText(value);
        }
    }

    @Override
    public void setViewState(View optionContainer, EditText optionView, EditableTextOptionValue optionValue) {
        // The reference test covers two nulls; otherwise equals decides, and a null view hint with
        // a non-null option hint also leads to setHint.
        if (optionView.getHint() != optionValue.getHint() && (optionView.getHint() == null ||
                !optionView.getHint().equals(optionValue.getHint()))) {
            optionView.setHint(optionValue.getHint());
        }
        if (optionView.getInputType() != optionValue.getInputType()) {
            optionView.setInputType(optionValue.getInputType());
        }
        if (optionView.isEnabled() != optionValue.isEnabled()) {
            optionView.setEnabled(optionValue.isEnabled());
        }
    }

    private boolean isEqualText(CharSequence text1, CharSequence text2) {
        // The same reference, including both being null, counts as equal; a single null does not.
        if (text1 == text2) {
            return true;
        }
        if (text1 == null || text2 == null) {
            return false;
        }
        final int count = text1.length();
        if (count != text2.length()) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            if (text1.charAt(i) != text2.charAt(i)) {
                return false;
            }
        }
        return true;
    }
}
