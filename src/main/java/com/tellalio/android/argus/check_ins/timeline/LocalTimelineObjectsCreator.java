/*
 * Decides which locally built tiles to show alongside the server timeline, using the user's
 * profile and a scan of the newest days in a timeline cursor. createLocalTimelineObjects reads the
 * cursor's first sections to learn whether the latest day has a water drink, whether the day
 * before had one, and whether any weight entry appears. It then appends tiles in a fixed order:
 * calories setup, a zero-amount water tile, an add-weight deep link, and a day header for today.
 * ZeroDrinkTimelineObject is the placeholder aggregate behind the water tile, keyed to the latest
 * section's day.
 */
package com.tellalio.android.argus.check_ins.timeline;

import android.content.Context;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.DeepLinkTimelineObject;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.timeline.aggregators.DrinkAggregator;
import com.tellalio.android.argus.check_ins.timeline.decorators.UpperCaseDecorator;
import com.tellalio.android.argus.check_ins.timeline.objects.AggregatedTimelineObject;
import com.tellalio.android.argus.check_ins.timeline.objects.DayTimelineObject;
import com.tellalio.android.argus.check_ins.timeline.objects.TimelineObject;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Helper class creating local timeline objects that enhance the server-backed timeline experience
 */
public class LocalTimelineObjectsCreator {
    public LocalTimelineObjectsCreator() {
    }

    /**
     * True while the profile reports calorie setup as incomplete; the profile is dereferenced
     * directly, so a null profile throws.
     */
    public static boolean shouldShowCaloriesSetupTile(UserProfile userProfile) {
        return !userProfile.isCaloriesSetupComplete();
    }

    /**
     * Returns a new list that may be empty; a null or closed cursor skips the scan, which leaves
     * the add-weight tile on and the water tile off.
     */
    public List<TimelineObject> createLocalTimelineObjects(UserProfile userProfile, Context context, TimelineCursor timelineCursor) {

        boolean showCheckAddWeight = true;
        boolean showAddWater = false;
        DayTimelineObject today = new DayTimelineObject();
        // Starts as today's day stamp so that, with no cursor data, the water tile and the today
        // header are both keyed to today.
        long latestSectionTimestampInDays = today.getTimestampInDays();

        LinkedList<TimelineObject> objectsToShow = new LinkedList<>();

        if (timelineCursor != null && !timelineCursor.isClosed()) {
            int sectionsCount = timelineCursor.getSectionsCount();
            if (sectionsCount > 0 && timelineCursor.getItemsCount(0) > 0) {
                // Item (0, 0) is taken as the newest object, so this relies on the cursor ordering
                // its sections and items newest first.
                TimelineObject lastObjectInLatestSection = timelineCursor.getObjectAtItemPath(0, 0);
                latestSectionTimestampInDays = lastObjectInLatestSection.getTimestampInDays();

                if (today.getTimestampInDays() == latestSectionTimestampInDays) {
                    // Today and the latest section one are the same
                    today = null;
                }

                boolean todayHasWater = false;
                long currTimestampInDays = latestSectionTimestampInDays;
                final long START_TIMESTAMP_IN_DAYS = latestSectionTimestampInDays;
                // The scan window is the latest day and the six before it; for example, a latest
                // day of 100 gives an excluded bound of 93.
                final long LAST_TIMESTAMP_IN_DAYS = latestSectionTimestampInDays - 7;
                // Stops after seven sections, or once an object on or before the bound day has
                // been read; the bound is checked only between sections, so a section that crosses
                // it is read to its end.
                for (int i = 0, size = sectionsCount;
                     i < 7 && i < size && currTimestampInDays > LAST_TIMESTAMP_IN_DAYS;
                     ++i) {
                    for (int j = 0, subSize = timelineCursor.getItemsCount(i); j < subSize; ++j) {
                        TimelineObject timelineObject = timelineCursor.getObjectAtItemPath(i, j);
                        currTimestampInDays = timelineObject.getTimestampInDays();
                        // Water on the latest day suppresses the tile; because newer sections are
                        // read first, this flag is settled before any object from the previous day
                        // is seen.
                        if (currTimestampInDays == START_TIMESTAMP_IN_DAYS
                                && !todayHasWater
                                && "drink".equals(timelineObject.getType())
                                && "water".equals(timelineObject.getSubtype())) {
                            todayHasWater = true;
                        }
                        // The tile is offered only when the day just before the latest had water
                        // and the latest day did not, e.g. latest day 100 with water on day 99 but
                        // none on day 100.
                        if (currTimestampInDays == START_TIMESTAMP_IN_DAYS - 1
                                && !todayHasWater
                                && !showAddWater
                                && "drink".equals(timelineObject.getType())
                                && "water".equals(timelineObject.getSubtype())) {
                            showAddWater = true;
                        }
                        // Any weight entry in the scanned window hides the add-weight tile.
                        if (showCheckAddWeight && "weight".equals(timelineObject.getType()))
                            showCheckAddWeight = false;
                        // Leaves only the current section early; the outer loop still moves on to
                        // the next section while its own bounds allow.
                        if (showAddWater && !showCheckAddWeight)
                            break;
                    }
                }
            }
        }

        boolean showCaloriesSetupTile = shouldShowCaloriesSetupTile(userProfile);

        if (showCaloriesSetupTile) {
            DeepLinkTimelineObject deepLinkTimelineObject = new DeepLinkTimelineObject(
                    "social_setup",
                    "consumedcalories",
                    DeepLinkUtils.URI_CALORIES_SETUP,
                    null,
                    PicassoHttps.createUriForResourceId(R.drawable.hexagon_setup_calories),
                    100L
            );
            objectsToShow.add(deepLinkTimelineObject);
        }

        if (showAddWater) {
            CharSequence subtitle = TimelineObjectsFactory.getTitle("drink", "water");
            CharSequence title;
            // The tile always shows zero; the plural resource is picked from the water activity's
            // unit name, and the text falls back to the bare number when the activity or its unit
            // mapping is absent.
            int amount = 0;
            Integer pluralRes = null;
            ActivityDefinition source =
                    ActivityDefinitionsProvider.getInstance().getActivityForType("drink", "water");
            if (source != null)
                pluralRes = DrinkAggregator.UNIT_NAMES_TO_PLURALS_IDS_MAP
                        .get(source.getUnitName());

            if (pluralRes != null) {
                String amountAsString = context.getResources()
                        .getQuantityString(pluralRes, amount, amount);
                title = UpperCaseDecorator.INSTANCE.decorate(amountAsString);
            } else {
                title = String.valueOf(amount);
            }
            // Arguments follow the constructor's order, so the amount text becomes the value and
            // the drink title becomes the title.
            ZeroDrinkTimelineObject zeroDrinkTimelineObject =
                    new ZeroDrinkTimelineObject(
                            latestSectionTimestampInDays, "water", Collections.emptyList(), title, subtitle
                    );
            objectsToShow.add(zeroDrinkTimelineObject);
        }

        if (showCheckAddWeight) {
            ActivityDefinition weightDefinition = ActivityDefinitionsProvider.getInstance()
                    .getActivityForType("weight", null);
            // No add-weight tile is built when no weight activity definition is available, even if
            // the scan asked for one.
            if (weightDefinition != null) {
                DeepLinkTimelineObject deepLinkTimelineObject = new DeepLinkTimelineObject(
                        "add_weight",
                        null, // no subtype
                        DeepLinkUtils.newCheckInAddUri(weightDefinition),
                        context.getString(R.string.timeline_hexagon_title_add_weight),
                        null,
                        -1L
                );
                objectsToShow.add(deepLinkTimelineObject);
            }
        }

        // Passes only when the cursor supplied no items: then the latest day is still today's
        // stamp, while with items today was either nulled above or falls on a different day than
        // the latest section.
        if (today != null
                && today.getTimestampInDays() == latestSectionTimestampInDays)
            objectsToShow.add(today);

        return objectsToShow;
    }

    /**
     * Placeholder drink aggregate with no check-ins, pinned to a given day with a fixed type of
     * drink.
     */
    private static class ZeroDrinkTimelineObject extends AggregatedTimelineObject {

        private long mTimestampInDays;
        private String mSubtype;

        private ZeroDrinkTimelineObject(
                long timestampInDays,
                String subtype,
                List<ICheckIn> checkins,
                CharSequence value,
                CharSequence title) {
            super(checkins, value, title);
            mSubtype = subtype;
            mTimestampInDays = timestampInDays;
            // mSubtype is assigned before this call because getSubtype feeds the id, which
            // combines the type, the subtype and the day.
            mId = newId(getType(), getSubtype(), mTimestampInDays);
        }

        @Override
        public String getType() {
            return "drink";
        }

        @Override
        public String getSubtype() {
            return mSubtype;
        }

        @Override
        public long getTimestamp() {
            return 2L;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public long getTimestampInDays() {
            return mTimestampInDays;
        }
    }
}
