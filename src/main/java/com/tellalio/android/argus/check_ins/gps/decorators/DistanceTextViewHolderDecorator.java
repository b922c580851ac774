/*
 * Shows the cumulative distance from the newest step-counter detail, with a long distance unit
 * label. decorate builds a DynamicDistanceFormatter for the given units and must run before
 * updates, since the formatter field is set only there. Each update formats the last detail's
 * cumulative distance. The cumulativeDistance argument does not affect the text, and a null or
 * empty details array keeps the previous value.
 */
package com.tellalio.android.argus.check_ins.gps.decorators;

import android.content.Context;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.check_ins.gps.DetailedViewDecorator;
import com.tellalio.android.argus.check_ins.timeline.formatters.DistanceFormatter;
import com.tellalio.android.argus.check_ins.timeline.formatters.DynamicDistanceFormatter;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.utils.UnitsUtils;
import com.tellalio.android.argus.view.DetailedValue;
import com.tellalio.matlab.MotionProcessorStepCounterDetail;

public class DistanceTextViewHolderDecorator implements DetailedViewDecorator {

    /**
     * Declared as the DistanceFormatter base type, so it can hold any formatter subclass; being
     * protected lets subclasses reach it.
     */
    protected DistanceFormatter mDistanceFormatter;


    @Override
    public String getName() {
        // Here the name serves only as the decorator's identity, because decorate takes its
        // description from a string resource rather than from a tag-element lookup.
        return "distance2";
    }

    @Override
    public void decorate(Context context, DetailedValue detailedValue, UnitsType type){

        // A new formatter is built on each decorate call, so a change of units takes effect on the
        // next update.
        mDistanceFormatter = new DynamicDistanceFormatter(type, false);

        detailedValue.getUnitView().setText(UnitsUtils.getLongDistanceUnit(context, type));
        detailedValue.getDescriptionView().setText(TextUtils.capitalise(context.getText(R.string.timeline_hexagon_subtitle_distance).toString()));
        // Fills the value with a formatted placeholder of 0.0 until the first step-counter detail
        // arrives.
        detailedValue.getValueView().setText(mDistanceFormatter.format(0.0, null));
    }

    @Override
    public void onNewMotionProcessorStepCounterDetails(DetailedValue detailedValue, double cumulativeDistance, MotionProcessorStepCounterDetail[] details, ICheckIn checkIn) {
        // Picks the last element, or null when the array is null or empty; for an array of four
        // details, index 3 is used.
        MotionProcessorStepCounterDetail detail = details != null && details.length > 0 ? details[details.length - 1] : null;
        checkIn.getPropertyAsDouble("averageSpeed");
        if (detail != null) {
            // The distance comes from the detail itself, not from the cumulativeDistance
            // parameter; if the last detail holds 1523.0, that value goes to the formatter.
            detailedValue.getValueView().setText(mDistanceFormatter.format(detail.getCumulativeDistance(), null));
        }
    }
}
