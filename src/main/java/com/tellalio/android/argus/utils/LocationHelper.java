package com.tellalio.android.argus.utils;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

/**
 * Simple helper for retrieving the latest location
 */

public class LocationHelper {

    /**
     * The context is unused; callers always get a fixed coordinate.
     */
    public static LatLng getLatestLocation(Context context) {
        // Always returns the (0, 0) coordinate
        return new LatLng(0, 0);
    }

    private static final String LOG_TAG = "LocationHelper";


}
