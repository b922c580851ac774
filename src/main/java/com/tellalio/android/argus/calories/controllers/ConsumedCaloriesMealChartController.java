/*
 * Works out one day's exercise calories for the selected check-in and reports them, together with
 * that day's distinct activity types, to a listener. After setService and setCheckin,
 * fetchServiceForCalories clears the per-minute arrays and starts two asynchronous queries for the
 * check-in's day: one for steps check-ins and one for all types. Steps profiles (read inline, from
 * cache or over the API) and activity intervals minus their pauses each raise per-minute calorie
 * values to the highest rate seen. The all-types query also sets the daily total that
 * updateExerciseCalories passes on. detachView swaps in a no-op listener so late callbacks reach
 * no view.
 */
package com.tellalio.android.argus.calories.controllers;

import android.support.annotation.UiThread;

import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.check_ins.CheckInsCursor;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.utils.CheckInCaloriesStatisticsCalculator;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.StepsStatisticsCalculator;
import com.tellalio.android.argus.utils.datetime.DateUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ConsumedCaloriesMealChartController {
    private static final String LOG_TAG = ConsumedCaloriesMealChartController.class.getSimpleName();
    private CheckInsSyncService mCheckInsSyncService;

    /**
     * Currently used ICheckIn, this field influence on data loading result.
     */
    private ICheckIn mCheckIn;

    private UserProfile mUserProfile;

    private CheckinServiceEventListener mCheckinServiceEventListener;

    /**
     * Each steps check-in of the day is handed on to have its steps profile applied; a null cursor
     * leaves the arrays as cleared.
     */
    private CheckInsSyncService.OnQueryResultsListener<CheckInsCursor> mStepsQueryResultsListener
            = new CheckInsSyncService.OnQueryResultsListener<CheckInsCursor>() {
        @Override
        @UiThread
        public void onQueryResults(final CheckInsCursor resultObject) {
            if(resultObject != null) {
                for (int i = 0; i < resultObject.getCount(); ++i) {
                    fetchStepsProfileFromCheckin(resultObject.getObjectAtPosition(i));
                }
            }
        }
    };

    private double mExerciseCaloriesFromDatabase;

    /**
     * Runs on the all-types query. The total is the calories of every activity check-in plus only
     * the largest steps excess over basal, rounded. For example, activities of 120 and 80, with
     * steps check-ins of 2000/1800 and 2100/1850, give excesses of 200 and 250, so the total is
     * 200 + 250 = 450. Null calories or basal count as 0, and an excess counts only when calories
     * exceed basal.
     */
    private CheckInsSyncService.OnQueryResultsListener<CheckInsCursor> mActivitiesQueryResultsListener
            = new CheckInsSyncService.OnQueryResultsListener<CheckInsCursor>() {
        @Override
        @UiThread
        public void onQueryResults(final CheckInsCursor resultObject) {
            if(resultObject != null) {
                // The listener receives the day's activity types before any calories are worked
                // out, even when the list is empty.
                updateActivities(resultObject);
                float caloriesFromLatestActivity = 0;
                float caloriesFromOtherTypesOfCheckins = 0 ;

                for (int i = 0; i < resultObject.getCount(); ++i) {
                    final ICheckIn checkIn = resultObject.getObjectAtPosition(i);
                    if(checkIn.getType().equalsIgnoreCase("activity")) {
                        calculateCaloriesFromActivity(checkIn);
                    }

                    if (checkIn.getType().equalsIgnoreCase("activity")) {
                        caloriesFromLatestActivity += checkIn.getCalories() != null ? checkIn.getCalories() : 0;
                    } else if (checkIn.getType().equalsIgnoreCase("steps")) {
                        float caloriesFromOtherCheckins = 0;
                        final float caloriesBasal = checkIn.getBasalCalories() != null ? checkIn.getBasalCalories() : 0;
                        final float calories = checkIn.getCalories() != null ? checkIn.getCalories() : 0;
                        if (calories > caloriesBasal) {
                            caloriesFromOtherCheckins = calories - caloriesBasal;
                        }
                        if( caloriesFromOtherCheckins >caloriesFromOtherTypesOfCheckins){
                            caloriesFromOtherTypesOfCheckins= caloriesFromOtherCheckins;
                        }
                    }
                }
                caloriesFromLatestActivity += Math.round(caloriesFromOtherTypesOfCheckins);

                // The total is assigned, not added, so a repeated query result replaces the
                // previous figure.
                mExerciseCaloriesFromDatabase = caloriesFromLatestActivity;
                updateExerciseCalories();
            }
        }
    };

    /**
     * Used when a steps-profile fragment has to be fetched over the API. On success the profile is
     * applied using mCheckIn's start and time zone and the user profile held at that moment; a
     * failure is only logged.
     */
    private API.OnAPIAsyncResponse<ArrayList> mStepsProfileAPIAsyncResponse = new API.OnAPIAsyncResponse<ArrayList>() {
        @Override
        public void onAPIRequestSuccess(final APIRequest<ArrayList> request, final ArrayList loadedStepsProfile) {
            calculateCaloriesFromStepsProfile(mUserProfile, mCheckIn, loadedStepsProfile);
        }

        @Override
        public void onAPIRequestFailure(final APIRequest<ArrayList> request, final APIException exception) {
            Log.w(LOG_TAG, "Exception while loading fragments from server!", exception);
        }
    };
    /**
     * One slot per minute of the local day, indexed from midnight. Each slot holds the highest
     * calorie rate or the summed steps for that minute.
     */
    private double[] mCaloriesInMinutesBracket = new double[DateUtils.MINUTES_IN_DAY];
    private long[] mStepsInMinutesBracket = new long[DateUtils.MINUTES_IN_DAY];

    public ConsumedCaloriesMealChartController (final CheckinServiceEventListener checkinServiceEventListener) {
        mCheckinServiceEventListener = checkinServiceEventListener;
    }

    public void setCheckin(final ICheckIn checkin){
        mCheckIn = checkin;
    }

    public void setService(final CheckInsSyncService service) {
        mCheckInsSyncService = service;
    }

    /**
     * Replacing the listener with NULL lets queries still in flight finish without reaching a
     * detached view; the service is not released here.
     */
    public void detachView() {
        mCheckinServiceEventListener = null;
        mCheckinServiceEventListener = CheckinServiceEventListener.NULL;
    }

    /**
     * Zeroing both arrays and the total keeps a new fetch from building on the previous day's
     * minutes, because every writer only raises or adds to slots.
     */
    private void clearData() {
        int size = mStepsInMinutesBracket.length;
        for (int i = 0; i < size; i++) {
            mStepsInMinutesBracket[i] = 0;
        }
        size = mCaloriesInMinutesBracket.length;
        for (int i = 0; i < size; i++) {
            mCaloriesInMinutesBracket[i] = 0;
        }
        mExerciseCaloriesFromDatabase = 0;
    }

    /**
     * Does nothing, and keeps the old profile, unless both the service and the check-in are set.
     * The two queries may complete in either order; because every per-minute write keeps the
     * maximum, the final arrays do not depend on that order.
     */
    public void fetchServiceForCalories(final UserProfile userProfile){
        if(mCheckInsSyncService !=null && mCheckIn != null) {
            mUserProfile = userProfile;
            clearData();
            final Long timestampInDays = mCheckIn.countTimestampInDays();
            mCheckInsSyncService.queryCheckInsByTypeAsynchronously("steps", null, timestampInDays, mStepsQueryResultsListener);

            mCheckInsSyncService.queryCheckInsByTypeAsynchronously(null, null	, timestampInDays, mActivitiesQueryResultsListener);
        }
    }

    /**
     * Case-insensitive subtype match that stops at the first hit.
     */
    private boolean contains(List<ActivityStub> activityStubs, String subtype){
        boolean result = false;
        for(ActivityStub activityStub:activityStubs){
            if(activityStub.getSubtype().equalsIgnoreCase(subtype)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Keeps the first activity check-in of each subtype, in cursor order, with that check-in's
     * timestamp; check-ins of other types are skipped.
     */
    private void updateActivities(final CheckInsCursor resultObject){
        List<ActivityStub> activityStubs = new ArrayList<>();
        for(int i = 0; i < resultObject.getCount(); i++) {
            final ICheckIn checkIn = resultObject.getObjectAtPosition(i);
            String subtype = checkIn.getSubtype();
            String type = checkIn.getType();
            if(!contains(activityStubs, subtype) && type.equalsIgnoreCase("activity")){
                activityStubs.add(new ActivityStub(checkIn.getTimeStamp(), subtype));
            }
        }
        mCheckinServiceEventListener.onActivitiesFromSelectedDayFetched(activityStubs);
    }

    /**
     * Spreads an activity's per-minute calorie rate over the minutes it covers on the check-in's
     * day, skipping paused minutes; check-ins without both a start and an end are ignored.
     */
    private void calculateCaloriesFromActivity(ICheckIn checkIn){
        if(checkIn.getStart() != null && checkIn.getEnd() != null){
            // The day start is in UTC milliseconds. The time zone in hours becomes a millisecond
            // offset (2.0 gives 7200000 and -5.5 gives -19800000), so the indices below count from
            // local midnight.
            final long startCurrentDayInMillis = checkIn.countTimestampInDays() * 86400000L;
            final long timestampOffset = (long)(3600000f * checkIn.getTimeZone());

            double currentActivityDurationSeconds;
            double currentActivityActiveDurationSeconds;
            // Active duration is preferred, then total duration, then 1 second, so the rate never
            // divides by zero.
            if (checkIn.getActiveDuration() == null) {
                if (checkIn.getDuration() == null) {
                    currentActivityActiveDurationSeconds = 1;
                } else {
                    currentActivityActiveDurationSeconds = checkIn.getDuration();
                }
            } else {
                currentActivityActiveDurationSeconds = checkIn.getActiveDuration();
            }
            currentActivityDurationSeconds = currentActivityActiveDurationSeconds;

            double currentActivityActiveCalories;
            // Active calories are preferred over total calories, with 0 when neither is set.
            if (checkIn.getActiveCalories() == null) {
                if (checkIn.getCalories() == null) {
                    currentActivityActiveCalories = 0;
                } else {
                    currentActivityActiveCalories = checkIn.getCalories();
                }
            } else {
                currentActivityActiveCalories = checkIn.getActiveCalories();
            }

            // Calories divided by duration in minutes: 300 calories over 1800 seconds give 300 /
            // 30 = 10 per minute.
            final double currentActivityCaloriesPerMinute = currentActivityActiveCalories / (currentActivityDurationSeconds / DateUtils.SECONDS_IN_MINUTE);

            Pauses paused = calculateProgress(checkIn, timestampOffset, startCurrentDayInMillis);

            // Start and end become minute-of-day indices by truncating division, e.g. an activity
            // starting at 08:30 local gives 510.
            final long metCurrentActivityTimestamp      = checkIn.getStart() + timestampOffset - startCurrentDayInMillis;
            final long metOldCurrentActivityTimestamp   = checkIn.getEnd()   + timestampOffset - startCurrentDayInMillis;

            int metCurrentActivityTimestampMinutesFloor   = (int)(metCurrentActivityTimestamp / 60000L);
            int metOldCurrentActivityTimestampMinutesFloor = (int)(metOldCurrentActivityTimestamp / 60000L);

            // Clamping the start to 0 and the exclusive end to the array length keeps parts of the
            // activity outside this day from indexing out of range; an end before the start leaves
            // the loop empty.
            if (metCurrentActivityTimestampMinutesFloor < 0) {
                metCurrentActivityTimestampMinutesFloor = 0;
            }

            if (metOldCurrentActivityTimestampMinutesFloor > mCaloriesInMinutesBracket.length) {
                metOldCurrentActivityTimestampMinutesFloor = mCaloriesInMinutesBracket.length;
            }

            for (int currentActivityMinuteIndex = metCurrentActivityTimestampMinutesFloor; currentActivityMinuteIndex < metOldCurrentActivityTimestampMinutesFloor; currentActivityMinuteIndex++) {
                if (paused.isInPauseRange(currentActivityMinuteIndex)) {
                    continue;
                }

                // Keeping the larger rate means overlapping activities and steps do not add up
                // within a minute; the highest rate wins.
                if(mCaloriesInMinutesBracket[currentActivityMinuteIndex] < currentActivityCaloriesPerMinute) {
                    mCaloriesInMinutesBracket[currentActivityMinuteIndex] = currentActivityCaloriesPerMinute;
                }
            }
        }
    }

    /**
     * Turns the "pauses" property, a list of millisecond offsets from the activity start, into
     * minute-of-day indices and pairs them as consecutive pause and resume entries. A trailing
     * unpaired entry is ignored, and a pair whose resume is not after its pause is dropped. For
     * example, offsets 600000 and 900000 on an activity starting at 08:00 local give minutes 490
     * and 495.
     */
    private Pauses calculateProgress(final ICheckIn checkIn,
                                     final long timestampOffset,
                                     final long startCurrentDayInMillis) {

        final List<Integer> listOfPauses = checkIn.getPropertyAsList("pauses");
        final Pauses pauses = new Pauses();
        if ((listOfPauses != null) && !listOfPauses.isEmpty()) {
            final List<Integer> normalizedListOfPauses = new ArrayList<>();
            for (final Integer pauseInMillis : listOfPauses) {
                final int normalizedTimestampInMinutes =
                        (int) ((checkIn.getStart() + timestampOffset + pauseInMillis - startCurrentDayInMillis) / 60000L);
                normalizedListOfPauses.add(normalizedTimestampInMinutes);
            }

            for (int x = 0; x + 1 < normalizedListOfPauses.size(); x += 2) {
                pauses.tryAdd(normalizedListOfPauses.get(x), normalizedListOfPauses.get(x+1));
            }
        }
        return pauses;
    }

    /**
     * The steps profile comes from the check-in itself, then from the service cache, then over the
     * API. The API path needs a check-in ID; without one the failure is only logged. Without a
     * service, only an inline profile is used.
     */
    private void fetchStepsProfileFromCheckin(final ICheckIn checkIn) {
        if (checkIn.containsProperty("steps_profile")) {
            calculateCaloriesFromStepsProfile(mUserProfile, checkIn, checkIn.getPropertyAsList("steps_profile"));
        } else if (checkIn.containsProperty(APIObjectUtils.createFragmentForProperty("steps_profile"))
                && (mCheckInsSyncService != null)) {
            ArrayList loadedFragment = mCheckInsSyncService.loadFragmentPropertyFromCache(checkIn, ArrayList.class, "steps_profile");
            if (loadedFragment != null) {
                calculateCaloriesFromStepsProfile(mUserProfile, checkIn, loadedFragment);
            } else if (checkIn.getId() == null) {
                Log.e(LOG_TAG, "CheckIn contains steps profile fragment, but does not check in ID! " +
                        "As result check in steps profile cannot be loaded!");
            } else {
                mCheckInsSyncService.loadFragmentPropertyAsynchronous(
                        checkIn, ArrayList.class,
                        "steps_profile",
                        mStepsProfileAPIAsyncResponse);
            }
        }
    }

    /**
     * Each profile entry is read as a list whose first number is a millisecond offset from the
     * check-in start and whose second is a step count, so every entry must hold both. Steps are
     * added into their minute slot. That minute's running total, divided by SECONDS_IN_MINUTE with
     * long division (130 steps give 2 if it is 60), sets a steps frequency, which becomes a MET
     * value and then one minute of calories.
     */
    private void calculateCaloriesFromStepsProfile(UserProfile userProfile, ICheckIn checkIn, List loadedStepsProfile) {
        if(checkIn != null && checkIn.getStart() != null && loadedStepsProfile !=null)
        {
            Iterator<List<Number>> stepsListIterator;
            stepsListIterator = loadedStepsProfile.iterator();
            final long currentDayTimestampInMillis = checkIn.countTimestampInDays() * 86400000L;
            long timestampMinutesOffset = (long)(3600000f * checkIn.getTimeZone());

            while (stepsListIterator.hasNext()) {
                List<Number> stepProfile = stepsListIterator.next();
                long stepTimestampInMillis = stepProfile.get(0).longValue();
                long stepAmount = stepProfile.get(1).longValue();
                int minutesIntervalIndexForStep =
                        (int)((checkIn.getStart() + timestampMinutesOffset + stepTimestampInMillis - currentDayTimestampInMillis) / 60000L);

                // Steps timed outside the day are clamped into the first or last minute rather
                // than dropped.
                minutesIntervalIndexForStep = clampMinute(minutesIntervalIndexForStep);
                mStepsInMinutesBracket[minutesIntervalIndexForStep] += stepAmount;

                float metFromStepsPerMinute = StepsStatisticsCalculator.computeMetFromStepsFrequency(mStepsInMinutesBracket[minutesIntervalIndexForStep] / DateUtils.SECONDS_IN_MINUTE,
                        userProfile);

                Float caloriesFromStepsPerMinute = CheckInCaloriesStatisticsCalculator.
                        computeCalories(userProfile, metFromStepsPerMinute, DateUtils.SECONDS_IN_MINUTE);

                // A null calorie result counts as 0, so it never lowers a slot.
                if (caloriesFromStepsPerMinute == null) {
                    caloriesFromStepsPerMinute = (float) 0;
                }
                if (mCaloriesInMinutesBracket[minutesIntervalIndexForStep] < caloriesFromStepsPerMinute) {
                    mCaloriesInMinutesBracket[minutesIntervalIndexForStep] = caloriesFromStepsPerMinute;
                }
            }
            // Reported once per profile, after all of its entries.
            updateExerciseCalories();
        }
    }

    /**
     * Reports mExerciseCaloriesFromDatabase to the listener, narrowed to int so that 312.7 becomes
     * 312.
     */
    private void updateExerciseCalories() {
        Double caloriesFromActivitiesForCurrentDay = (double) 0;


        for (double caloriesFromActivitiesPerMinute : mCaloriesInMinutesBracket) {
            caloriesFromActivitiesForCurrentDay =
                    caloriesFromActivitiesForCurrentDay + caloriesFromActivitiesPerMinute;
        }


        mCheckinServiceEventListener.onExerciseCaloriesUpdate((int)mExerciseCaloriesFromDatabase);
    }

    /**
     * Clamps into 0 to MINUTES_IN_DAY - 1, the valid slot range; calculateCaloriesFromActivity
     * instead clamps its exclusive end to the array length.
     */
    private int clampMinute(final int minute) {
        int rv = minute;
        if (minute < 0) {
            rv = 0;
        } else if (minute >= DateUtils.MINUTES_IN_DAY) {
            rv = DateUtils.MINUTES_IN_DAY - 1;
        }
        return rv;
    }

    /**
     * NULL is a do-nothing listener, installed by detachView.
     */
    public interface CheckinServiceEventListener {
        public final static CheckinServiceEventListener NULL = new CheckinServiceEventListener() {
            @Override
            public void onActivitiesFromSelectedDayFetched(List<ActivityStub> activityStubs) {

            }

            @Override
            public void onExerciseCaloriesUpdate(int newValue) {

            }
        };

        public void onActivitiesFromSelectedDayFetched(List<ActivityStub> activityStubs);
        public void onExerciseCaloriesUpdate(int newValue);
    }


    /**
     * After this, fetchServiceForCalories does nothing and steps-profile fragments are no longer
     * loaded from cache or the API.
     */
    public void releaseService() {
        mCheckInsSyncService = null;
    }


    /**
     * Pairs an activity subtype with the timestamp of its first check-in; as an inner class, each
     * stub holds a reference to its controller.
     */
    public class ActivityStub implements Comparable<ActivityStub>, Comparator<ActivityStub> {

        private final long timestamp;
        private final String subtype;

        public ActivityStub(long timestamp, String subtype) {
            this.timestamp = timestamp;
            this.subtype = subtype;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public String getSubtype() {
            return subtype;
        }

        @Override
        public int compareTo(ActivityStub another) {
            return compare(this, another);
        }

        @Override
        public int compare(ActivityStub lhs, ActivityStub rhs) {
            return (int)(lhs.timestamp  - rhs.timestamp);
        }
    }


    /**
     * Collects pause intervals for one activity; a minute counts as paused if any interval
     * contains it.
     */
    private static class Pauses {
        private ArrayList<Pause> mPauses = new ArrayList<>();

        private void tryAdd(final int start, final int stop) {
            if (stop > start) {
                mPauses.add(new Pause(start, stop));
            }
        }

        private boolean isInPauseRange(final int minute) {
            for (Pause pause : mPauses) {
                if (pause.isInSpan(minute)) {
                    return true;
                }
            }
            return false;
        }
    }

    private static class Pause {
        private int mStart;
        private int mStop;

        private Pause (final int start, final int stop) {
            mStart  = start;
            mStop   = stop;
        }

        /**
         * The pause minute itself is excluded and the resume minute is included, so a pause from
         * 490 to 495 skips minutes 491 through 495.
         */
        private boolean isInSpan(final int value) {
            return (value > mStart) && (value <= mStop);
        }
    }
}
