package com.tellalio.android.argus.api.sanitizers;

import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.MutableCheckIn;

/**
 * An object that sanitizes checkins based on type
 * and contents.
 */
public interface CheckInSanitizer {
    /**
     * Attempts to properly sanitize a MutableCheckIn
     * based on the checkin's type and contents. It should
     * accept both null and checkins that it won't process
     * by returning a false value.
     * @param checkIn The mutable checkin
     * @return Whether the checkIn was modified
     */
    public boolean sanitizeCheckIn(MutableCheckIn checkIn);

    /**
     * Attempts to properly sanitize a CheckIn
     * based on the checkin's type and contents. It should
     * accept both null and checkins that it won't process
     * by returning the same checkin object it was sent.
     * @param checkIn The checkin
     * @return The CheckIn to use
     */
    public ICheckIn sanitizeCheckIn(ICheckIn checkIn);
}
