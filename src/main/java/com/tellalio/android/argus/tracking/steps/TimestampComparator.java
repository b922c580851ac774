package com.tellalio.android.argus.tracking.steps;

import java.util.Comparator;

/**
 * Comparator for timestamps in ascending order
 */
final class TimestampComparator implements Comparator<Long> {
    @Override
    public int compare(final Long lhs, final Long rhs) {
        return lhs.compareTo(rhs);
    }
}
