// Stand-in for com.crashlytics.android.Crashlytics of Fabric Crashlytics (not served by any registry here).
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

/**
 * The crash reporter kit; its core keeps the user data that reports would be tagged with.
 * Nothing is sent anywhere.
 */
public class Crashlytics {
    private static final Crashlytics INSTANCE = new Crashlytics();

    public final CrashlyticsCore core = new CrashlyticsCore();

    public static Crashlytics getInstance() {
        return INSTANCE;
    }
}
