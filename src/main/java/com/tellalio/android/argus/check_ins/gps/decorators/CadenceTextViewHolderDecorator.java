/*
 * Shows the latest cadence in steps per minute. decorate sets a string-resource unit, a
 * capitalised resource description and a "0" placeholder. Each update takes the last element of
 * the step-counter details array and shows its steps per minute as a whole number. A null or empty
 * array, or a null last element, leaves the previous text.
 */
package com.tellalio.android.argus.check_ins.gps.decorators;

import android.content.Context;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.check_ins.gps.DetailedViewDecorator;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.view.DetailedValue;
import com.tellalio.matlab.MotionProcessorStepCounterDetail;

public class CadenceTextViewHolderDecorator implements DetailedViewDecorator {
    @Override
    public String getName() {
        return "cadence";
    }

    @Override
    public void decorate(Context context, DetailedValue detailedValue, UnitsType unitsType) {
        detailedValue.getUnitView().setText(context.getString(R.string.unit_steps_per_minute));
        // The resource text is converted to a String before capitalising, so any styling in the
        // resource is dropped.
        detailedValue.getDescriptionView().setText(TextUtils.capitalise(context.getText(R.string.timeline_hexagon_subtitle_cadence).toString()));
        detailedValue.getValueView().setText("0");
    }

    @Override
    public void onNewMotionProcessorStepCounterDetails(DetailedValue detailedValue, double cumulativeDistance, MotionProcessorStepCounterDetail[] details, ICheckIn checkIn) {
        // Only the newest detail matters; for an array of three details, index 2 is used.
        MotionProcessorStepCounterDetail detail = details != null && details.length > 0 ? details[details.length - 1] : null;
        if (detail != null) {
            // The int cast truncates toward zero, so 87.9 steps per minute shows as "87".
            detailedValue.getValueView().setText(String.valueOf(((int)(detail.getStepsPerMinute()))));
        }
    }
}
