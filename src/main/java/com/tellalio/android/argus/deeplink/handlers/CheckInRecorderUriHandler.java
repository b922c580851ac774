/*
 * Controls the check-in motion recorder from deep links under the checkins authority. handleUri
 * matches the exact path case-insensitively and reads the recorder's current state through
 * getState. It then either starts MotionMonitorService with a pause or resume action, or opens
 * MotionProcessorActivity, with a stop flag for /recorder/stop. The service binder must be
 * supplied beforehand through setIMotionMonitorService; it is held weakly, and getState throws
 * UnsupportedOperationException when it is missing or already collected.
 */
package com.tellalio.android.argus.deeplink.handlers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.check_ins.gps.MotionProcessorActivity;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.sensor.IMotionMonitorService;
import com.tellalio.android.argus.sensor.MotionMonitorService;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;

import java.lang.ref.WeakReference;

/**
 * Deep link scheme handler.
 *
 * Handles deep links with authority "checkins" and the paths
 * /recorder, /recorder/pause, /recorder/resume and /recorder/stop.
 *
 */

public class CheckInRecorderUriHandler implements UriHandler {
    private static final String LOG_TAG = "CheckInRecorderUriHandler";

    private static final String SLASH_PATH_RECORDER = "/recorder";
    private static final String SLASH_PATH_RECORDER_PAUSE = SLASH_PATH_RECORDER + "/pause";
    private static final String SLASH_PATH_RECORDER_RESUME = SLASH_PATH_RECORDER + "/resume";
    private static final String SLASH_PATH_RECORDER_STOP = SLASH_PATH_RECORDER + "/stop";

    /**
     * Cached enum values, indexed by the ordinal the binder returns.
     */
    private static final MotionMonitorService.State[] VALUES = MotionMonitorService.State.values();

    /**
     * Converts the binder's integer state into a State by ordinal, so an integer of 2 maps to the
     * third declared constant. A RemoteException is logged and yields null; an absent binder
     * throws instead.
     */
    public MotionMonitorService.State getState() {
        IMotionMonitorService motionMonitorBinder = ensureMotionMonitorBinderIsConnected();
        MotionMonitorService.State state = null;
        try {
            state = VALUES[motionMonitorBinder.getState()];
        } catch (RemoteException re) {
            Log.e(LOG_TAG, "Could not get motion monitor state!", re);
        }
        return state;
    }

    @Override
    public boolean handleUri(@NonNull Context context, @NonNull Uri uri, @Nullable Bundle options) {
        boolean handled = false;
        // A path that matches none of the four constants, such as "/recorder/" with a trailing
        // slash, leaves handled false.
        if (DeepLinkUtils.isAppScheme(uri) && "checkins".equalsIgnoreCase(uri.getAuthority())) {
            String path = uri.getPath();
            if (SLASH_PATH_RECORDER_PAUSE.equalsIgnoreCase(path)) {
                MotionMonitorService.State state = getState();
                // When the recorder is already pausing or paused, nothing is sent, but the link
                // still counts as handled.
                if (MotionMonitorService.State.PAUSING == state || MotionMonitorService.State.PAUSED == state) {
                    // Ignore
                } else if (MotionMonitorService.State.LAUNCHED == state || MotionMonitorService.State.LAUNCHING == state || MotionMonitorService.State.RESUMING == state) {
                    // A pause is requested by starting the service with the ActionType extra
                    // rather than by a binder call.
                    Intent intent = new Intent(context, MotionMonitorService.class);
                    intent.putExtra("ActionType", "com.tellalio.android.argus.sensor.ARGUS_MOTION_PROCESSOR_PAUSE");
                    context.startService(intent);
                } else {
                    // Any other state, including null from a failed remote call, is only logged.
                    Log.w(LOG_TAG, "MotionMonitorService is not in pausable state: " + state + "! Ignoring deep link \"" + uri + "\"!");
                }
                handled = true;
            } else if (SLASH_PATH_RECORDER_RESUME.equalsIgnoreCase(path)) {
                MotionMonitorService.State state = getState();
                if (MotionMonitorService.State.LAUNCHED == state || MotionMonitorService.State.LAUNCHING == state || MotionMonitorService.State.RESUMING == state) {
                    // Ignore
                } else if (MotionMonitorService.State.PAUSED == state || MotionMonitorService.State.PAUSING == state) {
                    // Resume mirrors pause: only a paused or pausing recorder is sent the resume
                    // action.
                    Intent intent = new Intent(context, MotionMonitorService.class);
                    intent.putExtra("ActionType", "com.tellalio.android.argus.sensor.ARGUS_MOTION_PROCESSOR_RESUME");
                    context.startService(intent);
                } else {
                    Log.w(LOG_TAG, "MotionMonitorService is not in resumable state: " + state + "! Ignoring deep link \"" + uri + "\"!");
                }
                handled = true;
            } else if (SLASH_PATH_RECORDER_STOP.equalsIgnoreCase(path)) {
                MotionMonitorService.State state = getState();
                // Stopping is refused only for IDLE and STOPPING; every other state, null
                // included, opens the processor screen.
                if (MotionMonitorService.State.IDLE == state || MotionMonitorService.State.STOPPING == state) {
                    Log.w(LOG_TAG, "MotionMonitorService is not in stoppable state: " + state + "! Ignoring deep link \"" + uri + "\"!");
                } else {
                    // A stop goes through MotionProcessorActivity with the STOP extra instead of
                    // through the service; CLEAR_TOP with SINGLE_TOP reuses an existing instance
                    // on top of the stack.
                    Intent intent = new Intent(context, MotionProcessorActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("STOP", true);
                    ContextUtils.startActivity(context, intent, options);
                }
                handled = true;
            } else if (SLASH_PATH_RECORDER.equalsIgnoreCase(path)) {
                MotionMonitorService.State state = getState();
                // Same gate as stop; the screen opens without the STOP extra.
                if (MotionMonitorService.State.IDLE == state || MotionMonitorService.State.STOPPING == state) {
                    Log.w(LOG_TAG, "MotionMonitorService is not in running: " + state + "! Ignoring deep link \"" + uri + "\"!");
                } else {
                    Intent intent = new Intent(context, MotionProcessorActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    ContextUtils.startActivity(context, intent, options);
                }
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Weak reference to the service binder; it does not keep the binder alive, so later lookups
     * can return null.
     */
    private WeakReference<IMotionMonitorService> mWeakMotionMonitorBinder;

    /**
     * Passing null clears the reference.
     */
    public void setIMotionMonitorService(IMotionMonitorService motionMonitorBinder) {
        if (motionMonitorBinder != null) {
            mWeakMotionMonitorBinder = new WeakReference<IMotionMonitorService>(motionMonitorBinder);
        } else {
            mWeakMotionMonitorBinder = null;
        }
    }

    public IMotionMonitorService getIMotionMonitorService() {
        return (mWeakMotionMonitorBinder != null) ? mWeakMotionMonitorBinder.get() : null;
    }

    /**
     * Precondition check used by getState: it fails with UnsupportedOperationException rather than
     * returning a null binder.
     */
    private IMotionMonitorService ensureMotionMonitorBinderIsConnected() {
        IMotionMonitorService motionMonitorBinder = getIMotionMonitorService();
        if (motionMonitorBinder == null) {
            throw new UnsupportedOperationException("Handling uri without MotionMonitorBinder connected is not supported!");
        }
        return motionMonitorBinder;
    }
}
