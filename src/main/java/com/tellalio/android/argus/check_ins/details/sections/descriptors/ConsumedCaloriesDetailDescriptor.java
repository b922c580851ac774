/*
 * Maps the consumed calories layout name to a screen with the single consumed-calories diary
 * fragment, and turns social features off through isSocialAvailable.
 */
package com.tellalio.android.argus.check_ins.details.sections.descriptors;

import com.tellalio.android.argus.calories.fragment.ConsumedCaloriesDiaryFragment;

import java.util.Collections;
import java.util.List;

public class ConsumedCaloriesDetailDescriptor extends CheckInFragmentsDescriptor {
    public static final String NAME = "AZAggConsumedCalories";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean isSocialAvailable() {
        return false;
    }

    @Override
    protected List<String> getFragmentsTags() {
        return Collections.singletonList(ConsumedCaloriesDiaryFragment.TAG);
    }

}
