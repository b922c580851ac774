/*
 * Static helpers that pick detail-screen colors from an activity definition; each returns a fixed
 * ARGB fallback when the definition is null.
 */
package com.tellalio.android.argus.check_ins.details;

import android.support.annotation.Nullable;

import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.utils.ColorUtils;

public class DetailsBackgroundColorResolver {
    public static int getToolbarColor(@Nullable ActivityDefinition activityDefinition) {
        return activityDefinition != null ? activityDefinition.getNavigationColor() : 0xFF222222;
    }

    public static int getBackgroundColor(@Nullable ActivityDefinition activityDefinition) {
        return activityDefinition != null ? activityDefinition.getDetailBackgroundColor() : 0xFFdddddd;
    }

    public static int getFabIconColor(@Nullable ActivityDefinition activityDefinition) {
        return activityDefinition != null ? activityDefinition.getIconColor() : 0xFFcccccc;
    }

    public static int getChartBackgroundColor(ActivityDefinition activityDefinition) {
        return activityDefinition != null ? activityDefinition.getDetailChartBackgroundColor() : 0xFFdddddd;
    }

    /**
     * Darkens the toolbar color, or its fallback, with factor 0.2, so a null definition still
     * yields a color.
     */
    public static int getStatusBarColorForLollipop(@Nullable ActivityDefinition activityDefinition) {
        return ColorUtils.darkerColor(getToolbarColor(activityDefinition), 0.2f);
    }

    /**
     * True when the background color, or its fallback, counts as bright according to
     * ColorUtils.isBrightColor.
     */
    public static boolean shouldColorsBeInverted(@Nullable ActivityDefinition activityDefinition) {
        return ColorUtils.isBrightColor(getBackgroundColor(activityDefinition));
    }


}
