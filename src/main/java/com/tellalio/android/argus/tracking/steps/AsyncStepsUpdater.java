/*
 * Creates or updates the day's "steps" check in on a background thread and sends it to the sync
 * service. doInBackground finds the entry by a remote id built from the day timestamp, loads a
 * stored step profile fragment if needed and limits the time range to the end of the start day.
 * The merge method then rebuilds the steps_profile list from stored entries and collected spans
 * and calls computeTheStatistics for steps, active minutes, distance and calories. The check in is
 * written to a file whose URI goes to CheckInsSyncService, and a class-wide lock makes instances
 * in this process run their updates one at a time.
 */
package com.tellalio.android.argus.tracking.steps;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.text.format.DateUtils;
import android.util.Pair;

import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.ICheckInsSyncService;
import com.tellalio.android.argus.utils.CheckInCaloriesStatisticsCalculator;
import com.tellalio.android.argus.utils.JsonNodeParcelableObjectWrapper;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.tellalio.android.argus.utils.StepsStatisticsCalculator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import junit.framework.Assert;

import org.joda.time.DateTimeZone;

/**
 * This class is responsible for creating a check in entry for
 * current steps processing worker and if there exist one calculates
 * step count so far in this day of collection
 */
class AsyncStepsUpdater extends AsyncTask<Void, Void, Pair<Integer, SortedMap<Long, StepSpanData>>> {
    public static final String LOG_TAG = "AsyncSyncServiceStepsUpdater";

    /**
     * Key of the check in property holding a list of entries [offset from the day start in ms,
     * steps, optional distance]; when only its fragment form is present, it must be loaded before
     * merging or the update is skipped.
     */
    public static final String PROPERTY_STEPS_PROFILE = "steps_profile";

    /**
     * Sync check in entry created during this sync
     */
    private CheckIn mSyncedCheckIn;

    /**
     * Application context
     */
    private final Context mContext;

    /**
     * Sync service interface
     */
    private final ICheckInsSyncService mCheckInsSyncService;

    /**
     * Timestamp of date to update
     */
    private final long mTimeStampInDays;

    /**
     * Start time of this update
     */
    private long mStartTime;

    /**
     * End time of this update
     */
    private long mEndTime;

    /**
     * is this live processing stream or not
     */
    private final boolean mLive;

    /**
     * Steps data collected
     */
    private final SortedMap<Long, StepSpanData> mStepsData;

    /**
     * Today step count
     */
    private int mTodayStepsCount;


    /**
     * Constructor
     *
     * @param context            Application context
     * @param checkInsSyncService service interface
     * @param timeStamp          of date to update
     * @param startTime          start time of this update
     * @param currentTimeStamp   current time as time stamp
     * @param stepsCount         time stamp steps count
     * @param stepsData          steps data collected
     * @param isLive             is this processing live results or not
     */
    AsyncStepsUpdater(@NonNull final Context context,
                      @NonNull final ICheckInsSyncService checkInsSyncService,
                      final long timeStamp,
                      final long startTime,
                      final long currentTimeStamp,
                      final int stepsCount,
                      final SortedMap<Long, StepSpanData> stepsData,
                      final boolean isLive) {
        mContext = context;
        mCheckInsSyncService = checkInsSyncService;
        mTimeStampInDays = timeStamp;
        // mEndTime starts as the current time and is later cut to the end of mStartTime's day; for
        // an existing check in mStartTime is then replaced by its stored start, and both feed the
        // duration.
        mEndTime = currentTimeStamp;
        mStartTime = startTime;
        mLive = isLive;
        // The collected span map is only read here; the merge method works on a copy and returns a
        // new map.
        mStepsData = stepsData;
        // Kept as a floor: computeTheStatistics returns the larger of this count and the sum over
        // the profile.
        mTodayStepsCount = stepsCount;
    }

    /**
     * Compute field of steps as VALUE, and metabolic statistics fields such as WALK_CALORIES, BASAL_CALORIES, CALORIES as well as DISTANCE
     * @param userProfile profile of user
     * @param checkIn to calculate for
     * @return current step count
     */
    private int computeTheStatistics(final UserProfile userProfile,
                                     final CheckIn checkIn){
        int stepsCount = 0;
        // active duration in minutes
        double localStepsCount = 0;

        // we have to include this into the check in!
        float distance = 0;
        float walkCalories = 0;

        // MET at zero step frequency serves as the resting rate; basicCaloriesInterval is that
        // rate over a full day span from 0 to DAY_IN_MILLIS and becomes the basal part of the
        // day's calories.
        final float basicMetsValue = StepsStatisticsCalculator.computeMetFromStepsFrequency(0.0f, userProfile);
        final Float basicCaloriesInterval =
                CheckInCaloriesStatisticsCalculator.computeCaloriesFromSpan(userProfile, basicMetsValue, 0, DateUtils.DAY_IN_MILLIS);

        // Profile timestamps are offsets from the day start used by the merge method, so starting
        // at 0 makes the first span run from the day start to the first entry.
        long previousProfileTimeStamp = 0;

        // update step profile data here and statistics as well

        final List<Object> allStepsProfiles =
                checkIn.getPropertyAsList(PROPERTY_STEPS_PROFILE);

        // Each entry is a list [timestamp, steps, optional distance]; null or empty entries are
        // passed over, and an entry that throws is logged and the loop goes on.
        for (final Object stepProfileObject : allStepsProfiles) {

            try {
                final List<Object> stepProfile = (List) stepProfileObject;

                if (stepProfile != null && !stepProfile.isEmpty()) {
                    final long currentProfileTimeStamp = ((Number) stepProfile.get(0)).longValue();
                    final int localStepCount;
                    // An entry holding only a timestamp counts as zero steps, which then only
                    // moves the span start.
                    if(stepProfile.size() > 1){
                        localStepCount = ((Number) stepProfile.get(1)).intValue();
                    }
                    else{
                        localStepCount = 0;
                    }

                    // Steps and active minutes are added before distance and calories are worked
                    // out, so an entry that fails later still counts here.
                    stepsCount += localStepCount;

                    // add to active duration depending on walking pace
                    final float pace = 90.0f;
                    // 90 / 60 gives 1.5, so active minutes are steps divided by 1.5, capped at 60
                    // per entry: 45 steps give 30 minutes, while 120 steps give 80, capped to 60.
                    final float stepsPerMinuteSpan = pace / 60.0f;
                    // apply this computation of minutes based on span timestamp
                    float minutesActive = (float) Math.min((localStepCount / stepsPerMinuteSpan),
                            DateUtils.HOUR_IN_MILLIS / DateUtils.MINUTE_IN_MILLIS);

                    minutesActive = Math.min(minutesActive, DateUtils.HOUR_IN_MILLIS / DateUtils.MINUTE_IN_MILLIS);

                    localStepsCount += minutesActive;

                    // Zero-step entries add no distance or calories but still become the start of
                    // the next span.
                    if(localStepCount < 1){

                        previousProfileTimeStamp = currentProfileTimeStamp;

                        continue;
                    }

                    // wide enough span size is used to compute distance
                    final long MINIMUM_DISTANCE_APPROXIMATION_INTERVAL = 12 * DateUtils.MINUTE_IN_MILLIS;
                    // Widens the span to at least 12 minutes before the entry: previous 3,000,000
                    // and current 3,300,000 give min(3,000,000, 2,580,000) = 2,580,000; a previous
                    // value of 0 stays 0.
                    previousProfileTimeStamp = Math.min(previousProfileTimeStamp, currentProfileTimeStamp - MINIMUM_DISTANCE_APPROXIMATION_INTERVAL);

                    // The frequency over the widened span feeds both the fallback distance and the
                    // MET used for calories.
                    final float stepsFrequency =
                            StepsStatisticsCalculator.computeStepsFrequency(localStepCount, previousProfileTimeStamp, currentProfileTimeStamp);

                    // try to extract distance for each step set
                    final float currentDistance;

                    // A distance stored in the entry is used as is; otherwise it is estimated from
                    // frequency, step count and the user profile.
                    if(stepProfile.size() > 2){
                        currentDistance = ((Number) stepProfile.get(2)).floatValue();
                    }
                    else {
                        currentDistance = StepsStatisticsCalculator.computeDistanceFromStepsFrequency(
                                stepsFrequency, localStepCount, userProfile);
                    }

                    distance+= currentDistance;

                    // basal calories of this span
                    final Float basalCaloriesInterval =
                            CheckInCaloriesStatisticsCalculator.computeCaloriesFromSpan(userProfile, basicMetsValue, previousProfileTimeStamp, currentProfileTimeStamp);

                    // When the resting figure for the span is null, the entry adds no walk
                    // calories.
                    if(basalCaloriesInterval != null){

                        // compute calories from metabolic equivalent and profile
                        final float metabolicEquivalent = StepsStatisticsCalculator.computeMetFromStepsFrequency(stepsFrequency, userProfile);

                        final Float activeCaloriesInterval =
                                CheckInCaloriesStatisticsCalculator.computeCaloriesFromSpan(userProfile, metabolicEquivalent, previousProfileTimeStamp, currentProfileTimeStamp);

                        if(activeCaloriesInterval != null){
                            // Walk calories are the active figure minus the resting figure over
                            // the same span, floored at 0 so a low MET never lowers the total.
                            final Float currentWalkCalories = Math.max(activeCaloriesInterval - basalCaloriesInterval, 0.0f);
                            walkCalories += currentWalkCalories;

                        }

                    }

                    // The next entry's span starts at this entry's own timestamp, before any
                    // widening.
                    previousProfileTimeStamp = currentProfileTimeStamp;
                }
            } catch (Throwable t) {
                Log.e(LOG_TAG, "Could not extract step profile data! " + stepProfileObject, t);
            }

        }

        // store active duration
        checkIn.setActiveDuration(localStepsCount);
        // update distance
        checkIn.setDistance(distance);
        // same for calories
        if(basicCaloriesInterval != null) {
            // Total calories are the full day's resting figure plus the summed walk calories; when
            // the day figure is null, all three calorie fields keep their old values.
            final float totalCalories = basicCaloriesInterval + walkCalories;
            checkIn.setCalories(totalCalories);
            checkIn.setWalkCalories(walkCalories);
            checkIn.setBasalCalories(basicCaloriesInterval);
        }

        // VALUE is compared with the int sum, and steps and VALUE are written only when they
        // differ.
        if(checkIn.getValue() != stepsCount) {
            // set field value
            checkIn.setSteps(stepsCount);
            checkIn.setValue(stepsCount);
        }

        // update steps count as a maximum
        return Math.max(stepsCount, mTodayStepsCount);
    }

    /**
     * Merges the check in's stored steps_profile with collected spans keyed by end time, writes
     * the merged list back to the check in and computes its statistics. Stored entries are visited
     * first, each matched to a collected span ending at the same absolute time; collected spans
     * left unmatched are appended afterwards. Returns the larger of the profile sum and the
     * constructor count with the merged span map; on failure it returns 0 with whatever spans were
     * merged so far.
     */
    private Pair<Integer, SortedMap<Long, StepSpanData>> includeStepsSpanDataAndUpdateDistanceAndCalories(final CheckIn checkIn, SortedMap<Long, StepSpanData> stepsOriginalData){
        int todayStepsCount = 0;
        SortedMap<Long, StepSpanData> stepsData = null;

        // A null span map is treated as empty, in ascending timestamp order.
        if(stepsOriginalData == null){

            stepsOriginalData = new TreeMap<>(new TimestampComparator());

        }


        try{
            // The output map keeps the same ordering as the input.
            stepsData = new TreeMap<>(stepsOriginalData.comparator());

            // Working copy: spans matched to stored entries are removed from it, so what remains
            // afterwards are the spans with no stored entry; the caller's map is not changed.
            final SortedMap<Long, StepSpanData> stepsDataMap = new TreeMap<>(stepsOriginalData);

            UserProfile userProfile = null;



            try {

                // A failed lookup leaves the profile null, and the calculators below receive it as
                // null.
                userProfile = mCheckInsSyncService.getUserProfile();

            }
            catch (final Throwable t){

                Log.w(LOG_TAG, "Could not get user profile!", t);

            }

            // Orders entries by their offset read as an int; two entries with equal offsets
            // compare equal, so only the first one added is kept. The assertion throws on an empty
            // entry.
            final SortedSet<List<Number>> outStepsProfiles = new TreeSet<>(new Comparator<List<Number>>() {
                @Override
                public int compare(final List<Number> lhs, final List<Number> rhs) {

                    Assert.assertTrue(!lhs.isEmpty() && !rhs.isEmpty());

                    final int lhsTimeStamp = lhs.get(0).intValue();
                    final int rhsTimeStamp = rhs.get(0).intValue();

                    return lhsTimeStamp - rhsTimeStamp;
                }
            });

            final List<Object> loadedStepsProfile =
                    checkIn.getPropertyAsList(PROPERTY_STEPS_PROFILE);

            final long dailyStart;

            // Offsets are measured from the check in's start, or from its timestamp when it has no
            // start.
            if(checkIn.getStart() != null){
                dailyStart = checkIn.getStart();
            }
            else{
                dailyStart = checkIn.getTimeStamp();
            }

            // Start of the current entry's span; it moves to each processed entry's time, so spans
            // rebuilt from stored entries follow one another without gaps.
            long localStart = dailyStart;

            if(loadedStepsProfile != null && loadedStepsProfile.size() > 0){

                // merge loaded steps profile with collected span data
                for (final Object stepProfileObject : loadedStepsProfile) {

                    try {
                        final List<Number> stepProfile = (List) stepProfileObject;

                        if (stepProfile != null && stepProfile.size() > 1) {
                            // Offset plus day start gives the absolute end time used as the map
                            // key: day start 1,000,000 and offset 60,000 give 1,060,000.
                            final long collectionTimeStamp = stepProfile.get(0).longValue() + dailyStart;

                            // try to remove this entry from loaded steps data
                            StepSpanData stepSpanData = stepsDataMap.remove(collectionTimeStamp);

                            if(stepSpanData != null){

                                // On a match the larger count wins: stored 40 and collected 55
                                // give 55, and the entry becomes [60000, 55, distance].
                                int resolvedStepCount = Math.max(stepSpanData.getStepsCountInSpan(), stepProfile.get(1).intValue());

                                if(resolvedStepCount != stepSpanData.getStepsCountInSpan()
                                        || resolvedStepCount != stepProfile.get(1).intValue()) {

                                    if (stepProfile.size() > 1) {
                                        // replace with step span profile data
                                        stepProfile.set(1, resolvedStepCount);
                                    } else {
                                        stepProfile.add(1, resolvedStepCount);
                                    }

                                    // The span is clipped so it starts no earlier than the
                                    // previous entry's time, and its distance is recomputed over
                                    // that range.
                                    final long currentSpanStart = Math.max(stepSpanData.getTimestampOfStart(), localStart);
                                    // update distance here
                                    final float resolvedDistance = StepsStatisticsCalculator.computeDistance(userProfile,
                                            resolvedStepCount, currentSpanStart, stepSpanData.getTimestampOfEnd());
                                    if (stepProfile.size() > 2) {
                                        stepProfile.set(2, resolvedDistance);
                                    } else {
                                        stepProfile.add(2, resolvedDistance);
                                    }

                                    // also replace value in timestamp data
                                    stepSpanData = new StepSpanData(resolvedStepCount, currentSpanStart, stepSpanData.getTimestampOfEnd());
                                }

                                // Matched spans go into the output keyed by end time, whether or
                                // not they were rebuilt.
                                stepsData.put(stepSpanData.getTimestampOfEnd(), stepSpanData);
                            }
                            else{

                                // A stored entry with no matching span becomes a span from the
                                // previous entry's time to its own; a missing distance is computed
                                // over that range and appended.
                                if(stepProfile.size() < 3){

                                    stepProfile.add(2,
                                            StepsStatisticsCalculator.computeDistance(userProfile,
                                                    stepProfile.get(1).intValue(), localStart, collectionTimeStamp));

                                    stepSpanData =
                                            new StepSpanData(stepProfile.get(1).intValue(), localStart, collectionTimeStamp);
                                }
                                else {
                                    stepSpanData =
                                            new StepSpanData(stepProfile.get(1).intValue(), localStart, collectionTimeStamp);
                                }

                                stepsData.put(stepSpanData.getTimestampOfEnd(), stepSpanData);
                            }

                            // Entries with fewer than two elements never reach here, so they are
                            // dropped from the rewritten profile.
                            outStepsProfiles.add(stepProfile);

                            localStart = collectionTimeStamp;
                        }

                    } catch (Throwable e) {

                        Log.e(LOG_TAG, "Could not extract step profile data! " + stepProfileObject, e);

                    }
                }
            }

            // Collected spans without a stored entry are added to the map and turned into new
            // [offset, steps, distance] entries.
            for(final StepSpanData stepSpanData : stepsDataMap.values()){
                stepsData.put(stepSpanData.getTimestampOfEnd(), stepSpanData);

                final long stepsProfileTimeStamp = stepSpanData.getTimestampOfEnd() - dailyStart;

                // Spans ending at or before the day start stay in the returned map but get no
                // profile entry.
                if(stepsProfileTimeStamp > 0) {
                    final List<Number> numberList = new ArrayList<>(3);
                    numberList.add(0, stepsProfileTimeStamp);
                    numberList.add(1, stepSpanData.getStepsCountInSpan());
                    final float stepsDistance = StepsStatisticsCalculator.computeDistance(userProfile,
                            stepSpanData.getStepsCountInSpan(), stepSpanData.getTimestampOfStart(), stepSpanData.getTimestampOfEnd());
                    numberList.add(2, stepsDistance);

                    outStepsProfiles.add(numberList);
                }

            }

            stepsDataMap.clear();

            final List<List<Number>> outRawStepProfiles = new ArrayList<>(outStepsProfiles);

            // remove profile fragment
            checkIn.removeProperty(APIObjectUtils.createFragmentForProperty(PROPERTY_STEPS_PROFILE));

            // The merged list replaces both the fragment key and any inline profile.
            checkIn.setProperty(PROPERTY_STEPS_PROFILE, (Object) outRawStepProfiles);

            // Statistics read the list just written, so they reflect the merged counts.
            todayStepsCount = computeTheStatistics(userProfile, checkIn);
        }
        catch (final Throwable t){

            Log.e(LOG_TAG, "Could not update steps profile!", t);

        }

        // On failure todayStepsCount stays 0 and stepsData holds whatever was merged before the
        // error.
        return new Pair<>(todayStepsCount, stepsData);
    }



    // update the check in
    @Override
    protected Pair<Integer, SortedMap<Long, StepSpanData>> doInBackground(Void... params) {
        // we have to update step statistics of this day

        Pair<Integer, SortedMap<Long, StepSpanData>> stepsCountFix = null;

                // Class-wide lock: every instance in this process finds, merges and writes the
                // day's entry one at a time.
                synchronized (AsyncStepsUpdater.class) {
                    try {

                        // remote id of the steps check in for this day
                        final String stepsRemoteId = APIObjectUtils.generateStepsRemoteId(mTimeStampInDays);

                        // query check ins

                        List<CheckIn> checkIns = null;

                        // If the query throws, checkIns stays null and the code goes on to create
                        // a new entry.
                        try {
                            checkIns =
                                    mCheckInsSyncService.queryCheckInsByStringProperty("remoteid", stepsRemoteId);
                        } catch (final Throwable t) {
                            // log warning
                            Log.w(LOG_TAG, "Could not get check in from remote id!", t);

                        }

                        boolean insertNew = true;


                        CheckIn checkIn = null;

                        if (checkIns != null && !checkIns.isEmpty()) {
                            // set flag
                            insertNew = false;

                            // Only the first matching check in is updated.
                            checkIn = checkIns.get(0);

                            try{

                                // try to load steps profile array
                                final String stepsProfileFragmentKey =
                                        APIObjectUtils.createFragmentForProperty(PROPERTY_STEPS_PROFILE);
                                if(checkIn.containsProperty(stepsProfileFragmentKey)){
                                    // The cached fragment is tried first; the sync service load is
                                    // used only when the cache gives no node.
                                    JsonNodeParcelableObjectWrapper fragmentPropertyWrapper =
                                            mCheckInsSyncService.loadFragmentPropertyFromCache(checkIn, PROPERTY_STEPS_PROFILE);
                                    if (fragmentPropertyWrapper == null || fragmentPropertyWrapper.getWrappedNode() == null) {

                                        fragmentPropertyWrapper =
                                                mCheckInsSyncService.loadFragmentProperty(checkIn, PROPERTY_STEPS_PROFILE);
                                    }

                                    if(fragmentPropertyWrapper != null){

                                        final JsonNode propertyNode = fragmentPropertyWrapper.getWrappedNode();

                                        if(propertyNode != null){
                                            // The stored node is converted with the shared Smile
                                            // mapper into a plain list and put inline in place of
                                            // the fragment key.
                                            final ObjectMapper objectMapper = ObjectMapperProvider.getSharedSmileInstance();
                                            final List<Object> stepsProfile = objectMapper.treeToValue(propertyNode, ArrayList.class);
                                            checkIn.removeProperty(stepsProfileFragmentKey);
                                            checkIn.setProperty(PROPERTY_STEPS_PROFILE, stepsProfile);
                                        }
                                    }
                                }

                            }
                            catch (final Throwable throwable){
                                Log.w(LOG_TAG, "Could not get check ins", throwable);
                            }

                            // the stored profile is still a fragment, so it could not be merged
                            if(checkIn.containsProperty(APIObjectUtils.createFragmentForProperty(PROPERTY_STEPS_PROFILE))){
                                // Without an inline profile the merge cannot run, so the task
                                // returns null without writing and mSyncedCheckIn keeps its
                                // earlier value.
                                Log.w(LOG_TAG, "Steps profile fragment not loaded, update skipped");
                                return stepsCountFix;
                            }

                            final DateTimeZone dateTimeZone;

                            dateTimeZone = checkIn.countDateTimeZone();

                            // get end of the day

                            final Calendar calendar = GregorianCalendar.getInstance(

                                    dateTimeZone.toTimeZone(), Locale.getDefault());

                            // The end of the start day is taken in the check in's own time zone;
                            // mEndTime becomes the earlier of that and the current time, so a
                            // start at 09:15 with now at 14:00 keeps 14:00, while a start on the
                            // previous day gives 23:59:59.999 of that day.
                            calendar.setTimeInMillis(mStartTime);
                            calendar.set(Calendar.MILLISECOND, 999);
                            calendar.set(Calendar.HOUR_OF_DAY, 23);
                            calendar.set(Calendar.MINUTE, 59);
                            calendar.set(Calendar.SECOND, 59);

                            mEndTime = Math.min(calendar.getTimeInMillis(), mEndTime);

                            checkIn.setEnd(mEndTime);
                            checkIn.setTimestamp(mEndTime);
                            // The duration uses the stored start when present, so it covers the
                            // whole day's entry.
                            mStartTime = checkIn.getStart() != null ? checkIn.getStart() : mStartTime;
                             // Long division truncates to whole seconds before the conversion to
                             // double: 90,500 ms gives 90.0.
                             double checkInDuration = (mEndTime - mStartTime) / DateUtils.SECOND_IN_MILLIS;
                            checkIn.setDuration(checkInDuration);
                            checkIn.setLive(mLive);

                            stepsCountFix = includeStepsSpanDataAndUpdateDistanceAndCalories(checkIn, mStepsData);

                            try {
                                // attach the current user or drop the id when there is no session
                                final Session session = mCheckInsSyncService.getSession();

                                if (session != null) {
                                    // also update version to make sure we have a latest version to apply
                                    if(checkIn.getId() != null) {
                                        // Only an entry that already has an id gets its version
                                        // raised.
                                        checkIn.setVersion(checkIn.getVersion() + 1);
                                    }

                                    checkIn.setProperty("user_id", session.getUserId());

                                } else {
                                    // Without a session the id is cleared and no user_id is set.
                                    checkIn.setId(null);
                                }
                            } catch (RemoteException ignored) {

                            }

                            // mark item as non-deleted!

                            checkIn.setDeleted(false);

                            // save to file
                            final Uri uri = CheckInsSyncService.writeCheckInToFile(checkIn);



                            // The sync service is started only when the file write gives a URI;
                            // otherwise nothing is sent.
                            if (uri != null) {
                                // spread the word - send data to sync service!
                                final Intent updateIntent = new Intent(mContext, CheckInsSyncService.class);
                                updateIntent.putExtra("ACTION TYPE",
                                        "UPDATE");
                                updateIntent.putExtra("CHECK INS FILE URI KEY", uri);

                                mContext.startService(updateIntent);
                            }


                        }

                        if (insertNew) {
                            // Unlike the update path, the end of day here uses the device's
                            // default time zone.
                            final Calendar calendar = GregorianCalendar.getInstance(Locale.getDefault());
                            calendar.setTimeInMillis(mStartTime);
                            calendar.set(Calendar.MILLISECOND, 999);
                            calendar.set(Calendar.HOUR_OF_DAY, 23);
                            calendar.set(Calendar.MINUTE, 59);
                            calendar.set(Calendar.SECOND, 59);

                            mEndTime = Math.min(calendar.getTimeInMillis(), mEndTime);




                            // Same whole-second truncation as the update path, measured from the
                            // constructor's start.
                            double checkInDuration = (mEndTime - mStartTime) / DateUtils.SECOND_IN_MILLIS;
                            // create a new check in entry for this day
                            checkIn = new CheckIn("steps");
                            checkIn.setProperty("remoteid", stepsRemoteId);
                            checkIn.setTimestamp(mEndTime);
                            checkIn.setStart(mStartTime);
                            checkIn.setEnd(mEndTime);
                            checkIn.setTimestamp(mEndTime);
                            checkIn.setLive(mLive);
                            // by default 0 steps
                            checkIn.setValue(0.0);
                            // 0 steps for now
                            checkIn.setSteps(0);
                            // A new entry starts at version 0 with zero steps; the merge below
                            // then fills in the counts from the collected spans.
                            checkIn.setVersion(0);
                            checkIn.setDuration(checkInDuration);

                            stepsCountFix = includeStepsSpanDataAndUpdateDistanceAndCalories(checkIn, mStepsData);

                            try {
                                // attach the current user
                                final Session session = mCheckInsSyncService.getSession();

                                if (session != null) {
                                    checkIn.setProperty("user_id", session.getUserId());

                                }
                            } catch (RemoteException ignored) {

                            }

                            // save to file
                            final Uri uri = CheckInsSyncService.writeCheckInToFile(checkIn);

                            if (uri != null) {
                                // spread the word - send data to sync service!
                                final Intent updateIntent = new Intent(mContext, CheckInsSyncService.class);
                                updateIntent.putExtra("ACTION TYPE",
                                        "INSERT");
                                updateIntent.putExtra("CHECK INS FILE URI KEY", uri);

                                mContext.startService(updateIntent);
                            }

                        }

                        // remember which check in was synced
                        mSyncedCheckIn = checkIn;

                    } catch (final Throwable t) {

                        // A failure anywhere leaves mSyncedCheckIn as before, and the task returns
                        // what was merged, if anything.
                        Log.e(LOG_TAG, "Could not insert new check in into database!", t);

                    }
                }




        // Null when the fragment could not be loaded or an error occurred before a merge.
        return stepsCountFix;
    }

    /**
     * Get synced check in entry
     *
     * @return check in entry synced - created or updated but
     * can be null - in case synchronization failed
     */
    public CheckIn getSyncedCheckIn() {
        // Null until a run of doInBackground gets as far as building a check in; it is set whether
        // or not the file write gave a URI.
        return mSyncedCheckIn;
    }
}
