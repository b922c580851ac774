/*
 * Defines a display strategy for one GPS tile metric. decorate prepares a DetailedValue for the
 * given units system. onNewMotionProcessorStepCounterDetails is handed elapsed seconds, the
 * motion-processor step-counter samples and the check-in. GpsTagElementFactory looks a decorator
 * up by tile id and treats a missing one as an unavailable metric.
 */
package com.tellalio.android.argus.check_ins.gps;

import android.content.Context;

import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.view.DetailedValue;
import com.tellalio.matlab.MotionProcessorStepCounterDetail;

public interface DetailedViewDecorator
{
    void decorate(Context context, DetailedValue detailedValue, UnitsType unitsType);
    void onNewMotionProcessorStepCounterDetails(DetailedValue textView,
                                                double elapsedSeconds,
                                                final MotionProcessorStepCounterDetail[] motionProcessorStepCounterDetailArray,
                                                ICheckIn gpsCheckIn);
    String getName();
}
