package com.tellalio.android.argus.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * A class that is responsible of getting application id from the manifest meta data
 *
 * In case System is not able to find the package it will generate {@link android.content.pm.PackageManager.NameNotFoundException}
 * See {@link android.content.pm.PackageManager#getApplicationInfo(String, int)} for more info
 *
 * In case meta-data is missing from the manifest, it will generate {@link java.lang.NullPointerException}
 *
 * Lastly, if the proper value is not set in the manifest, value will be resolved to null
 */
public class FacebookAppIdProvider {

    /**
     * Double-checked lazy load; the field is volatile so other threads see a fully assigned value.
     */
    public static String getFacebookAppId(Context context) {
        if (sFacebookAppId == null) {
            synchronized (FacebookAppIdProvider.class) {
                if (sFacebookAppId == null) {
                    try {
                        // Missing meta-data leaves the bundle null, and the resulting
                        // NullPointerException is caught below.
                        ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                        Bundle bundle = ai.metaData;
                        sFacebookAppId = bundle.getString("com.facebook.sdk.ApplicationId");
                    } catch (PackageManager.NameNotFoundException | NullPointerException e) {
                        // On failure the id stays null, so the next call retries the lookup.
                        Log.e(LOG_TAG, "Failed to load meta-data for Facebook", e);
                    }
                }
            }
        }

        return sFacebookAppId;
    }

    private static volatile String sFacebookAppId;
    private static final String LOG_TAG = FacebookAppIdProvider.class.getSimpleName();
}
