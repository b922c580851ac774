package com.tellalio.android.argus.main_menu;

import android.app.Activity;

/**
 * Names the screen the app opens with; every "go home" path starts it with its tab or drawer
 * extras.
 */
public class LaunchHelper {

    public static Class<? extends Activity> getLauncherClass() {
        // Every go-home path uses this, so changing it here moves them all.
        return MainActivity.class;
    }
}
