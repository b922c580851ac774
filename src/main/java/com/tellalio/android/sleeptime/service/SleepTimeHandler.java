/*
 * Runs a sleep-tracking session with a smart alarm, driven by messages processed on the handler's
 * looper thread. A start message stores the session in the binder, takes a partial wake lock,
 * restores saved algorithm state, schedules a fallback alarm broadcast and registers the
 * accelerometer, which a once-a-second watchdog keeps alive. Each sample goes to the algorithm;
 * bits in its result report orientation changes, wake-up and snooze requests, and the session is
 * saved to shared preferences at most once a minute. Stop, snooze, force-ring and battery messages
 * change the alarm and power state. On stop, a long enough session becomes a check-in with a sleep
 * report and chart, which is sent to the sync service before the state is reset.
 */
package com.tellalio.android.sleeptime.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.tellalio.android.argus.StatsFragmentConverter;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.SnoozeType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.check_ins.CheckinDetailActivity;
import com.tellalio.android.argus.check_ins.details.sections.descriptors.CheckInFragmentsDescriptor;
import com.tellalio.android.argus.check_ins.details.sections.descriptors.DetailDescriptorResolver;
import com.tellalio.android.argus.check_ins.details.sections.fragments.DetailsGridFragment;
import com.tellalio.android.argus.check_ins.details.sections.fragments.StatDisplayElement;
import com.tellalio.android.argus.check_ins.details.sections.fragments.StatElement;
import com.tellalio.android.argus.check_ins.details.sections.sleeptime.GridElement;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.ICheckInsSyncService;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.tellalio.android.sleeptime.algorithm.AlgorithmInterface;
import com.tellalio.android.sleeptime.algorithm.SleepTimeDataPoint;
import com.tellalio.android.sleeptime.algorithm.SleepTimeDataProcessor;
import com.tellalio.android.sleeptime.algorithm.SleepTimePhases;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import junit.framework.Assert;

/**
 * A handler for sleep time service.
 *
 * This class implements the internal logic for the sleep time service and processes
 * its requests as messages on the handler's thread.
 *
 * It is a client for the {@link android.hardware.SensorManager}, {@link android.os.PowerManager}
 * and other Android system services.
 */
class SleepTimeHandler extends Handler implements SensorEventListener {
    /**
     * Message codes read in handleMessage; a start message carries the parameters in obj and the
     * snooze count in arg1.
     */
    public static final int MESSAGE_WHAT_START_SLEEP_TIME = 1;
    public static final int MESSAGE_WHAT_STOP_SLEEP_TIME = 2;
    public static final int MESSAGE_WHAT_SNOOZE_SLEEP_TIME = 3;
    public static final int MESSAGE_WHAT_FORCE_SLEEP_TIME = 4;
    public static final int MESSAGE_WHAT_BATTERY_STATUS_CHANGED = 5;

    /**
     * Key used both for the long array of ring times in a start message's data bundle and for the
     * JSON list saved in shared preferences.
     */
    static final String PARAM_ALARM_TIMES = "AlarmTimes";

    /**
     * Action of the broadcast scheduled with AlarmManager at the effective wake-up time; schedule
     * and cancel build the same intent so they match the same PendingIntent.
     */
    public static final String BROADCAST_SLEEP_TIME_ACTION = "com.tellalio.android.argus.sleeptime.WAKEUP";

    private static final String LOG_TAG = "SleepTimeHandler";

    /**
     * Also names the shared preferences file where the running session is saved and which
     * stopSleepTime clears.
     */
    private static final String WAKE_LOCK_NAME = "SleepTimeService";
    /**
     * Accelerometer rate in Hz; updateSensorRate turns 50 into a 20000 µs period, minus 1000, so
     * 19000 µs is requested.
     */
    private static final int DEFAULT_SAMPLE_RATE = 50;

    private final Context mApplicationContext;

    /**
     * Non-null only while a session runs; most handlers check it to know whether a session is
     * active.
     */
    private MutableSleepTimeParameters mSleepTimeParameters;

    private volatile SleepTimeBinder mBinder;

    private Sensor mAccelerometerSensor;
    private SensorManager mSensorManager;
    private PowerManager.WakeLock mWakeLock;
    private volatile NotificationCompat.Builder mNotificationBuilder;

    /**
     * Number of snoozes in this session; zero is required for the smart wake-up window to ring
     * early.
     */
    private int mSnoozeCount;

    /**
     * Exists only while an alarm is ringing or about to; stopMediaPlayer drops it so the next ring
     * builds a fresh one.
     */
    private SleepTimeMediaPlayerHandler mMediaPlayerHandler;

    /**
     * Last rate passed to registerListener; setting it to 0 or 49 makes the next
     * updateSensorRate(50) re-register the listener.
     */
    private int mAccelerometerCurrentRate = DEFAULT_SAMPLE_RATE;

    private boolean mIgnoreNextSleepTimeProcessorResponse;

    /**
     * Wall-clock time of the last state save; -1 makes the first sample of a session save at once.
     */
    private long mLastStateSaveTime = -1l;
    /**
     * Last algorithm result, kept so the result is logged only when it changes.
     */
    private int mLastSleepTimeResult = -1;

    /**
     * Set by each real sensor event and cleared by the watchdog each second, so a second with no
     * events is detected.
     */
    private AtomicBoolean mSensorDidUpdate;
    /**
     * Makes the watchdog log the stalled-accelerometer error only once per session.
     */
    private AtomicBoolean mWatchDogReportedIssue;
    /**
     * Counts real sensor events, reported in the watchdog error message.
     */
    private int mSensorChangeCountInSecond;

    private AlgorithmInterface mSleepTimeInterface = new AlgorithmInterface();

    /**
     * Updated from battery-changed messages; until one arrives the level is 1 and the status
     * unknown, so battery saving never triggers.
     */
    private int mBatteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
    private float mBatteryLevel = 1f;

    /**
     * Times at which the alarm started ringing, in milliseconds; the first one is reported as
     * firstAlarmRingTime.
     */
    private List<Long> mAlarmTimes = new LinkedList<Long>();

    private volatile ICheckInsSyncService mCheckInsSyncService;

    /**
     * Creates a sleep time handler
     */
    public SleepTimeHandler(@NonNull Context c, SleepTimeBinder basis, Looper serviceLooper) {
        // The handler runs on the service's looper; sensor callbacks and watchdog runnables are
        // also delivered to this thread.
        super(serviceLooper);
        // The application context is kept so the handler does not hold on to a shorter-lived
        // context.
        mApplicationContext = c.getApplicationContext();
        mBinder = basis;
    }

    public void setCheckInsSyncService(ICheckInsSyncService service) {
        mCheckInsSyncService = service;
    }

    public synchronized void setNotificationBuilder(NotificationCompat.Builder builder) {
        mNotificationBuilder = builder;
    }

    public void pauseAudioPlayer() {
        if (mMediaPlayerHandler != null) {
            try {
                mMediaPlayerHandler.pause();
            } catch (Throwable t) {
                Log.e(LOG_TAG, "Could not pause player!", t);
            }
        }
    }

    public void resumeAudioPlayer() {
        if (mMediaPlayerHandler != null) {
            try {
                mMediaPlayerHandler.resume();
            } catch (Throwable t) {
                Log.e(LOG_TAG, "Could not pause player!", t);
            }
        }
    }

    /**
     * Returns the battery level below which the sensors and the wake lock are released.
     * The closer the current time is to wake up time the lower the threshold is.
     */
    private float lowBatteryThreshold() {
        // Worked cases: 2 hours before wake-up the threshold is 0.25, 3 minutes before it is 0.15;
        // once wake-up has passed, or with no session, 0 is returned and no level can be below it.
        if (mSleepTimeParameters != null) {
            long currentTimeDiff = mSleepTimeParameters.getWakeUpTime() - System.currentTimeMillis();
            if (currentTimeDiff >= 0l) {
                final boolean isServiceQuittingSoon = currentTimeDiff < BatterySaverSettings.SECOND_BATTERY_THRESHOLD_ZONE;
                return isServiceQuittingSoon ? BatterySaverSettings.SECOND_LOW_BATTERY_THRESHOLD : BatterySaverSettings.FIRST_LOW_BATTERY_THRESHOLD;
            }
        } else {
            Log.w(LOG_TAG, "lowBatteryThreshold found no sleep time parameters - battery saver logic is disabled");
        }
        return 0f; // disable battery saving logic by default
    }

    /**
     * Low means below the time-dependent threshold while discharging; at 20% and two hours before
     * wake-up this is true, at 20% three minutes before it is false, and charging is never low.
     */
    private boolean isBatteryLow() {
        boolean result = false;
        // A level of zero or below, such as one computed with the missing-scale default of -1,
        // skips the check and counts as not low.
        if (mBatteryLevel > 0f) {
            result = mBatteryLevel < lowBatteryThreshold() &&
                    mBatteryStatus == BatteryManager.BATTERY_STATUS_DISCHARGING;
            if (result) {
                Log.w(LOG_TAG, String.format("Detected low battery level (%.0f%%)", mBatteryLevel * 100f));
            }
        }
        return result;
    }

    @Override
    public void handleMessage(Message msg) {
        Log.d(LOG_TAG, "handleMessage: " + msg.what);

        switch(msg.what) {
            case MESSAGE_WHAT_START_SLEEP_TIME:
                // The sender must put a MutableSleepTimeParameters in obj; the cast fails for any
                // other type.
                MutableSleepTimeParameters params = (MutableSleepTimeParameters) msg.obj;

                List<Long> alarmTimes = null;
                Bundle data = msg.getData();
                if (data != null) {
                    long[] alarmTimesArray = data.getLongArray(PARAM_ALARM_TIMES);
                    // An empty or absent array leaves alarmTimes null, which startSleepTime treats
                    // as no prior rings.
                    if (alarmTimesArray != null && alarmTimesArray.length > 0) {
                        alarmTimes = new ArrayList<Long>(alarmTimesArray.length);
                        for (long alarmTime : alarmTimesArray) {
                            alarmTimes.add(Long.valueOf(alarmTime));
                        }
                    }
                }

                startSleepTime(params, alarmTimes, msg.arg1);
                break;
            case MESSAGE_WHAT_STOP_SLEEP_TIME:
                stopSleepTime();
                break;
            case MESSAGE_WHAT_SNOOZE_SLEEP_TIME:
                try {
                    // Snoozing needs a ringing alarm, an active session and snooze enabled in the
                    // binder; otherwise the message is ignored.
                    if (mMediaPlayerHandler != null &&
                            mSleepTimeParameters != null &&
                            mBinder.isSnoozeEnabled()) {
                        onSnoozeRequested();
                    }
                } catch (RemoteException e) {
                    // the binder is called within the same process
                }
                break;
            // Rings at once, without the wake-up window check used for algorithm requests.
            case MESSAGE_WHAT_FORCE_SLEEP_TIME:
                startMediaPlayer();
                break;
            case MESSAGE_WHAT_BATTERY_STATUS_CHANGED:
                Bundle extras = msg.getData();
                if (extras != null) {
                    // Level and scale are combined into a 0..1 fraction, for example level 42 of
                    // scale 100 gives 0.42.
                    int level = extras.getInt(BatteryManager.EXTRA_LEVEL, 0);
                    int scale = extras.getInt(BatteryManager.EXTRA_SCALE, -1);

                    mBatteryStatus = extras.getInt(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);

                    mBatteryLevel = (float) level / scale;

                    // battery saving logic
                    if (mSleepTimeParameters != null) {
                        if (isBatteryLow()) {
                            // battery is low, close sensors
                            if (mSensorManager != null) {
                                Log.w(LOG_TAG, "Low battery level detected!" +
                                        " Stopping sleep time!" +
                                        " Battery level: " + level + ", scale: " + scale);
                                // Dropping the sensor manager also ends the watchdog loop, which
                                // reposts itself only while it is non-null.
                                mSensorManager.unregisterListener(this);
                                mSensorManager = null;
                                // Reset so that a later recovery calls updateSensorRate with a
                                // different rate and really registers the listener.
                                mAccelerometerCurrentRate = 0;
                            }
                            if (mWakeLock != null) {
                                if(mWakeLock.isHeld()) {
                                    mWakeLock.release();
                                }
                                mWakeLock = null;
                            }
                        } else {
                            // When the battery is no longer low, sensors and the wake lock that
                            // were released are taken again.
                            if (mSensorManager == null) {
                                mSensorManager = (SensorManager) mApplicationContext.getSystemService(Context.SENSOR_SERVICE);
                                mAccelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

                                mAccelerometerCurrentRate = 0;
                                updateSensorRate(DEFAULT_SAMPLE_RATE);
                            }

                            if (mWakeLock == null) {
                                PowerManager powerMan = (PowerManager) mApplicationContext.getSystemService(Context.POWER_SERVICE);
                                mWakeLock = powerMan.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_NAME);
                                mWakeLock.acquire();
                            }
                        }
                    }
                }
                break;
            default:
                Log.e(LOG_TAG, "SleepTime handled called with strange message! " + msg);
                break;
        }
    }

    /**
     * Must run on the handler thread; it can also restart over a running session, keeping its
     * sensor registration.
     */
    private void startSleepTime(MutableSleepTimeParameters params, List<Long> alarmTimes, int snoozeCount) {
        Log.d(LOG_TAG, "startSleepTime()");

        mSleepTimeParameters = params;
        mSnoozeCount = snoozeCount;

        // Ring times from a restored session replace any from the previous session.
        mAlarmTimes.clear();
        if (alarmTimes != null) {
            mAlarmTimes.addAll(alarmTimes);
        }

        // logic - store the session parameters in the binder first
        CheckIn checkIn = mSleepTimeParameters.getCheckIn();
        // A restored check-in keeps its original start; only a new one is stamped now, so getStart
        // is non-null for postProcessing.
        if (checkIn.getStart() == null) {
            checkIn.setStart(System.currentTimeMillis());
        }
        mBinder.setCheckIn(mSleepTimeParameters.getCheckIn());
        mBinder.setSnoozeTypeAndDuration(mSleepTimeParameters.getSnoozeType(), mSleepTimeParameters.getSnoozeDuration());
        mBinder.setWakeUpTimeAndPhase(mSleepTimeParameters.getWakeUpTime(), mSleepTimeParameters.getWakeUpPhase());
        // Set to the nominal wake-up time first; the sensor branch below may move it forward if
        // that time has passed.
        mBinder.setEffectiveWakeUpTime(mSleepTimeParameters.getWakeUpTime());
        mBinder.setSnoozeCount(mSnoozeCount);

        // logic - if we are going to start again over existing
        // check-in then make sure the media player is reset
        if (mMediaPlayerHandler != null && mMediaPlayerHandler.isPlaying()) {
            mMediaPlayerHandler.stop(mApplicationContext);
            mMediaPlayerHandler = null;
        }
        mBinder.setAudioPlayerState(0);

        // Any earlier wake lock is released first so exactly one partial wake lock is held for the
        // session.
        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            mWakeLock = null;
        }
        PowerManager powerMan = (PowerManager) mApplicationContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerMan.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_NAME);
        mWakeLock.acquire();
        Log.d(LOG_TAG, "startSleepTime(CheckIn, boolean), mWakeLock");

        // logic - start the actual sleep time processing
        mSleepTimeInterface.init();

        // Saved algorithm states from an interrupted session are restored after init, so tracking
        // resumes instead of starting over; empty or null arrays mean a fresh start.
        byte[] motionMonitorState =  mSleepTimeParameters.getMotionDetectionState();
        if (motionMonitorState != null && motionMonitorState.length > 0) {
            mSleepTimeInterface.setMotionDetectorState(motionMonitorState);
        }

        byte[] sleepTimeState = mSleepTimeParameters.getSleepTimeState();
        if (sleepTimeState != null && sleepTimeState.length > 0) {
            mSleepTimeInterface.setSleepTimeState(sleepTimeState);
        }

        // Forces a state save on the first sample of this session.
        mLastStateSaveTime = -1l;
        // The alarm, sensor registration and watchdog are set up only when no sensor manager is
        // held; a restart during a session keeps the existing ones.
        if (mSensorManager == null) {
            // if the wake up time has already passed, ring one second from now
            long currentTime = System.currentTimeMillis();
            long effectiveWakeUpTime = mSleepTimeParameters.getWakeUpTime();
            // Example: wake-up at 07:00 restored at 07:10 schedules the broadcast for 07:10:01.
            if (currentTime > effectiveWakeUpTime) {
                effectiveWakeUpTime = currentTime + 1000l; // 1 second from now
            }
            mBinder.setEffectiveWakeUpTime(effectiveWakeUpTime);

            scheduleAlarmManagerBroadcast(effectiveWakeUpTime);

            Log.d(LOG_TAG, "startSleepTime(CheckIn, boolean), mSensorManager started for check in with remote id \"" +mSleepTimeParameters.getCheckIn().getRemoteId() + "\"");
            mSensorManager = (SensorManager) mApplicationContext.getSystemService(Context.SENSOR_SERVICE);
            mAccelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mAccelerometerCurrentRate = 0;

            updateSensorRate(DEFAULT_SAMPLE_RATE);

            // Fresh flags per session; the watchdog and the sample path share them through these
            // fields.
            mSensorDidUpdate = new AtomicBoolean(false);
            mWatchDogReportedIssue = new AtomicBoolean(false);
            // Watchdog run every second while a sensor manager is held; it is first posted one
            // second after start.
            this.postDelayed(new Runnable() {

                // True while a re-registration is pending, so a second silent second does not
                // unregister again.
                private boolean mAsksForSensorReboot;

                @Override
                public void run() {
                    if (mSensorManager != null) {
                        // getAndSet clears the flag, so each second must see at least one real
                        // event to pass.
                        if (!mSensorDidUpdate.getAndSet(false)) {
                            if (!mWatchDogReportedIssue.getAndSet(true)) {
                                String error = "Accelerometer Service stopped responding!" +
                                        " Device: " + Build.DEVICE +
                                        " Model: " + Build.MODEL +
                                        " Manufacturer: " + Build.MANUFACTURER +
                                        " Brand: " + Build.BRAND +
                                        " Product: " + Build.PRODUCT +
                                        " OS Version: " + Build.VERSION.RELEASE +
                                        " API: " + Build.VERSION.SDK_INT +
                                        " Sensor did update " + mSensorChangeCountInSecond + " times!";
                                Log.e(LOG_TAG, error, new RuntimeException(error));
                            }

                            mSensorChangeCountInSecond = 0;

                            // Feeds a zero sample marked as not real, so the algorithm still
                            // advances and state saving still runs while the sensor is silent.
                            onSensorChangedInternal(System.currentTimeMillis(), 0f, 0f, 0f, false);
                            if (mSensorManager != null && !mAsksForSensorReboot) {
                                mAsksForSensorReboot = true;
                                // The listener is removed now and re-registered 500 ms later to
                                // restart a stalled accelerometer.
                                mSensorManager.unregisterListener(SleepTimeHandler.this);
                                postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        mAsksForSensorReboot = false;
                                        if (mSensorManager != null) {
                                            // 49 differs from the requested 50, so
                                            // updateSensorRate passes its same-rate check and
                                            // registers again.
                                            mAccelerometerCurrentRate = 49;
                                            updateSensorRate(DEFAULT_SAMPLE_RATE);
                                        }
                                    }
                                }, 500l);
                            }
                        }
                        // Reposting only inside the null check ends the loop once stop or low
                        // battery drops the sensor manager.
                        SleepTimeHandler.this.postDelayed(this, 1000l);
                    }
                }

            }, 1000l);
        }

        // mark the service as launched
        mBinder.setState(SleepTimeService.State.LAUNCHED);
    }

    /**
     * Order matters: the alarm and player stop first, then the report is built from the still-set
     * parameters, and only then is session state cleared.
     */
    private void stopSleepTime() {
        Log.d(LOG_TAG, "stopSleepTime()");

        cancelAlarmManagerBroadcast();
        stopMediaPlayer();

        // create the check-in and send it to the sync service
        CheckIn checkIn = null;
        if (mSleepTimeParameters != null) {
            checkIn = mSleepTimeParameters.getCheckIn();
        }
        if (checkIn != null) {
            postProcessing(checkIn);
        }

        // From here no session is active, so later sensor samples and snooze messages are ignored.
        mSleepTimeParameters = null;
        mSnoozeCount = 0;

        // clear the session state
        mBinder.setCheckIn(null);
        mBinder.setSnoozeTypeAndDuration(null, 0);
        mBinder.setSnoozeCount(0);
        mBinder.setWakeUpTimeAndPhase(0l, 0);

        // Clears the saved session so it is not restored after the service restarts.
        SharedPreferences sharedPreferences = mApplicationContext.getSharedPreferences(WAKE_LOCK_NAME, Context.MODE_PRIVATE);
        sharedPreferences
                .edit()
                .clear()
                .commit();

        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
            mSensorManager = null;
            Log.d(LOG_TAG, "stopSleepTime(), mSensorManager");
        }
        if (mWakeLock != null) {
            if(mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            mWakeLock = null;
            Log.d(LOG_TAG, "stopSleepTime(), mWeakLock");
        }

        mBinder.setState(SleepTimeService.State.IDLE);
    }

    /**
     * Sessions no longer than 5 minutes produce no check-in; longer ones get a new version and end
     * time, a report, a sync request and the detail screen.
     */
    private void postProcessing(CheckIn checkIn) {
        Log.d(LOG_TAG, "postProcessing(checkin)");

        long end = System.currentTimeMillis();
        // Unboxing assumes a start time, which startSleepTime always sets.
        long start = checkIn.getStart();
        if (end - start > BatterySaverSettings.SECOND_BATTERY_THRESHOLD_ZONE) {
            // filter short check in - we filter out all check ins that
            // that are smaller than 5 minutes
            int version = checkIn.getVersion();
            version++;
            checkIn.setVersion(version);
            checkIn.setEnd(end);

            fillSleepReportAndCharts(checkIn);
            logSleepSessionDetails(checkIn);

            final Intent syncCheckInIntent = new Intent(mApplicationContext, CheckInsSyncService.class);
            syncCheckInIntent.putExtra("ACTION TYPE", "INSERT");
            // The check-in is passed to the sync service by file URI; if writing the file fails,
            // no sync is started.
            Uri checkInFileUri = CheckInsSyncService.writeCheckInToFile(checkIn);
            if (checkInFileUri != null) {
                syncCheckInIntent.putExtra("CHECK INS FILE URI KEY", checkInFileUri);
                mApplicationContext.startService(syncCheckInIntent);
            }

            // take the user to the check-in view for more detailed analysis of the sleep session
            CheckinDetailActivity.start(checkIn);
        } else {
            Log.w(LOG_TAG, "Check-in did not generate due to fact its duration is too short!");
        }
    }

    /**
     * Builds the sleep report and, for sessions of at least 30 minutes with data, a chart of
     * algorithm values over time; reads mSleepTimeParameters, so it must run before stopSleepTime
     * clears it.
     */
    private void fillSleepReportAndCharts(CheckIn checkIn) {
        long start = checkIn.getStart();
        long end = checkIn.getEnd();

        HashMap<String, Object> sleepReport = new HashMap<String, Object>();
        List<HashMap<String, Object>> charts = null;
        SleepTimeDataPoint points[] = null;
        SleepTimeDataProcessor processor = new SleepTimeDataProcessor();
        SleepTimePhases phases = null;

        long durationMs = end - start;
        // Duration is stored in seconds, for example 8 hours of 28800000 ms gives 28800.0.
        checkIn.setDuration((durationMs / 1000d));

        points = mSleepTimeInterface.getDataPoints();

        if (durationMs >= (1000 * 60 * 30)) // minimum time for processing the dataPoints is 30 minutes
        {
            if (points != null && points.length > 0) {
                // Points are normalized to the session span before phases are counted; an empty
                // result skips both phases and chart.
                points = processor.normalize(start, end, points);
                if (points != null && points.length > 0) {
                    phases = processor.countSleepTimePhases(start, end, points);
                    // processing required for charts
                    charts = new ArrayList<HashMap<String, Object>>(1);
                    HashMap<String, Object> chart = new HashMap<String, Object>();
                    try {
                        // The y range is fixed at 0..1 and the x range spans the first to last
                        // normalized timestamp.
                        chart.put("miny", 0d);
                        chart.put("maxy", 1d);
                        chart.put("minx", points[0].getTimestamp());
                        chart.put("maxx", points[points.length - 1].getTimestamp());
                        List<Double> x = new ArrayList<Double>(points.length);
                        List<Double> y = new ArrayList<Double>(points.length);

                        for (SleepTimeDataPoint point : points) {
                            x.add(Double.valueOf(point.getTimestamp()));
                            y.add(Double.valueOf(point.getValue()));
                        }

                        chart.put("x", x);
                        chart.put("y", y);

                        charts.add(chart);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "getCharts - error processing charts", e);
                    }
                } else {
                    Log.w(LOG_TAG, "After normalizing the points native interface returned " + ((points != null) ? (points.length + " points") : "null"));
                }
            } else {
                Log.w(LOG_TAG, "SleepTime native interface returned 0 chart points!");
            }
        } else {
            Log.w(LOG_TAG, "Check-in duration is too short for the graph!");
        }

        try {
            sleepReport.put("start", start);
            sleepReport.put("end", end);
            // Reports the nominal wake-up time, not the effective time moved by snoozes.
            sleepReport.put("alarmTime", mSleepTimeParameters.getWakeUpTime());
            if (!mAlarmTimes.isEmpty()) {
                sleepReport.put("firstAlarmRingTime", mAlarmTimes.get(0));
            }
            sleepReport.put("duration", checkIn.getDuration());
            sleepReport.put("snoozeCount", mSnoozeCount);
            if (phases != null) {
                // Quality is the sum of the deep and light sleep percentages.
                sleepReport.put("quality", phases.getDeepPercentage() + phases.getLightPercentage());
                sleepReport.put("efficiency", phases.getEfficiency());
                sleepReport.put("deepDuration", phases.getDeepDuration());
                sleepReport.put("lightDuration", phases.getLightDuration());
                sleepReport.put("awakeDuration", phases.getAwakeDuration());
                // Without phases, as for sessions under 30 minutes, the check-in value is left
                // unchanged.
                checkIn.setValue(phases.getEfficiency()); // the check-in value is the sleep efficiency
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getSleepReport - error generating report", e);
        }

        // The report always has at least start and end unless the try block failed before them.
        if (!sleepReport.isEmpty()) {
            checkIn.setProperty("sleepreport", sleepReport);
        }

        if (charts != null && !charts.isEmpty()) {
            checkIn.setProperty("charts", (Object) charts);
        }
    }

    /**
     * Logs the user's alarm settings and the check-in stats as the detail screen would show them;
     * nothing is logged without a profile.
     */
    private void logSleepSessionDetails(ICheckIn checkIn) {
        UserProfile profile = getUserProfile();
        if (profile != null) {
            logUserData(profile);
            logCheckInData(checkIn, profile);
        }
    }

    @Nullable
    private UserProfile getUserProfile() {
        UserProfile profile = null;
        if (mCheckInsSyncService == null) {
            Log.w(LOG_TAG, "Attempting to log user data, but couldn't retrieve user profile because service is null");
        } else {
            try {
                profile = mCheckInsSyncService.getUserProfile();
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "RemoteException while reading UserProfile from CheckInsSyncService!", e);
            }
            if (profile == null) {
                Log.w(LOG_TAG, "Attempting to log user data, but couldn't retrieve user profile");
            }
        }
        return profile;
    }

    private void logUserData(@NonNull UserProfile profile) {
        Log.d(LOG_TAG, "Ringtone: " + profile.getRingtone());
        Log.d(LOG_TAG, "RingtoneVolume: " + profile.getRingtoneVolume());
        Log.d(LOG_TAG, "WakeUpPhase: " + profile.getWakeUpPhase());
        Log.d(LOG_TAG, "VibrateEnabled: " + profile.isVibrateEnabled());
        Log.d(LOG_TAG, "SnoozeEnabled: " + profile.isSnoozeEnabled());
        Log.d(LOG_TAG, "SnoozeType: " + profile.getSnoozeType());
        Log.d(LOG_TAG, "SnoozeDuration: " + profile.getSnoozeDuration());
    }

    private void logCheckInData(ICheckIn checkIn, @NonNull UserProfile profile) {
        logHeaderData(checkIn, profile);
        logGridData(checkIn);
    }

    /**
     * Converts the header stats of the descriptor under this key into display elements in the
     * user's units and logs each one.
     */
    private void logHeaderData(ICheckIn checkIn, @NonNull UserProfile profile) {
        DetailDescriptorResolver resolver = DetailDescriptorResolver.getInstance();
        CheckInFragmentsDescriptor headerDescriptor = resolver.get("AZAggSleep");

        List<StatElement> headerDescriptorStatsElements = headerDescriptor.getHeaderStatsElements();
        StatsFragmentConverter converter = new StatsFragmentConverter();
        List<StatDisplayElement> statDisplayElements = converter.convertToDisplayElements(profile.getUnitsOrDefault(), headerDescriptorStatsElements, checkIn);

        for (StatDisplayElement statDisplayElement : statDisplayElements) {
            Log.d(LOG_TAG, "Header: " + statDisplayElement.getSecondLine() + " " + statDisplayElement.getFirstLine());
        }
    }

    /**
     * Builds the detail grid for this single check-in from the same descriptor and logs each name
     * and value.
     */
    private void logGridData(ICheckIn checkIn) {
        DetailDescriptorResolver resolver = DetailDescriptorResolver.getInstance();
        final CheckInFragmentsDescriptor descriptor = resolver.get("AZAggSleep");
        final List<StatElement> descriptorStatsElements = descriptor.getDetailGridStatsElements();
        List<GridElement> gridElements = DetailsGridFragment.getGridElements(Collections.singletonList(checkIn), descriptorStatsElements);

        for (GridElement gridElement :  gridElements) {
            Log.d(LOG_TAG, "Grid: " + gridElement.getName() + " " + gridElement.getValue());
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Converts the accelerometer readings to multiples of g and forwards them.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void onSensorChanged(SensorEvent event) {
        // Converts m/s² to multiples of g, so a device lying flat at rest reads about 1 on z.
        float x = event.values[0]/9.81f;
        float y = event.values[1]/9.81f;
        float z = event.values[2]/9.81f;
        long time = System.currentTimeMillis();

        onSensorChangedInternal(time, x, y, z, true);
    }

    /**
     * Feeds one sample to the algorithm and acts on the result bits: 1 and 2 report orientation, 4
     * asks to wake, 8 asks to snooze; notFake is false for watchdog filler samples.
     */
    public void onSensorChangedInternal(long time, float x, float y, float z, boolean notFake) {
        // Samples after a session has stopped are dropped.
        if (mSleepTimeParameters != null) {
            // Sensor events arrive on this thread because the listener is registered with this
            // handler.
            Assert.assertTrue("Sensor notification can only be called on mServiceHandler thread!"
                    , Thread.currentThread() == getLooper().getThread());

            if (notFake) {
                mSensorDidUpdate.set(true);
                mSensorChangeCountInSecond++;
            }

            int res = mSleepTimeInterface.addSample(x , y, z, time);

            if (res != mLastSleepTimeResult) {
                mLastSleepTimeResult = res;
                Log.d(LOG_TAG, String.format("res: %s",Integer.toBinaryString(res)));
            }

            if ((res & 1) == 1) {
                Log.d(LOG_TAG, "notifyOrientationChange(true)");
                onDeviceOrientationChanged(1);
            }

            if ((res & 2) == 2) {
                Log.d(LOG_TAG, "notifyOrientationChange(false)");
                onDeviceOrientationChanged(0);
            }

            if ((res & 4) == 4) {
                long alarmTime = mSleepTimeParameters.getWakeUpTime();
                // The wake-up phase is in minutes; with wake-up at 07:00 and a 30-minute phase,
                // the algorithm may ring only between 06:30 and 07:00.
                long alarmStartTime = alarmTime - 60000l * mSleepTimeParameters.getWakeUpPhase();

                time = System.currentTimeMillis();
                // After any snooze the early wake-up is refused, leaving the scheduled alarm
                // broadcast to ring.
                if ((alarmStartTime < time) && (time < alarmTime) && mSnoozeCount == 0) {
                    Log.d(LOG_TAG, "notifyWakeUpRequested()");
                    onWakeUpRequested();
                } else {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
                    Log.d(LOG_TAG, "notifyWakeUpRequested(), but not within desired wake up time. Current time: "
                            + sdf.format(new Date(time)) + ", WakeUp phase start: "
                            + sdf.format(new Date(alarmStartTime)) + ", WakeUp phase end: "
                            + sdf.format(new Date(alarmTime)));
                }
            }

            try {
                if ((res & 8) == 8 &&
                        mMediaPlayerHandler != null &&
                        mSleepTimeParameters != null &&
                        mBinder.isSnoozeEnabled()) {
                    Log.d(LOG_TAG, "onSnooze()");
                    onSnoozeRequested();
                }
            } catch (RemoteException e) {
                // the binder is called within the same process
            }

            // save the current state
            time = System.currentTimeMillis();
            // Saves at most once a minute; the check-in's end time, version and both algorithm
            // states are written so a restarted service can resume the session.
            if (mLastStateSaveTime < time - 60*1000 && mSleepTimeParameters != null) {
                CheckIn checkIn = mSleepTimeParameters.getCheckIn();
                checkIn.setTimestamp(time);
                checkIn.setEnd(time);
                checkIn.setVersion(checkIn.getVersion() + 1);

                byte[] motionMonitorState = mSleepTimeInterface.getMotionDetectorState();
                byte[] sleepTimeState = mSleepTimeInterface.getSleepTimeState();

                mSleepTimeParameters.setInitialCheckIn(checkIn);
                mSleepTimeParameters.setMotionDetectionState(motionMonitorState);
                mSleepTimeParameters.setSleepTimeState(sleepTimeState);

                SharedPreferences.Editor edit =
                        mApplicationContext
                        .getSharedPreferences(WAKE_LOCK_NAME, Context.MODE_PRIVATE)
                        .edit();
                mSleepTimeParameters.toSharedPreferencesEditor(edit);
                edit.putInt("snooze count", mSnoozeCount);

                // Ring times are stored as a JSON string; a serialization failure only skips them,
                // the rest is still committed.
                if (mAlarmTimes.size() > 0) {
                    try {
                        ObjectMapper mapper = ObjectMapperProvider.getSharedJsonInstance();
                        edit.putString(PARAM_ALARM_TIMES, mapper.writeValueAsString(mAlarmTimes));
                    } catch (Throwable t) {
                        Log.e(LOG_TAG, "Could not save alarm times into shared preferences!", t);
                    }
                }
                edit.commit();

                mLastStateSaveTime = time;
            }
        }
    }

    /**
     * Schedules the wake up broadcast, using an exact alarm where the platform supports it.
     */
    private void scheduleAlarmManagerBroadcast(long in) {
        // FLAG_CANCEL_CURRENT and the cancel below ensure only one wake-up broadcast is pending,
        // replacing any earlier time.
        Intent intent = new Intent(BROADCAST_SLEEP_TIME_ACTION);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mApplicationContext, 54325430, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmMgr = (AlarmManager) mApplicationContext.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(pendingIntent);

        // From KitKat on, plain set may be delayed by the platform, so setExact keeps the alarm on
        // time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, in, pendingIntent);
        }
        else {
            alarmMgr.set(AlarmManager.RTC_WAKEUP, in, pendingIntent);
        }
    }

    /**
     * Uses the same action and request code as scheduling so the cancel matches the pending
     * broadcast.
     */
    private void cancelAlarmManagerBroadcast() {
        Intent intent = new Intent(BROADCAST_SLEEP_TIME_ACTION);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mApplicationContext, 54325430, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmMgr = (AlarmManager) mApplicationContext.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(pendingIntent);
    }

    private void onDeviceOrientationChanged(int orientation) {
        mBinder.setDeviceOrientation(orientation);
    }

    /**
     * The algorithm chose to wake the user early, so the fallback broadcast is no longer needed.
     */
    private void onWakeUpRequested() {
        // unschedule any pending alarm updates
        cancelAlarmManagerBroadcast();

        startMediaPlayer();
    }

    /**
     * Stops ringing and, if a snooze length remains, reschedules the alarm that many minutes from
     * now.
     */
    private void onSnoozeRequested() {
        // unschedule any pending alarm updates
        cancelAlarmManagerBroadcast();

        if (mSleepTimeParameters != null) {
            SnoozeType type = mSleepTimeParameters.getSnoozeType();
            if (type != null) {
                int minutes = mSleepTimeParameters.getSnoozeDuration();

                /**
                 * Logic - on automatic snoozing decrease the amount of minutes to snooze the alarm
                 */
                if (type == SnoozeType.AUTOMATIC) {
                    // Automatic snoozes shrink by 2 minutes each: a 10-minute snooze after 2
                    // earlier ones lasts 6 minutes, and after 5 it is 0, so no new alarm is set
                    // and the count stays.
                    minutes -= mSnoozeCount * 2;
                }

                if (minutes > 0) {
                    long milis = 60l * 1000 * minutes;
                    milis += System.currentTimeMillis();

                    mBinder.setEffectiveWakeUpTime(milis);

                    scheduleAlarmManagerBroadcast(milis);

                    // Local count and binder count rise together so the report, save and binder
                    // agree.
                    mSnoozeCount++;
                    mBinder.increaseSnoozeCount();
                }
            }
        }

        stopMediaPlayer();
    }

    /**
     * The player is built once per ring from the session's ringtone, volume and vibration
     * settings.
     */
    private void startMediaPlayer() {
        if (mSleepTimeParameters != null && mMediaPlayerHandler == null) {
            mMediaPlayerHandler = new SleepTimeMediaPlayerHandler(mSleepTimeParameters.getRingtoneName(),
                    mSleepTimeParameters.getPreferredRingtoneVolume(),
                    mSleepTimeParameters.isVibrationEnabled());
        }

        try {
            // A ring time is recorded only when playback actually starts, so repeated force or
            // wake requests while ringing add no entries.
            if (mMediaPlayerHandler != null && !mMediaPlayerHandler.isPlaying()) {
                mAlarmTimes.add(System.currentTimeMillis());
                mMediaPlayerHandler.play(mApplicationContext);

                // Audio state 1 means ringing and 0 means stopped.
                mBinder.setAudioPlayerState(1);
            }
        } catch (Throwable t) {
            Log.w(LOG_TAG, "Could not perform start action on media player!", t);
        }
    }

    private void stopMediaPlayer() {
        if (mMediaPlayerHandler != null) {
            try {
                if (mMediaPlayerHandler.isPlaying()) {
                    mMediaPlayerHandler.stop(mApplicationContext);
                }
            } catch (Throwable t) {
                Log.w(LOG_TAG, "Could not perform stop action on media player!", t);
            }
            // Dropped even if stopping failed, so the next ring builds a new player.
            mMediaPlayerHandler = null;
        }

        mBinder.setAudioPlayerState(0);
    }

    /**
     * maxRate must be non-zero; with 50 Hz the period is 1000000 / 50 = 20000 µs and 19000 µs is
     * requested.
     */
    private void updateSensorRate(int maxRate) {
        // re-registers the accelerometer listener with an interval derived from the rate in Hz
        final int microseconds = (int) (1000000 / maxRate);

        // Skips re-registration when the rate is unchanged, which is why callers reset the current
        // rate before forcing a new registration.
        if (mSensorManager != null && mAccelerometerCurrentRate != maxRate) {
            if (Log.isLevelLoggable((byte) 4)) {
                Log.i("SleepTimeHandler", "updateSensorRate(float), desired rate: " + maxRate + " counted update intervals: " + (microseconds - 1000) + " microseconds");
            }

            mAccelerometerCurrentRate = maxRate;

            // updates the sensor all over again
            mSensorManager.unregisterListener(this);
            // Passing this handler makes callbacks arrive on its looper thread.
            mSensorManager.registerListener(this,
                    mAccelerometerSensor,
                    microseconds - 1000,
                    this);
        }
    }

    /**
     * Battery saver limits; the 5-minute zone also serves as the minimum session length for a
     * check-in.
     */
    private static class BatterySaverSettings {
        static final long SECOND_BATTERY_THRESHOLD_ZONE = 1000l * 60 * 5; // 5 minutes
        static final float FIRST_LOW_BATTERY_THRESHOLD = 0.25f; // 25% battery life remaining
        static final float SECOND_LOW_BATTERY_THRESHOLD = 0.15f; // 15% battery life remaining
    }
}
