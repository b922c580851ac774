/*
 * Keeps a live check-in up to date while an activity is tracked. A check-in is attached with
 * setCheckIn, fed motion-processor results through onNewMotionProcessorData, paused and resumed,
 * and closed with finalizeCheckInIfNeeded. Each update recomputes end time, duration, active
 * duration, steps, distance, speed, cadence, elevation gain, path and calories. It then hands a
 * file copy to CheckInsSyncService when more than five seconds have passed since the last sync,
 * and broadcasts a trimmed copy when more than half a second has passed. Profiles are lists of
 * number arrays with the value at index 1, and the methods that touch the check-in are
 * synchronized on the instance.
 */
package com.tellalio.android.argus.sensor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.utils.CheckInCaloriesStatisticsCalculator;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.tellalio.matlab.MotionProcessorLocation;
import com.tellalio.matlab.MotionProcessorStepCounterDetail;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class CheckInUpdater {
    private static final String LOG_TAG = "CheckInUpdater";

    /**
     * A sync and the restore-file rewrite happen only when more than this many milliseconds
     * separate the current update from the last sync. Because the timestamp starts at zero, the
     * first update always syncs.
     */
    private static final long SYNC_THRESHOLD_IN_MILLISECONDS = 5000;
    /**
     * Same kind of throttle for the state broadcast. finalizeCheckInIfNeeded resets its timestamp
     * to zero, so a newly set check-in broadcasts on its first update.
     */
    private static final long BROADCAST_THRESHOLD_IN_MILLISECONDS = 500;

    /**
     * Built relative to mStartTime. Each profile is copied into a new LinkedList before being
     * stored in the check-in, so the check-in never holds these lists themselves.
     */
    private final LinkedList<Number[]> mProfilePath = new LinkedList<>();
    private final LinkedList<Number[]> mProfileStepsPerMinute = new LinkedList<>();
    private final LinkedList<Number[]> mProfileSpeed = new LinkedList<>();
    private final LinkedList<Number[]> mProfileCumulativeDistance = new LinkedList<>();

    /**
     * Pause marks in milliseconds after the check-in start, alternating pause start and resume; an
     * odd count means currently paused. Example: [20000, 30000, 60000] is one finished ten-second
     * pause followed by an open pause.
     */
    private LinkedList<Long> mPauses = new LinkedList<>();
    private Context mApplicationContext = null;
    private SharedPreferences mRestoreSharedPreferences = null;

    private CheckInCaloriesStatisticsCalculator mCaloriesStatisticsCalculator = null;

    // values from MotionProcessorResults are accumulated over multiple pauses => save offsets
    private float mDistanceOffset = 0;
    /**
     * Steps and elevation gain from the motion processor count from zero for this session, so the
     * values already stored in a restored check-in are added on top of them.
     */
    private int mStepsOffset = 0;
    private float mElevationGainOffset = 0;

    /**
     * Running extremes and means. The max values only grow, and the written averages are capped by
     * the maxima.
     */
    private double mMaxCadence = 0;
    private double mAverageCadence = 0;
    private double mMaxSpeed = 0;
    private double mAverageSpeed = 0;

    private CheckIn mCheckIn = null;
    private UserProfile mUserProfile = null;
    private long mStartTime = 0;

    /**
     * Incremented on every update and on finalize, so each written copy carries a higher version
     * than the one before.
     */
    private int mCheckInVersion = 0;
    private long mLastSyncTimestamp = 0;
    private long mLastBroadcastTimestamp = 0;
    private boolean mIncludeGPS = false;
    private boolean mIncludeStepCounter = false;

    /**
     * Returns time minus relativeTime, or null when either is missing; e.g. 4500 relative to 1000
     * gives 3500. Used to turn the absolute end time into an offset from the start.
     */
    private static final @Nullable Long timeRelativeToTime(@Nullable Long relativeTime, @Nullable Long time) {
        if (relativeTime != null && time != null) {
            return time-relativeTime;
        }

        return null;
    }

    public CheckInUpdater(Context applicationContext, SharedPreferences restoreSharedPreferences) {
        mApplicationContext = applicationContext;
        mRestoreSharedPreferences = restoreSharedPreferences;
    }

    public void setCaloriesStatisticsCalculator(CheckInCaloriesStatisticsCalculator caloriesStatisticsCalculator) {
        mCaloriesStatisticsCalculator = caloriesStatisticsCalculator;
    }

    /**
     * Accepts each element either as a List of numbers or as a Number[]. An element with a
     * non-numeric item is logged and skipped whole, because the array is added only after every
     * item has been cast. An absent or empty property leaves the output list untouched.
     */
    private static void addElementsFromCheckInToList(@NonNull CheckIn checkIm, @NonNull String propertyName, /*Output*/ @NonNull List<Number[]> outputList) {
        if (checkIm.containsProperty(propertyName)) {
            List inputList = checkIm.getPropertyAsList(propertyName);

            if (inputList == null || inputList.isEmpty()) return;

            for (Object object : inputList) {
                if (object instanceof List) {
                    try {
                        final int length = ((List) object).size();
                        final Number[] array = new Number[length];
                        for (int i = 0; i < length; ++i) array[i] = (Number)((List) object).get(i);
                        outputList.add(array);
                    } catch (Throwable thr) {
                        Log.e(LOG_TAG, "Could not extract numbers from original list!", thr);
                    }
                } else if (object instanceof Number[]) {
                    outputList.add((Number[]) object);
                } else {
                    Log.e(LOG_TAG, "Could not extract numbers from original list! Unhandled input object of class \"" + object.getClass() + "\"!");
                }
            }
        }
    }

    public synchronized void setCheckIn(@Nullable CheckIn checkIn, @NonNull UserProfile userProfile, boolean includeGPS, boolean includeStepCounter) {
        // finalize old check in if needed
        finalizeCheckInIfNeeded();

        mCheckIn = checkIn;
        mIncludeGPS = includeGPS;
        mIncludeStepCounter = includeStepCounter;
        mUserProfile = userProfile;

        if (mCheckIn != null) {
            Log.d(LOG_TAG, "New checking with remote id \"" + mCheckIn.getRemoteId() + "\" set for updates!");

            // Marking it live is what lets onNewMotionProcessorData accept updates for it.
            mCheckIn.setLive(true);

            mCheckInVersion = mCheckIn.getVersion();

            // A check-in that already has a start keeps it; a new one is stamped with the current
            // time. This start is the zero point for every profile timestamp and pause mark.
            Long start = mCheckIn.getStart();

            if (start != null) {
                mStartTime = start;
            } else {
                mStartTime = System.currentTimeMillis();

                mCheckIn.setStart(mStartTime);
            }

            // Duration, active duration and end are seeded so listeners and the sync service see
            // complete values before the first motion update.
            if (mCheckIn.getDuration() == null) {
                mCheckIn.setDuration(0.0);
                mCheckIn.setActiveDuration(0.0);
            }

            if (mCheckIn.getEnd() == null) {
                mCheckIn.setEnd(mStartTime);
            }

            // try to restore contents

            try {
                addElementsFromCheckInToList(mCheckIn, "path", mProfilePath);
                addElementsFromCheckInToList(mCheckIn, "cadence_profile", mProfileStepsPerMinute);
                addElementsFromCheckInToList(mCheckIn, "speed_profile", mProfileSpeed);
                // Reset before the restore so that a check-in without a usable distance profile
                // continues from zero distance.
                mDistanceOffset = 0;
                addElementsFromCheckInToList(mCheckIn, "distance_profile", mProfileCumulativeDistance);

                if (mCheckIn.containsProperty("distance_profile") && !mProfileCumulativeDistance.isEmpty()) {
                    // The last distance entry holds the cumulative distance reached so far. It
                    // becomes the offset passed to toCumulativeDistanceArray, so the profile
                    // continues from there instead of restarting.
                    final Number[] lastDistanceProfileData = mProfileCumulativeDistance.getLast();

                    if (lastDistanceProfileData != null && lastDistanceProfileData.length == 2) {
                        mDistanceOffset = lastDistanceProfileData[1].floatValue();
                    }
                }

                if (mCheckIn.containsProperty("pauses")) {
                    final List restoredPauses = mCheckIn.getPropertyAsList("pauses");
                    if (restoredPauses != null) {
                        // Only numeric entries are restored; anything else is skipped silently.
                        for (Object pause : restoredPauses) {
                            if (pause instanceof Number) mPauses.add(((Number) pause).longValue());
                        }
                    }
                }

                if (mCheckIn.containsProperty("maxCadence")) {
                    mMaxCadence = mCheckIn.getPropertyAsDouble("maxCadence");
                }

                if (mCheckIn.containsProperty("averageCadence")) {
                    mAverageCadence = mCheckIn.getPropertyAsDouble("averageCadence");
                }

                if (mCheckIn.containsProperty("maxSpeed")) {
                    mMaxSpeed = mCheckIn.getPropertyAsDouble("maxSpeed");
                }

                if (mCheckIn.containsProperty("averageSpeed")) {
                    mAverageSpeed = mCheckIn.getPropertyAsDouble("averageSpeed");
                }

                // The stored steps and elevation gain become the offsets that new session totals
                // are added to; a missing value counts as zero.
                final Integer stepsOffset = mCheckIn.getSteps();
                mStepsOffset = stepsOffset != null?stepsOffset.intValue():0;

                final Float elevationGainOffset = mCheckIn.getPropertyAsFloat("elevationGain");
                mElevationGainOffset = elevationGainOffset != null?elevationGainOffset.floatValue():0;
            } catch (Throwable thr) {
                // A failure keeps whatever was restored up to that point, and the check-in is
                // still written, synced and broadcast below.
                Log.e(LOG_TAG, "Restore state failed!", thr);
            }

            // write to file and sync

            Uri writtenUri = CheckInsSyncService.writeCheckInToFile(mCheckIn);

            // The first write is sent with an INSERT action, while later updates and finalization
            // send UPDATE. If writing fails, nothing is sent to the service.
            if (writtenUri != null) {
                Intent syncIntent = new Intent(mApplicationContext, CheckInsSyncService.class);
                syncIntent.putExtra("ACTION TYPE", "INSERT");
                syncIntent.putExtra("CHECK INS FILE URI KEY", writtenUri);
                mApplicationContext.startService(syncIntent);
            }

            // broadcast

            broadcastCheckInChange();
        }
    }

    /**
     * Broadcasts a copy of the check-in whose secondary values lack the ids and every profile
     * list, serialized with the shared Smile mapper. It is sent with a receiver permission named
     * like the action, so only apps holding that permission receive it. Any failure, including a
     * null mCheckIn, is logged and swallowed.
     */
    private void broadcastCheckInChange() {
        try {
            ObjectMapper smileObjectMapper = ObjectMapperProvider.getSharedSmileInstance();

            // Copied so the removals below leave the live check-in's values intact.
            Map<String, Object> secondaryValues = new HashMap<>(mCheckIn.getSecondaryValues());

            secondaryValues.remove("id");
            secondaryValues.remove("client_id");
            secondaryValues.remove("user_id");
            secondaryValues.remove("path");
            secondaryValues.remove("distance_profile");
            secondaryValues.remove("calorie_profile");
            secondaryValues.remove("heartrate_profile");
            secondaryValues.remove("pace_profile");
            secondaryValues.remove("cadence_profile");
            secondaryValues.remove("speed_profile");
            secondaryValues.remove("steps_profile");

            byte[] checkIMBytes = smileObjectMapper.writeValueAsBytes(new CheckIn(mCheckIn.getPrimaryValues(), secondaryValues));
            Intent broadcastIntent = new Intent("com.tellalio.android.argus.intents.ACTIVITY_TRACKER_STATE_CHANGED");
            broadcastIntent.putExtra("com.tellalio.android.argus.intents:ACTIVITY_TRACKER_CHECK_IN", checkIMBytes);
            mApplicationContext.sendBroadcast(broadcastIntent, "com.tellalio.android.argus.intents.ACTIVITY_TRACKER_STATE_CHANGED");
        } catch (Throwable thr) {
            Log.e(LOG_TAG, "Could not broadcast check in!", thr);
        }
    }

    public synchronized @Nullable CheckIn getCheckIn() {
        return mCheckIn;
    }

    /**
     * Writes the check-in to a file and asks CheckInsSyncService to UPDATE from it. Nothing
     * happens when the argument is null or the write returns no URI.
     */
    private synchronized void syncCheckIn(@Nullable CheckIn checkIn) {
        if (checkIn != null) {
            Uri writtenUri = CheckInsSyncService.writeCheckInToFile(mCheckIn);

            if (writtenUri != null) {
                Intent syncIntent = new Intent(mApplicationContext, CheckInsSyncService.class);
                syncIntent.putExtra("ACTION TYPE", "UPDATE");
                syncIntent.putExtra("CHECK INS FILE URI KEY", writtenUri);
                mApplicationContext.startService(syncIntent);
            }
        }
    }

    public synchronized void onNewMotionProcessorData(double totalStepsCount, float cumulativeElevationGain, @Nullable MotionProcessorStepCounterDetail[] motionProcessorStepCounterDetails, @Nullable MotionProcessorLocation[] motionProcessorLocations) {
        // Only live check-ins are updated; after finalization sets live to false, every later call
        // does nothing.
        if (mCheckIn != null && mCheckIn.getLive() != null && mCheckIn.getLive()) {
            long nowInMilliSeconds = System.currentTimeMillis();

            mCheckIn.setTimestamp(nowInMilliSeconds + 3);

            mCheckIn.setEnd(nowInMilliSeconds);
            mCheckIn.setVersion(++mCheckInVersion);

            // Duration is wall-clock seconds since the start with pauses included; the active
            // duration below excludes them.
            mCheckIn.setDuration((nowInMilliSeconds-mCheckIn.getStart())/1000.0);

            // Example: start at 0, now at 100000 and pauses [20000, 30000, 60000]. The count is
            // odd, so the open pause is left out of the loop and now becomes 60000. Subtracting
            // the closed 10000 ms pause leaves 50000 ms, which is stored as 50.0 s.
            int numLoopPauses = mPauses.size();

            // while paused, the end time is the start of the current pause
            if (numLoopPauses % 2 == 1) {
                --numLoopPauses;

                nowInMilliSeconds = mCheckIn.getStart() + mPauses.getLast();
            }

            long activeDurationInMilliseconds = nowInMilliSeconds - mCheckIn.getStart();

            for (int i = 0; i < numLoopPauses; i+=2) {
                final long pauseInMillis = mPauses.get(i+1)-mPauses.get(i);

                activeDurationInMilliseconds -= pauseInMillis;
            }

            activeDurationInMilliseconds = Math.max(activeDurationInMilliseconds, 0);

            mCheckIn.setActiveDuration(activeDurationInMilliseconds/1000.0);

            if (mIncludeStepCounter) {
                // Session steps plus the restored offset, rounded; e.g. an offset of 1000 and
                // 250.6 new steps give 1251.
                mCheckIn.setSteps((int) Math.round(mStepsOffset + totalStepsCount));
            }

            if (motionProcessorStepCounterDetails != null) {
                handleStepCounterDetails(motionProcessorStepCounterDetails);
            }

            if (mIncludeGPS) {
                if (motionProcessorLocations != null && motionProcessorLocations.length > 0) {
                    handleLocations(motionProcessorLocations);
                }

                // Elevation gain is written only once the path holds at least two points.
                if (mProfilePath.size() > 1) {
                    mCheckIn.setProperty("elevationGain", mElevationGainOffset + cumulativeElevationGain);
                }
            }

            // A missing or non-positive calorie result clears the value rather than leaving an
            // older one in place.
            if (mCaloriesStatisticsCalculator != null) {
                Float calories = mCaloriesStatisticsCalculator.computeCalories(mUserProfile, mCheckIn);

                if (calories != null && calories > 0) {
                    mCheckIn.setCalories(calories);
                } else {
                    mCheckIn.setCalories(null);
                }
            }

            // sync every SYNC_THRESHOLD_IN_MILLISECONDS ms
            if ((nowInMilliSeconds-mLastSyncTimestamp) > SYNC_THRESHOLD_IN_MILLISECONDS) {
                // While paused, nowInMilliSeconds is pinned to the pause start. Once the sync and
                // broadcast timestamps reach that value, both steps stay idle until the activity
                // resumes.
                mLastSyncTimestamp = nowInMilliSeconds;

                syncCheckIn(mCheckIn);

                // The restore file is rewritten only when one is already recorded. The old file is
                // deleted, the check-in is written to a new file, and the new URI is stored under
                // the same key.
                String oldFileUri = mRestoreSharedPreferences.getString("CheckInFileUri", null);

                if (oldFileUri != null) {
                    try {
                        File oldFile = new File(Uri.parse(oldFileUri).getPath());
                        // A failed delete is ignored and the rewrite goes on.
                        oldFile.delete();
                    } catch (Throwable thr) {
                        // ignore
                    }

                    Uri newFileUri = CheckInsSyncService.writeCheckInToFile(mCheckIn);

                    SharedPreferences.Editor editor = mRestoreSharedPreferences.edit();

                    if (newFileUri != null) {
                        editor.putString("CheckInFileUri", newFileUri.toString());
                    }

                    editor.apply();
                }
            }

            // broadcast every BROADCAST_THRESHOLD_IN_MILLISECONDS ms
            if ((nowInMilliSeconds-mLastBroadcastTimestamp) > BROADCAST_THRESHOLD_IN_MILLISECONDS) {
                // Broadcasts reuse the same now, so they follow the pause pinning described above.
                mLastBroadcastTimestamp = nowInMilliSeconds;

                broadcastCheckInChange();
            }
        }
    }

    /**
     * Appends a sample but collapses runs of equal values to their first and last point. If the
     * last two entries and the new one share the value at index 1, the last entry is dropped
     * first. Example: [(1,5),(2,5)] plus (3,5) becomes [(1,5),(3,5)]. With fewer than two entries
     * the sample is simply appended.
     */
    private void addTimestampValueNodeToLinkedList(@NonNull LinkedList<Number[]> inputOutputPoints, @NonNull Number[] newValue) {
        if (inputOutputPoints.size() > 1) {
            ListIterator<Number[]> iterator = inputOutputPoints.listIterator(inputOutputPoints.size());

            final Number[] lastValue = iterator.previous();
            final Number[] secondToLastValue = iterator.previous();

            // remove last value if here are three consecutive entries with same value
            if (secondToLastValue[1].doubleValue() == lastValue[1].doubleValue() && lastValue[1].doubleValue() == newValue[1].doubleValue()) {
                inputOutputPoints.removeLast();
            }

            inputOutputPoints.add(newValue);
        } else {
            inputOutputPoints.add(newValue);
        }
    }

    private void handleStepCounterDetails(@NonNull MotionProcessorStepCounterDetail[] motionProcessorStepCounterDetails) {
        for (int i=0;i<motionProcessorStepCounterDetails.length;i++) {
            // distance profile

            Number[] array = MotionProcessorStepCounterDetail.toCumulativeDistanceArray(mStartTime, motionProcessorStepCounterDetails[i], mDistanceOffset);

            addTimestampValueNodeToLinkedList(mProfileCumulativeDistance, array);

            // speed profile

            array = MotionProcessorStepCounterDetail.toSpeedArray(mStartTime, motionProcessorStepCounterDetails[i]);

            addTimestampValueNodeToLinkedList(mProfileSpeed, array);

            // The max speed only ever grows within a check-in.
            if (motionProcessorStepCounterDetails[i].getSpeed() > mMaxSpeed) mMaxSpeed = motionProcessorStepCounterDetails[i].getSpeed();

            if (mIncludeStepCounter) {
                array = MotionProcessorStepCounterDetail.toStepsPerMinuteArray(mStartTime, motionProcessorStepCounterDetails[i]);

                // The running mean weights the old average by the list size before the insertion
                // and divides by the size after it. Only samples with a positive rate update the
                // mean and the maximum.
                int numPreviousAverageCadenceElements = mProfileStepsPerMinute.size();

                addTimestampValueNodeToLinkedList(mProfileStepsPerMinute, array);

                int numAverageCadenceElements = mProfileStepsPerMinute.size();

                if (motionProcessorStepCounterDetails[i].getStepsPerMinute() > 0 && numAverageCadenceElements > 0) {
                    mAverageCadence = (mAverageCadence*numPreviousAverageCadenceElements + motionProcessorStepCounterDetails[i].getStepsPerMinute()) / numAverageCadenceElements;

                    if (motionProcessorStepCounterDetails[i].getStepsPerMinute() > mMaxCadence) mMaxCadence = motionProcessorStepCounterDetails[i].getStepsPerMinute();
                }
            }
        }

        if (mIncludeStepCounter) {
            mCheckIn.setProperty("cadence_profile", new LinkedList(mProfileStepsPerMinute));
            mCheckIn.setProperty("maxCadence", mMaxCadence);
            // The average is capped by the maximum before it is written.
            mCheckIn.setProperty("averageCadence", Math.min(mAverageCadence, mMaxCadence));

            if (motionProcessorStepCounterDetails.length > 0) {
                // The current values come from the last detail of this batch.
                mCheckIn.setProperty("currentCadence", (double) motionProcessorStepCounterDetails[motionProcessorStepCounterDetails.length - 1].getStepsPerMinute());
            }
        }

        mCheckIn.setProperty("speed_profile", new LinkedList(mProfileSpeed));
        mCheckIn.setProperty("distance_profile", new LinkedList(mProfileCumulativeDistance));

        if (motionProcessorStepCounterDetails.length > 0) {
            mCheckIn.setProperty("currentSpeed", (double) motionProcessorStepCounterDetails[motionProcessorStepCounterDetails.length - 1].getSpeed());
            mCheckIn.setProperty("distance", (double) motionProcessorStepCounterDetails[motionProcessorStepCounterDetails.length - 1].getCumulativeDistance());
        }

        // Average speed is distance over active seconds; e.g. 1200 over 600 s gives 2.0. It is
        // recomputed only when both are positive; otherwise averageSpeed and maxSpeed keep their
        // stored values.
        final double distance = mCheckIn.getDistance() != null?mCheckIn.getDistance():0.0;
        final double activeDurationInSeconds = mCheckIn.getActiveDuration() != null?mCheckIn.getActiveDuration():0.0;

        if (distance > 0.0 && activeDurationInSeconds > 0.0) {
            mAverageSpeed = (float)(distance/activeDurationInSeconds);

            // average speed is capped by the max speed
            mCheckIn.setProperty("averageSpeed", Math.min(mAverageSpeed, mMaxSpeed));
            mCheckIn.setProperty("maxSpeed", mMaxSpeed);
        }
    }

    /**
     * Every location is appended as it comes, with no deduplication. The path property is replaced
     * by a copy, or removed together with its fragment key when the path is empty.
     */
    private void handleLocations(@NonNull MotionProcessorLocation[] motionProcessorLocations) {
        for (int i=0;i<motionProcessorLocations.length;i++) {
            mProfilePath.add(MotionProcessorLocation.toArray(mStartTime, motionProcessorLocations[i]));
        }

        if (mProfilePath.size() > 0) {
            // store a copy of the path
            mCheckIn.setProperty("path", new LinkedList(mProfilePath));
        } else {
            mCheckIn.removeProperty("path");
            mCheckIn.removeProperty(APIObjectUtils.createFragmentForProperty("path"));
        }
    }

    /**
     * An odd number of pause marks means a pause start has no matching resume yet.
     */
    public synchronized boolean isPaused() {
        return mPauses.size() % 2 == 1;
    }

    /**
     * When not already paused, appends the end offset as a pause start. Since the end is set by
     * the last motion update, the pause begins at that update rather than at this call. Returns
     * false when already paused or when no check-in is set.
     */
    public synchronized boolean pause() {
        boolean pausing = false;

        if (mCheckIn != null && mPauses.size() % 2 == 0) {
            final Long time = timeRelativeToTime(mCheckIn.getStart(), mCheckIn.getEnd());
            if (time != null) mPauses.add(time);

            mCheckIn.setProperty("pauses", new LinkedList(mPauses));

            pausing = true;
        }

        return pausing;
    }

    /**
     * Appends the resume mark the same way. Returns false when not paused or when no check-in is
     * set.
     */
    public synchronized boolean resume() {
        boolean resuming = false;

        if (mCheckIn != null && mPauses.size() % 2 == 1) {
            final Long time = timeRelativeToTime(mCheckIn.getStart(), mCheckIn.getEnd());
            if (time != null) mPauses.add(time);

            mCheckIn.setProperty("pauses", new LinkedList(mPauses));

            resuming = true;
        }

        return resuming;
    }

    public synchronized boolean isIncludingGPSLocations() {
        return mIncludeGPS;
    }

    public synchronized boolean isIncludingStepCounterData() {
        return mIncludeStepCounter;
    }

    /**
     * Resets all accumulators even when no check-in is set. For a set one, it drops the
     * current-value properties, raises the version, marks it not live and closes an open pause at
     * the end offset. Sync and broadcast both read mCheckIn, so it is cleared only after them.
     * mPauses is cleared last because its contents have just been copied into the check-in.
     */
    public synchronized void finalizeCheckInIfNeeded() {
        mProfileCumulativeDistance.clear();
        mProfilePath.clear();
        mProfileSpeed.clear();
        mProfileStepsPerMinute.clear();

        mLastBroadcastTimestamp = 0;

        mDistanceOffset = 0.0f;
        mStepsOffset = 0;
        mElevationGainOffset = 0.0f;
        mMaxCadence = 0.0;
        mAverageCadence = 0.0;
        mMaxSpeed = 0.0;
        mAverageSpeed = 0.0;

        if (mCheckIn != null) {
            Log.d(LOG_TAG, "Finalizing checking with remote id \"" + mCheckIn.getRemoteId() + "\"");

            mCheckIn.removeProperty("currentSpeed");
            mCheckIn.removeProperty("currentCadence");

            mCheckIn.setVersion(++mCheckInVersion);
            mCheckIn.setLive(false);

            if (mPauses.size() % 2 == 1) {
                // saved state is pause state => finish pause by setting end
                final Long time = timeRelativeToTime(mCheckIn.getStart(), mCheckIn.getEnd());

                if (time != null) {
                    mPauses.add(time);
                } else {
                    // invalid pause => remove it
                    mPauses.removeLast();
                }
            }

            if (mPauses.size() > 0) {
                // With no pause marks left, the pauses property is removed instead of being stored
                // empty.
                mCheckIn.setProperty("pauses", new LinkedList(mPauses));
            } else {
                mCheckIn.removeProperty("pauses");
            }

            syncCheckIn(mCheckIn);

            broadcastCheckInChange();

            mCheckIn = null;
        }

        mPauses.clear();
    }
}
