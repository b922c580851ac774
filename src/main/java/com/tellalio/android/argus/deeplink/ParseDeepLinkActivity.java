/*
 * Exposes one entry point for opening deep links, both as an activity and through static helpers.
 * The activity first binds the motion-monitor service and offers the URI to the shared recorder
 * handler while that service is attached. If the recorder handler does not take the URI and no
 * recording is running, it binds the sleep-time service next. If no sleep session is running
 * either, the URI goes through the full ordered handler list; otherwise the user is sent to the
 * running recorder or night screen with an error toast. The static helpers resolve URIs straight
 * through the handler list, falling back to a plain view intent when resolution throws.
 */
package com.tellalio.android.argus.deeplink;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.gps.MotionProcessorActivity;
import com.tellalio.android.argus.deeplink.handlers.MarketUriHandler;
import com.tellalio.android.argus.deeplink.handlers.OpenInBrowserUriHandler;
import com.tellalio.android.argus.deeplink.handlers.SetupCaloriesUriHandler;
import com.tellalio.android.argus.deeplink.handlers.SleepReportUriHandler;
import com.tellalio.android.argus.deeplink.handlers.UriHandler;
import com.tellalio.android.argus.deeplink.handlers.UserUriHandler;
import com.tellalio.android.argus.deeplink.handlers.WebUriHandler;
import com.tellalio.android.argus.deeplink.handlers.handlers.AddFoodUriHandler;
import com.tellalio.android.argus.deeplink.handlers.handlers.AuthenticationHandler;
import com.tellalio.android.argus.deeplink.handlers.handlers.CheckInRecorderUriHandler;
import com.tellalio.android.argus.deeplink.handlers.handlers.CheckInViewUriHandler;
import com.tellalio.android.argus.deeplink.handlers.handlers.CheckInsAddUriHandler;
import com.tellalio.android.argus.deeplink.handlers.handlers.DevicesUriHandler;
import com.tellalio.android.argus.deeplink.handlers.handlers.DiscoverUriHandler;
import com.tellalio.android.argus.deeplink.handlers.handlers.EMailFriendRequestUriHandler;
import com.tellalio.android.argus.deeplink.handlers.handlers.EMailUriHandler;
import com.tellalio.android.argus.deeplink.handlers.handlers.FriendAcceptingUriHandler;
import com.tellalio.android.argus.deeplink.handlers.handlers.FriendsUriHandler;
import com.tellalio.android.argus.deeplink.handlers.handlers.GroupsUriHandler;
import com.tellalio.android.argus.deeplink.handlers.handlers.HeartRateUriHandler;
import com.tellalio.android.argus.deeplink.handlers.handlers.IhrInsightsUriHandler;
import com.tellalio.android.argus.deeplink.handlers.handlers.IhrMealPlansUriHandler;
import com.tellalio.android.argus.deeplink.handlers.handlers.MyActivityUriHandler;
import com.tellalio.android.argus.deeplink.handlers.handlers.NewsFeedUriHandler;
import com.tellalio.android.argus.deeplink.handlers.handlers.NotificationsUriHandler;
import com.tellalio.android.argus.deeplink.handlers.handlers.OpenWaterCheckinUriHandler;
import com.tellalio.android.argus.deeplink.handlers.handlers.PremiumPageUriHandler;
import com.tellalio.android.argus.deeplink.handlers.handlers.ShareUrlHandler;
import com.tellalio.android.argus.deeplink.handlers.handlers.SignOutUriHandler;
import com.tellalio.android.argus.deeplink.handlers.handlers.StartLauncherUrlHandler;
import com.tellalio.android.argus.deeplink.handlers.handlers.WorkoutPlansUriHandler;
import com.tellalio.android.argus.sensor.IMotionMonitorService;
import com.tellalio.android.argus.sensor.MotionMonitorService;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ToastUtils;
import com.tellalio.android.argus.webintegration.interceptors.ChallengeUriHandler;
import com.tellalio.android.sleeptime.NightActivity;
import com.tellalio.android.sleeptime.service.ISleepTimeService;
import com.tellalio.android.sleeptime.service.SleepTimeService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Deep link activity resolves deep link uris to in-app content.
 * Every uri is passed to the registered uri handlers in order until one of them handles it.
 * Relative uris are turned into absolute ones using the app scheme before handling.
 */
public class ParseDeepLinkActivity extends Activity {
    private static final String LOG_TAG = "ParseDeepLinkActivity";

    // region Member Variables

    private static final CheckInRecorderUriHandler CHECK_IN_RECORDER_URI_HANDLER = new CheckInRecorderUriHandler();
    /**
     * The first handler whose handleUri returns true wins, so list order decides which handler
     * gets URIs that several could accept. The recorder handler is a single static instance shared
     * with the motion-monitor connection, which attaches its service.
     */
    private static final List<UriHandler> URI_HANDLERS;

    static {
        // Filled once at class load; the list is shared by every caller of resolveReceivedUrl.
        final List<UriHandler> defaultUriHandlers = new ArrayList<>();
        
        // Sign-out and authentication are checked before every other handler.
        defaultUriHandlers.add(new SignOutUriHandler());
        defaultUriHandlers.add(new AuthenticationHandler());
        defaultUriHandlers.add(new StartLauncherUrlHandler());             // Simply start launcher activity.
        defaultUriHandlers.add(new OpenInBrowserUriHandler());             // Open in default browser.
        // Same instance the service connection configures. Here it is reached through the list
        // without an attached service, because the connection clears the service after use.
        defaultUriHandlers.add(CHECK_IN_RECORDER_URI_HANDLER);
        defaultUriHandlers.add(new EMailUriHandler());                     // Open e-mail client.
        defaultUriHandlers.add(new MarketUriHandler());                    // Open url in android market.
        defaultUriHandlers.add(new MyActivityUriHandler());
        defaultUriHandlers.add(new NewsFeedUriHandler());
        defaultUriHandlers.add(new DiscoverUriHandler());
        defaultUriHandlers.add(new GroupsUriHandler());
        defaultUriHandlers.add(new SleepReportUriHandler());
        defaultUriHandlers.add(new HeartRateUriHandler());
        defaultUriHandlers.add(new SetupCaloriesUriHandler());
        defaultUriHandlers.add(new CheckInsAddUriHandler());
        defaultUriHandlers.add(new EMailFriendRequestUriHandler());
        defaultUriHandlers.add(new FriendAcceptingUriHandler());           // Friend invitation deep linking handler.
        defaultUriHandlers.add(new FriendsUriHandler());
        defaultUriHandlers.add(new DevicesUriHandler());
        defaultUriHandlers.add(new CheckInViewUriHandler());
        defaultUriHandlers.add(new ShareUrlHandler());
        defaultUriHandlers.add(new UserUriHandler());
        defaultUriHandlers.add(new ChallengeUriHandler());
        defaultUriHandlers.add(new NotificationsUriHandler());
        defaultUriHandlers.add(new WorkoutPlansUriHandler());
        defaultUriHandlers.add(new WebUriHandler());
        defaultUriHandlers.add(new PremiumPageUriHandler());
        defaultUriHandlers.add(new AddFoodUriHandler());
        defaultUriHandlers.add(new OpenWaterCheckinUriHandler());
        // Add app specific handlers.
        if (isHeartRateApp()) {
            // These two are appended only when isHeartRateApp returns true, and they come last so
            // earlier handlers take precedence.
            defaultUriHandlers.add(new IhrInsightsUriHandler());
            defaultUriHandlers.add(new IhrMealPlansUriHandler());
        }

        // Wrapped read-only so the shared order cannot change after class loading.
        URI_HANDLERS = Collections.unmodifiableList(defaultUriHandlers);
    }

    private static boolean isHeartRateApp() {
        // Compares constants only, case-insensitively, so the result is fixed at class load.
        return DeepLinkUtils.SCHEME_ANDROID_COMPATIBILITY.equalsIgnoreCase(DeepLinkUtils.SCHEME_ANDROID_HEARTRATE_PAID) ||
                DeepLinkUtils.SCHEME_ANDROID_COMPATIBILITY.equalsIgnoreCase(DeepLinkUtils.SCHEME_ANDROID_HEARTRATE_FREE);
    }

// endregion Member Variables

// region Life Cycle

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        Uri data = null;
        if (intent != null) {
            data = intent.getData();
        }

        // Without data there is nothing to resolve and no service is bound, so the activity closes
        // at once.
        if (data == null) {
            Log.e(LOG_TAG, "ParseDeepLinkActivity: null data received!");
            finish();
        } else {
            // The URI is not resolved here; resolution continues in
            // mMotionMonitorServiceConnection once the bind completes. BIND_AUTO_CREATE starts the
            // service if it is not running.
            Intent motionMonitorIntent = new Intent(this, MotionMonitorService.class);
            bindService(motionMonitorIntent, mMotionMonitorServiceConnection, Context.BIND_AUTO_CREATE |
                    Context.BIND_ABOVE_CLIENT |
                    Context.BIND_IMPORTANT);
        }
    }

// endregion Life Cycle

// region Service Connections

    private ServiceConnection mMotionMonitorServiceConnection = new ServiceConnection() {
        // Handles the URI with the recorder handler while the service is attached, then reads the
        // recorder state. If nothing handled it and no recording is active, it chains to the
        // sleep-time bind; otherwise it redirects to the recorder screen.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Intent intent = getIntent();
            Uri data = null;
            if (intent != null) {
                data = intent.getData();
            }

            if (data == null) {
                Log.w(LOG_TAG, "ParseDeepLinkActivity: null data");
            }

            // The service must be attached before handleUri so recorder commands can reach it.
            IMotionMonitorService service = IMotionMonitorService.Stub.asInterface(binder);
            CHECK_IN_RECORDER_URI_HANDLER.setIMotionMonitorService(service);
            boolean parseSuccess = false;
            if (data != null) {
                parseSuccess = CHECK_IN_RECORDER_URI_HANDLER.handleUri(ParseDeepLinkActivity.this, data,  null);
            }
            // State is read after handling, so it reflects any pause, resume or stop the URI just
            // caused.
            final MotionMonitorService.State state = CHECK_IN_RECORDER_URI_HANDLER.getState();

            // Detached right away so the static handler keeps no reference to a binder that is
            // about to be unbound.
            CHECK_IN_RECORDER_URI_HANDLER.setIMotionMonitorService(null);
            // Tracks whether this callback closes the activity. On the sleep-service path it stays
            // false, because that connection finishes the activity itself.
            boolean calledFinish = parseSuccess;
            if (!parseSuccess) {
                // Only IDLE or STOPPING lets a new action start. Any other state means a recording
                // is in progress.
                if(state == MotionMonitorService.State.IDLE || state == MotionMonitorService.State.STOPPING) {
                    // No recording in progress; bind sleep time service to check the sleep tracking state next.
                    Intent sleepTimeIntent = new Intent(ParseDeepLinkActivity.this, SleepTimeService.class);
                    bindService(sleepTimeIntent, mSleepTimeServiceConnection, Context.BIND_AUTO_CREATE |
                            Context.BIND_ABOVE_CLIENT |
                            Context.BIND_IMPORTANT);
                } else {
                    // CLEAR_TOP with SINGLE_TOP brings back an existing recorder screen instead of
                    // stacking a new one.
                    Intent activityIntent = new Intent(ParseDeepLinkActivity.this, MotionProcessorActivity.class);
                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(activityIntent);

                    ToastUtils.makeErrorToast(getApplicationContext(), "Before starting new activity, please finish previous one!", Toast.LENGTH_LONG).show();
                    // The activity finishes here on the redirect path too; on the sleep-service
                    // path, that connection calls finish itself.
                    calledFinish = true;
                }
            }

            // Unbinds in every branch. On the sleep path the activity stays open until the second
            // connection finishes it.
            unbindService(this);

            if (calledFinish) {
                finish();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the shared handler's service if the connection drops while it is attached.
            CHECK_IN_RECORDER_URI_HANDLER.setIMotionMonitorService(null);
        }
    };

    /**
     * Second stage of the chain, reached only when the recorder handler did not take the URI and
     * no recording is active. It checks sleep tracking before the URI is resolved through the full
     * handler list.
     */
    private ServiceConnection mSleepTimeServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Intent intent = getIntent();
            Uri data = null;
            if (intent != null) {
                data = intent.getData();
            }

            if (data == null) {
                Log.w(LOG_TAG, "ParseDeepLinkActivity: null data");
            }


            ISleepTimeService service = ISleepTimeService.Stub.asInterface(binder);
            SleepTimeService.State state = SleepTimeService.State.IDLE;
            try {
                // The service reports its state as an ordinal, which is mapped back to the enum.
                // On RemoteException the state stays IDLE and resolution goes ahead; an ordinal
                // outside the enum's range would throw instead.
                state = SleepTimeService.State.values()[service.getState()];
            } catch (RemoteException e) {
                Log.w(LOG_TAG, "Could not get SleepTimeServiceState!", e);
            }

            if (state == SleepTimeService.State.IDLE || state == SleepTimeService.State.STOPPING) {
                if (data != null) {
                    // The handler result is not used; failures are only logged inside
                    // resolveReceivedUrl.
                    resolveReceivedUrl(ParseDeepLinkActivity.this, data, null);
                }
            } else {
                // A running sleep session takes priority, so its night screen is brought forward
                // instead of handling the URI.
                Intent activityIntent = new Intent(ParseDeepLinkActivity.this, NightActivity.class);
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(activityIntent);

                ToastUtils.makeErrorToast(getApplicationContext(), "Before starting new activity, please finish previous one!", Toast.LENGTH_LONG).show();
            }

            unbindService(this);
            // Unlike the motion connection, this stage always finishes, since it is the last step
            // of the chain.
            finish();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

// endregion Service Connections

// region Static Methods


    /**
     * Starts new activity to create check-in with user provided check-in activity definition (activity/sub-activity type).
     *
     * @param definition Activity definition of the check-in to create.
     */
    public static void launchAddCheckInActivity(@NonNull final Activity activity, @NonNull final ActivityDefinition definition) {
        // Same as the three-argument form with no animation options.
        launchAddCheckInActivity(activity, definition, null);
    }

    public static void launchAddCheckInActivity(@NonNull final Activity activity, @NonNull final ActivityDefinition definition, @Nullable final Bundle animationOptions) {
        // newCheckInAddUri returns null on failure, in which case nothing is launched.
        final Uri uri = DeepLinkUtils.newCheckInAddUri(definition);
        if (uri != null) {
            launchDeepLinkActivity(activity, uri, animationOptions);
        }
    }

    /**
     * Resolves the uri with the registered uri handlers; if that throws, falls back to a view intent for the uri.
     *
     * @param uri URI/URL to open.
     * @param context Context used to start new activity.
     */
    public static boolean launchDeepLinkActivity(@NonNull final Context context, @NonNull final Uri uri) {
        // Same as the three-argument form with no animation options.
        return launchDeepLinkActivity(context, uri, null);
    }

    public static boolean launchDeepLinkActivity(@NonNull final Context context, @NonNull final Uri uri, @Nullable final Bundle animationOptions) {
        // Starts as true and is only replaced when resolveReceivedUrl returns. If resolution
        // throws, the method reports true whether or not the fallback launch works.
        boolean success = true;
        try {
            success = resolveReceivedUrl(context, uri, animationOptions);
        } catch (Throwable e) {
            Log.w(LOG_TAG, "Could not launch deep link activity as new task using provided context... App will retry using the work-around callbacks method...", e);

            try {
                // Try again.
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // FLAG_ACTIVITY_NEW_TASK – the activity is started in a new task, so any context can start it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The fallback lets the system pick an activity for the URI. Its own failure is
                // only logged.
                context.startActivity(intent);
            } catch (Throwable t) {
                Log.e(LOG_TAG, "Could not launch deep link activity as new task!", t);
            }
        }

        return success;
    }

    /**
     * Resolves what should app do with received url and opens activity that can handle that URL.
     *
     * @param context Context passed to the uri handlers.
     * @param uri Uri to resolve.
     * @param animationOptions Options passed to the uri handlers.
     * @return True if one of the registered uri handlers handled the uri.
     */
    private static boolean resolveReceivedUrl(@NonNull final Context context, @Nullable Uri uri, @Nullable Bundle animationOptions) {
        // Returns false for a null URI or when no handler accepts it.
        boolean parseSuccess = false;

        if (uri != null) {
            if (uri.isRelative()) {
                // Relative uris are made absolute using the app scheme.
                final String realUri = uri.toString();

                Uri tempUri = null;
                if (realUri.startsWith("//")) {
                    // Authority is already present - just add scheme.
                    tempUri = Uri.parse(DeepLinkUtils.SCHEME_ANDROID_COMPATIBILITY+":"+realUri);
                } else if (realUri.startsWith("/")) {
                    tempUri = Uri.parse(DeepLinkUtils.SCHEME_ANDROID_COMPATIBILITY+":/"+realUri);
                } else {
                    tempUri = Uri.parse(DeepLinkUtils.SCHEME_ANDROID_COMPATIBILITY+"://"+realUri);
                }
                uri = tempUri;
            }

            // Try handling url with all registered uri handlers.
            for (final UriHandler uriHandler : URI_HANDLERS) {
                // Handlers are tried in registration order, and the loop stops at the first one
                // that returns true.
                parseSuccess = uriHandler.handleUri(context, uri, animationOptions);
                if (parseSuccess) {
                    break;
                }
            }

            // Only logged, and the false result goes back to the caller.
            if (!parseSuccess) {
                Log.e(LOG_TAG, "Could not handle uri \"" + uri + "\"! Make sure specific uri handler is registered in ParseDeepLinkActivity!");
            }
        }

        return parseSuccess;
    }

    /**
     * Same as the overload below with a null subtype.
     */
    public static void startDefinedActivity(String type, Context context) {
        startDefinedActivity(type, null, context);
    }

    public static void startDefinedActivity(String type, String subtype, Context context) {
        // Looks up the definition for type and subtype from the shared provider, then opens it as
        // a checkins/add deep link.
        ActivityDefinition definition = ActivityDefinitionsProvider.getInstance().getActivityForType(type, subtype);
        openParseDeepLinkActivity(definition, context);
    }

    public static void openParseDeepLinkActivity(ActivityDefinition definition, Context context) {
        // Uses launchDeepLinkActivity's fallback path without animation options. A null URI from
        // newCheckInAddUri makes this a no-op.
        Uri newUri = DeepLinkUtils.newCheckInAddUri(definition);
        if (newUri != null) {
            launchDeepLinkActivity(context, newUri);
        }
    }

// endregion Static Methods
}
