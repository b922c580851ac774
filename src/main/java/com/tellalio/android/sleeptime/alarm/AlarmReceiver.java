/*
 * Reacts to the alarm broadcast by first starting SleepTimeService with a forced sleep-time action
 * in its ActionType extra, and then bringing NightActivity to the front.
 */
package com.tellalio.android.sleeptime.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tellalio.android.sleeptime.NightActivity;
import com.tellalio.android.sleeptime.service.SleepTimeService;

/**
 * Alarm receiver for SleepTime alarm.
 * 
 */
public class AlarmReceiver extends BroadcastReceiver {

    public static final int REQUEST_CODE = 54325430;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, SleepTimeService.class);
        serviceIntent.putExtra("ActionType", "com.tellalio.android.argus.sensor.SLEEP_TIME_FORCE");
        context.startService(serviceIntent);
        
        Intent newIntent = new Intent(context, NightActivity.class);
        // NEW_TASK is required to start an activity from a receiver's non-activity context.
        // CLEAR_TOP together with SINGLE_TOP reuses a running NightActivity instead of stacking
        // another one.
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(newIntent);
    }
}
