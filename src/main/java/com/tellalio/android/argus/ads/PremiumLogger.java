/*
 * Chooses an ad-event name from the type of activity passed in, and for the main screen from the
 * pager's current page, then reports it through AssetManager.logEvent. Contexts of any other type
 * log nothing.
 */
package com.tellalio.android.argus.ads;

import android.content.Context;

import com.tellalio.android.argus.check_ins.details.HeartRateResolverActivity;
import com.tellalio.android.argus.check_ins.details.SleepTimeResolverActivity;
import com.tellalio.android.argus.main_menu.MainActivity;
import com.tellalio.android.argus.premium.AssetManager;

public class PremiumLogger {

    /**
     * Logs an ad event for the screen that the given context currently shows.
     */
    public void logEvent(Context context) {

        if(context instanceof MainActivity){
            // With no pager set on the main screen, nothing is logged.
            if(((MainActivity) context).viewPager != null) {
                if ("com.tellalio.android.argus".equalsIgnoreCase("com.tellalio.android.sleeptime")) {
                    // Page 0 is the monitor screen and page 1 the insights screen; any other page
                    // logs nothing.
                    if (((MainActivity) context).viewPager.getCurrentItem() == 0) {
                        AssetManager.logEvent(context, "", "Sleep Monitor-AD Event", "");
                    } else if (((MainActivity) context).viewPager.getCurrentItem() == 1) {
                        AssetManager.logEvent(context, "", "Sleep Insights-AD Event", "");
                    }
                } else {
                    if (((MainActivity) context).viewPager.getCurrentItem() == 0) {
                        // This branch passes "true" and a screen name as the extra arguments,
                        // where the sleep events pass empty strings.
                        AssetManager.logEvent(context, "true", "Heart Rate-Monitor-Ad-Event", "Heart Rate Monitor");
                    } else if (((MainActivity) context).viewPager.getCurrentItem() == 1) {
                        AssetManager.logEvent(context, "true", "Heart Rate-Insights-Ad-Event", "Insight Screen");
                    }
                }
            }
        } else if (context instanceof HeartRateResolverActivity) {
            AssetManager.logEvent(context, "true", "Heart Rate Monitor-AD Event", "Heart Rate Monitor");
        }else if (context instanceof SleepTimeResolverActivity) {
            AssetManager.logEvent(context, "", "Sleep Alarm Screen - Ad Event", "");
        }

    }

}
