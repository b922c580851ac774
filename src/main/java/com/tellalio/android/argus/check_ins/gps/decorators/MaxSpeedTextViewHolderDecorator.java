/*
 * Shows the check-in's maximum speed with a long speed unit label, which is hidden whenever the
 * value text is the infinity sign. decorate builds the formatter for the given units, sets the
 * unit and the description from the "max-speed" tag element, and starts with the infinity sign and
 * the unit hidden. Each update formats the "maxSpeed" property if present, and shows the unit only
 * when the result differs from the infinity sign. decorate must come first, since it creates the
 * formatter.
 */
package com.tellalio.android.argus.check_ins.gps.decorators;

import android.content.Context;
import android.view.View;

import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.check_ins.gps.DetailedViewDecorator;
import com.tellalio.android.argus.check_ins.gps.GpsTagElementFactory;
import com.tellalio.android.argus.check_ins.timeline.formatters.ShortSpeedFormatter;
import com.tellalio.android.argus.utils.UnitsUtils;
import com.tellalio.android.argus.view.DetailedValue;
import com.tellalio.matlab.MotionProcessorStepCounterDetail;

public class MaxSpeedTextViewHolderDecorator implements DetailedViewDecorator {

    protected ShortSpeedFormatter mSpeedFormatter;

    /**
     * The Unicode infinity sign is both the starting value text and the marker that the
     * formatter's output is compared with to decide unit visibility.
     */
    private static final String INFINITY_CHARACTER = "\u221E";

    @Override
    public String getName() {
        return "max-speed";
    }

    @Override
    public void decorate(Context context, DetailedValue detailedValue, UnitsType unitsType){

        mSpeedFormatter = new ShortSpeedFormatter(false, unitsType);
        detailedValue.getUnitView().setText(UnitsUtils.getLongSpeedUnit(context, unitsType));
        detailedValue.getDescriptionView().setText(GpsTagElementFactory.getInstance(unitsType).getElement(getName()).getDescription());
        detailedValue.getValueView().setText(INFINITY_CHARACTER);
        // The unit starts hidden because the placeholder is the infinity sign, which matches the
        // visibility rule that updates apply.
        detailedValue.getUnitView().setVisibility(View.GONE);
    }

    @Override
    public void onNewMotionProcessorStepCounterDetails(DetailedValue detailedValue, double cumulativeDistance, MotionProcessorStepCounterDetail[] details, ICheckIn checkIn) {
        if (checkIn.getPropertyAsDouble("maxSpeed") != null) {
            double maxSpeed = checkIn.getPropertyAsDouble("maxSpeed");
            CharSequence pace = mSpeedFormatter.format(maxSpeed, null);
            detailedValue.getValueView().setText(pace);
            // Visibility depends on an exact text match. Output equal to the infinity sign hides
            // the unit, while "25.0" shows it; when the property is absent, both value and
            // visibility stay as they were.
            detailedValue.getUnitView().setVisibility(INFINITY_CHARACTER.equals(pace.toString()) ? View.GONE : View.VISIBLE);
        }
    }
}
