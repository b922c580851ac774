package com.tellalio.android.argus.api.sanitizers;

import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.MutableCheckIn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads and uses the available implementations of
 * CheckInSanitizer.
 */
public class CheckInSanitizers {
    /**
     * Built lazily once and published unmodifiable; it is not volatile, so the double-checked lock
     * relies on the list being immutable after assignment.
     */
    private static List<CheckInSanitizer> mSanitizers;

    /**
     * Order in the list is the order sanitizers run in, and each later one sees the previous
     * result.
     */
    public static List<CheckInSanitizer> getSanitizers() {
        if (mSanitizers == null) {
            synchronized (CheckInSanitizers.class) {
                if (mSanitizers == null) {
                    ArrayList<CheckInSanitizer> sanitizers = new ArrayList<>(1);
                    sanitizers.add(new SleepTimeCheckInSanitizer());
                    mSanitizers = Collections.unmodifiableList(sanitizers);
                }
            }
        }

        return mSanitizers;
    }

    /**
     * Attempts to properly sanitize a CheckIn
     * based on the checkin's type and contents. It should
     * accept both null and checkins that it won't process
     * by returning the same checkin object it was sent.
     * For each sanitizer, it passes the result of the
     * previous one, starting with the provided CheckIn.
     * @param checkIn The checkin
     * @return The CheckIn to use
     */
    public static ICheckIn sanitizeCheckIn(ICheckIn checkIn) {
        if (checkIn != null) {
            // Apply every sanitizer in turn.
            List<CheckInSanitizer> sanitizers = getSanitizers();
            for (CheckInSanitizer sanitizer : sanitizers) {
                // A sanitizer may return a new object, so the variable is reassigned rather than
                // the original mutated.
                checkIn = sanitizer.sanitizeCheckIn(checkIn);
            }
        }

        return checkIn;
    }

    /**
     * Attempts to properly sanitize a MutableCheckIn
     * based on the checkin's type and contents. It should
     * accept both null and checkins that it won't process
     * by returning a false value. It returns the OR result
     * of all sanitizers, which updated the checkin.
     * @param checkIn The mutable checkin
     * @return Whether the checkIn was modified by any sanitizer
     */
    public static boolean sanitizeCheckIn(MutableCheckIn checkIn) {
        boolean rv = false;
        if (checkIn != null) {
            // Apply every sanitizer in turn.
            List<CheckInSanitizer> sanitizers = getSanitizers();
            for (CheckInSanitizer sanitizer : sanitizers) {
                // Uses |= rather than || so every sanitizer still runs after one reports a change.
                rv |= sanitizer.sanitizeCheckIn(checkIn);
            }
        }

        return rv;
    }
}
