/*
 * An options screen that uses the settings layout and survives configuration changes. Every
 * calories number option it adds is forced to be non-optional.
 */
package com.tellalio.android.argus.calories.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.NumberPicker;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.fragments.OptionsFragment;
import com.tellalio.android.argus.utils.units_converts.UnitsConverter;

public class OnBoardingFragment extends OptionsFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance is kept across configuration changes instead of being rebuilt.
        setRetainInstance(true);
    }


    @Override
    public void addOptionWithNumberValueCalories(int optionId, boolean enabled, boolean optional, CharSequence name,
                                                 Double value, double defaultValue, double minValue, double maxValue, int fractionRange, CharSequence fractionSeparator, @NonNull UnitsConverter unitsConverter,
                                                 NumberPicker.Formatter majorNumbersFormatter, NumberPicker.Formatter minorNumbersFormatter, boolean showText) {
        // The caller's optional flag is replaced with false, and every other argument is passed
        // through unchanged.
        super.addOptionWithNumberValueCalories(optionId, enabled, false, name, value, defaultValue, minValue, maxValue, fractionRange, fractionSeparator, unitsConverter, majorNumbersFormatter, minorNumbersFormatter, showText);

    }

    @Override
    protected int getViewLayoutResourceId() {
        return R.layout.fragment_settings;
    }
}
