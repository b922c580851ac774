/*
 * Configures the sport check-in detail screen with nine fragment tags, darker colour ids than the
 * sleep and weight screens, and two lists of stat elements. One list feeds the header, the other
 * the details stats fragment. Nothing is wired between fragments here, and every method returns
 * either a fresh list or a constant.
 */
package com.tellalio.android.argus.check_ins.details.sections.descriptors;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.check_ins.details.sections.fragments.CheckInDetailsStatsFragment;
import com.tellalio.android.argus.check_ins.details.sections.fragments.HeaderStatsFragment;
import com.tellalio.android.argus.check_ins.details.sections.fragments.StatElement;

import java.util.ArrayList;
import java.util.List;

public class SportDetailDescriptor extends CheckInFragmentsDescriptor {

    public static final String NAME = "AZAggSportCheckIn";

    @Override
    protected List<String> getFragmentsTags() {
        // Sections mix TAG constants from fragment classes with literal tag strings; a literal
        // that does not match the tag used elsewhere would not be caught at compile time.
        List<String> fragmentsTags = new ArrayList<>();
        fragmentsTags.add("ArgusMapFragment");
        fragmentsTags.add("HeaderFragment");
        fragmentsTags.add(HeaderStatsFragment.TAG);
        fragmentsTags.add(CheckInDetailsStatsFragment.TAG);
        fragmentsTags.add("SplitFragment");
        fragmentsTags.add("PhotosFragment");
        fragmentsTags.add("NoteFragment");
        fragmentsTags.add("CommunityFragment");
        fragmentsTags.add("LocationFragment");
        return fragmentsTags;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public int getLeftIconColorId() {
        return R.color.text_gray;
    }

    @Override
    public int getDividerColorId() {
        return R.color.divider_dark;
    }

    @Override
    public int getNoteTextColorId() {
        return R.color.stat_element_darker;
    }

    @Override
    public ArrayList<StatElement> getHeaderStatsElements() {
        return headerStatsElements();
    }

    @Override
    public ArrayList<StatElement> getCheckInDetailsStatsElements() {
        return checkInDetailsStatsElements();
    }

    private ArrayList<StatElement> headerStatsElements() {
        ArrayList<StatElement> statElements = new ArrayList<>();
        // The header order is distance, active time, duration. Because "duration" is also the
        // first entry of the details list, that value appears in both places.
        statElements.add(new StatElement("distance", "Distance", "distance", "distance2"));
        statElements.add(new StatElement("activeDuration", "Active Time", "time", "duration"));
        statElements.add(new StatElement("duration", "DURATION", "duration", "duration"));
        return statElements;
    }

    private ArrayList<StatElement> checkInDetailsStatsElements() {
        ArrayList<StatElement> statElements = new ArrayList<>();
        // Several entries reuse a first argument with a different label and third argument. For
        // example, maxSpeed appears as MAX SPEED with speed and as BEST PACE with pace, and
        // averageSpeed likewise as AVG SPEED and AVG PACE, so one source key yields two entries.
        statElements.add(new StatElement("duration", "DURATION", "duration", "duration"));
        // Calories, steps and the two heart-rate entries pass an empty third argument, while every
        // other entry names a type.
        statElements.add(new StatElement("calories", "CALORIES", "", "calories"));
        statElements.add(new StatElement("elevationGain", "ELEV. GAIN", "elevation", "elev-gain"));
        statElements.add(new StatElement("steps", "STEPS", "", "steps"));
        statElements.add(new StatElement("maxSpeed", "MAX SPEED", "speed", "max-speed"));
        statElements.add(new StatElement("averageSpeed", "AVG SPEED", "speed", "avg-speed"));
        statElements.add(new StatElement("maxSpeed", "BEST PACE", "pace", "max-speed"));
        statElements.add(new StatElement("averageSpeed", "AVG PACE", "pace", "avg-pace"));
        statElements.add(new StatElement("medianCadence", "MEDIAN CADENCE", "cadence", "cadence"));
        statElements.add(new StatElement("averageCadence", "AVG CADENCE", "cadence", "cadence"));
        statElements.add(new StatElement("averageHeartRate", "AVG HEART", "", "avg-HR"));
        statElements.add(new StatElement("maxHeartRate", "MAX HEART", "", "heartrate2"));
        return statElements;
    }
}
