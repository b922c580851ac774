/*
 * Turns a user profile's goal map into numeric goal values for activity definitions. Goals are
 * looked up by a key built from the activity type and, if present, its subtype. getValue returns
 * the stored goal when there is one and otherwise falls back to getDefaultGoalValue. createGoal
 * builds new Goal objects, tagged "day" except for weight goals.
 */
package com.tellalio.android.argus.goals;

import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.Goal;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.utils.TextUtils;

import java.util.Map;

public class GoalsFactory
{
    public static double getValue(ActivityDefinition aActivityDefinition, UserProfile aUserProfile)
    {
        // The default is computed before the lookup, so it is ready whenever no goal entry exists
        // or the stored entry's value is null.
        double defaultValue = getDefaultGoalValue(aActivityDefinition, aUserProfile);
        if (isGoalSet(aActivityDefinition, aUserProfile))
        {
            String key = buildGoalKey(aActivityDefinition);
            // get(key) is non-null here because isGoalSet just checked it, but getGoal() may still
            // be null, which falls through to the default.
            Double actualValue = aUserProfile.getGoals2().get(key).getGoal();
            if (actualValue != null)
            {
                return actualValue;
            }
        }
        return defaultValue;
    }

    public static double getDefaultGoalValue(ActivityDefinition aActivityDefinition, UserProfile aUserProfile)
    {
        double result = 0;
        // Calling equalsIgnoreCase on the literal means a null activity type just yields false, so
        // the default stays 0.
        if ("weight".equalsIgnoreCase(aActivityDefinition.getType()))
        {
            result = aUserProfile.getWeight() == null ? 0 : aUserProfile.getWeight();
        }
        return result;
    }

    public static Goal createGoal(String aActivityType, Double aSelectedValue)
    {
        String tag = "day";
        if ("weight".equalsIgnoreCase(aActivityType))
        {
            // Weight goals carry a null tag, while every other type is tagged "day".
            tag = null;
        }
        return new Goal(tag, aSelectedValue);
    }

    public static boolean isGoalSet(ActivityDefinition aActivityDefinition, UserProfile aUserProfile)
    {
        Map<String, Goal> goals = aUserProfile.getGoals2();
        return goals.get(buildGoalKey(aActivityDefinition)) != null;
    }

    public static String buildGoalKey(ActivityDefinition aActivityDefinition)
    {
        return buildGoalKey(aActivityDefinition.getType(), aActivityDefinition.getSubtype());
    }

    /**
     * For type "drink" and subtype "water" this gives "drink-water". A subtype that
     * TextUtils.isEmpty reports as empty leaves just the type, such as "steps".
     */
    public static String buildGoalKey(String aActivityType, String aActivitySubtype)
    {
        String goalKey = aActivityType;
        if (!TextUtils.isEmpty(aActivitySubtype))
        {
            goalKey = goalKey + "-" + aActivitySubtype;
        }
        return goalKey;
    }
}
