/*
 * Fragment for a single custom GPS screen, built on AbstractDynamicGpsInflaterFragment, whose
 * container layout it supplies through getContainerLayoutId. The static create method packs a
 * layout id and an ActivityDefinition into the argument bundle under the two keys and returns a
 * CustomizeGpsScreen carrying them.
 */
package com.tellalio.android.argus.check_ins.gps;

import android.os.Bundle;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;

public class GpsCustomOneScreen  extends AbstractDynamicGpsInflaterFragment
{
    private static final String ACTIVITY_DEFINITION_KEY = "ACTIVITY_DEFINITION_KEY";
    public static final String LAYOUT_ID_KEY              = "LAYOUT_ID_KEY";

    public GpsCustomOneScreen()
    {

    }

    public static CustomizeGpsScreen create(int layoutId, ActivityDefinition activityDefinition)
    {
        CustomizeGpsScreen customizeGpsScreen = new CustomizeGpsScreen();

        Bundle bundle = new Bundle();
        bundle.putParcelable(ACTIVITY_DEFINITION_KEY,activityDefinition);
        bundle.putInt(LAYOUT_ID_KEY,layoutId);

        customizeGpsScreen.setArguments(bundle);
        return customizeGpsScreen;
    }


    /**
     * Overrides the base class hook with the container layout resource for this screen.
     */
    @Override
    int getContainerLayoutId()
    {
        return R.layout.tab_custom_gps_container;
    }
}
