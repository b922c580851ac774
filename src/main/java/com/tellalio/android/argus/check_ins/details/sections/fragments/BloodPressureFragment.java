/*
 * Displays each value of the oldest check-in as a large centered number followed by its unit, one
 * row for each value definition of the activity. onCreateView only inflates the layout and keeps
 * the container; onViewCreated then reads the activity definition and the check-in and appends one
 * text view per value definition, in the order they are listed.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.ValueDefinition;
import com.tellalio.android.argus.check_ins.details.DetailsBackgroundColorResolver;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.view.XMLTypefaceTextView;

/**
 * Implements the Typeface Blood Pressure Fragment
 *
 */
public class BloodPressureFragment extends CheckinDetailFragment {
    public static final String TAG = "BloodPressureFragment";
    /**
     * Container that receives one text view per value definition; it is also the view that
     * getBackgroundColor paints.
     */
    private LinearLayout elementContainer;

    public BloodPressureFragment() {
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View bloodPressureView = inflater.inflate(R.layout.fragment_blood_pressure, container, false);
        elementContainer = (LinearLayout) bloodPressureView.findViewById(R.id.fragment_blood_pressure_container);
        return bloodPressureView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ActivityDefinition activityDefinition = getActivityDefinition();
        final ICheckIn checkIn = getOldestCheckIn();
        // If the definition, its value list or the check-in is missing, the container stays empty.
        if (activityDefinition == null || activityDefinition.getValueDefinitions() == null || checkIn == null) {
            return;
        }
        //add blood pressure value and units
        for (ValueDefinition valueDefinition : activityDefinition.getValueDefinitions()) {
            XMLTypefaceTextView valueTextView = new XMLTypefaceTextView(view.getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            valueTextView.setLayoutParams(params);
            valueTextView.setGravity(Gravity.CENTER);
            // The size is in dip rather than sp, so the text does not follow the user's font
            // scale.
            valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP , 90);
            int dataFromCheckin = 0;
            // The value is read from the check-in property named by the definition's tag.
            Number tmp = checkIn.getPropertyAsNumber(valueDefinition.getTag());
            if (tmp != null) {
                // intValue truncates before rounding, so a value of 120.7 is shown as 120.
                dataFromCheckin = Math.round(tmp.intValue());
            }
            // Missing values and negative values are both shown as 0.
            dataFromCheckin = dataFromCheckin >= 0 ? dataFromCheckin : 0;
            String units = valueDefinition.getUnit();
            // The number is followed by a space and the unit at half size, both in white.
            valueTextView.setText(TextUtils.createSpannable(String.valueOf(dataFromCheckin), Color.WHITE, units,Color.WHITE,
                    0.5f, " ", null));
            elementContainer.addView(valueTextView);
        }
    }

    @Override
    public int getBackgroundColor() {
        // Returns the color resolved from the activity definition and paints the container with it
        // once the container exists.
        int bgColor = DetailsBackgroundColorResolver.getBackgroundColor(getActivityDefinition());
        if (elementContainer != null) {
            elementContainer.setBackgroundColor(bgColor);
        }
        return bgColor;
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
