/*
 * Shows the check-in's average speed with a long speed unit label, which is hidden whenever the
 * value text is the infinity sign. decorate builds the formatter for the given units, sets the
 * unit and description, and starts with the infinity sign and the unit hidden. Each update formats
 * the "averageSpeed" property if present, and shows the unit only when the formatted text differs
 * from the infinity sign. decorate must come before updates, since it creates the formatter.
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

public class AverageSpeedTextViewHolderDecorator implements DetailedViewDecorator {

    /**
     * Set only in decorate and protected, so subclasses can reach the formatter after decorate has
     * run.
     */
    protected ShortSpeedFormatter mSpeedFormatter;

    /**
     * The Unicode infinity sign serves two roles: it is the initial value text, and it is the
     * marker compared against the formatter's output to decide whether the unit is visible.
     */
    private static final String INFINITY_CHARACTER = "\u221E";

    @Override
    public String getName() {
        return "avg-speed";
    }

    @Override
    public void decorate(Context context, DetailedValue detailedValue, UnitsType type){

        mSpeedFormatter = new ShortSpeedFormatter(false, type);
        detailedValue.getUnitView().setText(UnitsUtils.getLongSpeedUnit(context, type));
        detailedValue.getDescriptionView().setText(GpsTagElementFactory.getInstance(type).getElement(getName()).getDescription());
        detailedValue.getValueView().setText(INFINITY_CHARACTER);
        // The unit starts hidden because the placeholder is the infinity sign, which matches the
        // rule that updates apply later.
        detailedValue.getUnitView().setVisibility(View.GONE);
    }

    @Override
    public void onNewMotionProcessorStepCounterDetails(DetailedValue detailedValue, double cumulativeDistance, MotionProcessorStepCounterDetail[] details, ICheckIn checkIn) {
        if (checkIn.getPropertyAsDouble("averageSpeed") != null) {
            double avarageSpeed = checkIn.getPropertyAsDouble("averageSpeed");
            CharSequence pace = mSpeedFormatter.format(avarageSpeed, null);
            detailedValue.getValueView().setText(pace);
            // Visibility depends on an exact string match. Output equal to the infinity sign hides
            // the unit, while output such as "12.3" shows it.
            detailedValue.getUnitView().setVisibility(INFINITY_CHARACTER.equals(pace.toString()) ? View.GONE : View.VISIBLE);
        }
    }
}
