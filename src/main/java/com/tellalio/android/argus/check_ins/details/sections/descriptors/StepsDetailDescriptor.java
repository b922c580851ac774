/*
 * Configures the steps check-in detail screen with a bar graph, a goal label and a three-stat
 * header. In wireFragments it links the label to the bar graph as the graph's only update-layout
 * listener. It also declares UpdateLayoutListener, a callback that takes a map from names to
 * numbers.
 */
package com.tellalio.android.argus.check_ins.details.sections.descriptors;

import com.tellalio.android.argus.check_ins.details.sections.fragments.BarGraphFragment;
import com.tellalio.android.argus.check_ins.details.sections.fragments.CheckinDetailFragment;
import com.tellalio.android.argus.check_ins.details.sections.fragments.HeaderStatsFragment;
import com.tellalio.android.argus.check_ins.details.sections.fragments.LabelWithGoalFragment;
import com.tellalio.android.argus.check_ins.details.sections.fragments.StatElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class StepsDetailDescriptor extends CheckInFragmentsDescriptor {

    public static final String NAME = "AZAggSteps";

    @Override
    protected List<String> getFragmentsTags() {
        // Arrays.asList gives a fixed-size list, so callers cannot add or remove tags, unlike the
        // ArrayList returned by the sleep descriptor.
        return Arrays.asList(BarGraphFragment.TAG,
                "LabelWithGoalFragment", HeaderStatsFragment.TAG);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public ArrayList<StatElement> getHeaderStatsElements() {
        return statElements();
    }

    private ArrayList<StatElement> statElements(){
        ArrayList<StatElement> statElements = new ArrayList<>();
        statElements.add(new StatElement("activeDuration", "Active Time", "time", "duration"));
        statElements.add(new StatElement("distance", "Distance", "distance", "distance2"));
        // Calories come from walkCalories with type int. Active time and distance match the sport
        // header entries, apart from their order.
        statElements.add(new StatElement("walkCalories", "Calories", "int", "calories"));
        return statElements;
    }

    @Override
    public void wireFragments() {
        CheckinDetailFragment barGraphFragment = getFragment(BarGraphFragment.TAG);
        CheckinDetailFragment labelWithGoalFragment = getFragment("LabelWithGoalFragment");
        if (barGraphFragment instanceof BarGraphFragment
                && labelWithGoalFragment instanceof LabelWithGoalFragment) {
            BarGraphFragment barGraph = (BarGraphFragment) barGraphFragment;
            LabelWithGoalFragment sleepLabel = (LabelWithGoalFragment) labelWithGoalFragment;
            // After clearing, only the label is registered; unlike the sleep screen, the bar graph
            // is not added as its own listener. If either lookup fails, the instanceof test skips
            // this whole block.
            barGraph.clearUpdateLayoutListeners();
            barGraph.addUpdateLayoutListener(sleepLabel);
        }
    }

    /**
     * Receives a map of named numeric values; the keys and contents are decided by whoever calls
     * updateLayout.
     */
    public interface UpdateLayoutListener {
        void updateLayout(Map<String, Number> data);
    }
}
