/*
 * Maps the calories layout name to a detail screen made of the single fragment registered under
 * CaloriesFragment.TAG, keeping every other default of the base descriptor.
 */
package com.tellalio.android.argus.check_ins.details.sections.descriptors;

import com.tellalio.android.argus.check_ins.details.sections.fragments.CaloriesFragment;

import java.util.Collections;
import java.util.List;

public class CaloriesDetailDescriptor extends CheckInFragmentsDescriptor {
    public static final String NAME = "AZAggCalories";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected List<String> getFragmentsTags() {
        return Collections.singletonList(CaloriesFragment.TAG);
    }
}
