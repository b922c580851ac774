package com.tellalio.android.argus.broadcast;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Sends app-internal broadcasts through LocalBroadcastManager, so events never leave this process;
 * receivers must register with the same action strings.
 */
public class BroadcastManager {

    //Used to receive intent broadcasts when "heart articles visibility" changes within the app
    //Any interested Fragment can receive
    public static final String HEART_ARTICLES_VISBILITY_CHANGED = "heartArticlesVisibilty";

    //Used to receive intent when meal plan data changes within the app
    public static final String MEAL_PLAN_DATA_CHANGED = "mealPlanDataChanged";


    public static void sendHeartArticlesVisiblityChangedBroadcast(Context c){
        sendEvent(c, HEART_ARTICLES_VISBILITY_CHANGED);
    }

    public static void sendMealPlanDataChangedEvent(Context c){
        sendEvent(c, MEAL_PLAN_DATA_CHANGED);
    }

    /**
     * The intent carries only the action name and no extras, so receivers learn that something
     * changed but not what.
     */
    private static void sendEvent(Context c, String eventName){
        Intent intent = new Intent(eventName);
        LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
    }
}
