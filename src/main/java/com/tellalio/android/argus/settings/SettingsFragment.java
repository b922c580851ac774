/*
 * Settings screen built on OptionsFragment that exposes its option-adding methods with one boolean
 * argument fixed to false, so callers pass one flag fewer. Each overload forwards the rest of its
 * arguments in the same order, turning array value lists into lists first. The screen uses the
 * fragment_settings layout, and the fragment instance is retained across activity recreation.
 */
package com.tellalio.android.argus.settings;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.NumberPicker;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.fragments.OptionsFragment;
import com.tellalio.android.argus.settings.stepcounting.BeforeOptionCheckedListener;
import com.tellalio.android.argus.utils.units_converts.UnitsConverter;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class SettingsFragment extends OptionsFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment is kept rather than destroyed on configuration changes, so its
        // fields and those of its base class persist while the activity is rebuilt, and onCreate
        // does not run again for that instance.
        setRetainInstance(true);
    }

    /**
     * Each wrapper inserts false as the third argument of the matching OptionsFragment method and
     * passes everything else through in order.
     */
    public View addOptionWithTextValue(final int optionId, final boolean enabled, final CharSequence name, final CharSequence value, final Uri launchUri) {
        return super.addOptionWithTextValue(optionId, enabled, false, name, value, launchUri);
    }

    public void addOptionWithChoiceValue(int optionId, boolean enabled, final CharSequence name, final Integer selectedValueIndex, final CharSequence[] values) {
        // Arrays.asList gives a fixed-size list backed by the array, so later writes to the array
        // show in the list; a null array is passed on as null.
        super.addOptionWithChoiceValue(optionId, enabled, false, name, selectedValueIndex, values != null ? Arrays.asList(values) : null);
    }

    public void addOptionWithChoiceValue(final int optionId, final boolean enabled, final CharSequence name, final Integer selectedValueIndex, final List<CharSequence> values) {
        super.addOptionWithChoiceValue(optionId, enabled, false, name, selectedValueIndex, values);
    }


    /**
     * Radio variant of the choice option, with the same array-to-list handling as above.
     */
    public void addOptionWithRadioChoiceValue(int optionId, boolean enabled, final CharSequence name, final Integer selectedValueIndex, final CharSequence[] values) {
        super.addOptionWithRadioChoiceValue(optionId, enabled, false, name, selectedValueIndex, values != null ? Arrays.asList(values) : null);
    }

    public void addOptionWithRadioChoiceValue(final int optionId, final boolean enabled, final CharSequence name, final Integer selectedValueIndex, final List<CharSequence> values) {
        super.addOptionWithRadioChoiceValue(optionId, enabled, false, name, selectedValueIndex, values);
    }

    /**
     * There are two switch overloads, with and without a BeforeOptionCheckedListener; both
     * delegate directly.
     */
    public void addOptionWithSwitchValue(final int optionId, final boolean enabled, final CharSequence name, final boolean value, final BeforeOptionCheckedListener beforeOptionCheckedListener) {
        super.addOptionWithSwitchValue(optionId, enabled, false, name, value, beforeOptionCheckedListener);
    }

    public void addOptionWithSwitchValue(final int optionId, final boolean enabled, final CharSequence name, final boolean value) {
        super.addOptionWithSwitchValue(optionId, enabled, false, name, value);
    }

    /**
     * The second overload also takes a SimpleDateFormat. Both pass the value, default, bounds,
     * time zone and mode straight through.
     */
    public void addOptionWithDateTimeValue(int optionId, boolean enabled, final CharSequence name, final Date value, final Date defaultDate, final Date minDateValue, final Date maxDateValue, final TimeZone timeZone, final int mode) {
        super.addOptionWithDateTimeValue(optionId, enabled, false, name, value, defaultDate, minDateValue, maxDateValue, timeZone, mode);
    }

    public void addOptionWithDateTimeValue(int optionId, boolean enabled, final CharSequence name, final Date value, final Date defaultDate, final Date minDateValue, final Date maxDateValue, final TimeZone timeZone, final int mode, final SimpleDateFormat dateFormat) {
        super.addOptionWithDateTimeValue(optionId, enabled, false, name, value, defaultDate, minDateValue, maxDateValue, timeZone, mode, dateFormat);
    }

    public void addOptionWithDurationValue(int optionId, boolean enabled, final CharSequence name, final Long durationMillis) {
        super.addOptionWithDurationValue(optionId, enabled, false, name, durationMillis);
    }

    /**
     * continuousMode keeps its own place after the fixed false flag, as the fourth argument of the
     * base call.
     */
    public void addOptionWithEditableTextValue(int optionId, boolean enabled, boolean continuousMode, final CharSequence name, final CharSequence value, final CharSequence hint, final int inputType, final int imeOptions) {
        super.addOptionWithEditableTextValue(optionId, enabled, false, continuousMode, name, value, hint, inputType, imeOptions);
    }

    public void addOptionWithNumberValue(int optionId, boolean enabled, final CharSequence name, final Double value, final double defaultValue, final double minValue, final double maxValue, final int fractionRange, final CharSequence fractionSeparator, final @NonNull UnitsConverter unitsConverter, final NumberPicker.Formatter majorNumbersFormatter, final NumberPicker.Formatter minorNumbersFormatter) {
        super.addOptionWithNumberValue(optionId, enabled, false, name, value, defaultValue, minValue, maxValue, fractionRange, fractionSeparator, unitsConverter, majorNumbersFormatter, minorNumbersFormatter);
    }

    @Override
    protected int getViewLayoutResourceId() {
        return R.layout.fragment_settings;
    }

}
