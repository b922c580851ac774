/*
 * Keeps every home-screen instance of the step counter and activity tracker widget redrawn while
 * the screen is on, by rebuilding their RemoteViews every half second from the latest broadcast
 * data. Two receivers, delivered on the same handler that runs the redraw loop, cache the newest
 * step metrics, tracker state and tracker check-in in fields. Each tick either shows the tracker
 * page, with duration, distance, title and pause/resume/stop buttons, or the step page with a
 * drawn goal ring. A bound sync service supplies the user profile whose units format the distance.
 * Once a tick finds the screen off, the loop unbinds that service and stops the service for its
 * current start id.
 */
package com.tellalio.android.argus.app_widgets;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncServiceBinder;
import com.tellalio.android.argus.check_ins.sync.ICheckInsSyncService;
import com.tellalio.android.argus.check_ins.timeline.formatters.DistanceFormatter;
import com.tellalio.android.argus.check_ins.timeline.formatters.DurationFormatter;
import com.tellalio.android.argus.check_ins.timeline.formatters.DynamicDistanceFormatter;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.deeplink.ParseDeepLinkActivity;
import com.tellalio.android.argus.permissions.Permissions;
import com.tellalio.android.argus.permissions.PermissionsHandler;
import com.tellalio.android.argus.sensor.MotionMonitorService;
import com.tellalio.android.argus.tracking.steps.StepCounterService;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.tellalio.android.argus.utils.TextUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Method;

/**
 * All fields below are read and written only from the handler's thread, because both receivers are
 * registered with mHandler and the redraw loop is that handler's callback.
 */
public class StepCounterAndActivityTrackerAppWidgetUpdateService extends Service
{
    /* ATTRIBUTES ====================================================================== */

    private static final String LOG_TAG = "StepCounterAndActivityTrackerAppWidgetUpdateService";

    /**
     * The handler's only message; it drives the redraw loop, and a pending copy is cleared before
     * each new loop is started.
     */
    private static final int MESSAGE_WHAT_UPDATE_WIDGET = 0;

    /**
     * Shared by every redraw; the false argument is passed to the formatter's constructor as it
     * stands.
     */
    private static final DurationFormatter DURATION_FORMATTER = new DurationFormatter(false);

    /**
     * Starts as metric, but each tracker redraw overwrites its units from the user profile before
     * formatting.
     */
    private static final DistanceFormatter DISTANCE_FORMATTER =
        new DynamicDistanceFormatter(UnitsType.METRIC, true);

    /**
     * Delay in milliseconds between redraws while the screen is on, so about two widget updates
     * per second.
     */
    private static final int WIDGET_UPDATE_TIME_INTERVAL = 500;

    /**
     * Start id of the latest onStartCommand; the loop passes it to stopSelf when the screen goes
     * off and then clears it to null.
     */
    private Integer mServiceRunId;
    /**
     * Guards both receivers so onStartCommand registers them once and onDestroy unregisters them
     * only if registered.
     */
    private boolean mReceiversRegistered;
    /**
     * Last values received from the broadcasts; each stays until a newer broadcast replaces it, so
     * a redraw may show data from some time ago.
     */
    private StepCounterMetrics mLastReceivedStepCounterMetrics;
    private MotionMonitorService.State mLastReceivedActivityTrackerState;
    private CheckIn mLastReceivedActivityTrackerCheckIn;
    /**
     * Drawing state for the goal ring, created lazily in progressBitmap and reused on every redraw
     * so no new bitmap is allocated per tick.
     */
    private Canvas mCanvas;
    private RectF mGoalBitmapRect;
    private Bitmap mGoalBitmap;
    private Paint mGoalRingPaint;
    private Paint mGoalProgressPaint;
    private RectF mGoalProgressRect;
    /**
     * Non-null from the moment a bind is requested until unbind; a non-null value also tells
     * onServiceDisconnected to rebind.
     */
    private ServiceConnection mCheckInsSyncServiceConnection;
    private ICheckInsSyncService mCheckInsSyncService;
    /**
     * Cached across redraws, so the last fetched profile keeps being used when the sync service is
     * unbound or a fetch fails.
     */
    private UserProfile mUserProfile;

    /**
     * Turns each steps-changed broadcast into an immutable StepCounterMetrics snapshot; broadcasts
     * with another action are ignored.
     */
    private BroadcastReceiver mStepCounterBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                if (intent != null &&
                    "com.tellalio.android.argus.intents.STEPS_COUNT_CHANGED".equals(intent.getAction()))
                {
                    // Any missing extra reads as zero, so a bare broadcast yields a snapshot of
                    // all zeros rather than keeping the older one.
                    long timestamp = intent.getLongExtra
                        ("com.tellalio.android.argus.intents:timestamp", 0L);

                    long timestampInDays = intent.getLongExtra
                        ("com.tellalio.android.argus.intents:day", 0L);

                    int steps = intent.getIntExtra("com.tellalio.android.argus.intents:steps_count", 0);

                    float calories = intent.getFloatExtra("com.tellalio.android.argus.intents:calories", 0.0f);

                    float distance = intent.getFloatExtra("com.tellalio.android.argus.intents:distance", 0.0f);

                    double activeDuration = intent.getDoubleExtra
                        ("com.tellalio.android.argus.intents:active_duration", 0.0d);

                    // Replaces the whole snapshot, so the step page always shows the values from a
                    // single broadcast.
                    mLastReceivedStepCounterMetrics = new StepCounterMetrics
                        (timestamp, timestampInDays, distance, calories, steps, activeDuration);
                }
            }
            catch (Throwable e)
            {
                Log.e(LOG_TAG, "Error while receiving argus steps change broadcast!", e);
            }
        }
    };
    /**
     * Updates the cached tracker state and check-in independently; either extra may be absent, and
     * an absent one leaves its cached value unchanged.
     */
    private BroadcastReceiver mActivityTrackerBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                if (intent != null &&
                    "com.tellalio.android.argus.intents.ACTIVITY_TRACKER_STATE_CHANGED".equals
                        (intent.getAction()))
                {
                    String argusTrackerStateString = intent.getStringExtra
                        ("com.tellalio.android.argus.intents:ACTIVITY_TRACKER_STATE");

                    MotionMonitorService.State argusTrackerState = null;

                    // With no state extra the old state is kept; with an unreadable one the state
                    // becomes null, which the redraw treats as a tracker that is not running.
                    if (argusTrackerStateString != null)
                    {
                        try
                        {
                            argusTrackerState = MotionMonitorService
                                .State.valueOf(argusTrackerStateString);
                        }
                        catch (Throwable e)
                        {
                            Log.w(LOG_TAG, "Could not parse argus tracker state string!", e);
                        }

                        mLastReceivedActivityTrackerState = argusTrackerState;
                    }

                    byte[] checkInByteArray = intent.getByteArrayExtra
                        ("com.tellalio.android.argus.intents:ACTIVITY_TRACKER_CHECK_IN");

                    // The check-in is replaced only when the bytes are present and deserialize
                    // cleanly; on failure the previous check-in stays cached.
                    if (checkInByteArray != null)
                    {
                        ObjectMapper mapper = ObjectMapperProvider.getSharedSmileInstance();

                        try
                        {
                            mLastReceivedActivityTrackerCheckIn = mapper.readValue
                                (checkInByteArray, CheckIn.class);
                        }
                        catch (Throwable e)
                        {
                            Log.e(LOG_TAG, "Could not deserialize checkIn!", e);
                        }
                    }
                }
            }
            catch (Throwable e)
            {
                Log.e(LOG_TAG, "Error while receiving argus tracker state broadcast!", e);
            }
        }
    };

    /**
     * Redraw loop: each update message checks the screen, and either redraws and schedules the
     * next tick, or tears down the sync binding and stops the service.
     */
    private Handler mHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            boolean result = false;

            if (msg.what == MESSAGE_WHAT_UPDATE_WIDGET)
            {
                result = true;

                // On API 20 and above the display state is read directly, and only STATE_OFF
                // counts as off; if that lookup throws, and on older APIs, PowerManager.isScreenOn
                // decides instead.
                boolean screenIsOn = false;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
                {
                    try
                    {
                        WindowManager windowManager = ((WindowManager) getSystemService(
                            Context.WINDOW_SERVICE));

                        Display display = windowManager.getDefaultDisplay();

                        screenIsOn = display.getState() != Display.STATE_OFF;
                    }
                    catch (Throwable e)
                    {
                        Log.e(LOG_TAG, "Could not get display data! Falling back" +
                            " to deprecated PowerManager way!", e);

                        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                        //noinspection deprecation
                        screenIsOn = pm.isScreenOn();
                    }
                }
                else
                {
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    //noinspection deprecation
                    screenIsOn = pm.isScreenOn();
                }

                // Reposting from inside the callback keeps exactly one message in flight, 500 ms
                // apart, for as long as the screen stays on.
                if (screenIsOn)
                {
                    updateAppWidgetsLayouts();
                    mHandler.sendEmptyMessageDelayed
                        (MESSAGE_WHAT_UPDATE_WIDGET, WIDGET_UPDATE_TIME_INTERVAL);
                }
                else
                {
                    // Clearing the connection field before the system can report a disconnect
                    // keeps onServiceDisconnected from binding again.
                    if (mCheckInsSyncServiceConnection != null)
                    {
                        try
                        {
                            unbindService(mCheckInsSyncServiceConnection);
                        }
                        catch (Throwable throwable)
                        {
                            Log.w(LOG_TAG, "Should not happen!", throwable);
                        }

                        mCheckInsSyncServiceConnection = null;
                        mCheckInsSyncService = null;
                    }

                    // The platform stops the service only if this is still the latest start id; a
                    // later onStartCommand sets a new id and restarts the loop.
                    stopSelf(mServiceRunId);
                    mServiceRunId = null;
                }
            }

            return result;
        }
    });

    /* OVERRIDDEN METHODS ============================================================== */

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);

        // A start that arrives while a run is active passes the previous run's id to stopSelf;
        // because a newer start id has already been delivered, the platform does not stop the
        // service for that older id.
        if (mServiceRunId != null)
        {
            stopSelf(mServiceRunId);
        }
        else
        {
            // The receivers get the action strings as their required sender permissions and
            // mHandler as their scheduler, which puts onReceive on the loop's thread.
            if (!mReceiversRegistered)
            {
                registerReceiver(mStepCounterBroadcastReceiver,
                    new IntentFilter("com.tellalio.android.argus.intents.STEPS_COUNT_CHANGED"),
                    "com.tellalio.android.argus.intents.STEPS_COUNT_CHANGED", mHandler);

                registerReceiver(mActivityTrackerBroadcastReceiver,
                    new IntentFilter("com.tellalio.android.argus.intents.ACTIVITY_TRACKER_STATE_CHANGED"),
                    "com.tellalio.android.argus.intents.ACTIVITY_TRACKER_STATE_CHANGED", mHandler);

                mReceiversRegistered = true;
            }
        }

        mServiceRunId = startId;

        // Removing before sending means repeated starts never run two loops side by side; the
        // first tick is immediate.
        mHandler.removeMessages(MESSAGE_WHAT_UPDATE_WIDGET);
        mHandler.sendEmptyMessage(MESSAGE_WHAT_UPDATE_WIDGET);

        // The sync service is bound only when the widget permissions are held and no binding is
        // already requested.
        if (hasPermissions() && mCheckInsSyncServiceConnection == null)
        {
            mCheckInsSyncServiceConnection = new ServiceConnection()
            {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service)
                {
                    mCheckInsSyncService = CheckInsSyncServiceBinder.asInterface(service);
                }

                @Override
                public void onServiceDisconnected(ComponentName name)
                {
                    mCheckInsSyncService = null;

                    // If the sync service goes away while this service still wants it, the same
                    // connection object is bound again with the same flags.
                    if (mCheckInsSyncServiceConnection != null)
                    {
                        Intent checkInsSyncServiceIntent = new Intent
                            (StepCounterAndActivityTrackerAppWidgetUpdateService.this,
                                CheckInsSyncService.class);

                        bindService(checkInsSyncServiceIntent, mCheckInsSyncServiceConnection,
                            BIND_AUTO_CREATE | BIND_ABOVE_CLIENT | BIND_IMPORTANT);
                    }
                }
            };

            Intent checkInsSyncServiceIntent = new Intent
                (StepCounterAndActivityTrackerAppWidgetUpdateService.this,
                    CheckInsSyncService.class);

            bindService(checkInsSyncServiceIntent, mCheckInsSyncServiceConnection,
                BIND_AUTO_CREATE | BIND_ABOVE_CLIENT | BIND_IMPORTANT);
        }

        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // not read, so a null restart intent works the same way.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Both receivers are unregistered together because they are only ever registered together.
        if (mReceiversRegistered)
        {
            unregisterReceiver(mActivityTrackerBroadcastReceiver);
            unregisterReceiver(mStepCounterBroadcastReceiver);

            mReceiversRegistered = false;
        }

        // Same teardown as the screen-off path; clearing the field keeps onServiceDisconnected
        // from rebinding.
        if (mCheckInsSyncServiceConnection != null)
        {
            try
            {
                unbindService(mCheckInsSyncServiceConnection);
            }
            catch (Throwable throwable)
            {
                Log.w(LOG_TAG, "Should not happen!", throwable);
            }

            mCheckInsSyncServiceConnection = null;
            mCheckInsSyncService = null;
        }
    }

    /* PRIVATE METHODS ================================================================= */

    private void updateAppWidgetsLayouts()
    {
        // Read once per tick and used for every widget on the step page.
        boolean stepCounterSupported = StepCounterService.isStepCounterSupported(this);

        ComponentName thisWidget = new ComponentName(this,
            StepCounterAndActivityTrackerAppWidgetProvider.class);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        // Each placed widget gets a fresh RemoteViews built from the same cached data, so all
        // instances show identical content; with no widgets placed nothing is sent.
        for (int appWidgetId : appWidgetIds)
        {
            RemoteViews widgetView = new RemoteViews(getPackageName(),
                R.layout.app_widget_step_counter_and_activity_tracker);

            boolean activityTrackerRunning = false;

            // Every state except IDLE and STOPPING counts as running; a null state counts as not
            // running.
            if (mLastReceivedActivityTrackerState != null)
            {
                switch (mLastReceivedActivityTrackerState)
                {
                    case IDLE:
                    case STOPPING:
                    {
                        break;
                    }

                    default:
                    {
                        activityTrackerRunning = true;
                        break;
                    }
                }
            }

            // The tracker page needs both a running state and a cached check-in; otherwise the
            // step page is shown.
            if (activityTrackerRunning && mLastReceivedActivityTrackerCheckIn != null)
            {
                ActivityDefinition activityDefinition = ActivityDefinitionsProvider
                    .getInstance().getActivityForType
                        (mLastReceivedActivityTrackerCheckIn.getType(),
                            mLastReceivedActivityTrackerCheckIn.getSubtype());

                // Falls back to the running definition when the check-in's type and subtype have
                // no match; if that lookup is also null, the title is null and the tint is black.
                if (activityDefinition == null)
                {
                    activityDefinition = ActivityDefinitionsProvider
                        .getInstance().getActivityForType
                            ("activity", "running");
                }

                // Looked up by reflection because the method is not part of the public RemoteViews
                // API; any failure is logged and the background keeps its default look.
                try
                {
                    // Tints the tracker container background via the hidden RemoteViews API
                    Method setDrawableParameters = RemoteViews.class.getMethod(
                        "setDrawableParameters", int.class, boolean.class, int.class,
                        int.class, PorterDuff.Mode.class, int.class);

                    // The arguments are the view id, a flag that the view's background is the
                    // target, an alpha of -1, the color filter color, MULTIPLY as the blend mode,
                    // and a level of -1.
                    setDrawableParameters.invoke(widgetView, R.id.container_activity_tracker,
                        true, -1 /* no alpha */, activityDefinition != null ?
                            activityDefinition.getIconColor() : Color.BLACK,
                        PorterDuff.Mode.MULTIPLY, -1);
                }
                catch (Throwable throwable)
                {
                    Log.e(LOG_TAG,
                        "Could not setup remoteView drawable background color!", throwable);
                }

                // Active duration is preferred over total duration; with neither present the
                // widget shows a zero duration.
                double activityDuration = 0;

                if (mLastReceivedActivityTrackerCheckIn.getActiveDuration() != null)
                {
                    activityDuration = mLastReceivedActivityTrackerCheckIn.getActiveDuration();
                }
                else if (mLastReceivedActivityTrackerCheckIn.getDuration() != null)
                {
                    activityDuration = mLastReceivedActivityTrackerCheckIn.getDuration();
                }

                double distance = 0;

                // A null distance becomes 0 and is still formatted when a profile exists.
                if (mLastReceivedActivityTrackerCheckIn.getDistance() != null)
                {
                    distance = mLastReceivedActivityTrackerCheckIn.getDistance().floatValue();
                }

                widgetView.setTextViewText(R.id.text_view_activity_duration,
                    DURATION_FORMATTER.format(activityDuration, null));

                // The profile is refreshed on every tracker tick while bound; a failure leaves the
                // previously fetched profile in place.
                if (mCheckInsSyncService != null)
                {
                    try
                    {
                        mUserProfile = mCheckInsSyncService.getUserProfile();
                    }
                    catch (Throwable throwable)
                    {
                        Log.w(LOG_TAG, "Could not get user profile from sync service!", throwable);
                    }
                }

                // Distance is shown only once a profile is known, because the profile picks the
                // units; until then the distance text is cleared.
                if (mUserProfile != null)
                {
                    DISTANCE_FORMATTER.setUnitsType(mUserProfile.getUnitsOrDefault());

                    widgetView.setTextViewText(
                        R.id.text_view_activity_distance,
                        DISTANCE_FORMATTER.format(distance, null));
                }
                else
                {
                    widgetView.setTextViewText(R.id.text_view_activity_distance, null);
                }

                // Stop, pause/resume, add and permission taps each use a distinct request code (1,
                // 2, 0 and 7), so their PendingIntents stay separate and FLAG_UPDATE_CURRENT
                // refreshes only the matching one.
                Intent stopIntent = new Intent(this, ParseDeepLinkActivity.class);

                stopIntent.setData(DeepLinkUtils.URI_RECORDER_STOP);

                widgetView.setOnClickPendingIntent(R.id.image_button_finish,
                    PendingIntent.getActivity(this, 1, stopIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT));

                int drawable;
                int titleColor;
                String title;
                Intent pauseResumeIntent;

                // The state is non-null here because activityTrackerRunning is only true for a
                // non-null state.
                switch (mLastReceivedActivityTrackerState)
                {
                    // Actively recording states show a pause button and the normal title color.
                    case LAUNCHED:
                    case LAUNCHING:
                    case RESUMING:
                    {
                        drawable = R.drawable.icon_pause_small;
                        titleColor = getResources().getColor(R.color.app_widget_title);

                        title = activityDefinition != null ? TextUtils.capitalise
                            (activityDefinition.getTitle()) : null;

                        pauseResumeIntent = new Intent(this, ParseDeepLinkActivity.class);

                        pauseResumeIntent.setData(DeepLinkUtils.URI_RECORDER_PAUSE);
                        break;
                    }

                    // Any other running state shows a resume button, the error title color and the
                    // paused title format.
                    default:
                    {
                        drawable = R.drawable.icon_resume_small;
                        titleColor = getResources().getColor(R.color.app_widget_title_error);

                        title = activityDefinition != null ? getString
                            (R.string.app_widget_activity_tracker_title_paused_format, TextUtils.capitalise
                                (activityDefinition.getTitle())) : null;

                        pauseResumeIntent = new Intent(this, ParseDeepLinkActivity.class);

                        pauseResumeIntent.setData(DeepLinkUtils.URI_RECORDER_RESUME);
                        break;
                    }
                }

                widgetView.setTextColor(R.id.text_view_activity_tracker_title, titleColor);

                widgetView.setTextViewText(R.id.text_view_activity_tracker_title, title);

                widgetView.setImageViewResource(R.id.image_button_pause_resume_activity_tracker,
                    drawable);

                widgetView.setOnClickPendingIntent(
                    R.id.image_button_pause_resume_activity_tracker,
                    PendingIntent.getActivity(this, 2, pauseResumeIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT));

                // Child 1 of the root flipper is the tracker page; child 0 is the step page.
                widgetView.setInt(R.id.view_flipper_root, "setDisplayedChild", 1);
            }
            else
            {
                // Before the first steps broadcast the step page shows 0 steps and an empty ring.
                int stepsCount = mLastReceivedStepCounterMetrics != null ?
                    mLastReceivedStepCounterMetrics.getSteps() : 0;

                Intent addActivityIntent = new Intent(this, ParseDeepLinkActivity.class);

                // Tapping add opens ParseDeepLinkActivity with a checkins/add URI built under the
                // app's scheme.
                addActivityIntent.setData(new Uri.Builder()
                    .scheme("com.tellalio.android.argus")
                    .authority("checkins")
                    .appendPath("add")
                    .build());

                widgetView.setOnClickPendingIntent(R.id.image_button_add_activity,
                    PendingIntent.getActivity(this, 0, addActivityIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT));

                boolean hasPermissions = hasPermissions();

                // Missing permissions override everything else, then an unsupported step counter
                // shows a dash; only with both does the real count appear.
                widgetView.setTextViewText(R.id.text_view_steps_count, hasPermissions ?
                    (stepCounterSupported ? String.valueOf(stepsCount) : "-") :
                    getString(R.string.app_widget_no_permissions_title));

                // The goal is fixed at 10000 steps: 2500 steps gives 0.25, and 15000 clamps to
                // 1.0, a full ring.
                float progress = Math.min(1, Math.max((float) stepsCount / 10000f,
                    0.0f));

                // Every widget receives the same shared bitmap instance, redrawn in place on each
                // call.
                Bitmap progressBitmap = progressBitmap(progress);

                widgetView.setImageViewBitmap(R.id.image_view_goal_completion, progressBitmap);

                widgetView.setTextViewText(R.id.text_view_step_counter_title,
                    getText(hasPermissions ? (stepCounterSupported ? R.string.app_widget_step_counter_title :
                        R.string.dialog_step_counter_not_supported) : R.string.app_widget_no_permissions_message));

                // Shows the step page for this widget.
                widgetView.setInt(R.id.view_flipper_root, "setDisplayedChild", 0);
            }

            // Without permissions both the count and the title send a broadcast to
            // WidgetPermissionBroadcastReceiver, on either page, so a tap on them can start the
            // permission flow.
            if (!hasPermissions())
            {
                widgetView.setOnClickPendingIntent(R.id.text_view_steps_count,
                    getPendingSelfIntent(this, "permission_widget"));
                widgetView.setOnClickPendingIntent(R.id.text_view_step_counter_title,
                    getPendingSelfIntent(this, "permission_widget"));
            }

            // Pushes the full view set for this one widget id, replacing whatever it showed
            // before.
            appWidgetManager.updateAppWidget(appWidgetId, widgetView);
        }
    }

    /**
     * Builds a broadcast to WidgetPermissionBroadcastReceiver with the given action, using request
     * code 7 and no flags.
     */
    protected PendingIntent getPendingSelfIntent(Context context, String action)
    {
        Intent intent = new Intent(context, WidgetPermissionBroadcastReceiver.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 7, intent, 0);
    }

    /**
     * Checks whether the permissions needed by the widget are already granted.
     */
    private boolean hasPermissions()
    {
        return PermissionsHandler.hasPermissionsAlready(Permissions.Preset.WIDGET,this);
    }

    /**
     * Draws a background ring and a clockwise progress arc starting at twelve o'clock into one
     * reused square bitmap and returns that bitmap.
     */
    private Bitmap progressBitmap(float progress)
    {
        // Clamps again so callers may pass any value: -0.5 draws no arc, 1.7 draws a full circle.
        progress = Math.min(1, Math.max(progress, 0.0f));

        // Sizes come from resources once; the progress rect is inset by half the progress stroke
        // so the stroke stays inside the bitmap, e.g. size 100 and stroke 8 give a rect from 4 to
        // 96.
        if (mGoalBitmapRect == null)
        {
            int size = getResources().getDimensionPixelSize
                (R.dimen.app_widget_step_counter_goal_view_size);

            mGoalBitmapRect = new RectF(0, 0, size, size);

            int progressStroke = getResources().getDimensionPixelOffset
                (R.dimen.app_widget_step_counter_goal_progress_stroke);

            mGoalProgressRect = new RectF(progressStroke / 2.0f, progressStroke / 2.0f,
                size - progressStroke / 2.0f, size - progressStroke / 2.0f);
        }

        // Recreated when missing or recycled; the canvas is rebuilt with it so drawing always
        // targets the current bitmap.
        if (mGoalBitmap == null || mGoalBitmap.isRecycled())
        {
            mGoalBitmap = Bitmap.createBitmap((int) mGoalBitmapRect.width(),
                (int) mGoalBitmapRect.height(), Bitmap.Config.ARGB_8888);

            mCanvas = new Canvas(mGoalBitmap);
        }

        // Both paints are built once and keep their resource colors and stroke widths for the life
        // of the service.
        if (mGoalRingPaint == null)
        {
            mGoalRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mGoalRingPaint.setStyle(Paint.Style.STROKE);
            mGoalRingPaint.setColor(getResources().getColor
                (R.color.app_widget_step_counter_goal_ring));
            mGoalRingPaint.setStrokeWidth(getResources().getDimensionPixelOffset
                (R.dimen.app_widget_step_counter_goal_ring_stroke));
        }

        if (mGoalProgressPaint == null)
        {
            mGoalProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mGoalProgressPaint.setStyle(Paint.Style.STROKE);
            mGoalProgressPaint.setColor(getResources().getColor
                (R.color.app_widget_step_counter_goal_progress));
            mGoalProgressPaint.setStrokeWidth(getResources().getDimensionPixelOffset
                (R.dimen.app_widget_step_counter_goal_progress_stroke));
        }

        // CLEAR wipes the last frame to full transparency, since the same bitmap is drawn over on
        // every tick.
        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // The radius is half the bitmap width minus half the ring stroke, truncated to an int:
        // size 100 with a ring stroke of 6 gives 50 - 3 = 47.
        mCanvas.drawCircle(mGoalBitmapRect.centerX(), mGoalBitmapRect.centerY(), (int)
            (mGoalBitmapRect.centerX() - mGoalRingPaint.getStrokeWidth() / 2.0), mGoalRingPaint);

        // Starts at -90 degrees, the top, and sweeps 360 times progress degrees, so 0.25 covers a
        // quarter circle to three o'clock.
        mCanvas.drawArc(mGoalProgressRect, -90.f, (360.f * progress), false,
            mGoalProgressPaint);

        // Callers get the cached instance, not a copy, so its pixels change on the next call.
        return mGoalBitmap;
    }

    /* NESTED CLASSES ================================================================== */
    private static final class StepCounterMetrics implements Parcelable
    {
        /* ATTRIBUTES ====================================================================== */
        private final long mTimestamp;
        private final long mTimestampInDays;
        /**
         * Stored boxed but always filled from primitive floats, so neither is null and the float
         * getters can unbox them.
         */
        private final Float mDistance;
        private final Float mCalories;
        private final int mSteps;
        private final double mActiveDuration;

        /* INITIALIZERS ==================================================================== */

        StepCounterMetrics(long timestamp, long timestampInDays, float distance,
            float calories, int steps, double activeDuration)
        {
            mTimestamp = timestamp;
            mTimestampInDays = timestampInDays;

            mDistance = distance;
            mCalories = calories;
            mSteps = steps;
            mActiveDuration = activeDuration;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; changing one order without
         * the other would shift every later value.
         */
        protected StepCounterMetrics(Parcel in)
        {
            mTimestamp = in.readLong();
            mTimestampInDays = in.readLong();
            mDistance = in.readFloat();
            mCalories = in.readFloat();
            mSteps = in.readInt();
            mActiveDuration = in.readDouble();
        }

        /* GETTERS ========================================================================= */

        public long getTimestamp()
        {
            return mTimestamp;
        }

        public long getTimestampInDays()
        {
            return mTimestampInDays;
        }

        public float getDistance()
        {
            return mDistance;
        }

        public float getCalories()
        {
            return mCalories;
        }

        public int getSteps()
        {
            return mSteps;
        }

        public double getActiveDuration()
        {
            return mActiveDuration;
        }

        /* OVERRIDDEN METHODS ============================================================== */

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public boolean equals(Object object)
        {
            boolean result = false;

            if (this == object)
            {
                result = true;
            }
            else if (object instanceof StepCounterMetrics)
            {
                StepCounterMetrics that = (StepCounterMetrics) object;

                // Compares every field, using Float.compare and Double.compare, so NaN equals NaN
                // but 0.0 and -0.0 differ.
                if (Double.compare(that.mActiveDuration, mActiveDuration) == 0)
                {
                    if (Float.compare(that.mCalories, mCalories) == 0)
                    {
                        if (Float.compare(that.mDistance, mDistance) == 0)
                        {
                            if (mSteps == that.mSteps)
                            {
                                if (mTimestamp == that.mTimestamp)
                                {
                                    if (mTimestampInDays == that.mTimestampInDays)
                                    {
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        public int hashCode()
        {
            int result;

            result = (int) (mTimestamp ^ (mTimestamp >>> 32));
            result = 31 * result + (int) (mTimestampInDays ^ (mTimestampInDays >>> 32));
            // Both +0.0 and -0.0 compare equal to +0.0f here and contribute 0, which keeps hashes
            // equal for any two snapshots that equals accepts.
            result = 31 * result + (mDistance != +0.0f ? Float.floatToIntBits(mDistance) : 0);
            result = 31 * result + (mCalories != +0.0f ? Float.floatToIntBits(mCalories) : 0);
            result = 31 * result + mSteps;
            long temp = Double.doubleToLongBits(mActiveDuration);
            result = 31 * result + (int) (temp ^ (temp >>> 32));

            return result;
        }

        @Override
        public String toString()
        {
            final StringBuilder sb = new StringBuilder("ArgusDailyMetrics{");
            sb.append(" timestamp=").append(mTimestamp);
            sb.append(", timestampInDays=").append(mTimestampInDays);
            sb.append(", distance=").append(mDistance);
            sb.append(", calories=").append(mCalories);
            sb.append(", steps=").append(mSteps);
            sb.append(", activeDuration=").append(mActiveDuration);
            sb.append(" }");
            return sb.toString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // Order is long, long, float, float, int, double and must match the Parcel
            // constructor.
            dest.writeLong(mTimestamp);
            dest.writeLong(mTimestampInDays);
            dest.writeFloat(mDistance);
            dest.writeFloat(mCalories);
            dest.writeInt(mSteps);
            dest.writeDouble(mActiveDuration);
        }

        /**
         * Required by Parcelable so a parcel can rebuild snapshots through the Parcel constructor.
         */
        public static final Creator<StepCounterMetrics> CREATOR = new Creator<StepCounterMetrics>()
        {
            @Override
            public StepCounterMetrics createFromParcel(Parcel source)
            {
                return new StepCounterMetrics(source);
            }

            @Override
            public StepCounterMetrics[] newArray(int size)
            {
                return new StepCounterMetrics[size];
            }
        };
    }
}
