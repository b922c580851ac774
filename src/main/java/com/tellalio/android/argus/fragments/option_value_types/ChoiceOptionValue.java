/*
 * Holds a choice option whose stored value is the Integer index of the selected entry, together
 * with the list of entries the user can pick from. The index and the shared option fields live in
 * OptionValue, while the entry list is kept here and added to equality and hashing.
 */
package com.tellalio.android.argus.fragments.option_value_types;

import java.util.Arrays;
import java.util.List;

public class ChoiceOptionValue extends OptionValue {
    private List<CharSequence> mValues;

    public ChoiceOptionValue(int valueType, boolean enabled, boolean optional, CharSequence name, Integer selectedValueIndex, List<CharSequence> values) {
        super(valueType, enabled, optional, name, selectedValueIndex);

        mValues = values;
    }

    public ChoiceOptionValue(int valueType, boolean enabled, boolean optional, CharSequence name, Integer selectedValueIndex, CharSequence[] values) {
        super(valueType, enabled, optional, name, selectedValueIndex);

        // A null array gives a null list, not an empty one, and Arrays.asList wraps the array, so
        // later writes into the array show through getValues.
        mValues = values != null ? Arrays.asList(values) : null;
    }

    public void setValue(Integer selectedValueIndex) {
        super.setValue(selectedValueIndex);
    }

    @Override
    public void setValue(Object selectedValueIndex) {
        // Null passes through the cast; any other non-Integer argument throws ClassCastException.
        setValue((Integer)selectedValueIndex);
    }

    @Override
    public Integer getValue() {
        return (Integer)super.getValue();
    }

    public List<CharSequence> getValues() {
        return mValues;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ChoiceOptionValue)) return false;
        if (!super.equals(o)) return false;

        ChoiceOptionValue that = (ChoiceOptionValue) o;

        // Two lists match when both are null or when List.equals holds, which compares entries
        // pairwise in order.
        return !(mValues != null ? !mValues.equals(that.mValues) : that.mValues != null);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (mValues != null ? mValues.hashCode() : 0);
        return result;
    }
}
