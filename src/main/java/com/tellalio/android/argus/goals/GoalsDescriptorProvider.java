/*
 * Maps goal type strings to GoalDescriptor objects, which give a goal's preset values, captions
 * and formatting. The shared instance is built once, registering descriptors for drink, steps,
 * sleep, weight, consumed calories and workouts, each created with the application resources and
 * the profile given at that time. Lookups by type return null for types with no registered
 * descriptor.
 */
package com.tellalio.android.argus.goals;

import android.content.Context;
import android.content.res.Resources;

import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.utils.ApplicationContextProvider;

import java.util.HashMap;

public class GoalsDescriptorProvider {
    private static GoalsDescriptorProvider mInstance;
    private HashMap<String, GoalDescriptor> mGoalDescriptors = new HashMap<>();

    /**
     * The profile is used only when the first instance is created; profiles passed on later calls
     * are ignored.
     */
    public static GoalsDescriptorProvider getInstance(UserProfile userProfile) {
        if (mInstance == null) {
            mInstance = new GoalsDescriptorProvider(userProfile);
        }
        return mInstance;
    }

    private void register(GoalDescriptor goalDescriptor) {

        // Keyed by the descriptor's own type, so a later descriptor with the same type replaces an
        // earlier one.
        mGoalDescriptors.put(goalDescriptor.getType(), goalDescriptor);
    }

    /**
     * Public, so callers can also build separate instances besides the shared one returned by
     * getInstance.
     */
    public GoalsDescriptorProvider(UserProfile userProfile) {
        Context context = ApplicationContextProvider.getApplicationContext();
        Resources resources = context.getResources();
        register(new DrinkGoalDescriptor(resources, userProfile));
        register(new StepsGoalDescriptor(resources, userProfile));
        register(new SleepGoalDescriptor(resources, userProfile));
        register(new WeightGoalsDescriptor(resources, userProfile));
        register(new ConsumedCaloriesGoalsDescriptor(resources, userProfile));
        register(new WorkoutGoalsDescriptor(resources, userProfile));
    }

    public GoalDescriptor getDescriptor(String type) {

        return mGoalDescriptors.get(type);
    }

}
