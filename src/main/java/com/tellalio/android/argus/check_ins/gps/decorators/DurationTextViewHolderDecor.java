/*
 * Shows the check-in's active duration through a DurationFormatter. decorate creates the
 * formatter, clears the unit, sets a capitalised resource description and shows a formatted zero.
 * Each update formats the active duration, so decorate must run first. A missing duration does not
 * keep the old text; it resets the display to the formatted zero.
 */
package com.tellalio.android.argus.check_ins.gps.decorators;

import android.content.Context;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.check_ins.gps.DetailedViewDecorator;
import com.tellalio.android.argus.check_ins.timeline.formatters.DurationFormatter;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.view.DetailedValue;
import com.tellalio.matlab.MotionProcessorStepCounterDetail;

public class DurationTextViewHolderDecor implements DetailedViewDecorator {

    /**
     * Assigned only in decorate and replaced on each call to it.
     */
    private DurationFormatter mDurationFormatter;

    @Override
    public String getName() {
        return "duration";
    }

    @Override
    public void decorate(Context context, DetailedValue detailedValue, UnitsType type){
        mDurationFormatter = new DurationFormatter();
        detailedValue.getUnitView().setText(null);
        detailedValue.getDescriptionView().setText(TextUtils.capitalise(context.getText(R.string.timeline_hexagon_subtitle_duration).toString()));
        detailedValue.getValueView().setText(mDurationFormatter.format(0.0, null));
    }

    @Override
    public void onNewMotionProcessorStepCounterDetails(DetailedValue detailedValue, double cumulativeDistance, MotionProcessorStepCounterDetail[] details, ICheckIn checkIn) {
        // A null active duration becomes 0.0, so the formatter always receives a number.
        double duration = checkIn.getActiveDuration() != null ? checkIn.getActiveDuration().doubleValue() : 0.0;

        detailedValue.getValueView().setText(mDurationFormatter.format(duration, null));
    }
}
