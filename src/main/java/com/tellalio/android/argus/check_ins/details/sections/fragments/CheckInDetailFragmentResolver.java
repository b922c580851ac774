/*
 * Builds one instance of each known check-in detail fragment and lets callers look one up by the
 * tag that the fragment reports. Every newInstance call constructs a new, separate set of 22
 * fragments. The registered list holds strong references, which keeps the weakly referenced map
 * entries alive until clear empties both collections.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import com.tellalio.android.argus.calories.fragment.ConsumedCaloriesDiaryFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The class is responsible for creating and holding weak references to check-in detail fragments, keyed by their tag.
 *
 */
public class CheckInDetailFragmentResolver {

    private Map<String, WeakReference<CheckinDetailFragment>> nameToCheckInDetailFragment =
            new HashMap<String, WeakReference<CheckinDetailFragment>>();

    /**
     * Strong references to every registered fragment; while a fragment is in this list, its weak
     * reference in the map cannot be cleared.
     */
    private final List<CheckinDetailFragment> registeredFragments = new ArrayList<CheckinDetailFragment>();

    public static CheckInDetailFragmentResolver newInstance() {
        return new CheckInDetailFragmentResolver();
    }

    /**
     * Creates and registers every known {@link CheckinDetailFragment}.
     */
    private CheckInDetailFragmentResolver() {
        register(new WeightFragment());
        register(new HeartRateFragment());
        register(new BloodPressureFragment());
        register(new DrinkFragment());
        register(new TagFragment());
        register(new NoteFragment());
        register(new NonScrollablePhotoFragment());
        register(new HeaderFragment());
        register(new CommunityFragment());
        register(new LocationFragment());
        register(new MapFragment());
        register(new SplitFragment());
        register(new PhotosFragment());
        register(new HeaderStatsFragment());
        register(new CaloriesFragment());
        register(new CheckInDetailsStatsFragment());
        register(new LabelWithGoalFragment());
        register(new BarGraphFragment());
        register(new ConsumedCaloriesDiaryFragment());
        register(new DetailsGridFragment());
        register(new PpgFragment());
        register(new InsightsFragment());
    }

    /**
     * The fragment's own getDetailFragmentTag value becomes the key, so two fragments with the
     * same tag would leave only the later one reachable by name, even though both stay in the
     * list.
     */
    private void register(CheckinDetailFragment checkinDetailFragment) {
        registeredFragments.add(checkinDetailFragment);
        nameToCheckInDetailFragment.put(checkinDetailFragment.getDetailFragmentTag(),
                new WeakReference<CheckinDetailFragment>(checkinDetailFragment));
    }

    /**
     * Empties both collections; after this, get cannot find any name.
     */
    public void clear() {
        nameToCheckInDetailFragment.clear();
        registeredFragments.clear();
    }

    /**
     * The name must be a tag registered since the last clear, because the map lookup result is
     * dereferenced directly.
     */
    public CheckinDetailFragment get(String name) {
        return nameToCheckInDetailFragment.get(name).get();
    }
}
