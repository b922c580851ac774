/*
 * Shows the check-in's current heart rate. decorate creates the formatter, clears the unit, takes
 * the description from the GPS tag element named "heartrate2", and shows a formatted zero. Each
 * update formats the "hearthrate" property when present and otherwise keeps the previous text. The
 * formatter field is set only in decorate, so decorate must run before any update.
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

public class HeartRateTextViewHolderDecor implements DetailedViewDecorator {

    /**
     * Null until decorate assigns it; each decorate call replaces it.
     */
    private  HeartRateFormatter mHeartRateFormatter;

    /**
     * Explicit no-argument constructor that leaves the formatter unset until decorate runs.
     */
    public HeartRateTextViewHolderDecor(){
        super();
    }

    @Override
    public String getName() {
        return "heartrate2";
    }

    @Override
    public void decorate(Context context, DetailedValue detailedValue, UnitsType type){
        mHeartRateFormatter = new HeartRateFormatter();
        detailedValue.getUnitView().setText(null);
        detailedValue.getDescriptionView().setText(GpsTagElementFactory.getInstance(type).getElement(getName()).getDescription());
        detailedValue.getValueView().setText(mHeartRateFormatter.format(0,null));
    }

    @Override
    public void onNewMotionProcessorStepCounterDetails(DetailedValue detailedValue, double cumulativeDistance, MotionProcessorStepCounterDetail[] details, ICheckIn checkIn) {

        // The property is read twice: the first read only guards against a missing value before
        // the second is unboxed.
        if (checkIn.getPropertyAsDouble("hearthrate") != null) {
            double tmp = checkIn.getPropertyAsDouble("hearthrate");
            detailedValue.getValueView().setText(mHeartRateFormatter.format(tmp,null));
        }

    }
}
