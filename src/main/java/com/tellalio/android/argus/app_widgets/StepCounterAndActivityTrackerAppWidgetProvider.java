/*
 * Keeps a background update service running while at least one home-screen widget of this provider
 * exists. Widget updates and restores start the service, and disabling the last widget stops it.
 * All starts and stops go through one intent built in getServiceIntent. The force-refresh and
 * user-present broadcasts start the service only when the app widget manager reports one or more
 * widget ids for this provider, so with no widgets placed they do nothing beyond the base
 * handling.
 */
package com.tellalio.android.argus.app_widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.utils.Log;

public class StepCounterAndActivityTrackerAppWidgetProvider extends AppWidgetProvider {

    /**
     * Public so other code can send this action to ask for a refresh; onReceive matches it by
     * exact string.
     */
    public static final String INTENT_ACTION_FORCE_REFRESH = "com.tellalio.android.argus.StepCounterAndActivityTrackerAppWidgetProvider.FORCE_REFRESH";
    private static final String INTENT_ACTION_USER_PRESENT = "android.intent.action.USER_PRESENT";
    private static final String LOG_TAG = StepCounterAndActivityTrackerAppWidgetProvider.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base call runs first so the standard widget actions still reach onUpdate, onEnabled,
        // onDisabled and onRestored; the checks below only add the two extra actions.
        super.onReceive(context, intent);
        final String action = intent.getAction();
        if (INTENT_ACTION_FORCE_REFRESH.equals(action) || INTENT_ACTION_USER_PRESENT.equals(action)) {
            if (widgetsInstalled(context) > 0) {
                // no need to start the service when we don't have any widgets installed
                startService(context);
            }
        }
    }

    /**
     * Gets the number of all installed widgets using this provider.
     *
     * @param context context used to get the app widget manager
     * @return number of installed widgets using this provider
     */
    private static int widgetsInstalled(Context context) {
        ComponentName thisWidget = new ComponentName(context, StepCounterAndActivityTrackerAppWidgetProvider.class);
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        // Counts the ids registered for this exact component; zero means none is placed, for
        // example after the user removed the last one.
        return mgr.getAppWidgetIds(thisWidget).length;
    }


    @Override
    public void onEnabled(Context context) {
        Log.i(LOG_TAG, "Step counter app widget enabled!");
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        Log.i(LOG_TAG, "Step counter app widget disabled!");
        super.onDisabled(context);
        // onDisabled runs once the last widget is gone, so the service is stopped here and not on
        // each single removal.
        stopService(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.i(LOG_TAG, "Step counter app widget update!");
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        startService(context);
    }

    private void startService(Context context) {
        context.startService(getServiceIntent(context));
    }

    private void stopService(Context context) {
        context.stopService(getServiceIntent(context));
    }

    @NonNull
    private Intent getServiceIntent(Context context) {
        return new Intent(context, StepCounterAndActivityTrackerAppWidgetUpdateService.class);
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        Log.i(LOG_TAG, "Step counter app widget restored!");
        super.onRestored(context, oldWidgetIds, newWidgetIds);
        startService(context);
    }
}
