/*
 * Runs a background service that turns a cumulative raw step count into per-day and per-12-minute
 * step totals, kept in private shared preferences, and reports them. A StepCounterInterface picked
 * at creation pushes raw counts through a listener into mCurrentStepsCount. Every two seconds
 * updateTask diffs that count against the last stored reading, adds the delta to the day and
 * bucket counters, closes finished buckets into StepSpanData records, and broadcasts steps,
 * distance and calories. Day and bucket boundaries call syncCheckIn, which hands totals to the
 * bound check-ins sync service on a single-thread executor and may overwrite the stored day count
 * with the returned value. A repeating RTC_WAKEUP alarm wakes the device, holds a partial wake
 * lock and forces a read until the next count arrives or a timeout fires.
 */
package com.tellalio.android.argus.tracking.steps;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncServiceBinder;
import com.tellalio.android.argus.check_ins.sync.ICheckInsSyncService;
import com.tellalio.android.argus.settings.SharedPreferencesHelper;
import com.tellalio.android.argus.tracking.steps.interfaces.EmptyStepCounter;
import com.tellalio.android.argus.tracking.steps.interfaces.StepCounterAndroid;
import com.tellalio.android.argus.tracking.steps.interfaces.StepCounterGoogleFit;
import com.tellalio.android.argus.tracking.steps.interfaces.StepCounterInterface;
import com.tellalio.android.argus.tracking.steps.interfaces.StepCounterSmotion;
import com.tellalio.android.argus.utils.CheckInCaloriesStatisticsCalculator;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.tellalio.android.argus.utils.StepsStatisticsCalculator;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.utils.datetime.DateUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

public class StepCounterService extends Service {
	/**
	 * Action handled by stepOptionsReceiver; toggleStepCounting reads the STEP_COUNTING_ENABLED
	 * extra from it.
	 */
	public static final String BROADCAST_STEP_COUNTING_CHANGED = "com.tellalio.android.argus.service_step_counting_toggled";
	/**
	 * Extra key read by toggleStepCounting; when the extra is absent, the stored setting from
	 * SharedPreferencesHelper is used instead.
	 */
	private static final String STEP_COUNTING_ENABLED = "stepCountingEnabled";

	/**
	 * Permission passed to sendBroadcast and registerReceiver, so only holders can receive the
	 * statistics or send the settings and alarm broadcasts.
	 */
	public static final String BROADCAST_STEPS_COUNT_PERMISSION = "com.tellalio.android.argus.intents.STEPS_COUNT_CHANGED";

	/**
	 * Action of the repeating alarm broadcast; mAlarmBroadcastReceiver answers it with
	 * onServiceUpdate.
	 */
	private static final String BROADCAST_STEPS_COUNT_ALARM_ACTION = "com.tellalio.android.argus:StepCounterAlarmBroadcastAction";
	
	/**
	 * Name of the private preferences file that holds the day and bucket counters, the raw-count
	 * baselines and the span profile.
	 */
	public static final String SHARED_PREF_NAME = "StepCounterService";

	/**
	 * Length in milliseconds of one measurement bucket and of the alarm period: 720000 ms is 12
	 * minutes. handleMinuteChange divides wall time by it, so bucket boundaries fall on multiples
	 * of 12 minutes since the epoch.
	 */
	public static final long STEPS_NODE_INTERVAL = 720000L;

	/**
	* The broadcast sent by the step counter with steps count statistics.
	*/
	public static final String BROADCAST_STEPS_COUNT_ACTION = "com.tellalio.android.argus.intents.STEPS_COUNT_CHANGED";

	public static final String BROADCAST_STEP_NOTIFICATION_VISIBILITY_CHANGED = "com.tellalio.android.argus.service_step_notification_visibility_changed";

	public static final String BROADCAST_STEP_METHOD_CHANGED_ACTION = "com.tellalio.android.argus.service_step_counting_method_changed";

	/**
	 * Start-command extras: the first wipes stored counters in onStartCommand, the second re-bases
	 * the raw-count offsets through onBootCompleted.
	 */
	public static final String EXTRA_CLEAR_STEP_COUNTER_DATA = "AbstractStepCounterService:CLEAR_STEP_COUNTER_DATA";
	public static final String EXTRA_IS_LAUNCHED_AFTER_BOOT = "AbstractStepCounterService:IS_LAUNCHED_AFTER_BOOT";

	/**
	 * Extra keys of the broadcast built in sendStepsBroadcast; the two calories keys are only
	 * present when basal calories could be computed.
	 */
	public static final String EXTRA_KEY_STEPS_COUNT = "com.tellalio.android.argus.intents:steps_count";
	public static final String EXTRA_KEY_DAY = "com.tellalio.android.argus.intents:day";
	public static final String EXTRA_KEY_TIMESTAMP = "com.tellalio.android.argus.intents:timestamp";
	public static final String EXTRA_KEY_ACTIVE_DURATION = "com.tellalio.android.argus.intents:active_duration";
	public static final String EXTRA_KEY_CALORIES = "com.tellalio.android.argus.intents:calories";
	public static final String EXTRA_KEY_WALK_CALORIES = "com.tellalio.android.argus.intents:walk_calories";
	public static final String EXTRA_KEY_DISTANCE = "com.tellalio.android.argus.intents:distance";

	/**
	 * Set in onCreate and cleared in onDestroy, so it is non-null only while a service object is
	 * alive.
	 */
	public static StepCounterService instance = null;

	private static final int STEP_COUNTER_SERVICE_ID = 231255;
	private ArgusNotificationManager notificationManager;
	/**
	 * Cap on the stored daily count: addDeltaToDaysStepCount clamps to it, and handleMinuteChange
	 * stores no span for a bucket at or above it.
	 */
	private static final int STEPS_COUNT_LIMIT_PER_DAY = 300000/*steps*/;

	public static final String STEP_COUNT_METHOD_GOOGLE_FIT = "googleFit";
	public static final String STEP_NOTIFICATION_VISIBLE = "notificationVisible";

	/**
	 * Keys for the current day: running count, day number, last raw count seen, the set of
	 * JSON-encoded spans, and the wall-clock start of the day.
	 */
	public static final String STEPS_TODAY_COUNT_KEY = "STEPS_TODAY_COUNT_KEY";
	private static final String STEPS_TODAY_STAMP_KEY = "STEPS_TODAY_STAMP_KEY";
	private static final String STEPS_TODAY_LAST_MEASUREMENT_OFFSET_KEY = "STEPS_TODAY_LAST_MEASUREMENT_OFFSET_KEY";
	private static final String STEPS_TODAY_STEPS_PROFILE_KEY = "STEPS_TODAY_STEPS_PROFILE_KEY";
	private static final String STEPS_TODAY_START_TIMESTAMP_KEY = "STEPS_TODAY_START_TIMESTAMP_KEY";

	/**
	 * Same layout for the current 12-minute bucket; its stamp is wall time divided by
	 * STEPS_NODE_INTERVAL rather than a day number.
	 */
	private static final String STEPS_MINUTE_COUNT_KEY = "STEPS_MINUTE_COUNT_KEY";
	private static final String STEPS_MINUTE_STAMP_KEY = "STEPS_MINUTE_STAMP_KEY";
	private static final String STEPS_MINUTE_LAST_MEASUREMENT_OFFSET_KEY = "STEPS_MINUTE_LAST_MEASUREMENT_OFFSET_KEY";
	private static final String STEPS_MINUTE_START_TIMESTAMP_KEY = "STEPS_MINUTE_START_TIMESTAMP_KEY";

	/**
	 * Active step source; replaced by setupStepCounterInterface and set to null by
	 * stopCurrentCounter until a new one is set up.
	 */
	private StepCounterInterface mStepCounterInterface;

	public static final float DEFAULT_STEPS_GOAL = 10000;

	/**
	 * Refreshed from settings on each onStartCommand and by toggleStepCounting; it gates starting
	 * the source and showing the ongoing notification.
	 */
	private AtomicBoolean stepCountingEnabled = new AtomicBoolean(true);

	/**
	 * Day number on which the limit dialog was last shown, so the dialog appears at most once per
	 * day while this service object lives.
	 */
	private Long mStepCounterIssueLimitTimestampInDays;

	/**
	 * In-memory cache of today's spans keyed by end timestamp, loaded lazily by getStepsData and
	 * kept in line with the stored set by addStepsData, swapStepsData and clearStepsData.
	 */
	private SortedMap<Long, StepSpanData> mStepSpanDataSortedMap;
	private ICheckInsSyncService mCheckInsSyncService;
	private ServiceConnection mCheckInSyncServiceConnection;
	/**
	 * Main loop on the handler's looper, rescheduled from finally every
	 * updateIntervalInMilliseconds. It does nothing until the listener has delivered a count; that
	 * flag is cleared again only by onServiceUpdate and the wake-lock timeout.
	 */
	private Runnable updateTask = new Runnable() {

		@Override
		public void run() {
			long savedEndTimeStamp = 0;
			try {
				if (hasAtLeastOneUpdateHappened()) {

					synchronized (SHARED_PREFERENCES_EDITOR_LOCK) {
						// Deltas are applied before the boundary checks, so steps taken late in a
						// closing bucket or day are counted into it before handleMinuteChange and
						// handleDayChange store and reset it.
						long currentStepCount = getCurrentStepCount();
						handleDaysDelta(currentStepCount);
                        handleMinutesDelta(currentStepCount);

						// Minute handling runs before day handling; on a new day handleDayChange
						// sets the bucket stamp to 0, so the next pass opens a fresh bucket
						// without syncing a completed one.
						handleMinuteChange();
						handleDayChange();

						savedEndTimeStamp = System.currentTimeMillis();
						// Skips the statistics and broadcast if less than a second has passed
						// since the last broadcast.
						if (shouldSaveStepsData(savedEndTimeStamp)) {
							mLastUpdateTimestamp = savedEndTimeStamp;
							SharedPreferences sharedPreferences = getSharedPreferences();
							int savedStepsCount = sharedPreferences.getInt(STEPS_TODAY_COUNT_KEY, 0);
							long savedStepsDay = sharedPreferences.getLong(STEPS_TODAY_STAMP_KEY, 0);
							long savedStartTimeStamp = sharedPreferences.getLong(STEPS_TODAY_START_TIMESTAMP_KEY, 0);

							float walkingCalories = 0;

							ICheckInsSyncService checkInsSyncService = mCheckInsSyncService;
							UserProfile userProfile = getUserProfile(checkInsSyncService);

							// Walking calories for a span are the calories at the span's
							// step-frequency MET minus the resting-MET calories for the same span,
							// floored at zero. basalCalories is the resting figure for a full
							// 86400000 ms day.
							SortedMap<Long, StepSpanData> stepStepsData = getStepsData(sharedPreferences);
							int sumAfterProfile = 0;
							long lastTimestamp = savedStartTimeStamp;
							// Resting MET for a step frequency of zero; it is the baseline that
							// incrementWalkingCalories subtracts from.
							float met = StepsStatisticsCalculator.computeMetFromStepsFrequency(0, userProfile);
							Float basalCalories = CheckInCaloriesStatisticsCalculator.computeCaloriesFromSpan(userProfile, met, 0, 86400000L);

							if (stepStepsData != null && !stepStepsData.isEmpty()) {
								for (Map.Entry<Long, StepSpanData> entry : stepStepsData.entrySet()) {
									int steps = entry.getValue().getStepsCountInSpan();
									sumAfterProfile += steps;

									// Spans with no steps add no walking calories.
									if (steps >= 1) {
										float stepFrequency = StepsStatisticsCalculator.computeStepsFrequency(steps, entry.getValue().getTimestampOfStart(), entry.getValue().getTimestampOfEnd());
										Float cals = CheckInCaloriesStatisticsCalculator.computeCaloriesFromSpan(userProfile, met,
												                                                                     entry.getValue().getTimestampOfStart(),	entry.getValue().getTimestampOfEnd());
										if (cals != null) {
											walkingCalories = incrementWalkingCalories(
												entry.getValue().getTimestampOfEnd(),
												walkingCalories, userProfile,
												entry.getValue().getTimestampOfStart(),
												stepFrequency, cals);
										}
									}
								}

								// Moves lastTimestamp to the end of the newest span, so the
								// remainder below covers only time after it.
								lastTimestamp = stepStepsData.get(stepStepsData.lastKey()).getTimestampOfEnd();
							}

							// Steps counted today but not yet in a closed span, i.e. the open
							// bucket, are treated as one span from lastTimestamp to now. Example:
							// saved 5000 and spans summing to 4200 leave 800 steps over that
							// interval.
							if (sumAfterProfile < savedStepsCount) {
								int steps = savedStepsCount - sumAfterProfile;
								if (steps > 0) {
									float stepFrequency = StepsStatisticsCalculator.computeStepsFrequency(steps, lastTimestamp, savedEndTimeStamp);

									Float cals = CheckInCaloriesStatisticsCalculator.computeCaloriesFromSpan(userProfile, met, lastTimestamp, savedEndTimeStamp);
									if (cals != null) {
																	walkingCalories = incrementWalkingCalories(savedEndTimeStamp, walkingCalories, userProfile,	lastTimestamp, stepFrequency, cals);
									}
								}
							}

							sendStepsBroadcast(savedEndTimeStamp, savedStepsCount,	savedStepsDay, savedStartTimeStamp,
															walkingCalories, basalCalories, userProfile);

							updateNotification();
						}
					}

					// A count arrived, so the alarm wake-up has done its job: cancel the timeout,
					// log the latency and release the wake lock.
					synchronized (mAlarmLock) {
						handler.removeCallbacks(mWakeLockTimeoutRunnable);
						if (mAlarmNanoTimeStart >= 0) {
							Log.i(LOG_TAG, "Step counter update happened after " + (System.nanoTime() - mAlarmNanoTimeStart) + " ns after wake up via alarm manager!");
							mAlarmNanoTimeStart = -1;
						}
						wakeLockRelease();
					}
				}
			} catch (Throwable t) {
				Log.e(LOG_TAG, "Could not update step counter data!", t);
			} finally {
				// Rescheduling in finally keeps the loop alive after exceptions; only
				// stopIfPossible removes it, through removeCallbacksAndMessages.
				handler.postDelayed(this, updateIntervalInMilliseconds);
			}
		}
	};

	/**
	 * Adds the extra calories of a span walked at stepFrequency over resting: calories at the
	 * walking MET minus cals, which is the resting figure for the same span. The difference is
	 * clamped at zero, so a lower estimate never subtracts. A null walking estimate leaves the sum
	 * unchanged.
	 */
	private float incrementWalkingCalories(long savedEndTimeStamp,	float walkingCalories, UserProfile userProfile, long lastTimestamp, float stepFrequency, Float cals) {
		float met;
		met = StepsStatisticsCalculator.computeMetFromStepsFrequency(stepFrequency, userProfile);
		Float calories = CheckInCaloriesStatisticsCalculator.computeCaloriesFromSpan(userProfile, met, lastTimestamp, savedEndTimeStamp);
		if (calories != null) {
			float walkingCal = Float.valueOf(calories.floatValue() - cals.floatValue());
			walkingCal = Math.max(walkingCal, 0);
			walkingCalories += walkingCal;
		}
		return walkingCalories;
	}

	@Nullable
    private UserProfile getUserProfile(ICheckInsSyncService checkInsSyncService) {
        UserProfile userProfile = null;
        if (checkInsSyncService != null) {
            try {
                userProfile = checkInsSyncService.getUserProfile();
            } catch (RemoteException re) {
                Log.w(LOG_TAG, "Could not get user profile!", re);
            }
        }
        return userProfile;
    }

	/**
	 * Builds the steps broadcast. Active duration is seconds since the day started: for example, a
	 * start at 08:00 and an end at 08:30 give 1800.0. Distance is derived from the step count and
	 * that duration.
	 */
	private void sendStepsBroadcast(long savedEndTimeStamp, int savedStepsCount,
					long savedStepsDay, long savedStartTimeStamp, float walkingCalories,
					Float basalCalories,
					UserProfile userProfile) {
		Intent intent = new Intent(BROADCAST_STEPS_COUNT_ACTION);
		Bundle extras = new Bundle();
		extras.putInt(EXTRA_KEY_STEPS_COUNT, savedStepsCount);
		extras.putLong(EXTRA_KEY_DAY, savedStepsDay);
		extras.putLong(EXTRA_KEY_TIMESTAMP, savedEndTimeStamp);

		double activeDuration = (double) (savedEndTimeStamp - savedStartTimeStamp) / 1000.0;
		extras.putDouble(EXTRA_KEY_ACTIVE_DURATION, activeDuration);
		// Calories extras are left out when the basal figure is null, so receivers must allow them
		// to be missing.
		if (basalCalories != null) {
			extras.putFloat(EXTRA_KEY_CALORIES, basalCalories + walkingCalories);
			extras.putFloat(EXTRA_KEY_WALK_CALORIES, walkingCalories);
		}

		// Send a steps ping at most every five minutes.
		if (Math.abs(savedEndTimeStamp - mLastPingTimestamp) >= 300000L) {
			try {
				// mLastPingTimestamp only advances when sendStepsPing actually sends, so without a
				// session the ping is attempted again on every broadcast.
				sendStepsPing(savedEndTimeStamp, savedStepsCount, savedStepsDay);
			} catch (RemoteException re) {
				Log.w(LOG_TAG, "Problem while sending steps ping!", re);
			}
		}


		float distance = StepsStatisticsCalculator.computeDistance(userProfile, savedStepsCount, activeDuration);
		extras.putFloat(EXTRA_KEY_DISTANCE, distance);

		intent.putExtras(extras);
		// Only receivers holding BROADCAST_STEPS_COUNT_PERMISSION get the statistics.
		sendBroadcast(intent, BROADCAST_STEPS_COUNT_PERMISSION);
	}

	/**
	 * Refreshes the ongoing notification only while counting is on and the user setting allows it.
	 */
	private void updateNotification() {
		boolean isNotificationVisible = SharedPreferencesHelper.isStepCountingNotificationEnabled();
		if (stepCountingEnabled.get() &&	isNotificationVisible) {
			notificationManager.showActiveStepsNotification(getMethodName());
		}
	}

	/**
	 * Because of abs, a backward clock jump of a second or more also counts as due.
	 */
	private boolean shouldSaveStepsData(long savedEndTimeStamp) {
		return Math.abs(savedEndTimeStamp - mLastUpdateTimestamp) >= 1000;
	}

	/**
	 * Adds the raw delta since the stored bucket baseline to the bucket count. A negative delta,
	 * as after the source restarts from a lower value, counts as zero, while the new raw value
	 * still becomes the baseline. Example: with 1200 stored, a count of 1250 adds 50; a later
	 * count of 30 adds 0 and stores 30.
	 */
	private void handleMinutesDelta(long currentStepCount) {
		int delta = countMinutesStepsDeltaFromLastMeasurement(currentStepCount);

		// Check underflow
		delta = Math.max(delta,	0);

		// Store last measurement
		updateMinutesStepsLastMeasurement(currentStepCount);

		// Update minute steps
		addDeltaToMinutesStepCount(delta);
	}

	/**
	 * Same as handleMinutesDelta for the day counter, which also enforces the daily cap.
	 */
	private void handleDaysDelta(long currentStepCount) {
		int delta = countDaysStepsDeltaFromLastMeasurement(currentStepCount);

		// Check underflow
		delta = Math.max(delta,	0);

		// Store last measurement
		updateDaysStepsLastMeasurement(currentStepCount);

		// Update daily steps
		addDeltaToDaysStepCount(delta);
	}

	/**
	 * Wall time of the last ping actually sent; the initial 0 makes the first eligible broadcast
	 * ping.
	 */
	private long mLastPingTimestamp = 0;

	/**
	 * Pings only when the sync service is bound and has a session. The zone offset at that instant
	 * is converted from milliseconds to hours, e.g. 7200000 ms gives 2.0.
	 */
	private void sendStepsPing(long savedEndTimeStamp, int savedStepsCount,	long savedStepsDay) throws RemoteException {
		if (mCheckInsSyncService != null && mCheckInsSyncService.getSession() != null) {
			Calendar calendar = GregorianCalendar.getInstance(Locale.getDefault());
			calendar.setTimeInMillis(savedEndTimeStamp);
			long offset = calendar.getTimeZone().getOffset(savedEndTimeStamp);
			double offsetAsHours = offset / 3.6E06;
			mCheckInsSyncService.sendStepsPing(savedStepsCount, savedStepsDay, savedEndTimeStamp, offsetAsHours);
			Log.d(LOG_TAG, "Sending ping: saved steps count" + savedStepsCount + " savedStepsDay " + savedStepsDay + " savedEndTimeStamp: " + savedEndTimeStamp);
			mLastPingTimestamp = savedEndTimeStamp;
		}
	}

	/**
	 * A single worker thread, so check-in sync tasks run one after another in submission order; it
	 * is static and shared by every instance.
	 */
	protected static final ExecutorService SEQUENCED_EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "StepCounter sequenced executor");
		}
	});

	/**
	 * Bound to the looper of the thread that constructs the service; updateTask, the wake-lock
	 * timeout and the alarm receiver all run there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Guards the wake lock, mAtLeastOneUpdateHappened and mAlarmNanoTimeStart between the handler
	 * thread and the listener callback.
	 */
	private final Object mAlarmLock = new Object();
	private PowerManager.WakeLock mWakeLock;
	private long mLastUpdateTimestamp = 0;
	/**
	 * Set by setCurrentStepCount, cleared by an alarm wake-up and by its timeout; updateTask only
	 * does work while it is true.
	 */
	private volatile boolean mAtLeastOneUpdateHappened;
	/**
	 * System.nanoTime of the pending alarm wake-up, or -1 when none is pending; used only for
	 * latency logs.
	 */
	private volatile long mAlarmNanoTimeStart = -1;
	/**
	 * Fires wakeLockSpan() ms after an alarm wake-up if no count arrived. It releases the lock so
	 * the device can sleep again, and leaves the flag false so updateTask keeps skipping until a
	 * count comes in.
	 */
	private final Runnable mWakeLockTimeoutRunnable = new Runnable() {
		public void run() {
			synchronized (mAlarmLock) {
				mAtLeastOneUpdateHappened = false;
				if (mAlarmNanoTimeStart >= 0) {
					String message = "Step counter update timeout reached after alarm manager call! Timed out after " + (System.nanoTime() - mAlarmNanoTimeStart) + " ns.";
					Log.e(LOG_TAG, message, new RuntimeException(message));
				}
				mAlarmNanoTimeStart = -1;
				wakeLockRelease();
			}
		}
	};

	/**
	 * Registered in startIfPossible with the handler, so onServiceUpdate runs on the handler's
	 * looper.
	 */
	private BroadcastReceiver mAlarmBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (BROADCAST_STEPS_COUNT_ALARM_ACTION.equals(intent.getAction())) {
				onServiceUpdate();
			}
		}

	};
	/**
	 * Latest raw cumulative count from the step source; written by the listener and read by
	 * updateTask, setupStepCounterInterface and onBootCompleted.
	 */
	private volatile long mCurrentStepsCount; 

	/**
	 * Reacts to settings broadcasts: enabling or disabling counting, switching the step source,
	 * and showing or hiding the foreground notification.
	 */
	private BroadcastReceiver stepOptionsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getAction()) {
				case BROADCAST_STEP_COUNTING_CHANGED:
					toggleStepCounting(intent);
					break;
				case BROADCAST_STEP_METHOD_CHANGED_ACTION:
                    // The old source is stopped before the new one is built from the current raw
                    // count. The new one is started directly, so the alarm and update loop stay as
                    // they were.
                    stopCurrentCounter();
                    boolean useGoogleFit = intent.getBooleanExtra(STEP_COUNT_METHOD_GOOGLE_FIT, false);
                    setupStepCounterInterface(useGoogleFit);
                    
                    if (mStepCounterInterface != null) {
                    	mStepCounterInterface.start(mOnStepCounterInterfaceChangedListener);
                    }
					break;
				case BROADCAST_STEP_NOTIFICATION_VISIBILITY_CHANGED:
                    Log.d(LOG_TAG, "Received notificaiton data");
                    boolean showNotification = intent.getBooleanExtra(STEP_NOTIFICATION_VISIBLE, true);
                    changeNotificationVisibility(showNotification);
					break;
			}
		}
	};
	/**
	 * Time of the last syncCheckIn submission; onMinuteMeasurementsChanged waits 30 s after it.
	 */
	private long mLastCheckInSyncTimestamp;
	/**
	 * Serialises preference edits between updateTask, onStartCommand, onBootCompleted and the sync
	 * result callback.
	 */
	private final Object SHARED_PREFERENCES_EDITOR_LOCK = new Object();
    private static final String LOG_TAG = "StepCounterService";
    private static final String WAKE_LOCK_NAME = LOG_TAG;
    /**
     * Period of updateTask and its first delay, in milliseconds.
     */
    protected static final long updateIntervalInMilliseconds = 2000;

    /**
     * Alarm path: records the wake-up time, takes a partial wake lock, clears the update flag,
     * arms the timeout and asks the source for a fresh reading. The next listener count sets the
     * flag, so updateTask processes it and releases the lock; otherwise mWakeLockTimeoutRunnable
     * does. Any earlier timeout is removed first, so only one is pending.
     */
    private void onServiceUpdate() {
		synchronized (mAlarmLock) {
			mAlarmNanoTimeStart = System.nanoTime();
			wakeLockAcquire(); 
			mAtLeastOneUpdateHappened = false;
			handler.removeCallbacks(mWakeLockTimeoutRunnable);
			handler.postDelayed(mWakeLockTimeoutRunnable, wakeLockSpan());
		}

		if (mStepCounterInterface != null) {
			mStepCounterInterface.forceTrigger();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		instance = this;

		boolean useGoogleFit = SharedPreferencesHelper.getUseGoogleFit();
		setupStepCounterInterface(useGoogleFit);
		
		if(mStepCounterInterface != null) {
			mCheckInSyncServiceConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					// A local CheckInsSyncServiceBinder is used directly; any other binder is
					// wrapped with the AIDL stub's asInterface.
					if (service instanceof CheckInsSyncServiceBinder) {
						mCheckInsSyncService = (CheckInsSyncServiceBinder)service;
					} else {
						mCheckInsSyncService = ICheckInsSyncService.Stub.asInterface(service);
					}
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					// Rebinds only while the connection is still held, that is before onDestroy
					// clears it.
					mCheckInsSyncService = null;
					if (mCheckInSyncServiceConnection != null) {
						bindService(new Intent(StepCounterService.this, CheckInsSyncService.class), mCheckInSyncServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);
					}
				}
			};

			bindService(new Intent(StepCounterService.this, CheckInsSyncService.class), mCheckInSyncServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);

			// Each action is registered separately on the same receiver, and senders must hold the
			// permission.
			registerReceiver(stepOptionsReceiver, new IntentFilter(BROADCAST_STEP_COUNTING_CHANGED), BROADCAST_STEPS_COUNT_PERMISSION, null);
			registerReceiver(stepOptionsReceiver, new IntentFilter(BROADCAST_STEP_METHOD_CHANGED_ACTION), BROADCAST_STEPS_COUNT_PERMISSION, null);
			registerReceiver(stepOptionsReceiver, new IntentFilter(BROADCAST_STEP_NOTIFICATION_VISIBILITY_CHANGED), BROADCAST_STEPS_COUNT_PERMISSION, null);
		}
	}

	/**
	 * Stops any current source before replacing it; the Google Fit and Android-sensor sources are
	 * seeded with the latest raw count.
	 */
	private void setupStepCounterInterface(boolean useGoogleFit) {
		if (mStepCounterInterface != null) {
			mStepCounterInterface.stop();
		}

		mStepCounterInterface = useGoogleFit ? new StepCounterGoogleFit(StepCounterService.this, getCurrentStepCount()) : getDefaultStepCounter();
	}

	/**
	 * Fallback chain: Smotion if supported, else the Android sensor, else an empty counter, so it
	 * always returns an object.
	 */
	private StepCounterInterface getDefaultStepCounter() {
		return StepCounterSmotion.isSupported(this) ? new StepCounterSmotion(StepCounterService.this):
			StepCounterAndroid.isSupported(this) ? new StepCounterAndroid(StepCounterService.this, getCurrentStepCount()) :
			new EmptyStepCounter();
	}


	/**
	 * Timeout for an alarm wake-up: 0.2 s (200 ms) on the models matched by runsOnAxon, 8 s (8000
	 * ms) elsewhere.
	 */
	private int wakeLockSpan() {
		return (int)(1000 * (runsOnAxon() ? 0.2 : 8.0 ));
	}

	private boolean runsOnAxon() {
		// True only when the manufacturer check below holds and Build.MODEL is one of the two
		// listed values.
		return runsOnZte() && (Build.MODEL.equals("A1") || Build.MODEL.equals("A1P"));
	}

	/**
	 * Compares both Build.MANUFACTURER and Build.BRAND with one name, ignoring case; true only
	 * when both match, and if exactly one matches it logs and returns false.
	 */
	private boolean runsOnZte() {
		boolean rv = false;
		boolean manufacturerZte = TextUtils.stringCompareIgnoreCase("ZTE", Build.MANUFACTURER) == 0;
		boolean brandZte = TextUtils.stringCompareIgnoreCase("ZTE", Build.BRAND) == 0;

		if (brandZte != manufacturerZte) {
			// Manufacturer and brand disagree: log it and treat the device as not ZTE.
			String message = String.format("Inconsistent state of Build values detected when trying to verify whether the service is running on a ZTE device. Manufacturer: \"%s\", brand: \"%s\"", Build.MANUFACTURER, Build.BRAND);
			Log.e(LOG_TAG, message);
		} else {
			rv = manufacturerZte & brandZte;
		}
		return rv;
	}


	/**
	 * Day number for a timestamp in the given zone, as computed by DateUtils; handleDayChange
	 * compares these numbers to detect a new day.
	 */
	protected static long countTimeStampInDays(long timestamp, TimeZone timezone) {
		return DateUtils.countTimestampInDaysFromTimestampInMilliseconds(timestamp, timezone);
	}

	/**
	 * Called from the source listener; marks that fresh data exists so the next updateTask pass
	 * does its work.
	 */
	protected synchronized void setCurrentStepCount(long newStepCount){
		mCurrentStepsCount = newStepCount;
		synchronized (mAlarmLock) {
			mAtLeastOneUpdateHappened = true;
		}
	}
	
	protected synchronized long getCurrentStepCount() {
		return mCurrentStepsCount; 
	}

	protected boolean hasAtLeastOneUpdateHappened() { 
		synchronized (mAlarmLock) {
			return mAtLeastOneUpdateHappened;
		}
	}

	/**
	 * Starts the update loop and, when counting is enabled, the source, the alarm receiver and a
	 * repeating wake-up every STEPS_NODE_INTERVAL, starting one interval from now. Returns true
	 * when counting is disabled, leaving the service alive but idle, or when setup succeeded.
	 * Returns false when there is no source or setup threw, which makes onStartCommand stop the
	 * service.
	 */
	private boolean startIfPossible() {
		boolean rv = false;
		if (mStepCounterInterface != null) {
			handler.postDelayed(updateTask, updateIntervalInMilliseconds);
			if(!stepCountingEnabled.get()) {
				rv = true;
			} else {
				try {
					mStepCounterInterface.start(mOnStepCounterInterfaceChangedListener);

					IntentFilter intentFilter = new IntentFilter(BROADCAST_STEPS_COUNT_ALARM_ACTION);
					registerReceiver(mAlarmBroadcastReceiver, intentFilter, BROADCAST_STEPS_COUNT_PERMISSION, handler);

					AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

					PendingIntent pendingIntent = getAlarmIntent();

					// Cancelling first replaces any alarm left from an earlier start.
					alarmManager.cancel(pendingIntent);
					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + STEPS_NODE_INTERVAL, STEPS_NODE_INTERVAL, pendingIntent);
					rv = true;
				} catch (Throwable e) {
					rv = false;
					Log.e("StepCounterService", "Failed to start");
				}
			}
		}
		return rv;
	}

	/**
	 * Same action, request code 0 and flags every time, so start and stop resolve to the same
	 * PendingIntent.
	 */
	private PendingIntent getAlarmIntent() {
		Intent intent = new Intent(BROADCAST_STEPS_COUNT_ALARM_ACTION);
		return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}


	/**
	 * Asks for a final reading, stops the source, removes every pending handler callback
	 * (updateTask and the wake-lock timeout included), cancels the alarm and unregisters its
	 * receiver. The unregister is caught because that receiver is not registered when counting was
	 * disabled at start.
	 */
	private boolean stopIfPossible() {
		boolean rv = false;
		if (mStepCounterInterface != null) {
            mStepCounterInterface.forceTrigger();
			handler.postDelayed(updateTask, updateIntervalInMilliseconds);
            mStepCounterInterface.stop();
			handler.removeCallbacksAndMessages(null);

			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// Cancel the same alarm that startIfPossible() scheduled.
			PendingIntent pendingIntent = getAlarmIntent();
			alarmManager.cancel(pendingIntent);
			try {
				unregisterReceiver(mAlarmBroadcastReceiver);
			} catch (Exception ex) {
				Log.e("Not registered", ex);
			}		
			rv = true;
		}
		return rv;
	}

	/**
	 * Only one lock is held at a time; a second acquire while one is held does nothing, so a
	 * single release frees it.
	 */
	private void wakeLockAcquire() {
		if (mWakeLock == null) {
			Log.i(LOG_TAG, "will acquire wake lock");
			mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_NAME);
			mWakeLock.acquire();
		} 
	}

	/**
	 * Does nothing when no lock is held.
	 */
	private void wakeLockRelease() {
		if (mWakeLock != null) {
			Log.i(LOG_TAG, "will release wake lock");
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		super.onStartCommand(intent, flags, startId);
		notificationManager = new ArgusNotificationManager(this, STEP_COUNTER_SERVICE_ID);
		stepCountingEnabled.set(SharedPreferencesHelper.isStepCountingEnabled());
		if (intent != null) {
			// Removes the day and bucket counters, the spans and the bucket baseline, but keeps
			// the day baseline, so day deltas continue from the last raw count. With no day stamp
			// left, the next handleDayChange opens a new day without syncing the old one.
			if(intent.getBooleanExtra(EXTRA_CLEAR_STEP_COUNTER_DATA, false)) {
				Log.i(LOG_TAG, "Clear steps count executed!");
				synchronized (SHARED_PREFERENCES_EDITOR_LOCK) {
					if (mStepSpanDataSortedMap != null) {
						mStepSpanDataSortedMap.clear();
					}
					SharedPreferences sharedPreferences = getSharedPreferences();
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.remove(STEPS_TODAY_COUNT_KEY);
					editor.remove(STEPS_TODAY_STAMP_KEY);
					editor.remove(STEPS_TODAY_START_TIMESTAMP_KEY);
					editor.remove(STEPS_TODAY_STEPS_PROFILE_KEY);
					editor.remove(STEPS_MINUTE_LAST_MEASUREMENT_OFFSET_KEY);
					editor.remove(STEPS_MINUTE_COUNT_KEY);
					editor.remove(STEPS_MINUTE_STAMP_KEY);
					editor.remove(STEPS_MINUTE_START_TIMESTAMP_KEY);
					editor.apply();
				}
			}
			// Re-bases both stored offsets to the current value of mCurrentStepsCount.
			boolean launchedAfterBoot = intent.getBooleanExtra(EXTRA_IS_LAUNCHED_AFTER_BOOT, false);
			if (launchedAfterBoot) {
				onBootCompleted();
			}
		}
		int result = START_NOT_STICKY;
		if (startIfPossible()) {
			startForeground(this);
			result = START_STICKY;
		} else {
			stopSelf(startId);
		}
		return result;
	}

	private SharedPreferences getSharedPreferences() {
		return getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
	}

	/**
	 * Goes foreground only when the notification setting is on; otherwise the service keeps
	 * running as a plain started service.
	 */
	private void startForeground(Service service) {
		if (SharedPreferencesHelper.isStepCountingNotificationEnabled()) {
			service.startForeground(STEP_COUNTER_SERVICE_ID, notificationManager.buildForegroundNotification(stepCountingEnabled.get(), getMethodName()));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		instance = null;

		if(mCheckInSyncServiceConnection != null) {
			unbindService(mCheckInSyncServiceConnection);
			mCheckInSyncServiceConnection = null;
		}

		unregisterReceiver(stepOptionsReceiver);

		if(stopIfPossible()) {
			//Should restart ourselves if running
			startService(new Intent(this,getClass()));
		}
	}

	/**
	 * Submits a day total and its spans on SEQUENCED_EXECUTOR; skipped when the day number is 0 or
	 * the sync service is unbound. The result pair holds a step count and a span map. If the
	 * stored day is unchanged and its count differs, both are written back and the span cache is
	 * replaced, so the returned values take precedence.
	 */
	private void syncCheckIn(final long timestampInDays, final long startTimestamp, final long endTimestamp, final int todayStepsCount, final SortedMap<Long, StepSpanData> stepsData, final boolean live) {
		final ICheckInsSyncService syncService = mCheckInsSyncService;
		if (timestampInDays != (long) 0 && syncService != null) {
			mLastCheckInSyncTimestamp = System.currentTimeMillis();
			AsyncStepsUpdater updater = new AsyncStepsUpdater(getApplicationContext(), syncService, timestampInDays, startTimestamp, endTimestamp, todayStepsCount, stepsData, live) {
				@Override
				protected void onPostExecute(Pair<Integer, SortedMap<Long, StepSpanData>> value) {
					if (value != null) {
						int mSteps = value.first != null ? value.first.intValue() : 0;
						SortedMap<Long, StepSpanData> mStepsProfileData = value.second;
						synchronized (SHARED_PREFERENCES_EDITOR_LOCK) {
							SharedPreferences sharedPreferences = getSharedPreferences();
							// Checking the day number drops results that arrive after the day has
							// rolled over, so they cannot overwrite the new day.
							if (sharedPreferences.getLong(STEPS_TODAY_STAMP_KEY, 0) == timestampInDays
									&& sharedPreferences.getInt(STEPS_TODAY_COUNT_KEY, -1) != mSteps) {
								Log.i(LOG_TAG, "Fix today step count: " + mSteps);
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.putInt(STEPS_TODAY_COUNT_KEY, mSteps);
								swapStepsData(editor, mStepsProfileData);
								editor.apply();
							}
						}
					}
				}
			};
			updater.executeOnExecutor(SEQUENCED_EXECUTOR);
		}
	}
	
	/**
	 * Loads the span cache once from the stored JSON string set, keyed by end time; entries that
	 * fail to parse are logged and skipped. Later calls return the same map, so the argument is
	 * read only on first use.
	 */
	private SortedMap<Long, StepSpanData> getStepsData(SharedPreferences sharedPreferences) {
		if (mStepSpanDataSortedMap == null) {
			mStepSpanDataSortedMap = new TreeMap<Long, StepSpanData>(new TimestampComparator());
			ObjectMapper objectMapper = ObjectMapperProvider.getSharedJsonInstance();
			
			// Try to obtain steps data if they exist
			Set<String> stepsProfile = sharedPreferences.getStringSet(STEPS_TODAY_STEPS_PROFILE_KEY, null);
			if (stepsProfile != null && stepsProfile.size() > 0) {
				for (String encodedStepProfile : stepsProfile) {
					try {
						StepSpanData ssd = objectMapper.readValue(encodedStepProfile, StepSpanData.class);
						mStepSpanDataSortedMap.put(ssd.timestampOfEnd, ssd);
					} catch (Throwable t) {
						Log.e(LOG_TAG, "Could not parse steps profile!", t);
					}
				}
			}
		}
		
		return mStepSpanDataSortedMap;
	}


	/**
	 * Merges a span into the cache and appends its JSON to the stored set. A span whose end time
	 * already exists becomes max steps and earliest start: 40 steps from 10:00 and 55 steps from
	 * 10:05, both ending at 10:12, give 55 steps from 10:00. The set is copied first because a set
	 * returned by getStringSet must not be changed in place.
	 */
	private void addStepsData(SharedPreferences sharedPreferences, StepSpanData stepSpan) {
		if (stepSpan != null) {
			SortedMap<Long, StepSpanData> stepSpans = getStepsData(sharedPreferences);
			StepSpanData oldStepSpan = stepSpans.get(stepSpan.timestampOfEnd); 
			if (oldStepSpan != null) {
				int maxSteps = Math.max(stepSpan.stepsCountInSpan, oldStepSpan.stepsCountInSpan);
				long minSpanStart = Math.min(stepSpan.timestampOfStart, oldStepSpan.timestampOfStart);
				stepSpan = new StepSpanData(maxSteps, minSpanStart, stepSpan.timestampOfEnd);
			}
			stepSpans.put(stepSpan.timestampOfEnd, stepSpan);

			try {
				String encodedStepsSpan = ObjectMapperProvider.getSharedJsonInstance().writeValueAsString(stepSpan);

				Set<String> stepsProfile = sharedPreferences.getStringSet(STEPS_TODAY_STEPS_PROFILE_KEY, null);
				Set<String> stepsProfileCopy;
				if (stepsProfile != null) {
					stepsProfileCopy = new HashSet<String>(stepsProfile);
				} else {
					stepsProfileCopy = new HashSet<String>(256);
				}

				stepsProfileCopy.add(encodedStepsSpan);

				synchronized (SHARED_PREFERENCES_EDITOR_LOCK) {
					sharedPreferences.edit().putStringSet(STEPS_TODAY_STEPS_PROFILE_KEY, stepsProfileCopy).apply();
				}
			} catch (Throwable t) {
				Log.e(LOG_TAG, "Could not encode steps profile!", t);
			}
		}
	}

	/**
	 * Replaces the cache with stepSpans and rewrites the stored set from it in the caller's
	 * editor, which the caller applies; a null or empty map removes the key, and a null map makes
	 * the next getStepsData reload from preferences.
	 */
	private void swapStepsData(SharedPreferences.Editor editor, SortedMap<Long, StepSpanData> stepSpans) {
		mStepSpanDataSortedMap = stepSpans;
		
		if (stepSpans != null && stepSpans.size() > 0) {
			HashSet<String> newStepSpans = new HashSet<String>(stepSpans.size());
			Collection<StepSpanData> stepSpansCollection = stepSpans.values(); 
			for (StepSpanData stepSpan : stepSpansCollection) {
				try {
					String encodedStepsSpan = ObjectMapperProvider.getSharedJsonInstance().writeValueAsString(stepSpan);
					newStepSpans.add(encodedStepsSpan);
				} catch (Throwable t) {
					Log.e(LOG_TAG, "Could not encode steps profile!", t);
				}
			}
			
			editor.putStringSet(STEPS_TODAY_STEPS_PROFILE_KEY, newStepSpans);
		} else {
			editor.remove(STEPS_TODAY_STEPS_PROFILE_KEY);
		}
	}
	
	/**
	 * Empties the cache in place, keeping the same map object, and removes the stored set in the
	 * caller's editor.
	 */
	private void clearStepsData(SharedPreferences.Editor editor) {
		if (mStepSpanDataSortedMap != null) {
			mStepSpanDataSortedMap.clear();
		}
		editor.remove(STEPS_TODAY_STEPS_PROFILE_KEY);
	}

	
	/**
	 * Closes the 12-minute bucket when wall time enters a later one; no bucket runs until a day
	 * has been stamped. The bucket number is currentTimeMillis / 720000, e.g. a time of 1440000 ms
	 * is bucket 2. A number below the stored one, after a clock change, is written back so the
	 * current bucket continues. Returns true only when a bucket was closed.
	 */
	private boolean handleMinuteChange() {
		boolean rv = false;
		try {
			SharedPreferences sharedPreferences = getSharedPreferences();
			long daysTimestamp = sharedPreferences.getLong(STEPS_TODAY_STAMP_KEY, 0);
			if (daysTimestamp == 0) { //Do not start minutes if no day has started yet
				rv = false;
			} else {
				Calendar calendar = GregorianCalendar.getInstance(Locale.getDefault());
				
				long minutesTimestamp = calendar.getTimeInMillis() / STEPS_NODE_INTERVAL;
				
				long savedMinutesTimestamp = sharedPreferences.getLong(STEPS_MINUTE_STAMP_KEY, 0);
				
				if (minutesTimestamp < savedMinutesTimestamp) {
					savedMinutesTimestamp = minutesTimestamp;
					synchronized (SHARED_PREFERENCES_EDITOR_LOCK) {
						sharedPreferences.edit().putLong(STEPS_MINUTE_STAMP_KEY, minutesTimestamp).apply();
					}
				}
				
				if (minutesTimestamp > savedMinutesTimestamp) {
					int stepsCount = sharedPreferences.getInt(STEPS_MINUTE_COUNT_KEY, 0);
					long startTimeStamp = sharedPreferences.getLong(STEPS_MINUTE_START_TIMESTAMP_KEY, 0);
					long endTimeStamp = System.currentTimeMillis();

					// Only positive counts below the daily limit are stored as a span.
					StepSpanData ssd = null;
					if (stepsCount > 0 && stepsCount < STEPS_COUNT_LIMIT_PER_DAY) {
						ssd = new StepSpanData(stepsCount, startTimeStamp, endTimeStamp);
						addStepsData(sharedPreferences, ssd); 
					}
					
					// The completion sync is skipped for the first bucket after a new day, whose
					// stored stamp is 0, and when no bucket start time was ever stored.
					int totalStepsCount = sharedPreferences.getInt(STEPS_TODAY_COUNT_KEY, 0);
					if (startTimeStamp != 0 && savedMinutesTimestamp != 0) {
						onMinuteMeasurementsCompleted(totalStepsCount, daysTimestamp, ssd);
					}
				
					// The new bucket starts now rather than at its 12-minute boundary, so span
					// start times follow actual update times.
					long newStartTimeStamp = System.currentTimeMillis();
					synchronized (SHARED_PREFERENCES_EDITOR_LOCK) {
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putInt(STEPS_MINUTE_COUNT_KEY, 0);
						editor.putLong(STEPS_MINUTE_START_TIMESTAMP_KEY, newStartTimeStamp);
						editor.putLong(STEPS_MINUTE_STAMP_KEY, minutesTimestamp);
						editor.apply();
					}
					onMinuteMeasurementsStarted(stepsCount, daysTimestamp, minutesTimestamp, newStartTimeStamp);
					
					rv = true;
				} else {
					// Within the same bucket a live sync may run, throttled by
					// onMinuteMeasurementsChanged.
					int totalStepsCount = sharedPreferences.getInt(STEPS_TODAY_COUNT_KEY, 0);
					long minuteStartTimeStamp = sharedPreferences.getLong(STEPS_MINUTE_START_TIMESTAMP_KEY, 0);
					onMinuteMeasurementsChanged(totalStepsCount, daysTimestamp, minutesTimestamp, minuteStartTimeStamp);
				}
			}
		} catch(Throwable t) {
			Log.e(LOG_TAG, "Could not handle date change!", t);
		}
		return rv;
	}

	/**
	 * Detects a new local day by comparing today's day number with the stored one; a backward
	 * change is stored and treated as the same day. On a forward change the finished day is synced
	 * with its spans, then day and bucket counters and spans are reset in one edit, with the
	 * bucket stamp set to 0. Returns whether a new day began.
	 */
	private boolean handleDayChange() {
		boolean wentNewDay = false; 
		try {
			Calendar calendar = GregorianCalendar.getInstance(Locale.getDefault());
			
			long totalDaysTimeStamp = countTimeStampInDays(calendar.getTimeInMillis(), calendar.getTimeZone());
			
			SharedPreferences sharedPreferences = getSharedPreferences();
			
			long savedTotalDaysTimeStamp = sharedPreferences.getLong(STEPS_TODAY_STAMP_KEY, 0);
			if (totalDaysTimeStamp < savedTotalDaysTimeStamp) {
				savedTotalDaysTimeStamp = totalDaysTimeStamp;
				synchronized (SHARED_PREFERENCES_EDITOR_LOCK) {
					sharedPreferences.edit().putLong(STEPS_TODAY_STAMP_KEY, totalDaysTimeStamp).apply();
				}
			}
			
			if (totalDaysTimeStamp > savedTotalDaysTimeStamp) {
				int stepsCount = sharedPreferences.getInt(STEPS_TODAY_COUNT_KEY, 0);
				long startTimeStamp = sharedPreferences.getLong(STEPS_TODAY_START_TIMESTAMP_KEY, 0);
				SortedMap<Long, StepSpanData> ssds = getStepsData(sharedPreferences);

				long endTimeStamp = System.currentTimeMillis();
				// A zero day stamp or start time means no earlier day was recorded, as on first
				// run or after clearing, so nothing is synced for it.
				if (startTimeStamp != 0 && savedTotalDaysTimeStamp != 0) {
					onDayMeasurementsCompleted(stepsCount, savedTotalDaysTimeStamp, startTimeStamp, endTimeStamp, ssds);
				}
				
				long newStartTimeStamp = System.currentTimeMillis();
				synchronized (SHARED_PREFERENCES_EDITOR_LOCK) {
					Log.i(LOG_TAG, "Day changed!");
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putInt(STEPS_TODAY_COUNT_KEY, 0);
					editor.putLong(STEPS_TODAY_START_TIMESTAMP_KEY, newStartTimeStamp);
					editor.putLong(STEPS_TODAY_STAMP_KEY, totalDaysTimeStamp);
					clearStepsData(editor);
					editor.putInt(STEPS_MINUTE_COUNT_KEY, 0);
					editor.putLong(STEPS_MINUTE_START_TIMESTAMP_KEY, newStartTimeStamp);
					editor.putLong(STEPS_MINUTE_STAMP_KEY, 0);
					editor.apply();
				}
				onDayMeasurementsStarted(0, totalDaysTimeStamp, newStartTimeStamp);
				wentNewDay = true;
			} else {
				int stepsCount = sharedPreferences.getInt(STEPS_TODAY_COUNT_KEY, 0);
				long startTimeStamp = sharedPreferences.getLong(STEPS_TODAY_START_TIMESTAMP_KEY, 0);
				onDayMeasurementsChanged(stepsCount, totalDaysTimeStamp, startTimeStamp);
			}
		} catch(Throwable t) {
			Log.e(LOG_TAG, "Could not handle date change!", t);
		}
		
		return wentNewDay;
	}
	
	/**
	 * Opens the day with a zero-step live sync, then inserts a calories check-in for the previous
	 * day.
	 */
	protected void onDayMeasurementsStarted(int steps, long totalDaysTimeStamp, long startTimeStamp) {
		syncCheckIn(totalDaysTimeStamp, startTimeStamp, startTimeStamp, 0, null, true);
		try {
			addCaloriesTile();
		} catch (RemoteException e) {
			Log.e(LOG_TAG, "Error while adding calories tile to timeline!", e);
		}
	};
	
	protected void onDayMeasurementsChanged(int steps, long totalDaysTimeStamp, long startTimeStamp) {
		
	}
	
	/**
	 * Final, non-live sync of the finished day with its full span map.
	 */
	protected void onDayMeasurementsCompleted(int steps, long totalDaysTimeStamp, long startTimeStamp, long endTimeStamp, SortedMap<Long, StepSpanData> stepsProfiles) {
		syncCheckIn(totalDaysTimeStamp, startTimeStamp, endTimeStamp, steps, stepsProfiles, false); 
	};

	protected void onMinuteMeasurementsStarted(int steps, long totalDaysTimeStamp, long totalMinutesTimeStamp, long startTimeStamp) {
		
	}

	/**
	 * Live sync while a bucket is open, at most once per 30 s after any sync. The end time is now,
	 * and the start falls back to now when the day start is unknown.
	 */
	protected void onMinuteMeasurementsChanged(int steps, long totalDaysTimeStamp, long totalMinutesTimeStamp, long startTimeStamp) {
		if (mLastCheckInSyncTimestamp + 30 * 1000 < System.currentTimeMillis()) {
			SharedPreferences sharedPreferences = getSharedPreferences();
			long startTimestap = sharedPreferences.getLong(STEPS_TODAY_START_TIMESTAMP_KEY, 0);
			if (startTimestap == 0) {
				startTimestap = System.currentTimeMillis(); 
			}
			SortedMap<Long, StepSpanData> stepsData = getStepsData(sharedPreferences);
			// A live sync ends now.
			syncCheckIn(totalDaysTimeStamp, startTimestap, System.currentTimeMillis(), steps, stepsData, true);
		}

	}
	
	/**
	 * Live sync when a bucket closes. The end is the new span's end, or one interval after the day
	 * start when the bucket produced no span.
	 */
	protected void onMinuteMeasurementsCompleted(int steps, long totalDaysTimeStamp, StepSpanData stepSpan) {
		SharedPreferences sharedPreferences = getSharedPreferences();
		long startTimestamp = sharedPreferences.getLong(STEPS_TODAY_START_TIMESTAMP_KEY, 0);
		if (startTimestamp == 0) {
			startTimestamp = System.currentTimeMillis(); 
		}
		SortedMap<Long, StepSpanData> stepsData = getStepsData(sharedPreferences);
		syncCheckIn(totalDaysTimeStamp, startTimestamp, stepSpan != null ? stepSpan.getTimestampOfEnd() : startTimestamp + STEPS_NODE_INTERVAL, steps, stepsData, true);
	}

	/**
	 * Builds a calories check-in holding the resting calories for a full day. It dates the
	 * check-in one day before its own timestamp, so it belongs to the day just ended, and passes
	 * it to CheckInsSyncService as an INSERT start command.
	 */
	private void addCaloriesTile() throws RemoteException {
		CheckIn checkIn = new CheckIn("calories");
		UserProfile mUserProfile = mCheckInsSyncService.getUserProfile();
		float met = StepsStatisticsCalculator.computeMetFromStepsFrequency(0, mUserProfile);
		Float calories = CheckInCaloriesStatisticsCalculator.computeCaloriesFromSpan(mUserProfile, met, 0, 86400000L);
		checkIn.setTimestamp(DateUtils.addDays(new Date(checkIn.getTimeStamp()), -1).getTime());
		checkIn.setBasalCalories(calories);
		Intent intent = new Intent(this, CheckInsSyncService.class);
		intent.putExtra("ACTION TYPE", "INSERT");
		intent.putExtra("CHECK IN", checkIn);
		startService(intent);
	}

    /**
     * Source callback: only the raw count is kept; the source and timestamp arguments are ignored.
     */
    private StepCounterInterface.OnStepCounterInterfaceChangedListener mOnStepCounterInterfaceChangedListener = (stepCounterInterface, timestamp, stepCount) -> setCurrentStepCount(stepCount);

    /**
     * Applies the enabled extra, falling back to the stored setting, refreshes the notification,
     * then starts or stops counting.
     */
    private void toggleStepCounting(Intent intent) {
        boolean stepCountingEnabled = intent.getBooleanExtra(STEP_COUNTING_ENABLED,
                SharedPreferencesHelper.isStepCountingEnabled());
        this.stepCountingEnabled.set(stepCountingEnabled);
        String methodName = mStepCounterInterface.getName();
        if (SharedPreferencesHelper.isStepCountingNotificationEnabled()) {
            notificationManager.showStepsNotification(this.stepCountingEnabled.get(), methodName);
        }

        if (stepCountingEnabled) {
            startIfPossible();
        } else {
            stopIfPossible();
        }
    }

    /**
     * Returns "None" when no source is set, e.g. after stopCurrentCounter.
     */
    private String getMethodName() {
        return mStepCounterInterface != null ? mStepCounterInterface.getName() : "None";
    }

    private void changeNotificationVisibility(boolean showNotification) {
        if (showNotification) {
            startForeground(this);
        } else {
            stopForeground(true);
        }
    }

    /**
     * Leaves no source, so startIfPossible and stopIfPossible do nothing until a source is set up
     * again.
     */
    private void stopCurrentCounter() {
        if (mStepCounterInterface != null) {
            mStepCounterInterface.stop();
            mStepCounterInterface = null;
        }
    }

	/**
	 * Re-bases both last-measurement offsets to the current raw count, so the next deltas start
	 * from zero; does nothing without a source.
	 */
	public void onBootCompleted() {
		if (mStepCounterInterface != null) {
			Log.i(LOG_TAG, "onBootCompleted!");
			
			synchronized (SHARED_PREFERENCES_EDITOR_LOCK) {
				SharedPreferences sharedPreferences = getSharedPreferences();
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putLong(STEPS_TODAY_LAST_MEASUREMENT_OFFSET_KEY, mCurrentStepsCount);
				editor.putLong(STEPS_MINUTE_LAST_MEASUREMENT_OFFSET_KEY, mCurrentStepsCount);
				editor.apply();
			}
		}
	}
	
	/**
	 * Delta between the raw count and the stored day baseline. With no baseline stored, the
	 * default is the current value, so the first delta is 0. The long difference is cast to int.
	 */
	private int countDaysStepsDeltaFromLastMeasurement(long currentMeasurement) {
		SharedPreferences sharedPreferences = getSharedPreferences();
		long lastMeasurement = sharedPreferences.getLong(STEPS_TODAY_LAST_MEASUREMENT_OFFSET_KEY, currentMeasurement);
		
		return (int)(currentMeasurement - lastMeasurement);
	}
	
	private void updateDaysStepsLastMeasurement(long currentMeasurement) {
		SharedPreferences sharedPreferences = getSharedPreferences();
		synchronized (SHARED_PREFERENCES_EDITOR_LOCK) {
			sharedPreferences.edit().putLong(STEPS_TODAY_LAST_MEASUREMENT_OFFSET_KEY, currentMeasurement).apply();
		}
	}

	/**
	 * Adds the delta to today's count, floors the result at 0 and caps it at
	 * STEPS_COUNT_LIMIT_PER_DAY. Reaching the cap shows the known-issue dialog at most once per
	 * day number. Example: 299990 plus 20 gives 300000 and shows the dialog.
	 */
	private int addDeltaToDaysStepCount(int delta) {
		SharedPreferences sharedPreferences = getSharedPreferences();
		int currentDaySteps = sharedPreferences.getInt(STEPS_TODAY_COUNT_KEY, 0);
		
		int newStepsCount = currentDaySteps + delta;
		
		// Check underflow
		newStepsCount = Math.max(newStepsCount, 0);

		if (newStepsCount >= STEPS_COUNT_LIMIT_PER_DAY) {
			newStepsCount = STEPS_COUNT_LIMIT_PER_DAY;
			long currentTimestampInDays = countTimeStampInDays(System.currentTimeMillis(), null);
			if (mStepCounterIssueLimitTimestampInDays == null || mStepCounterIssueLimitTimestampInDays.longValue() != currentTimestampInDays) {
				mStepCounterIssueLimitTimestampInDays = currentTimestampInDays;
				StepCounterIssueDialogActivity.start(this, getString(R.string.dialog_step_counter_known_issue_steps_limit_reached_message));
			}
		}

		synchronized (SHARED_PREFERENCES_EDITOR_LOCK) {
			sharedPreferences.edit().putInt(STEPS_TODAY_COUNT_KEY, newStepsCount).apply();
		}
		
		return newStepsCount;
	}

	/**
	 * Same as the day delta, but measured against the bucket baseline.
	 */
	private int countMinutesStepsDeltaFromLastMeasurement(long currentMeasurement) {
		SharedPreferences sharedPreferences = getSharedPreferences();
		long lastMeasurement = sharedPreferences.getLong(STEPS_MINUTE_LAST_MEASUREMENT_OFFSET_KEY, currentMeasurement);
		
		return (int)(currentMeasurement - lastMeasurement);
	}

	private void updateMinutesStepsLastMeasurement(long currentMeasurement) {
		SharedPreferences sharedPreferences = getSharedPreferences();
		synchronized (SHARED_PREFERENCES_EDITOR_LOCK) {
			sharedPreferences.edit().putLong(STEPS_MINUTE_LAST_MEASUREMENT_OFFSET_KEY, currentMeasurement).apply();
		}
	}
	
	/**
	 * Adds no cap here; handleMinuteChange stores no span for an oversized bucket when it closes
	 * it.
	 */
	private int addDeltaToMinutesStepCount(int delta) {
		SharedPreferences sharedPreferences = getSharedPreferences();
		int currentMinutesSteps = sharedPreferences.getInt(STEPS_MINUTE_COUNT_KEY, 0);
		
		int newStepsCount = currentMinutesSteps + delta;
		
		// Check underflow
		newStepsCount = Math.max(newStepsCount, 0);
		
		synchronized (SHARED_PREFERENCES_EDITOR_LOCK) {
			sharedPreferences.edit().putInt(STEPS_MINUTE_COUNT_KEY, newStepsCount).apply();
		}
		
		return newStepsCount;
	}

	/**
	 * Starts the service only when some step source is supported; returns that check, or false if
	 * it threw.
	 */
	public static boolean startStepCounter(Context context, boolean launchedAfterBoot) {
		boolean rv = false;
		try {
			Context appContext = context.getApplicationContext();
			rv = isStepCounterSupported(appContext);
			if(rv) {
				Intent intent = new Intent(appContext, StepCounterService.class);
				intent.putExtra(EXTRA_IS_LAUNCHED_AFTER_BOOT, launchedAfterBoot);
				appContext.startService(intent);
			}
		} catch (Throwable t) {
			Log.e(LOG_TAG, "Exception while starting Step Counter Service", t);
		}
		return rv;
	}

	/**
	 * True if any of the three sources reports support; an exception gives false.
	 */
	public static boolean isStepCounterSupported(Context context) {
		boolean rv = false;
		try {
			Context appContext = context.getApplicationContext();
			rv = StepCounterGoogleFit.isSupported(appContext) || StepCounterSmotion.isSupported(appContext) || StepCounterAndroid.isSupported(appContext);
		} catch (Throwable t) {
			Log.e(LOG_TAG, "Exception while starting Step Counter Service", t);
		}
		return rv;
	}

	/**
	 * Asks the service to wipe stored counters through EXTRA_CLEAR_STEP_COUNTER_DATA; this start
	 * also creates the service if it is not running.
	 */
	public static void handleResettingStepCounter(Context context) {
		try {
			Context appContext = context.getApplicationContext();
			Intent intent = new Intent(appContext, StepCounterService.class);
			intent.putExtra(EXTRA_CLEAR_STEP_COUNTER_DATA, true);
			appContext.startService(intent);
		} catch (Throwable t) {
			Log.e(LOG_TAG, "Exception while resetting Step Counter Service", t);
		}
	}
}
