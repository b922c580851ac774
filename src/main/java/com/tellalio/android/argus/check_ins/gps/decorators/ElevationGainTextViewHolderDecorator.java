/*
 * Shows the check-in's elevation gain as a whole number followed by a short distance unit.
 * decorate sets the unit with a leading space, takes the description from the GPS tag element
 * named "elev-gain", and shows a "0" placeholder. Each update rounds the "elevationGain" property
 * when present and otherwise keeps the previous text. No state is kept, so the two calls may come
 * in any order.
 */
package com.tellalio.android.argus.check_ins.gps.decorators;

import android.content.Context;

import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.check_ins.gps.DetailedViewDecorator;
import com.tellalio.android.argus.check_ins.gps.GpsTagElementFactory;
import com.tellalio.android.argus.utils.UnitsUtils;
import com.tellalio.android.argus.view.DetailedValue;
import com.tellalio.matlab.MotionProcessorStepCounterDetail;

public class ElevationGainTextViewHolderDecorator implements DetailedViewDecorator {



    @Override
    public String getName() {
        return "elev-gain";
    }

    @Override
    public void decorate(Context context, DetailedValue detailedValue, UnitsType type) {
        // The leading space keeps the unit apart from the number, so the value and unit read as
        // two words.
        detailedValue.getUnitView().setText(" " + UnitsUtils.getShortDistanceUnit(context, type));
        detailedValue.getDescriptionView().setText(GpsTagElementFactory.getInstance(type).getElement(getName()).getDescription());
        detailedValue.getValueView().setText("0");
    }

    @Override
    public void onNewMotionProcessorStepCounterDetails(DetailedValue detailedValue, double cumulativeDistance, MotionProcessorStepCounterDetail[] details, ICheckIn checkIn) {
        if (checkIn.getPropertyAsDouble("elevationGain") != null) {
            double value = checkIn.getPropertyAsDouble("elevationGain");
            // Math.round on a double yields a long rounded half up, so 12.5 shows as "13" and 12.4
            // as "12".
            detailedValue.getValueView().setText(String.valueOf(Math.round(value)));
        }
    }
}
