package com.tellalio.android;

import android.provider.Settings;

/**
 * The host's part under Robolectric, which uses this class in place of ArgusApplication: a real
 * device always has an ANDROID_ID, Robolectric's has none.
 */
public class TestArgusApplication extends ArgusApplication {
    @Override
    public void onCreate() {
        // Set before super.onCreate(), so the application's own start can already read an
        // ANDROID_ID.
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
        super.onCreate();
    }
}
