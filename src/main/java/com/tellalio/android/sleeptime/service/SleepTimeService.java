/*
 * Runs a Sleep Time session as a started, sticky, bound service whose real work happens in a
 * SleepTimeHandler on a background HandlerThread; this class mostly turns start commands and
 * battery broadcasts into numbered handler messages. onCreate builds the thread, handler and
 * binder, binds to CheckInsSyncService and feeds battery state to the handler. onStartCommand
 * reads the action extra. Starting a session restores or receives parameters, moves the binder to
 * LAUNCHING, shows the foreground notification and saves the parameters to SharedPreferences, so a
 * restart with a null intent can resume the session. onDestroy unbinds, unregisters and quits the
 * handler's looper on that looper's own thread.
 */
package com.tellalio.android.sleeptime.service;

import android.app.Notification;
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
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.NotificationCompat;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.ICheckInsSyncService;
import com.tellalio.android.argus.check_ins.timeline.formatters.DurationFormatter;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.tellalio.android.sleeptime.NightActivity;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A service which runs a Sleep Time session on its own handler thread and keeps it in the foreground.<br>
 * The battery level broadcast receiver is registered in onCreate() of the Service.
 */

public class SleepTimeService extends Service {

    private static final String LOG_TAG = "SleepTimeService";

    /**
     * Notification id passed to startForeground; the platform requires it to be non-zero.
     */
    private static final int SLEEP_TIME_SERVICE_ID = 20790;

    /**
     * 5 * 60 * 1000 = 300,000 ms, five minutes; getRestartParameters uses the same span as a
     * literal.
     */
    public static final long MINIMUM_SLEEP_DURATION = 5 * 60 * 1000;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, thirty minutes.
     */
    public static final long MINIMUM_SLEEP_DURATION_FOR_GRAPH = 30 * 60 * 1000;


    /**
     * Name of the file where SharedPreferences are kept for SleepTimeService
     */
    static final String SHARED_PREFERENCES_SLEEP_TIME_SERVICE = "SleepTimeService";

    /**
     * Intent extra naming one of the ACTION_* strings below; onStartCommand switches on it and
     * does nothing for an intent without it.
     */
    public static final String ACTION_PARAMETER_ACTION_TYPE = "ActionType";
    /**
     * Intent extra carrying Parcelable SleepTimeParameters, read by performStartAction only when
     * no restartable session is saved.
     */
    public static final String ACTION_PARAMETER_SLEEP_TIME_PARAMETERS = "SleepTimeParameters";


    /**
     * Preference key for alarm times stored as a JSON array of longs, read back only on a restart
     * with a null intent.
     */
    static final String SHARED_PREFERENCES_PARAMETER_ALARM_TIMES = "AlarmTimes";

    /**
     * Preference key for the snooze count, written by saveParameters and restored together with
     * the alarm times.
     */
    static final String SHARED_PREFERENCES_PARAMETER_SNOOZE_COUNT = "snooze count";

    /**
     * Action to start Sleep Time.
     */
    public static final String ACTION_START_SLEEP_TIME = "com.tellalio.android.argus.sensor.SLEEP_TIME_START";

    /**
     * Action to stop Sleep Time.
     */
    public static final String ACTION_STOP_SLEEP_TIME = "com.tellalio.android.argus.sensor.SLEEP_TIME_STOP";

    /**
     * Action to snooze Sleep Time.
     */
    public static final String ACTION_SNOOZE_SLEEP_TIME = "com.tellalio.android.argus.sensor.SLEEP_TIME_SNOOZE";

    /**
     * Action to force Sleep Time to start.
     */
    public static final String ACTION_FORCE_SLEEP_TIME = "com.tellalio.android.argus.sensor.SLEEP_TIME_FORCE";

    static final int AUTOMATIC_SNOOZE_TYPE_DECREASE_DURATION = 2;

    public static final int MEDIA_PLAYER_STATE_IDLE = 0;
    public static final int MEDIA_PLAYER_STATE_PLAYING = 1;

    public static final int DEVICE_ORIENTATION_UP = 0;
    public static final int DEVICE_ORIENTATION_DOWN = 1;

    private static final DurationFormatter sDurationFormatter = new DurationFormatter();


    public SleepTimeService() {
        //empty constructor
    }

    /**
     * All overhead tasks take place in this method.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.
        HandlerThread thread = new HandlerThread(
                "MotionSensorServiceThread",
                Process.THREAD_PRIORITY_BACKGROUND);
        // The thread must be started before getLooper(), which waits until the thread has prepared
        // its looper.
        thread.start();
        Log.d(LOG_TAG, "onCreate()");

        // Every message sent to mHandler is processed on this background looper, not on the main
        // thread.
        mLooper = thread.getLooper();
        mHandler = new SleepTimeHandler(this, mBinder, mLooper);
        // The binder needs the handler so that calls made through ISleepTimeService reach the same
        // message queue.
        mBinder.setHandler(mHandler);

        if (mCheckInsSyncServiceConnection==null) {
            // Passes the sync service to the handler on connect, clears it on disconnect and then
            // binds again.
            mCheckInsSyncServiceConnection = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    ICheckInsSyncService checkInsSyncService = ICheckInsSyncService.Stub.asInterface(service);
                    SleepTimeService.this.mCheckInsSyncService = checkInsSyncService;
                    SleepTimeService.this.mHandler.setCheckInsSyncService(SleepTimeService.this.mCheckInsSyncService);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    SleepTimeService.this.mCheckInsSyncService = null;
                    SleepTimeService.this.mHandler.setCheckInsSyncService(SleepTimeService.this.mCheckInsSyncService);

                    // onDestroy nulls this field when it unbinds, so a torn-down service does not
                    // rebind.
                    if (mCheckInsSyncServiceConnection!=null) {
                        Intent intent = new Intent(SleepTimeService.this, CheckInsSyncService.class);
                        SleepTimeService.this.bindService(intent, this, Context.BIND_ABOVE_CLIENT | Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
                    }
                }
            };

            // Binding to CheckInsSyncService...
            Intent intent = new Intent(this, CheckInsSyncService.class);
            // BIND_AUTO_CREATE creates the sync service if it is not running; the other two flags
            // raise its importance relative to this service.
            bindService(intent, mCheckInsSyncServiceConnection, Context.BIND_ABOVE_CLIENT | Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        }

        //registering battery level receiver in Service rather than in Activity! <3
        // Here is how you can get the battery level...
        IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // For ACTION_BATTERY_CHANGED, registerReceiver returns the current sticky intent, so the
        // handler gets the battery state now rather than at the next change.
        Intent batteryLevelIntent = registerReceiver(mBatteryLevelBroadcastReceiver, batteryLevelFilter);
        // This must come after the handler setup above, because handleBatteryStatusIntent sends to
        // mHandler.
        handleBatteryStatusIntent(batteryLevelIntent);
    }


    /**
     * Runs on the main thread; handleBatteryStatusIntent moves the data onto the handler thread.
     */
    private BroadcastReceiver mBatteryLevelBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleBatteryStatusIntent(intent);
        }
    };

    /**
     * Copies the battery intent's extras into a message with what == 5 and queues it, so the
     * handler reads battery fields from a Bundle instead of from the Intent.
     */
    private void handleBatteryStatusIntent(Intent batteryLevelIntent) {
        //This sticky intent holds battery state!
        //retrieving extras from the sticky intent
        Bundle sticky = batteryLevelIntent.getExtras();

        //sending a message with the sticky intent in a Bundle object
        Message message = mHandler.obtainMessage(5);
        message.setData(sticky);
        mHandler.sendMessage(message);
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy()");

        // Removes the ongoing notification along with the foreground status.
        stopForeground(true);

        // The field is nulled after unbinding, so a second pass through here skips the unbind.
        if (mCheckInsSyncServiceConnection!=null) {
            unbindService(mCheckInsSyncServiceConnection);
            mCheckInsSyncServiceConnection= null;
            mCheckInsSyncService = null;
        }

        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(mBatteryLevelBroadcastReceiver);

        // Posted rather than run here, so it executes on the handler thread after every message
        // already queued. quit() then drops any messages still waiting, such as delayed ones.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mHandler.setCheckInsSyncService(null);
                //This will stop the Looper of the thread started in onCreate()
                mLooper.quit();
            }
        });
    }

    /**
     * States held by the binder; the boolean results of mBinder.setState decide whether the start
     * and stop steps run.
     */
    public enum State {IDLE, LAUNCHING, LAUNCHED, STOPPING}

    /**
     * Created with the service so that onCreate can give it the handler before any client binds.
     */
    private volatile SleepTimeBinder mBinder = new SleepTimeBinder();

    /**
     * One builder is reused for every foreground notification and lent to the handler while a
     * session runs.
     */
    private final NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(this);

    /**
     * These volatile fields are written on the main thread and read from work posted to the
     * handler thread, so writes must be visible across threads.
     */
    private volatile SleepTimeHandler mHandler;

    private volatile ICheckInsSyncService mCheckInsSyncService;
    private volatile ServiceConnection mCheckInsSyncServiceConnection;

    private volatile Looper mLooper;

    /**
     * Start id of the last command that performed an action; each later command passes it to
     * stopSelf before replacing or clearing it.
     */
    private Integer mCurrentStartId;


    @Override
    public ISleepTimeService.Stub onBind(Intent intent) {
        Log.d(LOG_TAG, "onBind()");
        // Return the interface
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(LOG_TAG, "onUnbind()");
        return super.onUnbind(intent);
    }

    /**
     * @return parameters to restart the Sleep Time session from wherever it was interrupted last,
     * or null in case there is no previous Sleep Time session.
     */
    private MutableSleepTimeParameters getRestartParameters(SharedPreferences sleepTimeServicePreferences, boolean allowTimeout) {
        // With allowTimeout, a session is dropped when it has no check-in or the check-in is more
        // than five minutes old. For example, a timestamp of 1,000,000 with the clock at 1,400,000
        // gives 1,300,000 < 1,400,000, so null is returned.
        MutableSleepTimeParameters parameters = MutableSleepTimeParameters.fromSharedPreferences(sleepTimeServicePreferences);

        CheckIn checkIn = null;
        if (parameters != null) {
            checkIn = parameters.getCheckIn();
        }

        if (allowTimeout && (checkIn == null || checkIn.getTimeStamp() + 5 * 60 * 1000 < System.currentTimeMillis())) {
            parameters = null;
        } else {
            if (checkIn != null) {
                int restartCount = 1;
                // Otherwise the restart is counted on the check-in: a missing restarts_count
                // yields 1, and a stored 2 yields 3.
                if (checkIn.containsProperty("restarts_count")) {
                    restartCount = checkIn.getPropertyAsInteger("restarts_count") + 1;
                }
                checkIn.setProperty("restarts_count", restartCount);
            }
        }

        return parameters;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.i(LOG_TAG, "onStartCommand; intent: " + intent + "; flags: " + flags + "; startId: " + startId);

        boolean performedAction = false;
        try {
            SharedPreferences sleepTimeServicePreferences = getSharedPreferences(SHARED_PREFERENCES_SLEEP_TIME_SERVICE, MODE_PRIVATE);

            // A saved "checkIn" string marks a session that was running when the process stopped.
            boolean isThereRestartCheckIn = sleepTimeServicePreferences.getString("checkIn", null) != null;
            // A null intent comes from the system restarting this sticky service. It is handled
            // only if a session is saved, and is then treated as a start.
            if (intent != null || isThereRestartCheckIn) {
                String actionToPerform;
                if(intent != null) {
                    actionToPerform = intent.getStringExtra(ACTION_PARAMETER_ACTION_TYPE);
                } else {
                    actionToPerform = ACTION_START_SLEEP_TIME;
                }

                if (actionToPerform != null) {
                    Log.d(LOG_TAG, "onStartCommand() with action: " + actionToPerform);

                    switch (actionToPerform) {
                        case ACTION_START_SLEEP_TIME:
                            // With allowTimeout true, a saved session is resumed only if its
                            // check-in is under five minutes old.
                            performedAction = performStartAction(intent, sleepTimeServicePreferences, true);
                            break;

                        case ACTION_STOP_SLEEP_TIME:
                            //We set the state to STOPPING immediately after the command is received.
                            if (mBinder.setState(SleepTimeService.State.STOPPING)) {
                                //clean the saved sleep time parameters
                                sleepTimeServicePreferences.edit().clear().apply();

                                // Message 2 asks the handler to stop. The preferences were cleared
                                // just before, so a sticky restart cannot resume this session.
                                mHandler.sendEmptyMessage(2);

                                //Detach the notification builder from the handler
                                mHandler.setNotificationBuilder(null);

                                performedAction = true;
                            }
                            // Runs even when the state change is refused, so the notification is
                            // removed either way.
                            stopForeground(true);
                            break;

                        case ACTION_SNOOZE_SLEEP_TIME:
                            // On an idle service, snooze and force first start the saved or
                            // supplied session with no age limit. That start message is queued
                            // before message 3 or 4, so the handler processes the start first.
                            if (mBinder.getStateEnum() == SleepTimeService.State.IDLE) {
                                performStartAction(intent, sleepTimeServicePreferences, false);
                            }

                            mHandler.sendEmptyMessage(3);
                            // Reported as performed even if no session could be started.
                            performedAction = true;
                            break;

                        case ACTION_FORCE_SLEEP_TIME:
                            if (mBinder.getStateEnum() == SleepTimeService.State.IDLE) {
                                performStartAction(intent, sleepTimeServicePreferences, false);
                            }

                            // Same flow as snooze, but sends message 4.
                            mHandler.sendEmptyMessage(4);
                            performedAction = true;
                            break;
                    }
                }
            }
        } catch (Throwable ex) {
            // Any failure, including Errors, releases the previous start id; the block below then
            // also leaves the foreground, because performedAction is false.
            Log.e(LOG_TAG, "Error while performing onStartCommand!", ex);
            if (mCurrentStartId != null) {
                stopSelf(mCurrentStartId);
            }
            mCurrentStartId = null;
            performedAction = false;
        }

        //If the service hasn't performed any action,
        //reset onStartCommand state.
        if (!performedAction) {
            // A command that did nothing releases the start id kept earlier and leaves the
            // foreground.
            if (mCurrentStartId != null) {
                stopSelf(mCurrentStartId);
                mCurrentStartId = null;
            }

            try {
                stopForeground(true);
            } catch (Throwable e) {
                Log.w(LOG_TAG, "Could not stop self!", e);
            }
        } else {
            // A successful command replaces the kept start id with this one. START_STICKY below
            // makes the system recreate the service after it is killed and call onStartCommand
            // with a null intent, which the saved-check-in path handles.
            if (mCurrentStartId != null) {
                stopSelf(mCurrentStartId);
            }

            mCurrentStartId = startId;
        }

        // If we get killed, restart.
        return Service.START_STICKY;
    }

    /**
     * Prefers a saved session, subject to the five-minute limit when allowTimeout is set, over the
     * intent's parameters. The snooze count and alarm times are restored only on a null-intent
     * restart. If neither source gives parameters, the state goes to IDLE and false is returned.
     */
    private boolean performStartAction(Intent intent, SharedPreferences sleepTimeServicePreferences, boolean allowTimeout) {

        boolean performedAction = false;
        SleepTimeParameters parameters = getRestartParameters(sleepTimeServicePreferences, allowTimeout);
        int snoozeCount = 0;
        long[] alarmTimes = null;
        if (parameters != null && intent == null) {
            snoozeCount = sleepTimeServicePreferences.getInt(SHARED_PREFERENCES_PARAMETER_SNOOZE_COUNT, 0);

            String alarmTimesJsonString = sleepTimeServicePreferences.getString(SHARED_PREFERENCES_PARAMETER_ALARM_TIMES, null);
            if (alarmTimesJsonString != null) {
                try {
                    ObjectMapper mapper = ObjectMapperProvider.getSharedJsonInstance();
                    // A parse failure leaves alarmTimes null; the session still starts, just
                    // without restored alarms.
                    alarmTimes = mapper.readValue(alarmTimesJsonString, long[].class);
                } catch (Throwable ex) {
                    Log.e(LOG_TAG, "Could not deserialize alarm times!", ex);
                }
            }
        }

        Log.d(LOG_TAG, "Restart parameters: " + parameters);
        if (parameters == null && intent!=null) {
            parameters = (SleepTimeParameters) intent.getParcelableExtra(ACTION_PARAMETER_SLEEP_TIME_PARAMETERS);
        }

        if (parameters != null) {
            // Runs only when the move to LAUNCHING is accepted. The notification is shown at once,
            // the handler gets the builder for later updates, and the parameters are saved before
            // message 1 is queued.
            if (mBinder.setState(State.LAUNCHING)) {
                //Starting to show the notification immediately
                startForeground(SLEEP_TIME_SERVICE_ID, buildForegroundNotification(mNotificationBuilder, null, 0));
                mHandler.setNotificationBuilder(mNotificationBuilder);
                saveParameters(sleepTimeServicePreferences, parameters, snoozeCount);

                Message uiMsg = mHandler.obtainMessage();
                uiMsg.what = 1;
                // arg1 carries the snooze count, which is 0 unless it was restored from
                // preferences.
                uiMsg.arg1 = snoozeCount;
                if (alarmTimes != null) {
                    Bundle data = new Bundle();
                    data.putLongArray("AlarmTimes", alarmTimes);
                    uiMsg.setData(data);
                }

                // The handler always receives MutableSleepTimeParameters; parameters taken from
                // the intent are wrapped in a new MutableSleepTimeParameters.
                if (parameters instanceof MutableSleepTimeParameters) {
                    uiMsg.obj = parameters;
                } else {
                    uiMsg.obj = new MutableSleepTimeParameters(parameters);
                }

                mHandler.sendMessage(uiMsg);

                performedAction = true;
            }
        } else {
            mBinder.setState(State.IDLE);
        }

        return performedAction;
    }


    /**
     * Writes the parameters and the snooze count in one edit. commit() blocks until the write
     * finishes, so the saved session exists before the handler starts it.
     */
    private void saveParameters(SharedPreferences sleepTimeServicePreferences, SleepTimeParameters parameters, int snoozeCount) {
        SharedPreferences.Editor editor = sleepTimeServicePreferences.edit();
        parameters.toSharedPreferencesEditor(editor);
        editor.putInt(SHARED_PREFERENCES_PARAMETER_SNOOZE_COUNT, snoozeCount);
        editor.commit();
    }

    /**
     * Builds the ongoing notification shown while Sleep Time is running;
     * tapping it opens NightActivity.
     */
    private static Notification buildForegroundNotification(NotificationCompat.Builder builder, UserProfile userProfile, double minutesUsedSinceLaunch) {

        // Uses the application context, because the method is static and has no service instance.
        Context applicationContext = ApplicationContextProvider.getApplicationContext();
        builder.setOngoing(true)
               .setSmallIcon(R.drawable.status_icon)
               .setTicker(null);

        // Tapping the notification opens NightActivity, reusing an existing instance when one is
        // present.
        Intent intent = new Intent(applicationContext, NightActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP                          //If such activity exists, all activities on top of it are closed
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP                       //If there is already such an activity at the top of the back-stack, that instance will receive a new intent instead
                        | Intent.FLAG_ACTIVITY_NEW_TASK                         //The activity is started as the root of a task when launched from outside an activity
        );

        //FLAG_UPDATE_CURRENT: that if the described PendingIntent already exists, then keep it but replace its extra data with what is in this new Intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Request code 0 with FLAG_UPDATE_CURRENT means every call yields the same PendingIntent.
        builder.setContentIntent(pendingIntent);

        CharSequence contentText = applicationContext.getText(R.string.activity_sleep_time_notification_content_text);
        builder.setContentTitle(applicationContext.getString(R.string.activity_sleep_time_notification_title))
               .setContentText(contentText);

        Notification notification = builder.build();

        // These flags are added after build(), on top of the builder's own flags. The notification
        // cannot be swiped away or cleared, alerts only once, and is marked as belonging to a
        // foreground service.
        int flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE
                | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;

        // The priority field exists only from API 16.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification.priority = Notification.PRIORITY_LOW;
        }

        notification.flags |= flags;

        return notification;
    }
}
