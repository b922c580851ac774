package com.tellalio.android.argus.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

/**
 * Helper methods that support campaign management in Facebook.
 */
public class FacebookCampaignHelper {

    /**
     * the name of the extra field that the push notification comes with that we should log to FB
     */
    public static final String EXTRA_PUSH = "push";

    /**
     * Log the campaign event to Facebook when the user clicked a notification when the app was closed
     * @param startingIntent the intent that was used to open the app
     * @param context the context
     */
    public static void logPushNotificationOpened(Intent startingIntent, Context context) {
        // A null intent or one without the "push" bundle logs nothing, so ordinary app launches
        // are never reported as push opens.
        if(startingIntent!=null) {
            Bundle extra = startingIntent.getBundleExtra(EXTRA_PUSH); //we put the extra as "push" in another part of the app
            if(extra!=null) {
                AppEventsLogger logger = AppEventsLogger.newLogger(context);
                // The intent's action goes along with the push payload; for the silent
                // notification path this is ACTION_VIEW.
                logger.logPushNotificationOpen(extra, startingIntent.getAction());
            }
        }
    }
}
