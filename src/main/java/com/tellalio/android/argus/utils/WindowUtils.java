/*
 * Adds or removes the window flags that let a window show over the lock screen and dismiss the
 * keyguard.
 */
package com.tellalio.android.argus.utils;

import android.view.Window;
import android.view.WindowManager;

public class WindowUtils
{
    /**
     * Both flags are combined into one mask, so add and clear always act on the same pair.
     */
    private final static int FLAG_KEYGUARD = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                                             WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;

    public static void addKeyguardFlags(Window window)
    {
        // A null window is ignored rather than throwing.
        if(null!=window)
        {
            {
                window.addFlags(FLAG_KEYGUARD);
            }
        }
    }

    public static void clearKeyguardFlags(Window window)
    {
        if(null!=window)
        {
            {
                window.clearFlags(FLAG_KEYGUARD);
            }
        }
    }
}
