package com.tellalio.android.argus.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Helper class with different methods for retrieving information related to the current
 * device.
 */
public class DeviceUtils {

    /**
     * Default value for logging.
     */
    private static final String TAG = "DeviceUtils";

    /**
     * Current device width in portrait mode.
     */
    private static final int deviceWidthPortait;

    /**
     * Current device height in portrait.
     */
    private static final int deviceHeight;
    static {
        // Computed once at class load, so the application context must exist before first use.
        // Later display changes are not seen.
        final Resources resources = getContext().getResources();
        DisplayMetrics dimension = resources.getDisplayMetrics();

        // Min and max give portrait dimensions whatever the orientation at load time.
        deviceWidthPortait = Math.min(dimension.widthPixels, dimension.heightPixels);
        deviceHeight = Math.max(dimension.widthPixels, dimension.heightPixels);
    }

    /**
     *
     * @return current device width in portrait mode
     */
    public static int getDeviceWidthPortait() {
        return deviceWidthPortait;
    }

    /**
     *
     * @return current device height in portrait mode
     */
    public static int getDeviceHeight() {
        return deviceHeight;
    }

    /**
     * Convenience method to retrieve the current context.
     * @return current context.
     */
    private static Context getContext() {
        return ApplicationContextProvider.getApplicationContext();
    }
}
