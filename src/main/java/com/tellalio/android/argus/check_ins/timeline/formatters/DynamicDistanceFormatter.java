/*
 * Formats a distance given in meters. It uses miles when the units type is IMPERIAL and kilometers
 * otherwise, and picks the number of decimals by magnitude. The long distance unit label can be
 * appended and drawn smaller with a RelativeSizeSpan. The label is cached by setUnitsType, so an
 * instance built with the no-argument constructor has an empty label and a null units type until
 * that setter is called. Format treats a null units type as UnitsType.DEFAULT.
 */
package com.tellalio.android.argus.check_ins.timeline.formatters;

import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.check_ins.timeline.decorators.CharSequenceDecorator;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.UnitsConversionUtils;
import com.tellalio.android.argus.utils.UnitsUtils;

import java.util.Locale;

public class DynamicDistanceFormatter implements DistanceFormatter {
    private boolean mIncludeUnits = true;
    /**
     * Starts at the shared default fraction from NumberFormatter.
     */
    private float mRelativeUnitsHeight = SUGGESTED_RELATIVE_UNITS_HEIGHT;
    /**
     * Empty until setUnitsType runs, so appending it adds nothing before then.
     */
    private String mUnits = "";
    private UnitsType mUnitsType;

    public DynamicDistanceFormatter() {
    }

    public DynamicDistanceFormatter(UnitsType unitsType) {
        setUnitsType(unitsType);
    }

    public DynamicDistanceFormatter(UnitsType unitsType, boolean isIncludingUnits) {
        setUnitsType(unitsType);
        setIncludeUnits(isIncludingUnits);
    }

    @Override
    public void setRelativeUnitsHeight(float suggestedRelativeUnitsHeight) {
        // Clamps the value to the range 0.1 to 1, e.g. 1.5 becomes 1 and 0.05 becomes 0.1.
        mRelativeUnitsHeight = Math.max(0.1f, Math.min(1f, suggestedRelativeUnitsHeight));
    }

    @Override
    public UnitsType getUnitsType() {
        return mUnitsType;
    }

    @Override
    public void setUnitsType(UnitsType unitsType) {
        // The label is resolved here and cached, so format and getUnit reuse it without another
        // lookup.
        mUnits = UnitsUtils.getLongDistanceUnit(ApplicationContextProvider.getApplicationContext(), unitsType);
        mUnitsType = unitsType;
    }

    public void setIncludeUnits(boolean includeUnits) {
        mIncludeUnits = includeUnits;
    }

    public boolean isIncludingUnits() {
        return mIncludeUnits;
    }

    @Nullable
    @Override
    public CharSequence format(Number distanceMeters) {
        return format(distanceMeters, null);
    }

    @Nullable
    @Override
    public CharSequence format(Number distanceInMeters, CharSequenceDecorator charSequenceDecorator) {
        CharSequence rv;
        if (distanceInMeters == null) {
            rv = null;
        } else {
            double distance;
            // A null units type falls back to UnitsType.DEFAULT before it is compared with
            // IMPERIAL.
            if (UnitsType.IMPERIAL == (mUnitsType != null ? mUnitsType : UnitsType.DEFAULT)) {
                distance = UnitsConversionUtils.metersToMiles(distanceInMeters.doubleValue());
            } else {
                // Converts meters to kilometers: 1500 m becomes 1.5.
                distance = 0.001 * distanceInMeters.doubleValue();
            }
            String stringDistance;
            // Precision shrinks as the value grows: 123.4 gives "123", 12.34 gives "12.3", and
            // 1.234 gives "1.23". The decimal separator follows the default locale.
            if (distance >= 100) {
                stringDistance = String.format(Locale.getDefault(), "%.0f", distance);
            } else if (distance >= 10) {
                stringDistance = String.format(Locale.getDefault(), "%.1f", distance);
            } else {
                stringDistance = String.format(Locale.getDefault(), "%.2f", distance);
            }
            if (mIncludeUnits) {
                if (charSequenceDecorator != null) {
                    // The decorator sees the number and the label together, so upper-casing also
                    // changes the label.
                    rv = charSequenceDecorator.decorate(stringDistance + mUnits);
                } else {
                    rv = stringDistance + mUnits;
                }
                SpannableString ss = new SpannableString(rv);
                rv = ss;
                // The span starts where the number ends, so only the label is shrunk. This needs
                // the decorator to keep the number's length, as upper-casing digits does. With an
                // empty label the span has zero length.
                ss.setSpan(new RelativeSizeSpan(mRelativeUnitsHeight), stringDistance.length(), ss.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            } else {
                rv = stringDistance;
            }
        }

        return rv;
    }

    @Override
    public CharSequence getUnit() {
        return mUnits;
    }

    @Nullable
    @Override
    public CharSequence formatPlural(Number value, CharSequenceDecorator charSequenceDecorator) {
        return null;
    }
}
