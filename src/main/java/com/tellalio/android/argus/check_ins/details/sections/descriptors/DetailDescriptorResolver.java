/*
 * Looks up the detail descriptor for a check-in layout name. The constructor registers eleven
 * descriptor instances, keyed by their getName values. Unknown names fall back to the descriptor
 * registered under DEFAULT_DESCRIPTOR_NAME, with a warning. getInstance lazily creates one shared
 * resolver, so its descriptors and the fragments they built are reused across screens.
 */
package com.tellalio.android.argus.check_ins.details.sections.descriptors;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.utils.Log;

import java.util.HashMap;
import java.util.Map;

public class DetailDescriptorResolver {
    private static final String LOG_TAG = DetailDescriptorResolver.class.getSimpleName();
    public static final String DEFAULT_DESCRIPTOR_NAME = "AZAggSportCheckIn";
    private Map<String, CheckInFragmentsDescriptor> nameToDescriptor;
    private static DetailDescriptorResolver instance;

    /**
     * The first call creates the resolver and caches it; later calls return that same object.
     */
    public static DetailDescriptorResolver getInstance() {
        if(instance == null) {
            instance = new DetailDescriptorResolver();
        }
        return instance;
    }

    /**
     * Each descriptor resolves its fragments in its own constructor, so building the resolver
     * creates every descriptor's fragments up front.
     */
    public DetailDescriptorResolver() {
        nameToDescriptor = new HashMap<>();
        register(new StepsDetailDescriptor());
        register(new HeartRateDetailDescriptor());
        register(new DrinksDetailDescriptor());
        register(new FoodDetailDescriptor());
        register(new BloodPressureDetailDescriptor());
        register(new CaloriesDetailDescriptor());
        register(new StatusUpdateDetailDescriptor());
        register(new WeightDetailDescriptor());
        register(new SleepDetailDescriptor());
        register(new SportDetailDescriptor());
        register(new ConsumedCaloriesDetailDescriptor());
    }

    /**
     * Registers the given CheckInFragmentsDescriptor to the resolver
     * @param checkInFragmentsDescriptor - a new descriptor to be registered
     */
    private void register(CheckInFragmentsDescriptor checkInFragmentsDescriptor) {
        // Map.put overwrites, so if two descriptors share a name, the one registered last wins.
        nameToDescriptor.put(checkInFragmentsDescriptor.getName(), checkInFragmentsDescriptor);
    }

    /**
     * @param layoutName - the layout identity
     * @return a fragment descriptor given the layout name, may also return a default one if the name is unknown
     */
    @NonNull
    public CheckInFragmentsDescriptor get(String layoutName) {
        CheckInFragmentsDescriptor descriptor;
        if (nameToDescriptor.containsKey(layoutName)) {
            descriptor = nameToDescriptor.get(layoutName);
        } else {
            Log.w(LOG_TAG, "Descriptor not found! We are using default. Layout name: " + layoutName);
            // This relies on a descriptor being registered under DEFAULT_DESCRIPTOR_NAME; without
            // one the map returns null despite the NonNull annotation.
            descriptor = nameToDescriptor.get(DEFAULT_DESCRIPTOR_NAME);
        }
        return descriptor;
    }
}
