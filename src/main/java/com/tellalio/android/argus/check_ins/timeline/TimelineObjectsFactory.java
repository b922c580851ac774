/*
 * Turns one batch of check-ins into a sorted list of timeline objects. Each check-in goes to the
 * transformer registered for its type, or to a default title and value tile when there is none.
 * Types with a registered aggregator ("drink" here) are instead grouped by type and subtype and
 * handed over as whole batches after the loop. The output is then sorted by
 * TimestampDescendingComparator, and a DayTimelineObject built from all input check-ins is
 * appended last. The aggregation map is instance state reused on every call, and the units type
 * set on the factory is pushed down to every sub-factory.
 */
package com.tellalio.android.argus.check_ins.timeline;

import android.util.Pair;

import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.timeline.aggregators.DrinkAggregator;
import com.tellalio.android.argus.check_ins.timeline.objects.DayTimelineObject;
import com.tellalio.android.argus.check_ins.timeline.objects.TimelineObject;
import com.tellalio.android.argus.check_ins.timeline.objects.TitleSubtitleTimelineObject;
import com.tellalio.android.argus.check_ins.timeline.transformers.ActivityTransformer;
import com.tellalio.android.argus.check_ins.timeline.transformers.BloodPressureTransformer;
import com.tellalio.android.argus.check_ins.timeline.transformers.CaloriesTransformer;
import com.tellalio.android.argus.check_ins.timeline.transformers.ConsumedCaloriesTransformer;
import com.tellalio.android.argus.check_ins.timeline.transformers.FoodTransformer;
import com.tellalio.android.argus.check_ins.timeline.transformers.HeartRateTransformer;
import com.tellalio.android.argus.check_ins.timeline.transformers.PercentageValueTransformer;
import com.tellalio.android.argus.check_ins.timeline.transformers.SleepReportTransformer;
import com.tellalio.android.argus.check_ins.timeline.transformers.StatusTransformer;
import com.tellalio.android.argus.check_ins.timeline.transformers.StepsTransformer;
import com.tellalio.android.argus.check_ins.timeline.transformers.TemperatureTransformer;
import com.tellalio.android.argus.check_ins.timeline.transformers.WeatherTransformer;
import com.tellalio.android.argus.check_ins.timeline.transformers.WeightTransformer;
import com.tellalio.android.argus.check_ins.timeline.transformers.WorkoutLogTransformer;
import com.tellalio.android.argus.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class TimelineObjectsFactory {

    private static final String LOG_TAG = "TimelineObjectsFactory";

    public static final int TILES_PER_CHECK_IN_LIMIT = 3;

    private static volatile TimelineObjectsFactory sTimelineObjectsFactory;

    public static TimelineObjectsFactory getDefaultFactory() {
        // Double-checked locking: the unsynchronized check skips the lock once the instance
        // exists, and the volatile field makes a fully constructed instance visible to other
        // threads.
        if (sTimelineObjectsFactory == null) {
            synchronized (TimelineObjectsFactory.class) {
                if (sTimelineObjectsFactory == null) {
                    sTimelineObjectsFactory = new TimelineObjectsFactory();
                }
            }
        }
        return sTimelineObjectsFactory;
    }

    private volatile UnitsType mUnitsType = UnitsType.DEFAULT;

    /**
     * Keyed by (type, subtype), so for example drinks of two different subtypes form two separate
     * batches. The map is cleared at the start of each createTimelineObjects call, and each list
     * is emptied after its batch is processed.
     */
    private final Map<Pair<String, String>, LinkedList<ICheckIn>> mAggregationHashMap =
            new HashMap<>();

    private final Comparator<TimelineObject> mTimestampComparator = new TimestampDescendingComparator();

    private final Map<String, TransformingFactory> mTransformingFactoriesMap =
            new HashMap<>();

    private final Map<String, AggregatingFactory> mAggregatingFactoriesMap =
            new HashMap<>();

    /**
     * Keys are check-in type strings. "stresslevel" and "fitnesstest" each get their own
     * PercentageValueTransformer instance. If a type were registered in both maps, aggregation
     * would win, because createTimelineObjects checks the aggregating map first.
     */
    protected TimelineObjectsFactory() {
        mTransformingFactoriesMap.put("activity", new ActivityTransformer());
        mTransformingFactoriesMap.put("steps", new StepsTransformer());
        mTransformingFactoriesMap.put("calories", new CaloriesTransformer());
        mTransformingFactoriesMap.put("consumedcalories", new ConsumedCaloriesTransformer());
        mTransformingFactoriesMap.put("food", new FoodTransformer());
        mTransformingFactoriesMap.put("status", new StatusTransformer());
        mTransformingFactoriesMap.put("weather", new WeatherTransformer());
        mTransformingFactoriesMap.put("weight", new WeightTransformer());
        mTransformingFactoriesMap.put("heartrate", new HeartRateTransformer());
        mTransformingFactoriesMap.put("sleepreport", new SleepReportTransformer());
        mTransformingFactoriesMap.put("temperature", new TemperatureTransformer());
        mTransformingFactoriesMap.put("stresslevel", new PercentageValueTransformer());
        mTransformingFactoriesMap.put("fitnesstest", new PercentageValueTransformer());
        mTransformingFactoriesMap.put("bloodpressure", new BloodPressureTransformer());
        mTransformingFactoriesMap.put("workout_log", new WorkoutLogTransformer());
        mAggregatingFactoriesMap.put("drink", new DrinkAggregator());
    }

    /**
     * Generic over SubFactory so one loop can update both the transforming map and the aggregating
     * map.
     */
    private static <E extends SubFactory> void setupSubFactoriesMapUnitsType(Map<String,
            E> factoriesMap, UnitsType unitsType) {
        Set<Map.Entry<String, E>> entrySet = factoriesMap.entrySet();
        for (Map.Entry<String, E> entry : entrySet) {
            E aggregatingFactory = entry.getValue();
            aggregatingFactory.setUnitsType(unitsType);
        }
    }

    /**
     * Returns null for a null check-in. Otherwise it delegates to getTitle(type, subtype).
     */
    public static String getTitle(ICheckIn checkIn) {
        String result = null;
        if (checkIn != null) {
            String type = checkIn.getType();
            String subtype = checkIn.getSubtype();
            result = getTitle(type, subtype);
        }
        return result;
    }

    /**
     * Fallback order is short title, then full title, then the upper-cased subtype if it is
     * non-empty, then the upper-cased type, else null. Example: with no definition, type "steps"
     * and subtype "" gives "STEPS". Locale.US keeps the case mapping independent of the device
     * locale.
     */
    public static String getTitle(String type, String subtype) {
        String result = null;

        ActivityDefinitionsProvider instance = ActivityDefinitionsProvider.getInstance();
        ActivityDefinition activity = instance.getActivityForType(type, subtype);
        if (activity != null) {
            result = activity.getShortTitle();
            if (result != null) {
                return result;
            }

            result = activity.getTitle();
            if (result != null) {
                return result;
            }
        }

        if (subtype != null && subtype.length() > 0) {
            result = subtype.toUpperCase(Locale.US);
        } else if (type != null) {
            result = type.toUpperCase(Locale.US);
        }

        return result;
    }

    public int getTilesPerCheckInLimit() {
        return TILES_PER_CHECK_IN_LIMIT;
    }

    private boolean shouldPreserveForAggregation(String type) {
        return mAggregatingFactoriesMap.containsKey(type);
    }

    /**
     * Does nothing when any input is null or empty. Results are appended to outTimelineObjects,
     * and the sort covers the whole list, so entries already present get reordered too. Each
     * element of checkIns must be non-null, because getType is called on it without a check.
     */
    public void createTimelineObjects(List<ICheckIn> checkIns, List<TimelineObject> outTimelineObjects) {
        if (checkIns == null || checkIns.isEmpty() || outTimelineObjects == null) {
            return;
        }

        mAggregationHashMap.clear();

        for (ICheckIn checkIn : checkIns) {
            String type = checkIn.getType();
            String subtype = checkIn.getSubtype();
            if (shouldPreserveForAggregation(type)) {
                Pair<String, String> key = new Pair<>(type, subtype);
                LinkedList<ICheckIn> aggregatedCheckIns = mAggregationHashMap.get(key);
                if (aggregatedCheckIns == null) {
                    aggregatedCheckIns = new LinkedList<>();
                    mAggregationHashMap.put(key, aggregatedCheckIns);
                }

                aggregatedCheckIns.add(checkIn);
            } else {
                createTimelineObjects(checkIn, outTimelineObjects);
            }
        }

        // HashMap iteration order is unspecified. The sort below decides the final order anyway.
        Set<Map.Entry<Pair<String, String>, LinkedList<ICheckIn>>> entries = mAggregationHashMap.entrySet();
        for (Map.Entry<Pair<String, String>, LinkedList<ICheckIn>> entry : entries) {
            LinkedList<ICheckIn> aggregatedCheckIns = entry.getValue();
            if (aggregatedCheckIns.isEmpty()) {
                continue;
            }

            Pair<String, String> key = entry.getKey();
            // The batch is copied before being passed on, because the LinkedList is cleared right
            // afterwards. Any reference the aggregator kept to the original list would otherwise
            // see it emptied.
            createAggregatedTimelineObjects(key.first, key.second,
                    new ArrayList<>(aggregatedCheckIns), outTimelineObjects);
            aggregatedCheckIns.clear();
        }

        Collections.sort(outTimelineObjects, mTimestampComparator);

        // Added after sorting, so the day object is always last whatever its timestamp.
        final TimelineObject title = new DayTimelineObject(checkIns);
        outTimelineObjects.add(title);
    }

    private void createAggregatedTimelineObjects(String type, String subtype,
                                                 List<ICheckIn> aggregatedCheckIns, List<TimelineObject> outTimelineObjects) {
        // No null check is needed here: only types for which shouldPreserveForAggregation returned
        // true ever enter the aggregation map.
        AggregatingFactory aggregatingFactory = mAggregatingFactoriesMap.get(type);
        aggregatingFactory.createTimelineObjects(subtype, aggregatedCheckIns, outTimelineObjects);
    }

    private void createTimelineObjects(ICheckIn checkIn, List<TimelineObject> outTimelineObjects) {
        // The transformer is chosen by type alone; the subtype only matters to the transformer
        // itself.
        TransformingFactory transformingFactory = mTransformingFactoriesMap.get(checkIn.getType());

        if (transformingFactory != null) {
            transformingFactory.createTimelineObjects(checkIn, outTimelineObjects);
        } else {
            try {
                TimelineObject timelineObject = null;
                ActivityDefinition activity = ActivityDefinitionsProvider.getInstance()
                        .getActivityForType(checkIn.getType(), checkIn.getSubtype());
                // This differs from getTitle: it never falls back to the subtype, and it
                // upper-cases with the default locale.
                CharSequence title;
                if (activity != null) {
                    title = activity.getShortTitle();
                    if (title == null) {
                        title = activity.getTitle();
                        if (title == null) {
                            title = checkIn.getType().toUpperCase(Locale.getDefault());
                        }
                    }
                } else {
                    title = checkIn.getType().toUpperCase(Locale.getDefault());
                }

                double value = checkIn.getValue();
                CharSequence valueText;
                // Whole numbers print without a decimal part, e.g. 12.0 gives "12". Other values
                // get one decimal digit, e.g. 12.34 gives "12.3", with the default locale's
                // decimal separator.
                if ((long) value == value) {
                    valueText = String.valueOf((long) value);
                } else {
                    valueText = String.format(Locale.getDefault(), "%.1f", value);
                }

                timelineObject = new TitleSubtitleTimelineObject("", "", checkIn, valueText, title);

                if (timelineObject != null) {
                    outTimelineObjects.add(timelineObject);
                }
            } catch (Throwable ex) {
                Log.e(LOG_TAG, "Could not create default check in timeline object!", ex);
                final TimelineObject timelineObject = new TitleSubtitleTimelineObject("", "",
                        checkIn, checkIn.getSubtype(), checkIn.getType());

                outTimelineObjects.add(timelineObject);
            }
        }
    }

    /**
     * A null argument means UnitsType.DEFAULT. Sub-factories are updated only when the value
     * actually changes, so repeated calls with the same units do no work.
     */
    public void setUnitsType(UnitsType unitsType) {
        if (unitsType == null) {
            unitsType = UnitsType.DEFAULT;
        }

        if (unitsType != mUnitsType) {
            mUnitsType = unitsType;

            setupSubFactoriesMapUnitsType(mTransformingFactoriesMap, mUnitsType);
            setupSubFactoriesMapUnitsType(mAggregatingFactoriesMap, mUnitsType);
        }
    }

    public UnitsType getUnitsType() {
        return mUnitsType;
    }

    /**
     * Orders objects by day, newest day first. Within one day, objects of type "date" sort after
     * all others, and between two "date" objects the one with a subtype comes first. Remaining
     * ties fall to the timestamp, newest first, and then to id in ascending order.
     */
    public static final class TimestampDescendingComparator implements Comparator<TimelineObject> {

        @Override
        public int compare(TimelineObject lhs, TimelineObject rhs) {
            // Example: rhs on day 18000 and lhs on day 17999 gives 1, so lhs sorts after rhs.
            int result = (int)(rhs.getTimestampInDays() - lhs.getTimestampInDays());
            if (result == 0) {
                boolean lhsIsDate = "date".equals(lhs.getType());
                boolean rhsIsDate = "date".equals(rhs.getType());
                if (lhsIsDate && rhsIsDate) {
                    boolean rhsNoSubtype = rhs.getSubtype() == null;
                    boolean lhsNoSubtype = lhs.getSubtype() == null;
                    if (rhsNoSubtype && !lhsNoSubtype) {
                        result = -1;
                    } else if (lhsNoSubtype && !rhsNoSubtype) {
                        result = 1;
                    }
                } else if (lhsIsDate) {
                    result = 1;
                } else if (rhsIsDate) {
                    result = -1;
                }

                if (result == 0) {
                    result = (int) (rhs.getTimestamp() - lhs.getTimestamp());
                    if (result == 0) {
                        result = lhs.getId().compareTo(rhs.getId());
                    }
                }
            }

            return result;
        }

    }

    /**
     * Common base of both sub-factory kinds, so setupSubFactoriesMapUnitsType can work on either
     * map.
     */
    private interface SubFactory {
        void setUnitsType(UnitsType unitsType);
        UnitsType getUnitsType();
    }

    /**
     * Receives every check-in of one (type, subtype) batch at once, together with the subtype, and
     * appends its results to the output list.
     */
    public interface AggregatingFactory extends SubFactory {
        void createTimelineObjects(String subtype, List<ICheckIn> checkIns,
                                   List<TimelineObject> outTimelineObjects);
    }

    /**
     * Receives a single check-in and appends zero or more timeline objects for it to the output
     * list.
     */
    public interface TransformingFactory extends SubFactory {
        void createTimelineObjects(ICheckIn checkIn, List<TimelineObject> outTimelineObjects);
    }

}
