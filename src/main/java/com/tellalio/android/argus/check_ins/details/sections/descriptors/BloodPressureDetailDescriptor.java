/*
 * Maps the blood pressure layout name to a detail screen with one fragment, tagged
 * "BloodPressureFragment"; if that tag is not registered with the resolver, the descriptor ends up
 * with no fragments.
 */
package com.tellalio.android.argus.check_ins.details.sections.descriptors;

import java.util.Collections;
import java.util.List;

public class BloodPressureDetailDescriptor extends CheckInFragmentsDescriptor {

    public static final String NAME = "AZAggBloodPressure";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected List<String> getFragmentsTags() {
        return Collections.singletonList("BloodPressureFragment");
    }
}
