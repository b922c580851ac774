/*
 * Collapses a list of drink check-ins into one aggregated timeline entry. The title is the sum of
 * all check-in values, truncated to an int. If the first check-in's activity definition has a unit
 * name in the plurals map, the title is that number written in the matching plural string and
 * upper-cased. The subtitle is the first check-in's title from TimelineObjectsFactory. The units
 * type is only held for the AggregatingFactory getter and setter.
 */
package com.tellalio.android.argus.check_ins.timeline.aggregators;

import android.content.Context;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.timeline.TimelineObjectsFactory;
import com.tellalio.android.argus.check_ins.timeline.decorators.UpperCaseDecorator;
import com.tellalio.android.argus.check_ins.timeline.objects.AggregatedTimelineObject;
import com.tellalio.android.argus.check_ins.timeline.objects.TimelineObject;
import com.tellalio.android.argus.utils.ApplicationContextProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DrinkAggregator implements TimelineObjectsFactory.AggregatingFactory {
    private UnitsType mUnitsType;
    /**
     * Taken once from ApplicationContextProvider when the aggregator is constructed, and used to
     * resolve the plural strings.
     */
    private Context mApplicationContext = ApplicationContextProvider.getApplicationContext();

    /**
     * Keys are matched against ActivityDefinition.getUnitName(). A unit name that is missing from
     * this map leaves the title as a bare number.
     */
    public static final Map<String, Integer> UNIT_NAMES_TO_PLURALS_IDS_MAP = createUnitNamesToPluralsIdsMap();

    private static final Map<String, Integer> createUnitNamesToPluralsIdsMap() {
        Map<String, Integer> result = new HashMap<>();
        result.put("can", R.plurals.unit_can);
        result.put("bottle", R.plurals.unit_bottle);
        result.put("cup", R.plurals.unit_cup);
        result.put("glass", R.plurals.unit_glass);
        result.put("shot", R.plurals.unit_shot);
        return result;
    }

    @Override
    public void setUnitsType(UnitsType unitsType) {
        mUnitsType = unitsType;
    }

    @Override
    public UnitsType getUnitsType() {
        return mUnitsType;
    }

    @Override
    public void createTimelineObjects(String subtype, List<ICheckIn> fromList, List<TimelineObject> toList) {
        // fromList must not be empty, because get(0) throws on an empty list. The first check-in
        // alone decides the subtitle and the activity definition, so every entry is treated as
        // having its type and subtype.
        ICheckIn firstCheckIn = fromList.get(0);
        CharSequence subtitle = TimelineObjectsFactory.getTitle(firstCheckIn);
        double totalAmount = 0;
        for (ICheckIn checkIn : fromList) {
            // Values are summed in full and only the total is cut to int, so 1.5 + 1.5 adds up to 3.
            totalAmount += checkIn.getValue();
        }
        // The cast truncates toward zero, so a total of 2.9 becomes 2.
        int totalValue = (int) totalAmount;
        CharSequence title;
        Integer pluralIdRes = null;
        // Lookup uses the first check-in's type and subtype. A null definition falls through to
        // the plain-number title.
        ActivityDefinition activityDefinition = ActivityDefinitionsProvider.getInstance().getActivityForType(firstCheckIn.getType(), firstCheckIn.getSubtype());
        if (activityDefinition != null) {
            pluralIdRes = UNIT_NAMES_TO_PLURALS_IDS_MAP.get(activityDefinition.getUnitName());
        }
        if (pluralIdRes != null) {
            // totalValue is passed twice: once as the quantity that selects the plural form, and
            // once as the format argument inserted into the text.
            title = mApplicationContext.getResources().getQuantityString(pluralIdRes, totalValue, totalValue);
            title = UpperCaseDecorator.INSTANCE.decorate(title);
        } else {
            // Without a mapped unit the title holds digits only, so upper-casing is not needed.
            title = String.valueOf(totalValue);
        }
        // A single entry is added, carrying the whole source list.
        toList.add(new AggregatedTimelineObject(fromList, title, subtitle));
    }

}
