/*
 * Builds a single TextView in code that shows the check-in's start value after a fixed label, on
 * the background colour resolved for the check-in's activity. newInstance stores the check-in in
 * the argument bundle, and onCreateView reads it back under the same key.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.details.DetailsBackgroundColorResolver;

/**
 * Shows the check-in's start as plain text on the activity's background color.
 */
public class GraphFragment extends Fragment {

    public static final String CHECK_IN_KEY = "CHECK_IN_KEY";

    /**
     * Creates new instance of {@link com.tellalio.android.argus.check_ins.details.sections.fragments.GraphFragment}
     *
     * @param checkIn check-in, for which the fragment is created
     * @return new fragment instance
     */
    public static GraphFragment newInstance(ICheckIn checkIn) {
        final GraphFragment checkInDetailsFragment = new GraphFragment();
        Bundle bundle = new Bundle();
        // The check-in travels as a Parcelable in the arguments, which the framework keeps when it
        // recreates the fragment.
        bundle.putParcelable(CHECK_IN_KEY, checkIn);
        checkInDetailsFragment.setArguments(bundle);
        return checkInDetailsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup bottomGroup,
                             Bundle savedInstanceState) {
        // Relies on the arguments set by newInstance; a fragment made any other way has no bundle
        // to read here.
        final ICheckIn checkIn = getArguments().getParcelable(CHECK_IN_KEY);
        final TextView checkInName = new TextView(inflater.getContext());
        checkInName.setText("GraphFragment " + checkIn.getStart());
        final ActivityDefinition activityDefinition = ActivityDefinitionsProvider.getInstance()
                .getActivityForType(checkIn.getType(), checkIn.getSubtype());
        checkInName.setBackgroundColor(DetailsBackgroundColorResolver.getBackgroundColor(activityDefinition));

        return checkInName;
    }
}
