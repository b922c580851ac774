/*
 * Runs activity tracking as a foreground service. Start, stop, pause and resume requests arrive as
 * intents in onStartCommand. Each request is first checked against the state machine in
 * MotionMonitorBinder, then queued as a message for ServiceHandler on a background HandlerThread.
 * That handler registers the accelerometer and a location client, feeds their samples into the
 * shared motion processor, and pulls newly produced step details and locations. It forwards them
 * to the CheckInUpdater, to remote listeners and to the foreground notification. Start parameters
 * are saved to SharedPreferences so that a sticky restart with a null intent can resume a session
 * begun within the previous five minutes.
 */
package com.tellalio.android.argus.sensor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.CheckInSocialDataBundle;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.LocationClientType;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.ICheckInsSyncService;
import com.tellalio.android.argus.check_ins.timeline.formatters.DistanceFormatter;
import com.tellalio.android.argus.check_ins.timeline.formatters.DurationFormatter;
import com.tellalio.android.argus.check_ins.timeline.formatters.DynamicDistanceFormatter;
import com.tellalio.android.argus.check_ins.timeline.formatters.ShortSpeedFormatter;
import com.tellalio.android.argus.check_ins.timeline.formatters.SpeedFormatter;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.deeplink.ParseDeepLinkActivity;
import com.tellalio.android.argus.settings.SettingsHelper;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.CheckInCaloriesStatisticsCalculator;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.matlab.MotionProcessorInterface;
import com.tellalio.matlab.MotionProcessorLocation;
import com.tellalio.matlab.MotionProcessorStepCounterDetail;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import junit.framework.Assert;

/**
 * Bound clients talk to the service through the AIDL binder. Started clients send intents whose
 * ACTION_PARAMETER_ACTION_TYPE extra selects the operation; the intent's own action is not read.
 */
public class MotionMonitorService
		extends Service
{
	/**
	 * These four values are matched against the ActionType extra in onStartCommand, not against
	 * Intent.getAction().
	 */
	public static final String ACTION_PAUSE_ARGUS_MOTION_PROCESSOR = "com.tellalio.android.argus.sensor.ARGUS_MOTION_PROCESSOR_PAUSE";
	public static final String ACTION_RESUME_ARGUS_MOTION_PROCESSOR = "com.tellalio.android.argus.sensor.ARGUS_MOTION_PROCESSOR_RESUME";
	public static final String ACTION_START_ARGUS_MOTION_PROCESSOR = "com.tellalio.android.argus.sensor.ARGUS_MOTION_PROCESSOR_START";
	public static final String ACTION_STOP_ARGUS_MOTION_PROCESSOR = "com.tellalio.android.argus.sensor.ARGUS_MOTION_PROCESSOR_STOP";
	public static final String ACTION_PARAMETER_ACTION_TYPE = "ActionType";

	/**
	 * Key of the Parcelable MotionMonitorParameters extra. onStartCommand reads it only when no
	 * restart parameters were recovered from preferences.
	 */
	public static final String ACTION_PARAMETER_MOTION_MONITOR_PARAMETERS = "MotionMonitorParameters";

	/**
	 * onStartCommand treats the presence of this key as an interrupted session when the system
	 * restarts the sticky service with a null intent.
	 */
	public static final String SHARED_PREFERENCES_PARAMETER_CHECK_IN_FILE_URI = "CheckInFileUri";
	/**
	 * Name of the preferences file used by onStartCommand, getRestartParameters and the
	 * CheckInUpdater. An accepted stop clears the whole file.
	 */
	public static final String SHARED_PREFERENCES_MOTION_MONITOR_SERVICE = "MotionMonitorService";

	public static final String SHARED_PREFERENCES_PARAMETER_HEART_RATE_MONITOR_ENABLED = "heartRateMonitorEnabled";
	public static final String SHARED_PREFERENCES_PARAMETER_STEP_COUNTER_ENABLED = "stepCounterEnabled";
	public static final String SHARED_PREFERENCES_PARAMETER_GPS_ENABLED = "gpsEnabled";

	/**
	 * Sent by broadcastStateChanged on every accepted state change, and again each time the motion
	 * processor yields new data. Only receivers holding the permission below get it.
	 */
	public static final String BROADCAST_ACTIVITY_TRACKER_STATE_CHANGED_ACTION = "com.tellalio.android.argus.intents.ACTIVITY_TRACKER_STATE_CHANGED";
	public static final String BROADCAST_ACTIVITY_TRACKER_STATE_CHANGED_PERMISSION = "com.tellalio.android.argus.intents.ACTIVITY_TRACKER_STATE_CHANGED";

	public static final String BROADCAST_EXTRA_ACTIVITY_TRACKER_CHECK_IN_KEY = "com.tellalio.android.argus.intents:ACTIVITY_TRACKER_CHECK_IN";
	/**
	 * The extra carries State.toString(), the enum constant's name, and is omitted when the state
	 * is null.
	 */
	public static final String BROADCAST_EXTRA_ACTIVITY_TRACKER_STATE_KEY = "com.tellalio.android.argus.intents:ACTIVITY_TRACKER_STATE";

	private static final boolean DEBUG_LOG_ENABLED = false;


	private static final String LOG_TAG = "MotionMonitorService";

	/**
	 * The formatters are shared statics. buildForegroundNotification sets their units type before
	 * each use, so the units of the latest call stay set.
	 */
	private static final DurationFormatter sDurationFormatter = new DurationFormatter();
	private static final SpeedFormatter sSpeedFormatter = new ShortSpeedFormatter();
	private static final DistanceFormatter sDistanceFormatter = new DynamicDistanceFormatter();


	/**
	 * One id is used for both startForeground and the later NotificationManager.notify calls, so
	 * each update replaces the same notification.
	 */
	private static final int MOTION_MONITOR_SERVICE_ID = 950;



	/**
	 * Clients receive State.ordinal() from getState and the state callbacks, so reordering these
	 * constants changes the numbers they see. onStartCommand sets the -ING states; the handler
	 * thread sets LAUNCHED, PAUSED and IDLE once the work is done.
	 */
	public enum State
	{
		IDLE,
		LAUNCHING,
		LAUNCHED,
		PAUSING,
		PAUSED,
		RESUMING,
		STOPPING,
	}


	/**
	 * Initial value of mGPSAccuracy, and the accuracy recorded when the native GPS provider is
	 * first requested.
	 */
	private static final float DEFAULT_GPS_DESIRED_ACCURACY = 2.5f;
	/**
	 * Interval in milliseconds used both as the interval and the fastest interval of the fused
	 * request, and as the minimum time of the native request.
	 */
	private static final long DEFAULT_GPS_UPDATE_INTERVAL = 1000L;
	/**
	 * updateSensorRate always registers at this rate, whatever the motion processor asks for.
	 */
	private static final int DEFAULT_SAMPLE_RATE = 50;

	/**
	 * Message codes that ServiceHandler.handleMessage switches on.
	 */
	private static final int MESSAGE_WHAT_START_ARGUS_MOTION_PROCESSOR = 1;
	private static final int MESSAGE_WHAT_STOP_ARGUS_MOTION_PROCESSOR = 2;
	private static final int MESSAGE_WHAT_PAUSE_ARGUS_MOTION_PROCESSOR = 3;
	private static final int MESSAGE_WHAT_RESUME_ARGUS_MOTION_PROCESSOR = 4;


	/**
	 * Written in onCreate on the main thread and read by onDestroy's quit runnable on the service
	 * thread, hence volatile.
	 */
	private volatile Looper mServiceLooper;
	private volatile ServiceHandler mServiceHandler;

	/**
	 * Cleared in onDestroy. onServiceDisconnected checks it before rebinding, so a teardown stops
	 * the reconnect loop.
	 */
	private volatile ServiceConnection mCheckInsSyncServiceConnection;
	private volatile ICheckInsSyncService mCheckInsSyncService;
	private MotionMonitorBinder mBinder = null;


	/**
	 * Fills the reused builder and returns a fresh Notification. The subtext shows the step count
	 * when steps are counted, otherwise the speed when GPS is measured, and in either case appends
	 * the distance. For example, countSteps true with 120 steps gives "Steps count: 120 Distance:
	 * …". At launch it is called with zeros and no profile, which gives duration text only.
	 */
	private static final Notification buildForegroundNotification(NotificationCompat.Builder builder, UserProfile userProfile, int steps, float speed, float distance, double time, boolean countSteps, boolean measureSpeed)
	{
		final Context applicationContext = ApplicationContextProvider.getApplicationContext();

		builder.setOngoing(true).setSmallIcon(R.drawable.ic_argus).setTicker(null);
		final Intent intent = new Intent(applicationContext, ParseDeepLinkActivity.class);
		intent.setData(DeepLinkUtils.URI_RECORDER);
		// The tap opens ParseDeepLinkActivity on the recorder deep link. FLAG_UPDATE_CURRENT lets
		// repeated builds reuse one PendingIntent.
		builder.setContentIntent(PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

		final String durationString = sDurationFormatter.format(time, null).toString();

		// Without a profile, as in the zeroed launch notification, the default units apply.
		final UnitsType unitsType = (userProfile == null) ? UnitsType.DEFAULT : userProfile.getUnitsOrDefault();

		String subText = null;
		if (countSteps)
		{
			subText = "Steps count: " + steps;
		}
		else if (measureSpeed)
		{
			sSpeedFormatter.setUnitsType(unitsType);
			subText = "Speed: " + sSpeedFormatter.format(speed, null);
		}

		// subText is never null here, because one of the two branches above has set it.
		if (countSteps || measureSpeed)
		{
			sDistanceFormatter.setUnitsType(unitsType);
			subText += " Distance: " + sDistanceFormatter.format(distance, null);
		}

		builder.setContentTitle(ApplicationContextProvider.getApplicationContext().getString(R.string.motion_monitor_service_notification_text))
				.setContentText("Duration: " + durationString);
		if (subText != null)
		{
			builder.setSubText(subText);
		}

		final Notification notification = builder.build();
		// On Jelly Bean and later, the priority field is set on the built Notification itself.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			notification.priority = Notification.PRIORITY_LOW;
		}
		// FLAG_ONLY_ALERT_ONCE stops the frequent notify updates from alerting again. NO_CLEAR and
		// ONGOING keep the user from dismissing it while tracking runs.
		notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;
		return notification;
	}


	/**
	 * Creates the worker thread, then the binder, then the handler, which keeps a reference to
	 * that binder. It finally binds to the sync service, which supplies the user profile.
	 */
	@Override
	public void onCreate()
	{
		Log.d(LOG_TAG, "onCreate(): pid=" + Process.myPid());
		super.onCreate();

		// Sensor events, location callbacks and motion-processor work are all delivered on this
		// thread's looper through ServiceHandler.
		final HandlerThread serviceThread = new HandlerThread("MotionSensorServiceThread", Process.THREAD_PRIORITY_BACKGROUND);
		serviceThread.start();
		mServiceLooper = serviceThread.getLooper();
		// Creates the Binder
		mBinder = new MotionMonitorBinder();

		// Creates the service handler
		mServiceHandler = new ServiceHandler(this, mBinder, mServiceLooper);

		// Creates the service connection
		mCheckInsSyncServiceConnection = new ServiceConnection()
		{
			// Runs on the main thread. The handler receives the service so it can fetch the user
			// profile and build a calorie calculator for the current check-in.
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				// Gets the sync service
				final ICheckInsSyncService checkInsSyncService = ICheckInsSyncService.Stub.asInterface(service);
				// Keeps the reference
				mCheckInsSyncService = checkInsSyncService;
				// Sets the get user profile function in the handler
				mServiceHandler.setCheckInsSyncService(mCheckInsSyncService);
			}

			// Clears the service in the handler first, then rebinds with this same connection,
			// unless onDestroy has already nulled the field.
			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// Remove the instance
				mCheckInsSyncService = null;
				// Clears the get user profile function in the handler
				mServiceHandler.setCheckInsSyncService(mCheckInsSyncService);

				// Reconnects
				final ServiceConnection serviceConnection = mCheckInsSyncServiceConnection;
				if (serviceConnection != null)
				{
					// Creates the intent
					final Intent checkInsSyncServiceIntent = new Intent(MotionMonitorService.this, CheckInsSyncService.class);
					// Starts the service
					bindService(checkInsSyncServiceIntent, this, Service.BIND_IMPORTANT | Service.BIND_ABOVE_CLIENT | Service.BIND_AUTO_CREATE);
				}
			}
		};

		// Creates the intent
		final Intent checkInsSyncServiceIntent = new Intent(MotionMonitorService.this, CheckInsSyncService.class);
		// Starts the service
		bindService(checkInsSyncServiceIntent, mCheckInsSyncServiceConnection, Service.BIND_IMPORTANT | Service.BIND_ABOVE_CLIENT | Service.BIND_AUTO_CREATE);
	}


	/**
	 * Every client gets the same binder instance created in onCreate.
	 */
	@Override
	public IBinder onBind(final Intent intent)
	{
		Log.d(LOG_TAG, "onBind()");
		return mBinder;
	}


	@Override
	public boolean onUnbind(final Intent intent)
	{
		Log.d(LOG_TAG, "onUnbind()");
		return super.onUnbind(intent);
	}


	/**
	 * The stop message is queued before the quit runnable. The handler processes both in order, so
	 * stopArgusMotion finishes before the looper quits. Nulling the connection field stops
	 * onServiceDisconnected from rebinding.
	 */
	@Override
	public void onDestroy()
	{
		Log.d(LOG_TAG, "onDestroy()");
		stopForeground(true);
		mServiceHandler.sendEmptyMessage(MESSAGE_WHAT_STOP_ARGUS_MOTION_PROCESSOR);
		// Quits after stopping
		mServiceHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				mServiceLooper.quit();
			}
		});
		// Unbinds from sync service
		final ServiceConnection checkInsSyncServiceConnection = mCheckInsSyncServiceConnection;
		if (checkInsSyncServiceConnection != null)
		{
			unbindService(checkInsSyncServiceConnection);
			mCheckInsSyncServiceConnection = null;
			mCheckInsSyncService = null;
		}
	}


	/**
	 * Returns the saved parameters only if their initial check-in was stamped within the last
	 * 300000 ms; otherwise it returns null. For example, a stamp T and a current time T+299999
	 * resumes the session, while T+300001 discards it. A resumed check-in has its restarts_count
	 * property incremented.
	 */
	private MotionMonitorParameters getRestartParameters(final SharedPreferences sharedPreferences)
	{
		// Gets the current parameters
		MotionMonitorParameters parameters = MotionMonitorParameters.fromSharedPreferences(sharedPreferences);
		// Gets the current check in
		final ICheckIn currentCheckIn = ((parameters != null) ? parameters.getInitialCheckIn() : null);
		// Has time run out? (five minutes)
		if ((currentCheckIn != null) && ((currentCheckIn.getTimeStamp() + 300000L) >= System.currentTimeMillis()))
		{
			// A stored CheckIn is mutated in place, so the parameters already hold the new count.
			// Any other ICheckIn is copied into a CheckIn and the parameters are rebuilt around
			// the copy.
			boolean replaceCheckIn = false;
			CheckIn newCheckIn = null;
			// Checks if we even have to create a new check-in
			if (currentCheckIn instanceof CheckIn)
			{
				// Uses the same
				newCheckIn = (CheckIn) currentCheckIn;
			}
			else
			{
				// Creates a new check-in
				newCheckIn = new CheckIn(currentCheckIn.getPrimaryValues(), currentCheckIn.getSecondaryValues());
				replaceCheckIn = true;
			}
			// Gets the current restart count
			final int restartCount = (newCheckIn.containsProperty("restarts_count") ? (newCheckIn.getPropertyAsInteger("restarts_count") + 1) : 1);
			// Sets the restart count
			newCheckIn.setProperty("restarts_count", restartCount);
			// Uses the new check-in
			if (replaceCheckIn)
			{
				parameters = new MotionMonitorParameters(parameters.isGPSEnabled(), parameters.isStepCounterEnabled(), parameters.isHeartRateEnabled(), newCheckIn);
			}
		}
		else
		{
			// Ignores the stored parameters
			parameters = null;
		}

		return parameters;
	}


	/**
	 * The system passes a null intent when it recreates this START_STICKY service. Such a call
	 * counts as a start only if a saved check-in URI exists. Any Throwable is logged so the
	 * service still returns START_STICKY.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId)
	{
		Log.d(LOG_TAG, "onStartCommand(Intent, int, int)");
		super.onStartCommand(intent, flags, startId);
		try
		{
			final SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_MOTION_MONITOR_SERVICE, MODE_PRIVATE);
			final boolean existingFileUri = (sharedPreferences.getString(SHARED_PREFERENCES_PARAMETER_CHECK_IN_FILE_URI, null) != null);
			if ((intent != null) || existingFileUri)
			{
				// A null intent reaching this point is a sticky restart, so it is handled as a
				// start.
				String actionType = ((intent == null) ? ACTION_START_ARGUS_MOTION_PROCESSOR : intent.getStringExtra(ACTION_PARAMETER_ACTION_TYPE));
				if (actionType != null)
				{
					Log.d(LOG_TAG, "onStartCommand() with action: " + actionType);
					switch (actionType)
					{
						case ACTION_START_ARGUS_MOTION_PROCESSOR:
						{
							// Gets the restart parameters
							MotionMonitorParameters parameters = getRestartParameters(sharedPreferences);
							Log.d(LOG_TAG, "Restart parameters: " + parameters);
							if ((parameters == null) && (intent != null))
							{
								parameters = intent.getParcelableExtra(ACTION_PARAMETER_MOTION_MONITOR_PARAMETERS);
							}
							if (parameters != null)
							{
								// LAUNCHING is accepted only from IDLE or STOPPING. A start during
								// an active session is rejected, and setState logs it.
								if (mBinder.setState(State.LAUNCHING))
								{
									
									final NotificationCompat.Builder builder = new NotificationCompat.Builder(MotionMonitorService.this);
									// Note: we use the support library to create the notification builder so that the code below will compile with all supported versions of the OS
									startForeground(MOTION_MONITOR_SERVICE_ID, buildForegroundNotification(builder, null, 0, 0, 0, 0, false, false));
									mServiceHandler.setNotificationBuilder(builder);
									// Saves the parameters in shared preferences in case application is restarted
									parameters.toSharedPreferences(sharedPreferences);

									// Sends the start request
									final Message message = mServiceHandler.obtainMessage();
									message.what = MESSAGE_WHAT_START_ARGUS_MOTION_PROCESSOR;
									message.obj = parameters;
									mServiceHandler.sendMessage(message);
								}
							}
							else
							{
								// Restarts are only expected if the activity has parameters
								mBinder.setState(State.IDLE);
							}
							break;
						}
						case ACTION_STOP_ARGUS_MOTION_PROCESSOR:
						{
							// The foreground notification is removed and stopSelf runs even if the
							// STOPPING transition is refused. onDestroy then queues one more stop
							// message.
							stopForeground(true);
							if (mBinder.setState(State.STOPPING))
							{
								// Clears the shared preferences
								sharedPreferences.edit().clear().apply();
								// Send the stop request
								mServiceHandler.sendEmptyMessage(MESSAGE_WHAT_STOP_ARGUS_MOTION_PROCESSOR);
								// Stops updating the foreground notification
								mServiceHandler.setNotificationBuilder(null);
							}
							stopSelf();
							break;
						}
						case ACTION_PAUSE_ARGUS_MOTION_PROCESSOR:
						{
							// PAUSING is accepted from LAUNCHING, LAUNCHED or RESUMING. The
							// handler completes the pause by moving to PAUSED.
							if (mBinder.setState(State.PAUSING))
							{
								// Sends the pause message
								mServiceHandler.sendEmptyMessage(MESSAGE_WHAT_PAUSE_ARGUS_MOTION_PROCESSOR);
							}
							break;
						}
						case ACTION_RESUME_ARGUS_MOTION_PROCESSOR:
						{
							// RESUMING is accepted from PAUSING or PAUSED. The handler completes
							// the resume by moving to LAUNCHED.
							if (mBinder.setState(State.RESUMING))
							{
								// Sends the resume message
								mServiceHandler.sendEmptyMessage(MESSAGE_WHAT_RESUME_ARGUS_MOTION_PROCESSOR);
							}
							break;
						}
						default:
						{
							Log.e(LOG_TAG, "Unknown action type \"" + actionType + "\"!");
							break;
						}
					}
				}
				else
				{
					Log.w(LOG_TAG, "onStartCommand() without action!");
				}
			}
		}
		catch (final Throwable throwable)
		{
			Log.w(LOG_TAG, "Error while executing startCommand!", throwable);
		}
		return START_STICKY;
	}


	/**
	 * AIDL implementation that holds the session state, the current check-in, the feature flags,
	 * the last location accuracy and the remote listener list. Its methods are called from binder
	 * threads, the main thread and the handler thread.
	 */
	private final class MotionMonitorBinder
			extends IMotionMonitorService.Stub
	{
		/**
		 * Sentinel accuracies. -1 means the GPS provider is disabled or missing, and 0 means no
		 * fix yet. processNewLocation reports real fixes in meters from Location.getAccuracy.
		 */
		public static final int LOCATION_ACCURACY_PROVIDER_DISABLED = -1;
		public static final int LOCATION_ACCURACY_NO_RESULTS = 0;

		/**
		 * Registration and removal are synchronized. The dispatch methods iterate over a snapshot
		 * instead of this list.
		 */
		private Collection<IOnMotionMonitorServiceDataChangedListener> mOnMotionMonitorServiceDataChangedListeners = new LinkedList<>();

		private CheckIn mCheckIn;
		private State mState = State.IDLE;
		private boolean mGPSEnabled;
		private boolean mStepCounterEnabled;
		private boolean mHeartRateEnabled;
		private float mLocationAccuracy;


		@Override
		public synchronized void registerOnMotionMonitorServiceDataChangedListener(final IOnMotionMonitorServiceDataChangedListener listener) throws RemoteException
		{
			mOnMotionMonitorServiceDataChangedListeners.add(listener);
		}


		@Override
		public synchronized void unregisterOnMotionMonitorServiceDataChangedListener(final IOnMotionMonitorServiceDataChangedListener listener) throws RemoteException
		{
			mOnMotionMonitorServiceDataChangedListeners.remove(listener);
		}


		@Override
		public void clearOnMotionMonitorServiceDataChangedListeners() throws RemoteException
		{
			mOnMotionMonitorServiceDataChangedListeners.clear();
		}


		@Override
		public boolean isHeartRateEnabled() throws RemoteException
		{
			return mHeartRateEnabled;
		}

		/**
		 * The dispatch loops iterate this copy, so they can call unregister on dead listeners
		 * without modifying the list they are walking.
		 */
		private synchronized Collection<IOnMotionMonitorServiceDataChangedListener> getLocalListenersDispatchCollection()
		{
			return new LinkedList<IOnMotionMonitorServiceDataChangedListener>(mOnMotionMonitorServiceDataChangedListeners);
		}


		/**
		 * Posted to the handler thread, the same thread that feeds motion data into the check-in.
		 * The version is bumped before the social data is applied, and nothing happens when no
		 * session is active.
		 */
		@Override
		public void updateCheckInSocialData(final CheckInSocialDataBundle checkInSocialDataBundle) throws RemoteException
		{
			// Posts the call to the handler thread
			mServiceHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (MotionMonitorBinder.this.mCheckIn != null)
					{
						// Updates the version
						MotionMonitorBinder.this.mCheckIn.setVersion(MotionMonitorBinder.this.mCheckIn.getVersion() + 1);
						// Updates the check-in
						checkInSocialDataBundle.addCheckInSocialData(MotionMonitorBinder.this.mCheckIn);
					}
				}
			});
		}


		/**
		 * Returns the ordinal; a null state reads as 0, which is IDLE.
		 */
		@Override
		public int getState()
		{
			final State state = mState;
			return ((state != null) ? state.ordinal() : 0);
		}


		/**
		 * Applies the transition table below. On success it stores the new state, calls the
		 * listeners and broadcasts. On failure it logs and returns false. For example, PAUSED
		 * cannot go directly to LAUNCHED; it must pass through RESUMING. IDLE to IDLE is allowed,
		 * so it still notifies. Each inner switch groups the allowed targets as fall-through
		 * labels.
		 */
		boolean setState(final State state)
		{
			boolean result = false;
			final State currentState = mState;
			// All seven states have a case. A target missing from a case's inner switch leaves
			// result false.
			switch (currentState)
			{
				case IDLE:
				{
					switch (state)
					{
						case IDLE:
						case LAUNCHING:
							result = true;
					}
					break;
				}
				case LAUNCHING:
				{
					switch (state)
					{
						case IDLE:
						case LAUNCHED:
						case PAUSING:
						case STOPPING:
							result = true;
					}
					break;
				}
				case LAUNCHED:
				{
					switch (state)
					{
						case PAUSING:
						case STOPPING:
							result = true;
					}
					break;
				}
				case PAUSING:
				{
					switch (state)
					{
						case STOPPING:
						case PAUSED:
						case RESUMING:
							result = true;
					}
					break;
				}
				// A stopped session can return to IDLE after stopArgusMotion, or be relaunched
				// while the stop is still in progress.
				case STOPPING:
				{
					switch (state)
					{
						case IDLE:
						case LAUNCHING:
						case LAUNCHED:
							result = true;
					}
					break;
				}
				case PAUSED:
				{
					switch (state)
					{
						case STOPPING:
						case RESUMING:
							result = true;
					}
					break;
				}
				case RESUMING:
				{
					switch (state)
					{
						case LAUNCHED:
						case PAUSING:
						case STOPPING:
							result = true;
					}
					break;
				}
			}
			if (result)
			{
				mState = state;
				dispatchCallOnStateChangedListeners(state);
			}
			else
			{
				Log.e(LOG_TAG, "Cannot move from state " + currentState + " to state " + state);
			}
			return result;
		}


		void setCheckIn(final CheckIn checkIn)
		{
			mCheckIn = checkIn;
		}


		/**
		 * Builds a new CheckIn from a copy of the secondary values. Each fragment property that is
		 * present is removed and replaced by the key from createFragmentForProperty mapped to 0.
		 * The primary values map is passed to the constructor as is, and null is returned when
		 * there is no session.
		 */
		@Override
		public CheckIn getCheckInWithoutFragments() throws RemoteException
		{
			CheckIn checkInWithoutFragments = null;
			if (mCheckIn != null)
			{
				final Map<String, Object> primaryValues = mCheckIn.getPrimaryValues();
				final Map<String, Object> secondaryValues = new HashMap<>(mCheckIn.getSecondaryValues());
				for (final String fragmentPropertyName : APIObjectUtils.FRAGMENTS_PROPERTIES_SET)
				{
					// Removes the property
					if (secondaryValues.remove(fragmentPropertyName) != null)
					{
						secondaryValues.put(APIObjectUtils.createFragmentForProperty(fragmentPropertyName), 0);
					}
				}
				checkInWithoutFragments = new CheckIn(primaryValues, secondaryValues);
			}
		    return checkInWithoutFragments;
		}


		@Override
		public CheckIn getCheckIn() throws RemoteException
		{
		    return mCheckIn;
		}


		@Override
		public synchronized float getLocationAccuracy()
		{
			return mLocationAccuracy;
		}


		/**
		 * Listeners are told only when the value actually changes. For example, two fixes in a row
		 * at 5.0 m produce one callback.
		 */
		synchronized void setLocationAccuracy(final float accuracy)
		{
			if (mLocationAccuracy != accuracy)
			{
				mLocationAccuracy = accuracy;
				dispatchCallOnLocationAccuracyChangedListeners(mLocationAccuracy);
			}
		}


		synchronized void setFeaturesEnabled(final boolean isGPSEnabled, final boolean isStepCounterEnabled, final boolean isHeartRateEnabled)
		{
			mGPSEnabled = isGPSEnabled;
			mStepCounterEnabled = isStepCounterEnabled;
			mHeartRateEnabled = isHeartRateEnabled;
		}

		@Override
		public synchronized boolean isGPSEnabled()
		{
			return mGPSEnabled;
		}

		@Override
		public synchronized boolean isStepCounterEnabled()
		{
			return mStepCounterEnabled;
		}


		/**
		 * Each dispatch method follows one pattern. A DeadObjectException, a subclass of
		 * RemoteException, unregisters the gone client. Any other RemoteException is logged and
		 * the listener is kept.
		 */
		void dispatchCallOnNewStepCounterDetailsListeners(final double totalSteps, final MotionProcessorStepCounterDetail[] motionProcessorStepCounterDetails)
		{
			for (final IOnMotionMonitorServiceDataChangedListener listener : getLocalListenersDispatchCollection())
			{
				try
				{
					try
					{
						listener.onNewMotionProcessorStepCounterDetails(totalSteps, motionProcessorStepCounterDetails);
					}
					catch (final DeadObjectException deadObjectException)
					{
						unregisterOnMotionMonitorServiceDataChangedListener(listener);
					}
				}
				catch (final RemoteException remoteException)
				{
					Log.e(LOG_TAG, "Could not inform listener!", remoteException);
				}
			}
		}


		void dispatchCallOnLocationAccuracyChangedListeners(final float locationAccuracy)
		{
			for (final IOnMotionMonitorServiceDataChangedListener listener : getLocalListenersDispatchCollection())
			{
				try
				{
					try
					{
						listener.onLocationAccuracyChanged(locationAccuracy);
					}
					catch (final DeadObjectException deadObjectException)
					{
						unregisterOnMotionMonitorServiceDataChangedListener(listener);
					}
				}
				catch (final RemoteException remoteException)
				{
					Log.e(LOG_TAG, "Could not inform listener!", remoteException);
				}
			}
		}


		void dispatchCallOnNewLocationsListeners(final MotionProcessorLocation[] motionProcessorLocations)
		{
			for (final IOnMotionMonitorServiceDataChangedListener listener : getLocalListenersDispatchCollection())
			{
				try
				{
					try
					{
						listener.onNewMotionProcessorLocations(motionProcessorLocations);
					}
					catch (final DeadObjectException deadObjectException)
					{
						unregisterOnMotionMonitorServiceDataChangedListener(listener);
					}
				}
				catch (final RemoteException remoteException)
				{
					Log.e(LOG_TAG, "Could not inform listener!", remoteException);
				}
			}
		}


		/**
		 * Remote listeners are called first, then the system broadcast goes out.
		 */
		void dispatchCallOnStateChangedListeners(final State state)
		{
			for (final IOnMotionMonitorServiceDataChangedListener listener : getLocalListenersDispatchCollection())
			{
				try
				{
					try
					{
						listener.onMotionProcessorStateChanged((state != null) ? state.ordinal() : 0);
					}
					catch (final DeadObjectException deadObjectException)
					{
						unregisterOnMotionMonitorServiceDataChangedListener(listener);
					}
				}
				catch (final RemoteException remoteException)
				{
					Log.e(LOG_TAG, "Could not inform listener!", remoteException);
				}
			}

			// Broadcasts state changed
			broadcastStateChanged(state);
		}


		void dispatchCallGoogleServiceOnConnectionFailedListeners(final ConnectionResult connectionResult)
		{
			for (final IOnMotionMonitorServiceDataChangedListener listener : getLocalListenersDispatchCollection())
			{
				try
				{
					try
					{
						listener.onGoogleServiceConnectionFailed(connectionResult.getErrorCode(), connectionResult.getResolution());
					}
					catch (final DeadObjectException deadObjectException)
					{
						unregisterOnMotionMonitorServiceDataChangedListener(listener);
					}
				}
				catch (final RemoteException remoteException)
				{
					Log.e(LOG_TAG, "Could not inform listener!", remoteException);
				}
			}
		}


		/**
		 * Re-sends the current state without changing it. The handler calls it whenever the
		 * processor yields new data.
		 */
		void rebroadcastStateChanged()
		{
			broadcastStateChanged(mState);
		}


		/**
		 * sendBroadcast with a permission string delivers only to receivers that hold that
		 * permission.
		 */
		void broadcastStateChanged(final State state)
		{
			final Intent intent = new Intent(BROADCAST_ACTIVITY_TRACKER_STATE_CHANGED_ACTION);
			if (state != null)
			{
				intent.putExtra(BROADCAST_EXTRA_ACTIVITY_TRACKER_STATE_KEY, state.toString());
			}
			sendBroadcast(intent, BROADCAST_ACTIVITY_TRACKER_STATE_CHANGED_PERMISSION);
		}

	}


	/**
	 * Static nested class, so it reaches the service only through explicit references. It is the
	 * accelerometer listener, the Google API client callback and the owner of all tracking
	 * resources. Sensor and location registrations pass this handler or its looper, so every
	 * callback runs on the service thread; the assertions below check this.
	 */
	private static class ServiceHandler
			extends Handler
			implements SensorEventListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
	{
		/**
		 * Written from onStartCommand on the main thread and read on this thread; null suspends
		 * notification updates.
		 */
		private volatile NotificationCompat.Builder mNotificationBuilder;

		private SensorManager mSensorManager;
		private Sensor mAccelerometerSensor;
		private LocationManager mLocationManager;
		private boolean mGoogleServiceAvailable;
		private GoogleApiClient mGoogleApiClient;
		private PowerManager.WakeLock mWakeLock;
		private volatile ICheckInsSyncService mCheckInsSyncService;
		/**
		 * Counts sensor events between rate reports from the processor. It is used only for the
		 * info log when events fall behind.
		 */
		private int mSensorChangeCountInSecond;
		/**
		 * mSensorDidUpdate is the watchdog's liveness flag, and mWatchDogReportedIssue limits its
		 * error log to once per start. Both are recreated each time sensors start.
		 */
		private AtomicBoolean mSensorDidUpdate;
		private AtomicBoolean mWatchDogReportedIssue;
		/**
		 * Fused-provider fixes go to the same path as native ones.
		 */
		private LocationListener mGoogleApiLocationListener = new com.google.android.gms.location.LocationListener()
		{
			@Override
			public void onLocationChanged(final Location location)
			{
				processNewLocation(location);
			}
		};
		/**
		 * Besides forwarding fixes, it maps GPS provider disable and enable events to the binder's
		 * -1 and 0 accuracy sentinels.
		 */
		private android.location.LocationListener mLocationManagerLocationListener = new android.location.LocationListener()
		{
			@Override
			public void onLocationChanged(final Location location)
			{
				processNewLocation(location);
			}
			@Override
			public void onProviderDisabled(final String provider)
			{
				Log.d(LOG_TAG, "mLocationManager, On provider disabled: " + provider);
				if (LocationManager.GPS_PROVIDER.equals(provider))
				{
					mBinder.setLocationAccuracy(MotionMonitorBinder.LOCATION_ACCURACY_PROVIDER_DISABLED);
				}
			}
			@Override
			public void onProviderEnabled(final String provider)
			{
				Log.d(LOG_TAG, "mLocationManager, On provider enabled: " + provider);
				if (LocationManager.GPS_PROVIDER.equals(provider))
				{
					mBinder.setLocationAccuracy(MotionMonitorBinder.LOCATION_ACCURACY_NO_RESULTS);
				}
			}
			@Override
			public void onStatusChanged(final String provider, final int status, final Bundle extras)
			{
				Log.d(LOG_TAG, "mLocationManager, On provider \"" + provider + "\" status changed: " + status + "\nextras:\n" + extras);
			}
		};


		/**
		 * A single flag shared by both location clients. Once either request succeeds,
		 * updateLocationRequest makes no further requests until stopLocationClient clears it.
		 */
		private boolean mLocationListenerConnected = false;
		/**
		 * Indices of the last processor entries already forwarded, with -1 meaning none. With 10
		 * entries and a value of 6, entries 7 to 9 are new.
		 */
		private int mLocationLastCheckedIndex = -1;
		private int mDetailsLastCheckedIndex = -1;
		/**
		 * Records the accuracy passed with the last location request. It is zeroed before a new
		 * request, and onConnected hands its value back to updateLocationRequest.
		 */
		private float mGPSAccuracy = DEFAULT_GPS_DESIRED_ACCURACY;
		/**
		 * Rate at which the accelerometer listener is registered. Setting it to 0 forces
		 * updateSensorRate to register again.
		 */
		private int mAccelerometerCurrentRate = DEFAULT_SAMPLE_RATE;
		/**
		 * Set on start so that the first processor output after a reset only re-syncs the indices
		 * and is not forwarded.
		 */
		private boolean mIgnoreNextMotionProcessorResponse;
		private double mTotalSteps;
		private double mStepsEpoch;
		private float mCumulativeElevationGain;
		private float mElevationGainEpoch;

		/**
		 * Every access from this handler synchronizes on this instance, so its counters and lists
		 * are read consistently.
		 */
		private final MotionProcessorInterface mMotionProcessorInterface = MotionProcessorInterface.getInstance(true);

		private CheckInUpdater mCheckInUpdater;

		private final Context mApplicationContext;
		private final MotionMonitorBinder mBinder;


		/**
		 * Keeps the application context. The CheckInUpdater shares the service's preferences file.
		 */
		private ServiceHandler(@NonNull final Context applicationContext, @NonNull final MotionMonitorBinder binder, final Looper looper)
		{
			super(looper);
			mApplicationContext = applicationContext.getApplicationContext();
			mBinder = binder;
			mCheckInUpdater = new CheckInUpdater(mApplicationContext, mApplicationContext.getSharedPreferences(SHARED_PREFERENCES_MOTION_MONITOR_SERVICE, MODE_PRIVATE));
		}


		/**
		 * Called from the connection callbacks on the main thread. A calculator is installed only
		 * when a profile is returned and the current check-in maps to an activity definition;
		 * otherwise the existing calculator stays.
		 */
		public void setCheckInsSyncService(final ICheckInsSyncService checkInsSyncService)
		{
			// Keeps the reference to get the user profile
			mCheckInsSyncService = checkInsSyncService;
			// Do we have a check-in updater to pass the calories calculator to
			if (mCheckInUpdater != null)
			{
				UserProfile userProfile = null;
				try
				{
					userProfile = ((mCheckInsSyncService != null) ? mCheckInsSyncService.getUserProfile() : null);
				}
				catch (final Throwable error)
				{
					Log.w(LOG_TAG, "Could not get user profile from sync service!", error);
				}
				if (userProfile != null)
				{
					CheckInCaloriesStatisticsCalculator caloriesStatisticsCalculator = null;
					final CheckIn currentCheckIn = mCheckInUpdater.getCheckIn();
					final ActivityDefinition activityDefinition = ((currentCheckIn != null) ? ActivityDefinitionsProvider.getInstance().getActivityForType(currentCheckIn.getType(), currentCheckIn.getSubtype()) : null);
					if (activityDefinition != null)
					{
						caloriesStatisticsCalculator = new CheckInCaloriesStatisticsCalculator(userProfile, activityDefinition);
					}
					if (caloriesStatisticsCalculator != null)
					{
						mCheckInUpdater.setCaloriesStatisticsCalculator(caloriesStatisticsCalculator);
					}
				}
			}
		}

		/**
		 * Sets the notification builder to use for the foreground notification updates, or null to stop updating it.
		 */
		public synchronized void setNotificationBuilder(final NotificationCompat.Builder builder)
		{
			mNotificationBuilder = builder;
		}


		@Override
		public void handleMessage(final Message message)
		{
			switch (message.what)
			{
				case MESSAGE_WHAT_START_ARGUS_MOTION_PROCESSOR:
				{
					// Extracts the parameters
					final MotionMonitorParameters motionMonitorParameters = (MotionMonitorParameters) message.obj;

					CheckIn initialCheckIn = null;
					final ICheckIn motionMonitorParametersCheckIn = motionMonitorParameters.getInitialCheckIn();
					if (motionMonitorParametersCheckIn instanceof CheckIn)
					{
						initialCheckIn = (CheckIn) motionMonitorParametersCheckIn;
					}
					else if (motionMonitorParametersCheckIn != null)
					{
						initialCheckIn = new CheckIn(motionMonitorParametersCheckIn.getPrimaryValues(), motionMonitorParametersCheckIn.getSecondaryValues());
					}

					startArgusMotion(initialCheckIn, motionMonitorParameters.isGPSEnabled(), motionMonitorParameters.isStepCounterEnabled(), motionMonitorParameters.isHeartRateEnabled());
					break;
				}
				case MESSAGE_WHAT_STOP_ARGUS_MOTION_PROCESSOR:
				{
					stopArgusMotion();
					break;
				}
				case MESSAGE_WHAT_PAUSE_ARGUS_MOTION_PROCESSOR:
				{
					// Pauses the check-in updater
					mCheckInUpdater.pause();
					// Sets the state to pause now
					setState(State.PAUSED);
					break;
				}
				case MESSAGE_WHAT_RESUME_ARGUS_MOTION_PROCESSOR:
				{
					// Resumes the check-in updater
					mCheckInUpdater.resume();
					// Sets the state to launched now
					setState(State.LAUNCHED);
					break;
				}
			}
		}


		/**
		 * Checks Play services and the preferred location client. It then primes the updater and
		 * binder, takes a wake lock, starts the accelerometer and its watchdog if they are not
		 * running, starts location when requested, and finally moves to LAUNCHED.
		 */
		private void startArgusMotion(final CheckIn checkIn, final boolean isGPSEnabled, final boolean isStepCounterEnabled, final boolean isHeartRateEnabled)
		{
			// Checks if google locations service is available
			final int googleServiceAvailabilityCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mApplicationContext);
			mGoogleServiceAvailable = (googleServiceAvailabilityCode == ConnectionResult.SUCCESS);
			// Gets the user profile
			UserProfile userProfile = null;
			try
			{
				// If the sync service is not yet connected, this call throws and is caught,
				// leaving the profile null and the default location client type in use.
				userProfile = mCheckInsSyncService.getUserProfile();
			}
			catch (final Throwable throwable)
			{
				Log.w(LOG_TAG, "Could not get user profile from sync service!");
			}
			final LocationClientType locationClientType = ((userProfile != null) ? userProfile.getLocationClientType(SettingsHelper.DEFAULT_LOCATION_CLIENT_TYPE) : SettingsHelper.DEFAULT_LOCATION_CLIENT_TYPE);
			// No Google Play services but wants google location?
			if (isGPSEnabled && (!mGoogleServiceAvailable) && (locationClientType == LocationClientType.GOOGLE))
			{
				Log.d(LOG_TAG, "startArgusMotion(CheckIn, boolean), Requested GPS, but Google location service not available with code " + googleServiceAvailabilityCode);
				// Gets the connection result
				final ConnectionResult connectionResult = new ConnectionResult(googleServiceAvailabilityCode, null);
				// Dispatches the callback
				mBinder.dispatchCallGoogleServiceOnConnectionFailedListeners(connectionResult);
				// Sets the state to idle
				setState(State.IDLE);
			}
			else
			{
				// Updates the calorie calculator
				CheckInCaloriesStatisticsCalculator caloriesStatisticsCalculator = null;
				// Safe method of getting the activity for the specified type/subtype
				final ActivityDefinition activityDefinition = ((checkIn != null) ? ActivityDefinitionsProvider.getInstance().getActivityForType(checkIn.getType(), checkIn.getSubtype()) : null);
				if (activityDefinition != null)
				{
					caloriesStatisticsCalculator = new CheckInCaloriesStatisticsCalculator(userProfile, activityDefinition);
				}
				// Updates the calories calculator
				mCheckInUpdater.setCaloriesStatisticsCalculator(caloriesStatisticsCalculator);

				// The binder is given the updater's check-in rather than the argument, so clients
				// see the object the updater maintains.
				mCheckInUpdater.setCheckIn(checkIn, getUserProfile(), isGPSEnabled, isStepCounterEnabled);
				mBinder.setCheckIn(mCheckInUpdater.getCheckIn());
				mBinder.setFeaturesEnabled(isGPSEnabled, isStepCounterEnabled, isHeartRateEnabled);
				// Releasing any earlier lock first keeps at most one wake lock held across
				// repeated starts.
				if (mWakeLock != null)
				{
					if (mWakeLock.isHeld())
					{
						mWakeLock.release();
					}
					mWakeLock = null;
				}
				// A partial wake lock keeps the CPU running with the screen off. It is held until
				// stopArgusMotion.
				mWakeLock = ((PowerManager) mApplicationContext.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MotionSensorService");
				mWakeLock.acquire();
				Log.d(LOG_TAG, "startArgusMotion(CheckIn, boolean), mWakeLock");
				// A null sensor manager marks that sensors are not running. A second start without
				// a stop neither resets the processor nor adds another watchdog.
				if (mSensorManager == null)
				{
					// Resets the internal counters so there are no issues with old counters or if the motion processor has not been stopped properly
					synchronized (mMotionProcessorInterface)
					{
						mTotalSteps = 0;
						mStepsEpoch = 0;
						mCumulativeElevationGain = 0;
						mElevationGainEpoch = 0;
						mMotionProcessorInterface.reset();
						// Setting the indices to count minus 1 means only entries added after this
						// point are treated as new.
						mLocationLastCheckedIndex = (mMotionProcessorInterface.getLocationDataCount() - 1);
						mDetailsLastCheckedIndex = (mMotionProcessorInterface.getStepCounterDetailDataCount() - 1);
						mIgnoreNextMotionProcessorResponse = true;
					}
					Log.d(LOG_TAG, "startArgusMotion(CheckIn, boolean), mSensorManager started for check in with remote id \"" + ((checkIn != null) ? checkIn.getRemoteId() : "null") + "\"");
					mSensorManager = ((SensorManager) mApplicationContext.getSystemService(Context.SENSOR_SERVICE));
					mAccelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
					// Zeroing the current rate forces updateSensorRate to register the listener.
					mAccelerometerCurrentRate = 0;
					updateSensorRate(DEFAULT_SAMPLE_RATE);
					mSensorDidUpdate = new AtomicBoolean(false);
					mWatchDogReportedIssue = new AtomicBoolean(false);
					// Watchdog that runs every 1000 ms while sensors are active. If no real event
					// arrived since the last tick, it logs once per start, feeds a zero sample so
					// processing continues, and re-registers the listener 500 ms later.
					// mInSensorManagerReboot stops re-registrations from overlapping.
					postDelayed(new Runnable()
					{
						private boolean mInSensorManagerReboot;

						@Override
						public void run()
						{
							if (mSensorManager != null)
							{
								if (!mSensorDidUpdate.getAndSet(false))
								{
									if (!mWatchDogReportedIssue.getAndSet(true))
									{
										final String message = "Accelerometer Service stopped responding! Device: " + Build.DEVICE
																+ " Model: " + Build.MODEL
																+ " Manufacturer: " + Build.MANUFACTURER
																+ " Brand: " + Build.BRAND
																+ " Product: " + Build.PRODUCT
																+ " OS Version: " + Build.VERSION.RELEASE
																+ " API: " + Build.VERSION.SDK_INT;
										Log.e(LOG_TAG, message, new RuntimeException(message));
									}
									// Simulates an update
									onSensorChangedInternal(System.nanoTime(), 0, 0, 0, false);
									if ((!mInSensorManagerReboot) && (mSensorManager != null))
									{
										mInSensorManagerReboot = true;
										// Unregisters the listener
										mSensorManager.unregisterListener(MotionMonitorService.ServiceHandler.this);
										postDelayed(new Runnable()
										{
											@Override
											public void run()
											{
												mInSensorManagerReboot = false;
												if (mSensorManager != null)
												{
													// Adds the listener again
													mAccelerometerCurrentRate = 0;
													updateSensorRate(DEFAULT_SAMPLE_RATE);
												}
											}
										}, 500);
									}
								}
								// Rescheduled only while mSensorManager is set, so stopArgusMotion
								// ends the watchdog.
								postDelayed(this, 1000);
							}
						}
					}, 1000);
				}
				// startLocationClient does nothing unless the sensor manager is set, which the
				// block above ensures.
				if (isGPSEnabled)
				{
					startLocationClient(locationClientType);
				}
				// Moves LAUNCHING to LAUNCHED; the binder notifies listeners and broadcasts.
				setState(State.LAUNCHED);
			}
		}


		public boolean setState(final State state)
		{
			return mBinder.setState(state);
		}


		/**
		 * Finalizes the check-in, clears what the binder exposes, removes the location and sensor
		 * listeners, releases the wake lock and moves to IDLE. Nulling mSensorManager also stops
		 * the watchdog.
		 */
		private void stopArgusMotion()
		{
			// Finalizes the current check-in (if any)
			mCheckInUpdater.finalizeCheckInIfNeeded();
			mBinder.setCheckIn(null);
			mBinder.setFeaturesEnabled(false, false, false);
			stopLocationClient();
			if (mSensorManager != null)
			{
				mSensorManager.unregisterListener(this);
				mSensorManager = null;
				Log.d(LOG_TAG, "stopArgusMotion(), mSensorManager");
			}
			if (mWakeLock != null)
			{
				if (mWakeLock.isHeld())
				{
					mWakeLock.release();
				}
				mWakeLock = null;
				Log.d(LOG_TAG, "stopArgusMotion(), mWeakLock");
			}
			setState(State.IDLE);
		}


		/**
		 * Only runs while sensors are active. The GOOGLE client is created once and connected, and
		 * its location request is made later in onConnected. The native client is requested at
		 * once if a GPS provider exists; otherwise accuracy is set to -1.
		 */
		private void startLocationClient(final LocationClientType locationClientType)
		{
			if (mSensorManager != null)
			{
				mGPSAccuracy = 0.f;
				if (LocationClientType.GOOGLE == locationClientType)
				{
					// Sets the location accuracy
					mBinder.setLocationAccuracy(MotionMonitorBinder.LOCATION_ACCURACY_NO_RESULTS);
					if (mGoogleApiClient == null)
					{
						Log.d(LOG_TAG, "startLocationClient(), mGoogleApiClient");

						// Creates the Google API client with the location API
						mGoogleApiClient = new GoogleApiClient.Builder(mApplicationContext, this, this)
								.addApi(LocationServices.API)
								.build();
					}
					if (mGoogleServiceAvailable && !mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting())
					{
						mGoogleApiClient.connect();
					}
				}
				else
				{
					if (mLocationManager == null)
					{
						mLocationManager = (LocationManager) mApplicationContext.getSystemService(Context.LOCATION_SERVICE);
						if (mLocationManager.getProvider(LocationManager.GPS_PROVIDER) == null)
						{
							Log.d(LOG_TAG, "startLocationClient(), no native gps provider!");
							mLocationManager = null;
							// Sets the location accuracy
							mBinder.setLocationAccuracy(MotionMonitorBinder.LOCATION_ACCURACY_PROVIDER_DISABLED);
						}
						else
						{
							// Starts at 0 (no fix yet) when GPS is switched on, or -1 when it is
							// off.
							final float locationProviderEnabledAccuracy = (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? MotionMonitorBinder.LOCATION_ACCURACY_NO_RESULTS : MotionMonitorBinder.LOCATION_ACCURACY_PROVIDER_DISABLED);
							// Sets the location accuracy
							mBinder.setLocationAccuracy(locationProviderEnabledAccuracy);
							Log.d(LOG_TAG, "startLocationClient(), mLocationManager");
							mGPSAccuracy = 0.f;
							updateLocationRequest(DEFAULT_GPS_DESIRED_ACCURACY);
						}
					}
				}
			}
		}


		/**
		 * Removes location updates before disconnecting and resets the shared flag so a later
		 * start can request again. Accuracy then reads 0.
		 */
		private void stopLocationClient()
		{
			if (mGoogleApiClient != null)
			{
				Log.d(LOG_TAG, "stopLocationClient(), mGoogleApiClient");
				if (mLocationListenerConnected)
				{
					mLocationListenerConnected = false;
					LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mGoogleApiLocationListener);
				}
				if (mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting())
				{
					mGoogleApiClient.disconnect();
				}
				mGoogleApiClient = null;
			}
			if (mLocationManager != null)
			{
				Log.d(LOG_TAG, "stopLocationClient(), mLocationManager");
				if (mLocationListenerConnected)
				{
					mLocationListenerConnected = false;
					mLocationManager.removeUpdates(mLocationManagerLocationListener);
				}
				mLocationManager = null;
			}
			// Sets the location accuracy
			mBinder.setLocationAccuracy(MotionMonitorBinder.LOCATION_ACCURACY_NO_RESULTS);
		}


		/**
		 * Called after the processor reports a new rate. Under the processor lock it reads the
		 * totals and collects entries added since the saved indices. It passes them to the updater
		 * and listeners, then refreshes the notification outside the lock.
		 */
		private void handleMotionProcessorPostProcessing()
		{
			float motionAverageSpeed = 0f;
			float motionCumulativeDistance = 0f;
			synchronized (mMotionProcessorInterface)
			{
				// Do we ignore the output data from the motion processor this time
				if (mIgnoreNextMotionProcessorResponse)
				{
					// Update indices
					mLocationLastCheckedIndex = (mMotionProcessorInterface.getLocationDataCount() - 1);
					mDetailsLastCheckedIndex = (mMotionProcessorInterface.getStepCounterDetailDataCount() - 1);
					mIgnoreNextMotionProcessorResponse = false;
					return;
				}
				else
				{
					mTotalSteps = mMotionProcessorInterface.getTotalSteps();
					if (Math.abs(mTotalSteps - mStepsEpoch) > 0)
					{
						mStepsEpoch = mTotalSteps;
					}

					mCumulativeElevationGain = mMotionProcessorInterface.getCumulativeElevationGain();
					if (Math.abs(mCumulativeElevationGain - mElevationGainEpoch) > 0)
					{
						mElevationGainEpoch = mCumulativeElevationGain;
					}

					final int detailsCount = mMotionProcessorInterface.getStepCounterDetailDataCount();
					final int locationCount = mMotionProcessorInterface.getLocationDataCount();
					// For example, 10 details with a last index of 6 gives 3 new ones, indices 7
					// to 9, and the index becomes 9.
					final int newDetailsCount = (detailsCount - mDetailsLastCheckedIndex - 1);
					final int newLocationCount = (locationCount - mLocationLastCheckedIndex - 1);

					MotionProcessorStepCounterDetail[] newStepCounterDetails = null;
					MotionProcessorLocation[] newLocations = null;

					if (newDetailsCount > 0)
					{
						newStepCounterDetails = new MotionProcessorStepCounterDetail[newDetailsCount];
						for (int detailsIndex = (mDetailsLastCheckedIndex + 1), returnDetailsIndex = 0; detailsIndex < detailsCount; detailsIndex++, returnDetailsIndex++)
						{
							final MotionProcessorStepCounterDetail motionProcessorStepCounterDetail = mMotionProcessorInterface.getStepCounterDetailAtIndex(detailsIndex);
							newStepCounterDetails[returnDetailsIndex] = motionProcessorStepCounterDetail;
						}
						mDetailsLastCheckedIndex = (detailsCount - 1);
					}

					if (newLocationCount > 0)
					{
						newLocations = new MotionProcessorLocation[newLocationCount];
						for (int locationIndex = (mLocationLastCheckedIndex + 1), returnLocationIndex = 0; locationIndex < locationCount; locationIndex++, returnLocationIndex++)
						{
							newLocations[returnLocationIndex] = mMotionProcessorInterface.getLocationAtIndex(locationIndex);
						}
						mLocationLastCheckedIndex = (locationCount - 1);
					}

					// The state is re-broadcast and the updater fed before the remote listeners
					// get the new arrays.
					if ((newStepCounterDetails != null) || (newLocations != null))
					{
						try
						{
							// Re-broadcasts the state
							mBinder.rebroadcastStateChanged();
						}
						catch (final Throwable error)
						{
							Log.e(LOG_TAG, "Could not re-broadcast state changed!", error);
						}
						// Passes the new data to the check-in updater
						mCheckInUpdater.onNewMotionProcessorData(mTotalSteps, mCumulativeElevationGain, newStepCounterDetails, newLocations);
					}

					if (newStepCounterDetails != null)
					{
						mBinder.dispatchCallOnNewStepCounterDetailsListeners(mTotalSteps, newStepCounterDetails);
					}

					if (newLocations != null)
					{
						mBinder.dispatchCallOnNewLocationsListeners(newLocations);
					}


					// Speed and distance come from the newest step detail; a null detail gives
					// zeros.
					final MotionProcessorStepCounterDetail stepCounterDetail = mMotionProcessorInterface.getStepCounterDetailAtIndex(mMotionProcessorInterface.getStepCounterDetailDataCount() - 1);
					motionAverageSpeed = ((stepCounterDetail != null) ? stepCounterDetail.getSpeed() : 0f);
					motionCumulativeDistance = ((stepCounterDetail != null) ? stepCounterDetail.getCumulativeDistance() : 0f);
				}
			}
			// Gets the notification builder
			final NotificationCompat.Builder notificationBuilder = mNotificationBuilder;
			// Do we need to show the notifications
			if (notificationBuilder != null)
			{
				try
				{
					// Gets the active duration if present
					final CheckIn checkIn = mCheckInUpdater.getCheckIn();
					// Active duration is preferred, and total duration is used when it is missing.
					Double duration = null;
					if (checkIn != null)
					{
						duration = checkIn.getActiveDuration();
						if (duration == null)
						{
							duration = checkIn.getDuration();
						}
					}
					final double totalCheckInDuration = ((duration != null) ? duration.doubleValue() : 0);
					// Updates the foreground notification
					final NotificationManager notificationManager = ((NotificationManager) mApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE));
					final UserProfile userProfile = getUserProfile();
					// Steps are truncated to int. The subtext shows steps when the updater
					// includes step data, otherwise speed when it includes GPS locations.
					notificationManager.notify(MOTION_MONITOR_SERVICE_ID, buildForegroundNotification(notificationBuilder, userProfile, (int) mTotalSteps, motionAverageSpeed, motionCumulativeDistance, totalCheckInDuration, mCheckInUpdater.isIncludingStepCounterData(), mCheckInUpdater.isIncludingGPSLocations()));
				}
				catch (final Throwable error)
				{
					Log.e(LOG_TAG, "Could not build notification!", error);
				}
			}
		}


		@Override
		public void onAccuracyChanged(final Sensor sensor, final int accuracy)
		{

		}


		/**
		 * Converts m/s² to g before handing the sample on; for example, 9.81 becomes 1.0.
		 */
		@Override
		public void onSensorChanged(final SensorEvent event)
		{
			// Sensor values are in m/s^2
			final float gravity = 9.81f;
			// Converts the values to Gs
			float x = event.values[0] / gravity;
			float y = event.values[1] / gravity;
			float z = event.values[2] / gravity;
			onSensorChangedInternal(event.timestamp, x, y, z, true);
		}


		/**
		 * Marks liveness for real events and tells the processor whether the fused client is
		 * connected. A positive rate returned by addAccelerometerDataInput means the processor has
		 * produced output, which triggers rate, location-request and post-processing updates.
		 * Otherwise the event is only counted.
		 */
		public void onSensorChangedInternal(final long timestamp, final float x, final float y, final float z, final boolean isValidSensorEvent)
		{
			Assert.assertTrue("Sensor notification can only be called on mServiceHandler thread!", (Thread.currentThread() == getLooper().getThread()));

			if (isValidSensorEvent)
			{
				mSensorDidUpdate.set(true);
			}

			final boolean manualLocationTrackingEnabled = ((mGoogleApiClient != null) && (mGoogleApiClient.isConnected()));

			int newAccelerometerRate = 0;
			float locationRequestDesiredAccuracy = 0;
			synchronized (mMotionProcessorInterface)
			{
				// Sets whether the motion processor should wait for manual location data
				mMotionProcessorInterface.setGPSManualTrackingEnabled(manualLocationTrackingEnabled);
				newAccelerometerRate = mMotionProcessorInterface.addAccelerometerDataInput(timestamp, x, y, z);
				locationRequestDesiredAccuracy = mMotionProcessorInterface.getGPSDesiredAccuracy();
			}
			if (newAccelerometerRate > 0)
			{
				// Logs when events lag the registered rate by more than one; for example, rate 50
				// with 48 events.
				if (Log.isLevelLoggable((byte) 4) && ((mAccelerometerCurrentRate - mSensorChangeCountInSecond) > 1))
				{
					Log.i(LOG_TAG, "Current update rate of " + mSensorChangeCountInSecond + " is below norm of " + mAccelerometerCurrentRate + " - 1");
				}
				mSensorChangeCountInSecond = 0;
				updateSensorRate(newAccelerometerRate);
				updateLocationRequest(locationRequestDesiredAccuracy);
				handleMotionProcessorPostProcessing();
			}
			else
			{
				mSensorChangeCountInSecond++;
			}
		}


		/**
		 * Ignores the requested rate and uses 50 Hz: 1000000/50 = 20000 µs, minus 1000 gives a
		 * 19000 µs interval. It re-registers only when the stored rate differs, so calls after the
		 * first registration do nothing until the rate is zeroed.
		 */
		private void updateSensorRate(final int rate)
		{
			// Forces the default sample rate
			final int observedRate = DEFAULT_SAMPLE_RATE;
			final int updateIntervalInMicroSeconds = ((int) (1000000L / observedRate)) - 1000;
			if (mSensorManager != null)
			{
				if (mAccelerometerCurrentRate != observedRate)
				{
					if (Log.isLevelLoggable((byte) 4))
					{
						Log.i(LOG_TAG, "updateSensorRate(float), desired rate: " + observedRate + " counted update intervals: " + updateIntervalInMicroSeconds + " microseconds");
					}
					mAccelerometerCurrentRate = observedRate;
					mSensorManager.unregisterListener(this);
					mSensorManager.registerListener(this, mAccelerometerSensor, updateIntervalInMicroSeconds, this);
				}
			}
		}


		/**
		 * Makes at most one request until the shared flag is cleared, preferring a connected fused
		 * client and falling back to the native manager. The accuracy argument is only recorded;
		 * both requests use the fixed interval and zero minimum displacement.
		 */
		private void updateLocationRequest(final float gpsDesiredAccuracy)
		{
			if (!mLocationListenerConnected)
			{
				if (mGoogleApiClient != null)
				{
					if (mGoogleApiClient.isConnected())
					{
						Log.d(LOG_TAG, "mGoogleApiClient: requestLocationUpdates(...)");
						mGPSAccuracy = gpsDesiredAccuracy;
						// Builds location request
						final LocationRequest locationRequest = LocationRequest.create();
						locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
						locationRequest.setInterval(DEFAULT_GPS_UPDATE_INTERVAL);
						locationRequest.setFastestInterval(DEFAULT_GPS_UPDATE_INTERVAL);
						locationRequest.setSmallestDisplacement(0f);
						// Requests update
						LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, mGoogleApiLocationListener, getLooper());
						mLocationListenerConnected = true;
					}
				}
			}
			if (!mLocationListenerConnected)
			{
				if (mLocationManager != null)
				{
					Log.d(LOG_TAG, "mLocationManager: requestLocationUpdates(...)");
					mGPSAccuracy = gpsDesiredAccuracy;
					// This runs on the handler thread, so Looper.myLooper() is this handler's
					// looper.
					mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, DEFAULT_GPS_UPDATE_INTERVAL, 0, mLocationManagerLocationListener, Looper.myLooper());
					mLocationListenerConnected = true;
				}
			}
		}


		/**
		 * Returns null when the sync service is absent or the remote call fails.
		 */
		private UserProfile getUserProfile()
		{
			UserProfile result = null;
			try
			{
			   result = ((mCheckInsSyncService != null) ? mCheckInsSyncService.getUserProfile() : null);
			}
			catch (final Throwable error)
			{
				Log.w(LOG_TAG, "Could not get user profile!", error);
			}
			return result;
		}


		/**
		 * The altitude is 0 when missing. The radius is 1.5 times the accuracy, so 8 m gives 12,
		 * or 0 without an accuracy. The fix is added to the processor and its accuracy reported to
		 * the binder.
		 */
		private void processNewLocation(final Location location)
		{
			Assert.assertTrue("Location notification can only be called on mServiceHandler thread!", (Thread.currentThread() == getLooper().getThread()));

			final float locationAltitude = (location.hasAltitude() ? (float) location.getAltitude() : 0f);
			final float radius = (location.hasAccuracy() ? (location.getAccuracy() * 1.5f) : 0);
			mMotionProcessorInterface.addLocation(location.getTime(), location.getLongitude(), location.getLatitude(), location.getAccuracy(), locationAltitude, radius, location.getSpeed());
			mBinder.setLocationAccuracy(location.getAccuracy());
			// Note that handleMotionProcessorPostProcessing() is called when sensor events come in and not when locations come in
		}


		/**
		 * The fused request is made only once connected. The stored accuracy is passed on and
		 * mGPSAccuracy zeroed, matching the native path.
		 */
		@Override
		public void onConnected(final Bundle bundle)
		{
			Log.d(LOG_TAG, "Google Location Service: onConnected(Bundle)");
			// Requests location updates with the previously desired accuracy
			final float gpsDesiredAccuracy = mGPSAccuracy;
			mGPSAccuracy = 0.f;
			updateLocationRequest(gpsDesiredAccuracy);
		}


		@Override
		public void onConnectionSuspended(final int cause)
		{
		}


		/**
		 * Only informs listeners; the tracking state is left unchanged.
		 */
		@Override
		public void onConnectionFailed(final ConnectionResult connectionResult)
		{
			Log.d(LOG_TAG, "Google Location Service: onConnectionFailed(ConnectionResult)");
			mBinder.dispatchCallGoogleServiceOnConnectionFailedListeners(connectionResult);
		}

	}

}
