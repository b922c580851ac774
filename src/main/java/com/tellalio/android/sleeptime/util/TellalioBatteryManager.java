/*
 * Broadcast receiver that follows battery charge through ACTION_BATTERY_CHANGED and passes each
 * update to a static list of listeners. Before register attaches this instance to the application
 * context, it unregisters whichever instance this method registered earlier, so only one instance
 * registered this way receives broadcasts at a time. The intent returned on registration fills in
 * the raw level, scale and status. The derived percent, string and float are computed only in
 * onReceive. The listener list is static, shared by all instances, and is never emptied when a
 * receiver is replaced.
 */
package com.tellalio.android.sleeptime.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.util.ArrayList;

/** Battery level helper.
 * Using this:
 * Example:
					TellalioBatteryManager.addListener(new TellalioBatteryManager.OnBatteryLevelChanged() {
					@Override
					public void OnChange(float levelFloat, int levelInt, String levelString, boolean isLow, boolean isCharging) {
						Log.debug("TellalioBatteryManager battery level: " + levelFloat + " " + levelInt + " " + levelString);
					}
					});
					TellalioBatteryManager dm = new TellalioBatteryManager();
					dm.register(getActivity());

* Start to receive updates earliest possible after creation via register

* Remember to clear/not listen: TellalioBatteryManager.removeListener(yourListener);

*/
public class TellalioBatteryManager extends BroadcastReceiver {

    public static final String LOG_TAG = TellalioBatteryManager.class.getSimpleName();
    /**
     * The threshold is in percent and is compared against the rounded percent in isLow.
     */
    public static final int BATT_MIN = 20;

    private static final ArrayList<OnBatteryLevelChanged> listeners = new ArrayList<>();

    // The receiver currently registered on the application context, if any.
    private static TellalioBatteryManager registered;

    //update out as  level changes
    private float outBattFloat;
    private int outBattInt;
    private String outBattStr;

    //Intent
    int intentState;
    int intentLevel;
    int intentScale;


    public void register(Context context){
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Context appContext = context.getApplicationContext();
        // This also runs when the same instance registers twice, so it never ends up registered
        // twice.
        if (registered != null) appContext.unregisterReceiver(registered);
        registered = this;
        Intent batteryStatus = appContext.registerReceiver(this, batteryFilter);
        readDataFromIntent(batteryStatus);
    }

    private void readDataFromIntent(Intent batteryStatus){
        // Missing extras fall back to level 0, scale 100 and a not-charging status.
        intentLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        intentScale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        intentState = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_NOT_CHARGING);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        readDataFromIntent(intent);
        recalc();
        // Every listener receives the values just recalculated from this intent.
        for(OnBatteryLevelChanged e: listeners)
            e.OnChange(getLevelFloat(), getLevelInt(), getLevelString(), isLow(), isCharging());
    }

    public static void addListener(OnBatteryLevelChanged x){ listeners.add(x); }
    public static void removeListener(OnBatteryLevelChanged x){ listeners.remove(x); }

    private void recalc(){
        // Level 45 with scale 200 gives 0.225; Math.round(22.5) gives 23, and the string becomes
        // 23%.
        outBattFloat = intentLevel/(float)intentScale;
        outBattInt = Math.round(outBattFloat*100);
        outBattStr = outBattInt + "%";

    }

    public int getLevelInt(){
        return this.outBattInt;
    }
    public float getLevelFloat(){
        return this.outBattFloat;
    }
    private String getLevelString(){
        return this.outBattStr;
    }

    private boolean isLow() {
        // 19% counts as low and 20% does not.
        return outBattInt < BATT_MIN;
    }

    private boolean isCharging() {
        // A full battery is reported as charging as well.
        return intentState == BatteryManager.BATTERY_STATUS_CHARGING
                || intentState == BatteryManager.BATTERY_STATUS_FULL;
    }



    public interface OnBatteryLevelChanged{
        void OnChange(float levelFloat, int levelInt, String levelString, boolean isLow, boolean isCharging);
    }


}
