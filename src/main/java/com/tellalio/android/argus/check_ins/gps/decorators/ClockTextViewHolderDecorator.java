/*
 * Shows the current wall-clock time, refreshed whenever a step-counter update arrives. decorate
 * sets a capitalised form of the "clock" name as the description and a "0" placeholder. Updates
 * ignore the check-in and the details, and format the device's current time with a locale hour
 * format from DateUtils that includes the time zone.
 */
package com.tellalio.android.argus.check_ins.gps.decorators;

import android.content.Context;

import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.check_ins.gps.DetailedViewDecorator;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.utils.datetime.DateUtils;
import com.tellalio.android.argus.view.DetailedValue;
import com.tellalio.matlab.MotionProcessorStepCounterDetail;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ClockTextViewHolderDecorator implements DetailedViewDecorator {
    @Override
    public String getName() {
        return "clock";
    }

    @Override
    public void decorate(Context context, DetailedValue detailedValue, UnitsType unitsType) {
        detailedValue.getUnitView().setText(null);
        detailedValue.getDescriptionView().setText(TextUtils.capitalise(getName()));
        detailedValue.getValueView().setText("0");
    }

    @Override
    public void onNewMotionProcessorStepCounterDetails(DetailedValue detailedValue, double cumulativeDistance, MotionProcessorStepCounterDetail[] details, ICheckIn checkIn) {
        // The formatter is fetched on every update from the widget's own context. Because no state
        // is kept between calls, this method does not depend on decorate having run.
        SimpleDateFormat timeFormatter = DateUtils.getSimpleLocaleHourWithTimeZoneFormat(detailedValue.getContext());
        detailedValue.getValueView().setText(timeFormatter.format(new Date()));
    }
}
