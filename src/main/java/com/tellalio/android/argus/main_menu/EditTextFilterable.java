/*
 * Adapts a list of activity definitions to Android's Filter machinery: getFilter returns the same
 * Filter each time, whose performFiltering runs on a worker thread and whose publishResults hands
 * the matches to the listener on the UI thread.
 */
package com.tellalio.android.argus.main_menu;

import android.widget.Filter;
import android.widget.Filterable;

import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.view.FilterableEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Filters the activity definitions whose title contains the typed text (ignoring case), keeping
 * the list's order, and hands the matches to the listener. An empty text matches nothing.
 */
public class EditTextFilterable implements Filterable {

    public interface FilterableEditTextEventListener extends FilterableEditText.FilterableEditTextEventListener {
    }

    /**
     * Held by reference, not copied, so changes the owner makes to the list are seen by the next
     * filter run.
     */
    private final List<ActivityDefinition> mActivityDefinitions;
    private final FilterableEditTextEventListener mListener;

    private final Filter mFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            final List<ActivityDefinition> matches = new ArrayList<>();
            // The text is trimmed and lower-cased in the default locale, then matched against
            // titles lowered the same way; " Run " becomes "run" and matches both "Running" and
            // "Morning run".
            final String query = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
            if (!query.isEmpty()) {
                // Loops over a snapshot so the shared list is not walked directly on the filter
                // thread.
                for (ActivityDefinition definition : new ArrayList<>(mActivityDefinitions)) {
                    if (definition.getTitle().toLowerCase(Locale.getDefault()).contains(query)) {
                        matches.add(definition);
                    }
                }
            }
            final FilterResults results = new FilterResults();
            results.values = matches;
            results.count = matches.size();
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The cast holds because performFiltering stores an ArrayList of definitions in
            // values.
            mListener.afterFilter((List<ActivityDefinition>) results.values);
        }
    };

    public EditTextFilterable(List<ActivityDefinition> activityDefinitions, FilterableEditTextEventListener listener) {
        mActivityDefinitions = activityDefinitions;
        mListener = listener;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }
}
