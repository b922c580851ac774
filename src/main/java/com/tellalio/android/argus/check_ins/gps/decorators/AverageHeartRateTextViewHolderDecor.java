/*
 * Shows the check-in's average heart rate in a detailed-value widget. decorate clears the unit,
 * takes the description from the GPS tag element registered under the "avg-HR" name, and shows a
 * formatted zero. Each later step-counter update replaces the value with the check-in's
 * "averageHeartrate" property, and keeps the previous text when that property is absent.
 */
package com.tellalio.android.argus.check_ins.gps.decorators;

import android.content.Context;

import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.check_ins.gps.DetailedViewDecorator;
import com.tellalio.android.argus.check_ins.gps.GpsTagElementFactory;
import com.tellalio.android.argus.check_ins.timeline.formatters.HeartRateFormatter;
import com.tellalio.android.argus.view.DetailedValue;
import com.tellalio.matlab.MotionProcessorStepCounterDetail;

public class AverageHeartRateTextViewHolderDecor implements DetailedViewDecorator {


    /**
     * Built together with the object rather than in decorate, so updates have a formatter even if
     * decorate has not run yet.
     */
    private final HeartRateFormatter mHeartRateFormatter = new HeartRateFormatter();

    @Override
    public String getName() {
        return "avg-HR";
    }

    @Override
    public void decorate(Context context, DetailedValue detailedValue, UnitsType type){
        detailedValue.getUnitView().setText(null);
        detailedValue.getDescriptionView().setText(GpsTagElementFactory.getInstance(type).getElement(getName()).getDescription());
        detailedValue.getValueView().setText(mHeartRateFormatter.format(0,null));
    }

    @Override
    public void onNewMotionProcessorStepCounterDetails(DetailedValue detailedValue, double cumulativeDistance, MotionProcessorStepCounterDetail[] details, ICheckIn checkIn) {

        // The property is read twice: the first read only guards against a missing value, and the
        // second is unboxed into a double.
        if (checkIn.getPropertyAsDouble("averageHeartrate") != null) {
            double tmp = checkIn.getPropertyAsDouble("averageHeartrate");
            detailedValue.getValueView().setText(mHeartRateFormatter.format(tmp, null));
        }
    }
}
