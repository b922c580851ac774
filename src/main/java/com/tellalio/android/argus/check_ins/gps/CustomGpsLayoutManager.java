/*
 * Builds a GpsLayoutDescriptor for an activity definition from CustomGpsLayoutDatabase: the saved
 * layout id plus the tag element for each of positions 0 to 5, stored or default. Layout choices
 * are written back through the same database.
 */
package com.tellalio.android.argus.check_ins.gps;

import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.UnitsType;

import java.util.ArrayList;

public class CustomGpsLayoutManager
{
    private static CustomGpsLayoutManager sCustomGpsLayoutManager;

    /**
     * Number of positions filled in every descriptor, independent of how many DetailedValue views
     * the chosen layout has.
     */
    private final static int HIGHEST_AMOUNT_OF_CUSTOMIZABLE_VIEW = 6;

    public static CustomGpsLayoutManager getInstance()
    {
        if (sCustomGpsLayoutManager == null)
        {
            sCustomGpsLayoutManager = new CustomGpsLayoutManager();
        }
        return sCustomGpsLayoutManager;
    }

    /**
     * method returns stored {@link GpsLayoutDescriptor} that contains
     * layout Id and items information for a given {@link ActivityDefinition}
     */
    public GpsLayoutDescriptor getLayoutDescriptor(ActivityDefinition activityDefinition, UnitsType unitsType)
    {
        int layoutId = CustomGpsLayoutDatabase.getInstance().getGpsSavedLayoutId(activityDefinition);

        ArrayList<GpsTextViewHolderElement> tagElements = new ArrayList<>();
        for (int i = 0; i < HIGHEST_AMOUNT_OF_CUSTOMIZABLE_VIEW; i++)
        {
            // Position i reads its stored id or the factory's i-th default, so the default list
            // must hold at least six entries.
            String id = CustomGpsLayoutDatabase.getInstance().getCustomTextViewItem(activityDefinition, i, unitsType);
            tagElements.add(GpsTagElementFactory.getInstance(unitsType).getElement(id));
        }

        return new GpsLayoutDescriptor(layoutId, tagElements);
    }

    public void setSelectedLayoutId(ActivityDefinition activityDefinition, int layoutId)
    {
        CustomGpsLayoutDatabase.getInstance().saveLayoutForActivity(activityDefinition, layoutId);
    }
}
