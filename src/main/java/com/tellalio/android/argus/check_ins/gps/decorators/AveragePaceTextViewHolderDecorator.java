/*
 * Shows a pace value in a detailed-value widget, using a ShortPaceFormatter built for the chosen
 * units. decorate must run before any update, because it creates the formatter that supplies both
 * the unit label and later values. Each update reads the check-in's "averageSpeed" property and,
 * when it is present, formats it as the value text; when it is absent, the earlier text stays.
 */
package com.tellalio.android.argus.check_ins.gps.decorators;

import android.content.Context;

import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.check_ins.gps.DetailedViewDecorator;
import com.tellalio.android.argus.check_ins.gps.GpsTagElementFactory;
import com.tellalio.android.argus.check_ins.timeline.formatters.ShortPaceFormatter;
import com.tellalio.android.argus.view.DetailedValue;
import com.tellalio.matlab.MotionProcessorStepCounterDetail;

public class AveragePaceTextViewHolderDecorator implements DetailedViewDecorator {

    /**
     * Assigned only in decorate, so it stays null until then. Each decorate call replaces it, so a
     * new units type takes effect on the next update.
     */
    ShortPaceFormatter mShortPaceFormatter;

    @Override
    public String getName() {
        return "avg-pace";
    }

    @Override
    public void decorate(Context context, DetailedValue detailedValue, UnitsType type){

        // The formatter is created before the unit label is set, because the label comes from the
        // formatter's getUnit.
        mShortPaceFormatter = new ShortPaceFormatter(type, false);

        detailedValue.getUnitView().setText(mShortPaceFormatter.getUnit());

        detailedValue.getDescriptionView().setText(GpsTagElementFactory.getInstance(type).getElement(getName()).getDescription());
        // Fills the value with a formatted placeholder of 0.0 until the first check-in update
        // arrives.
        detailedValue.getValueView().setText(mShortPaceFormatter.format(0.0, null));
    }

    @Override
    public void onNewMotionProcessorStepCounterDetails(DetailedValue detailedValue, double cumulativeDistance, MotionProcessorStepCounterDetail[] details, ICheckIn checkIn) {

        // The first read only tests for null; the second read is unboxed into the double passed to
        // the formatter.
        if (checkIn.getPropertyAsDouble("averageSpeed") != null) {
            double averagePace = checkIn.getPropertyAsDouble("averageSpeed");
            detailedValue.getValueView().setText(mShortPaceFormatter.format(averagePace, null));
        }
    }
}
