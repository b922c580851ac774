package com.tellalio.android.argus.check_ins.timeline;

import com.tellalio.android.argus.check_ins.timeline.objects.TimelineObject;

import java.util.Comparator;

/**
 * Compares timeline objects so the one with bigger timestamp will be the first while ascending.
 * If coparator should compare two objects timestamps and they are both similar, if objects differ then fallbacks object identifier comparison.
 */
public class DescendingTimestampTimelineObjectComparator implements Comparator<TimelineObject> {

    @Override
    public int compare(TimelineObject lhs, TimelineObject rhs) {
        long delta;
        int out;

        // Compare timestamps
        if (lhs != null && rhs != null) {
            // A positive delta when rhs is newer puts the newer object first, so timestamps sort
            // in descending order.
            delta = rhs.getTimestamp() - lhs.getTimestamp();

            if (delta == 0) {
                // Compare ids
                out = lhs.getId().compareTo(rhs.getId());
            }

            else {
                // Clamps the long delta to the int range. For example, a delta of 5000000000
                // becomes Integer.MAX_VALUE, which keeps its sign correct where a plain cast would
                // not.
                out = (int) Math.max(Math.min(delta, Integer.MAX_VALUE), Integer.MIN_VALUE);
            }

        } else if (lhs != null) {
            // A null rhs compares lower, so null objects sort to the front.
            out = 1;
        } else if (rhs != null) {
            out = -1;
        } else {
            out = 0;
        }

        return out;
    }
}
