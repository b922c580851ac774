/*
 * Builds a status check-in with a single "mood" property and converts one stat element for that
 * key in metric units through StatsFragmentConverter. It then checks the single display element it
 * gets back: the property's stored text on the first line and the element's label on the second.
 */
package com.tellalio.android.argus;

import static org.junit.Assert.assertEquals;

import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.check_ins.details.sections.fragments.StatDisplayElement;
import com.tellalio.android.argus.check_ins.details.sections.fragments.StatElement;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A stat without a formatter shows its raw value on the first line and its label on the second,
 * like the formatted stats.
 */
@RunWith(RobolectricTestRunner.class)
public class StatsFragmentConverterTest {

    @Test
    public void unformattedStatShowsValueThenLabel() {
        CheckIn checkIn = new CheckIn("status");
        checkIn.setProperty("mood", "calm");
        // The element's first argument is the property key looked up on the check-in. Its second
        // argument is the label expected on the second line.
        List<StatDisplayElement> shown = new StatsFragmentConverter().convertToDisplayElements(UnitsType.METRIC,
                Collections.singletonList(new StatElement("mood", "Mood", "mood-text", "icon")), checkIn);

        assertEquals(1, shown.size());
        assertEquals("calm", shown.get(0).getFirstLine());
        assertEquals("Mood", shown.get(0).getSecondLine());
    }
}
