/*
 * Formats numeric options for display, converting the stored SI value into the option's units and
 * appending the unit abbreviation when one exists. Two static formatters are offered. One prints a
 * plain decimal with a set number of digits; the other splits the value into a whole part and a
 * fraction counted in steps of a given range, joined by a separator. fillOptionView picks the
 * first when the option has no fraction separator and the second otherwise.
 */
package com.tellalio.android.argus.fragments.option_value_fillers;

import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.tellalio.android.argus.fragments.option_value_types.NumberOptionValue;
import com.tellalio.android.argus.utils.units_converts.UnitsConverter;

public class NumberOptionValueViewFiller implements OptionValueViewFiller<TextView,NumberOptionValue> {
    public static final CharSequence formatNumberValue(
            Double value, int fractionDigits, @NonNull UnitsConverter unitsConverter) {
        CharSequence rv = NO_VALUE_PLACEHOLDER;
        if (value != null) {
            CharSequence unitsText;
            // Negative digit counts are clamped to zero, and conversion happens before formatting,
            // so the digits apply to the displayed unit.
            fractionDigits = Math.max(0, fractionDigits);
            value = unitsConverter.convertFromSIUnits(value);
            // With two digits the pattern is "%.2f", so 3.14159 becomes "3.14" with the default
            // locale's decimal separator, and then a space and the abbreviation are appended.
            String format = "%." + fractionDigits + "f";
            rv = String.format(format, fractionDigits > 0 ? value : (int)Math.round(value));
            if ((unitsText = unitsConverter.unitAbbreviation()) != null) {
                final SpannableStringBuilder tmp = new SpannableStringBuilder();
                tmp.append(rv);
                tmp.append(" ");
                tmp.append(unitsText);
                rv = tmp;
            }
        }
        return rv;
    }

    public static final CharSequence formatNumberValue(Double value,
                                                       int fractionRange, CharSequence fractionSeparator,
                                                       @NonNull UnitsConverter unitsConverter,
                                                       NumberPicker.Formatter majorNumbersFormatter,
                                                       NumberPicker.Formatter minorNumbersFormatter) {
        CharSequence rv = NO_VALUE_PLACEHOLDER;
        if (value != null) {
            CharSequence unitsText;
            SpannableStringBuilder tmp;
            int fractionPartDigits = 0;
            if (fractionRange > 0) {
                // The digit count is the number needed for values below the range: range 10 gives
                // 1, range 60 gives 2, range 100 gives 2, and range 1 is raised from 0 to 1.
                fractionPartDigits = (int)Math.ceil(Math.log10(fractionRange));
                fractionPartDigits = Math.max(1, fractionPartDigits);
            }
            tmp = new SpannableStringBuilder();;
            value = unitsConverter.convertFromSIUnits(value);
            int _major = value.intValue();
            // The minor part is the fractional remainder scaled to the range and rounded, so 2.25
            // with range 60 gives major 2 and minor 15.
            double _minor = value - value.intValue();
            _minor = Math.round(fractionRange * _minor);
            // rounding the fraction up to a full unit carries over into the major part
            if (fractionRange > 0 && (int)_minor == fractionRange) {
                // For 2.999 with range 60, minor rounds to 60, so the result becomes major 3 and
                // minor 0.
                _major += 1;
                _minor = 0;
            }
            if (majorNumbersFormatter != null) {
                tmp.append(majorNumbersFormatter.format(_major));
            } else {
                tmp.append("" + _major);
            }
            // The fraction is left out when the range is zero or negative. Otherwise it follows a
            // space and the separator and, without a formatter, is zero-padded to the digit count,
            // so minor 5 with two digits prints "05".
            if (fractionPartDigits > 0) {
                tmp.append(" ");
                tmp.append(fractionSeparator);
                if (minorNumbersFormatter == null) {
                    tmp.append(String.format("%0" + fractionPartDigits + "d", (int)_minor));
                } else {
                    tmp.append(minorNumbersFormatter.format((int)_minor));
                }
            }
            if ((unitsText = unitsConverter.unitAbbreviation()) != null) {
                tmp.append(" ");
                tmp.append(unitsText);
            }
            rv = tmp;
        }
        return rv;
    }

    @Override
    public void fillOptionView(TextView optionView, NumberOptionValue optionValue) {
        Double value = optionValue.getValue();
        if (value != null) {
            // Without a separator the plain decimal formatter is used, with digits derived from
            // the fraction range exactly as in the split formatter; for example, range 100 gives 2
            // digits.
            if (optionValue.getFractionSeparator() == null) {
                int fractionDigits = 0;
                if (optionValue.getFractionRange() > 0) {
                    fractionDigits = (int)Math.ceil(Math.log10(optionValue.getFractionRange()));
                    fractionDigits = Math.max(1, fractionDigits);
                }
                optionView.setText(formatNumberValue(value, fractionDigits, optionValue.getUnitsConverter()));
            } else {
                optionView.setText(formatNumberValue(
                        value,
                        optionValue.getFractionRange(),
                        optionValue.getFractionSeparator(),
                        optionValue.getUnitsConverter(),
                        optionValue.getMajorNumbersFormatter(),
                        optionValue.getMinorNumbersFormatter()
                ));
            }
        } else {
            // A missing value still shows the unit, as "---" followed by a space and the
            // abbreviation.
            StringBuilder tmp = new StringBuilder();
            tmp.append(NO_VALUE_PLACEHOLDER);
            CharSequence unitsText;
            if ((unitsText = optionValue.getUnitsConverter().unitAbbreviation()) != null) {
                tmp.append(" ").append(unitsText);
            }
            optionView.setText(tmp.toString());
        }
    }

    @Override
    public void setViewState(View optionContainer, TextView optionView, NumberOptionValue optionValue) {
        optionContainer.setClickable(optionValue.isEnabled());
        optionContainer.setEnabled(optionValue.isEnabled());
        optionView.setEnabled(optionValue.isEnabled());
    }
}
