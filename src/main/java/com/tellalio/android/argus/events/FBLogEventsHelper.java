/*
 * Sends analytics events through a Facebook AppEventsLogger that is created once from the given
 * Context. Generic calls go through logEvents, which takes the event name from the map entry keyed
 * "event" and copies every other entry into the Bundle as a string. The two-argument logEvent
 * writes that entry into the caller's map before delegating, so the map must accept puts. The blog
 * and soundscapes methods build fixed Bundles and log them under the premium-select event name.
 */
package com.tellalio.android.argus.events;

import android.content.Context;
import android.os.Bundle;

import com.tellalio.android.argus.api.model.Article;
import com.tellalio.android.argus.utils.TextUtils;
import com.facebook.appevents.AppEventsLogger;

import java.util.Map;

public class FBLogEventsHelper {

    private static final String BLOG_CATEGORY_FORMAT = "Blog-App-Heart-Health-%s";
    private static final String PREMIUM_SELECT = "AA_Application Premium Select";
    private static final String UNKNOWN_CATEGORY = "category-unknown";
    private static final String EVENT = "event";
    private static final String PREMIUM_SELECTED = "Premium selected";
    private static final String SELECTION_SCREEN = "Selection Screen";
    private static final String SOUNDSCAPES = "Sleep - Soundscapes";
    private static final String SCREEN = "screen";
    private static final String START_TIME = "startTime";
    private final AppEventsLogger eventLogger;

    public FBLogEventsHelper(Context context) {
        eventLogger = AppEventsLogger.newLogger(context);
    }

    public void logBlogArticleOpened(Article article) {
        final Bundle args = new Bundle();
        // The category goes through getCategory first, so "Nutrition" gives
        // "Blog-App-Heart-Health-nutrition", and an empty category gives
        // "Blog-App-Heart-Health-category-unknown".
        final String category = String.format(BLOG_CATEGORY_FORMAT, getCategory(article.category));
        args.putString(SELECTION_SCREEN, category);
        eventLogger.logEvent(PREMIUM_SELECT, args);
    }

    private String getCategory(String category) {
        if (TextUtils.isEmpty(category)) {
            return UNKNOWN_CATEGORY;
        }
        // Lower-casing uses the default locale.
        return category.toLowerCase();
    }

    public void logEvents(Map<String, Object> eventsParameters) {
        final Bundle parameters = new Bundle();
        for (final String key : eventsParameters.keySet()) {
            // This is a substring test, so keys such as "eventType" are dropped along with "event"
            // itself. Each kept value is stored as its toString().
            if(!key.contains(EVENT)){
                parameters.putString(key, eventsParameters.get(key).toString());
            }
        }
        // Without an "event" entry nothing is logged, even when the map has other parameters.
        if(eventsParameters.containsKey(EVENT)){
            eventLogger.logEvent(eventsParameters.get(EVENT).toString(), parameters);
        }
    }
    
    public void logPremiumOpenedFromSoundscapes(){
        final Bundle args = new Bundle();
        args.putInt(PREMIUM_SELECTED, 1);
        args.putString(SELECTION_SCREEN, SOUNDSCAPES);
        args.putString(SCREEN, "Soundscapes");
        // Wall-clock milliseconds at the moment of the call, not when the premium screen opened.
        args.putLong(START_TIME, System.currentTimeMillis());
        eventLogger.logEvent(PREMIUM_SELECT, args);
    }

    public void logEvent(String eventName) {
        eventLogger.logEvent(eventName);
    }

    public void logEvent(String eventName, Map<String, Object> params) {
        // This changes the caller's map, and any earlier "event" entry is replaced.
        params.put(EVENT, eventName);
        logEvents(params);
    }

    public static final String EVENT_GOOGLE_FIT_CONNECT = "AA_GFit_Connect";
    public static final String EVENT_GOOGLE_FIT_DISCONNECT = "AA_GFit_Disconnect";
    public static final String EVENT_GOOGLE_FIT_OPEN = "AA_GFit_Open";
    public static final String PARAM_GOOGLE_FIT_SCREEN_FROM = "screenFrom";
}
