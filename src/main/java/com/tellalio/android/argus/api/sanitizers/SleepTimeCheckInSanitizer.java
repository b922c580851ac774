/*
 * Normalizes "sleepreport" check-ins so that start, end, duration and the efficiency value agree.
 * The ICheckIn overload obtains a mutable check-in and delegates to the MutableCheckIn overload.
 * That overload takes its numbers from the "sleepreport" property map, or from the check-in's own
 * start and end when the map is absent. updateCheckIn fills the gaps and writes back only the
 * fields that differ, reporting whether anything changed.
 */
package com.tellalio.android.argus.api.sanitizers;

import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.MutableCheckIn;

import java.util.Map;

/**
 * Sanitizes "sleepreport" checkins by filling in missing
 * end, duration and efficiency values from the sleepreport
 * property or the checkin itself. Missing values are set
 * to zero. It is the responsibility of the consumer
 * to not process invalid and zero values.
 */
public class SleepTimeCheckInSanitizer implements CheckInSanitizer {
    // Update checkIn properties accordingly to the needed
    // changes and return a flag indicating whether it was
    // modified.
    private boolean updateCheckIn(MutableCheckIn checkIn, Number start, Number end, Number duration,
                                  Number efficiency) {
        // With a start: a missing end becomes the start, with duration 0 and efficiency 0. A
        // missing duration is derived from the millisecond gap, e.g. start 1000 and end 61000 give
        // 60.0 s. A missing efficiency becomes 0. Without a start, end and duration are cleared
        // and efficiency is set to 0.
        boolean requiresUpdate = false;
        if (start != null) {
            if (end == null) {
                end = start;
                duration = 0D;
                efficiency = 0.0;
            }

            if (duration == null) {
                duration = (end.longValue() - start.longValue()) / 1000D;
            }

            if (efficiency == null) {
                efficiency = 0.0;
            }
        } else {
            end = null;
            duration = null;
            efficiency = 0.0;
        }

        // Update start if different
        Long checkInStart = checkIn.getStart();
        // The reference test catches both-null and the same-object case; otherwise long values are
        // compared, so a different boxed value with equal content causes no write.
        if (checkInStart != start &&
            (start == null || checkInStart == null || start.longValue() != checkInStart)) {
            requiresUpdate = true;
            checkIn.setStart(start != null ? start.longValue() : null);
        }

        // Update end if different
        Long checkInEnd = checkIn.getEnd();
        if (checkInEnd != end &&
            (end == null || checkInEnd == null || end.longValue() != checkInEnd)) {
            requiresUpdate = true;
            checkIn.setEnd(end != null ? end.longValue() : null);
        }

        // Update duration if different
        Double checkInDuration = checkIn.getDuration();
        if (checkInDuration != duration &&
            (duration == null || checkInDuration == null || duration.doubleValue() != checkInDuration)) {
            requiresUpdate = true;
            checkIn.setDuration(duration != null ? duration.doubleValue() : null);
        }

        // Update efficiency if different
        if (checkIn.getValue() != efficiency.doubleValue()) {
            requiresUpdate = true;
            checkIn.setValue(efficiency.doubleValue());
        }

        return requiresUpdate;
    }

    @Override
    public boolean sanitizeCheckIn(MutableCheckIn checkIn) {
        boolean requiresUpdate = false;
        if (checkIn != null && "sleepreport".equals(checkIn.getType())) {
            Map<String, Object> sleepReport = checkIn.getPropertyAsMap("sleepreport");
            if (sleepReport != null) {
                // Each property value is cast to Number, so a value of another type throws
                // ClassCastException.
                Number start = (Number) sleepReport.get("start");
                Number end = (Number) sleepReport.get("end");
                Number duration = (Number) sleepReport.get("duration");
                Number efficiency = (Number) sleepReport.get("efficiency");
                requiresUpdate = updateCheckIn(checkIn, start, end, duration, efficiency);
            } else {
                // Duration and efficiency are passed as null here, so duration is recomputed from
                // start and end and efficiency becomes 0.
                requiresUpdate = updateCheckIn(checkIn, checkIn.getStart(), checkIn.getEnd(), null, null);
            }
        }

        return requiresUpdate;
    }

    @Override
    public ICheckIn sanitizeCheckIn(ICheckIn checkIn) {
        ICheckIn rv = checkIn;

        if (checkIn != null && "sleepreport".equals((checkIn.getType()))) {
            MutableCheckIn mutableCheckIn;

            if (checkIn instanceof MutableCheckIn) {
                mutableCheckIn = (MutableCheckIn) checkIn;
            } else {
                // A non-mutable check-in is copied from its primary and secondary values, whereas
                // a mutable one is modified in place.
                mutableCheckIn = new CheckIn(checkIn.getPrimaryValues(), checkIn.getSecondaryValues());
            }

            // The copy is returned only when a field changed; otherwise the caller gets back the
            // object it passed in.
            if (sanitizeCheckIn(mutableCheckIn)) {
                rv = mutableCheckIn;
            }
        }

        return rv;
    }
}
