/*
 * Fills the header with one two-line text: the activity title, or the workout name for
 * workout-plan activities, over the oldest check-in's date and time. Colours are chosen first,
 * inverted when the resolver says so. Without an activity definition or check-in, the inflated
 * layout is returned with no text set. getBackgroundColor uses the toolbar colour, or white for
 * food and status check-ins.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.check_ins.details.DetailsBackgroundColorResolver;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.view.XMLTypefaceTextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Displays the header section with check-in's name and timestamp.
 */
public class HeaderFragment extends CheckinDetailFragment {

    public static final String TAG = "HeaderFragment";
    /**
     * Compared case-insensitively with the activity definition's URL to detect workout-plan
     * activities.
     */
    private static final String WORKOUT_PLANS_URL = "//plan/workouts";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup bottomGroup,
                             Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.fragment_header, bottomGroup, false);

        final ICheckIn checkIn = getOldestCheckIn();
        ActivityDefinition activityDefinition = getActivityDefinition();
        final XMLTypefaceTextView checkInInfoHolder = (XMLTypefaceTextView) root.findViewById(R.id.fragment_header_text_view);

        //default settings, for normal background color.
        int checkInInfoColor = ContextCompat.getColor(getActivity(), R.color.white_50_alpha);
        // These defaults hold unless the resolver asks for inverted colours, which give a gray
        // info line and the FAB icon colour for the title.
        int checkInStatusColor = Color.WHITE;
        if (DetailsBackgroundColorResolver.shouldColorsBeInverted(activityDefinition)) {
            checkInInfoColor = Color.GRAY;
            checkInStatusColor = DetailsBackgroundColorResolver.getFabIconColor(activityDefinition);
        }

        if (activityDefinition == null || checkIn == null) {
            return root;
        }

        // The title is lowercased and then passed to TextUtils.capitalise.
        String checkInStatusText = TextUtils.capitalise(activityDefinition.getTitle().toLowerCase());
        // Uses the platform's default date-time style and locale for the check-in timestamp.
        String checkInInfoText = SimpleDateFormat.getDateTimeInstance().format(new Date(checkIn.getTimeStamp()));
        // For workout-plan activities, the title is replaced by the workout name held in the
        // check-in's secondary values, when the "workout_name" key is present.
        if (WORKOUT_PLANS_URL.equalsIgnoreCase(activityDefinition.getUrl())) {
            final Object workoutName = checkIn.getSecondaryValues() == null
                    ? null : checkIn.getSecondaryValues().get("workout_name");
            if (workoutName != null) {
                checkInStatusText = workoutName.toString();
            }
        }

        // The title comes first in the status colour, then the date line in the info colour, with
        // 0.72f passed as the last argument.
        final CharSequence spannable = TextUtils.createTwoLineSpannable(
                checkInStatusText, checkInStatusColor, checkInInfoText, checkInInfoColor, 0.72f);


        checkInInfoHolder.setText(spannable);
        return root;
    }

    @Override
    public int getBackgroundColor() {
        final View view = getView();
        int backgroundColor = DetailsBackgroundColorResolver.getToolbarColor(getActivityDefinition());
        // With no check-in, the toolbar colour is returned but the view is not painted.
        if (getOldestCheckIn() != null) {
            // For food and status we use white background instead of default color
            boolean isFoodOrStatus = getOldestCheckIn().isTypeOf("food", "status");
            backgroundColor = isFoodOrStatus ? Color.WHITE : backgroundColor;
            if (view != null) {
                view.setBackgroundColor(backgroundColor);
            }
        }
        return backgroundColor;
    }

    @Override
    public String getDetailFragmentTag() {
        return TAG;
    }

    @Override
    public boolean shouldShowFragment() {
        return true;
    }

    @Override
    public Editability getEditability() {
        return Editability.NONE;
    }
}
