// Stand-in for com.google.android.gms.fitness.data.Device of play-services-fitness (not served by any registry here).
package com.google.android.gms.fitness.data;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * The device a data source's data comes from.
 */
public final class Device {
    private final String manufacturer;
    private final String model;
    private final String uid;

    private Device(String manufacturer, String model, String uid) {
        this.manufacturer = manufacturer;
        this.model = model;
        this.uid = uid;
    }

    public static Device getLocalDevice(Context context) {
        String uid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return new Device(Build.MANUFACTURER, Build.MODEL, uid);
    }
}
