package com.tellalio.android.argus.main_menu;

import com.tellalio.android.argus.api.model.ActivityDefinition;

import java.util.Comparator;

/**
 * Orders activity definitions by their suggested priority, highest first (as ActivityPriority
 * orders the user's own activities); missing definitions go last.
 */
public class ActivityDefinitionByPriorityComparator implements Comparator<ActivityDefinition> {

    @Override
    public int compare(ActivityDefinition lhs, ActivityDefinition rhs) {
        if (lhs == null || rhs == null) {
            // Two nulls compare equal. A lone null sorts after any definition, so nulls end up
            // last.
            return lhs == rhs ? 0 : (lhs == null ? 1 : -1);
        }
        // Arguments are swapped for descending order. Integer.compare avoids the overflow a
        // subtraction could cause.
        return Integer.compare(rhs.getSuggestedPriority(), lhs.getSuggestedPriority());
    }
}
