/*
 * Maps the counter layout name to a screen with the single "DrinkFragment" and turns scrolling off
 * through isScrollingEnabled.
 */
package com.tellalio.android.argus.check_ins.details.sections.descriptors;

import java.util.Collections;
import java.util.List;

public class DrinksDetailDescriptor extends CheckInFragmentsDescriptor {

    public static final String NAME = "AZAggCounter";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean isScrollingEnabled() {
        return false;
    }

    @Override
    protected List<String> getFragmentsTags() {
        return Collections.singletonList("DrinkFragment");
    }



}
