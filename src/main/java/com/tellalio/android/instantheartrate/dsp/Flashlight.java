/*
 * Turns the flashlight on or off through a hidden platform hardware service reached by reflection.
 * The constructor looks up the service object and its setFlashlightEnabled method once; later
 * calls to setFlashlightEnabled invoke that method, doing nothing if the lookup failed and only
 * logging any exception.
 */
package com.tellalio.android.instantheartrate.dsp;

import android.os.IBinder;

import com.tellalio.android.argus.utils.Log;

import java.lang.reflect.Method;

/**
 * flashlight controls enabling/disabling.
 */
public class Flashlight {
    private static final String LOG_TAG = Flashlight.class.getSimpleName();

    private Object droidSvc = null;
    /**
     * Null means the lookup failed, which makes setFlashlightEnabled a no-op.
     */
    private Method droidSetFlashlightEnabled = null;

    /**
     * constructor just inits android support.
     */
    public Flashlight() {
        initDroidSupport();
    }

    /**
     * inits android specific support through reflection on the hidden hardware service.
     */
    void initDroidSupport() {
        try {
            final Class<?> sm = Class.forName("android.os.ServiceManager");
            // Passing null as the target works because getService is static.
            final Object hwBinder = sm.getMethod("getService", String.class).invoke(null, "hardware");
            final Class<?> hwsstub = Class.forName("android.os.IHardwareService$Stub");
            final Method asInterface = hwsstub.getMethod("asInterface", IBinder.class);
            droidSvc = asInterface.invoke(null, (IBinder) hwBinder);
            final Class proxy = droidSvc.getClass();
            droidSetFlashlightEnabled = proxy.getMethod("setFlashlightEnabled", boolean.class);
        } catch (final Exception ex) {
            Log.w(LOG_TAG, "Exception in Flashlight.initDroidSupport", ex);
            // Cleared here so a lookup that fails partway leaves no method to call.
            droidSetFlashlightEnabled = null;
        }
    }

    /**
     * enable/disable
     *
     * @param enabled false = disable, true = enable
     */
    public void setFlashlightEnabled(final boolean enabled) {
        try {
            if (droidSetFlashlightEnabled != null)
                droidSetFlashlightEnabled.invoke(droidSvc, enabled);
        } catch (final Exception e) {
            // Failures are logged and swallowed, so callers never see an exception.
            Log.w(LOG_TAG, String.format("Exception while attempting to %s flashlight", enabled ? "enable" : "disable"), e);
        }
    }
}
