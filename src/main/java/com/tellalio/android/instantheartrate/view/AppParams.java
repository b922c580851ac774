/*
 * Holds app-wide settings in static fields, which initInstance fills once from the given Context
 * and then keeps in step with the default shared preferences. initInstance must run before
 * updatePreferenceCache, setManualClickStatus or isShopAndroidMarket, because those read
 * preferences or version. A registered listener re-reads every cached flag on any preference
 * change, and each field's current value serves as the default for a missing key.
 */
package com.tellalio.android.instantheartrate.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

public class AppParams {
    public static final int TOTAL_MEASURE_TIME = 15;
    public static final int GOOD_QUALITY = 5;
    public static final int MEDIUM_QUALITY = 3;

    public static String appPackage;
    public static SharedPreferences preferences;
    public static String version;
    public static Uri storeLink;
    public static AssetManager assets;
    public static String mmKey = "27236";
    public static String deviceId = "BLANK";
    public static boolean ppgEnabled = true;
    public static boolean heartAnimationEnabled = true;
    public static boolean progressAnimationEnabled = true;
    public static boolean newAlgorithmEnabled = true;
    private static String deviceModel;
    public static boolean manualClickStatus = false;
    private static SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    enum Variant {
        FREE, FULL, RESEARCH
    }

    public static Variant variant = Variant.FULL;

    public static void initInstance(Context context) {
        // A non-null preferences field marks the class as set up, so later calls do nothing and
        // the first context passed in is the one used.
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
            assets = context.getAssets();
            appPackage = context.getPackageName();
            deviceModel = Build.DISPLAY;
            try {
                version = context.getPackageManager().getPackageInfo(appPackage, 0).versionName;
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                // This fallback does not end in "m", so isShopAndroidMarket returns false and
                // storeLink stays null.
                version = "2.x.x";
            }

            // The variant stays FULL unless the package name exactly matches one of these two
            // names.
            if(context.getPackageName().equals("si.modula.android.instantheartrate"))
                variant = Variant.FREE;
            if(context.getPackageName().equals("com.tellalio.instantheartrate.research"))
                variant = Variant.RESEARCH;
            if (variant == Variant.RESEARCH) { // research does recording by default
                Recorder.disabled = false;
            }

            // Loads the stored values once before the listener exists, so the cache is correct
            // from startup.
            updatePreferenceCache();
            // The listener is kept in a static field because SharedPreferences does not hold a
            // strong reference to registered listeners.
            preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    updatePreferenceCache();
                }
            };
            preferences.registerOnSharedPreferenceChangeListener(preferenceListener);

            if (isShopAndroidMarket())
                storeLink = Uri.parse("market://details?id=com.tellalio.android.argus");

            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }

    public static void updatePreferenceCache() {
        // Any exception, such as a key stored with another type, stops reading at that key and
        // leaves the remaining fields unchanged.
        try {
            heartAnimationEnabled = preferences.getBoolean("heartAnimationEnabled", heartAnimationEnabled);
            progressAnimationEnabled = preferences.getBoolean("progressAnimationEnabled", progressAnimationEnabled);
            newAlgorithmEnabled = preferences.getBoolean("useImprovedAlgorithm", newAlgorithmEnabled);
            ppgEnabled = preferences.getBoolean("ppgEnabled", ppgEnabled);
            mmKey = preferences.getString("mmKey", mmKey);
            // Unlike the other flags, a missing key resets this one to false rather than keeping
            // its current value.
            manualClickStatus = preferences.getBoolean("manualclick", false);
        } catch (Exception ignored) {
        }
    }

    public static void setManualClickStatus(boolean c) {
        manualClickStatus = c;
        // The field changes at once while apply writes in the background, and the resulting change
        // event re-reads the same value through updatePreferenceCache.
        preferences.edit().putBoolean("manualclick", c).apply();
    }

    public static boolean isShopAndroidMarket() {
        // Returns true only for a version name ending in "m", for example "3.1m".
        return version.endsWith("m");
    }

    public static SharedPreferences getPreferences() {
        return preferences;
    }
}
