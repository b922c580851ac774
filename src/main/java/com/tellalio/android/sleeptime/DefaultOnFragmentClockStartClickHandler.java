/*
 * Turns a chosen alarm time and the user's profile into the start of a sleep session. The entry
 * method hands off to start, which reads snooze, wake-up phase, ringtone, vibration and volume
 * settings from the profile, using a default for each one that cannot be read. It packs them with
 * a new check-in into a parameter object, sends that to the sleep service and then opens the night
 * screen.
 */
package com.tellalio.android.sleeptime;

import android.content.Context;
import android.content.Intent;

import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.SnoozeType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.sleeptime.media.SleepTimeAlarmReferences;
import com.tellalio.android.sleeptime.service.SleepTimeService;

public class DefaultOnFragmentClockStartClickHandler
{
    private static final String LOG_TAG = "DefaultOnFragmentClockStartClickHandler";

    public void onFragmentClockStartClick(final Context context, FragmentClock fragment, final long alarmtime, UserProfile userProfile) {
        Log.i(LOG_TAG, "onStartClick");
        start(context, alarmtime, userProfile);
    }

    private void start(Context activity, long alarmtime, UserProfile userProfile) {
        // Get all parameters from profile or apply default values if they cannot be loaded
        SnoozeType snoozeType;
        int snoozeDuration;
        snoozeType = userProfile.getSnoozeType(SnoozeType.AUTOMATIC);
        boolean isSnoozeEnabled = userProfile.isSnoozeEnabled(true);
        // When snooze is disabled, the type is passed on as null and the duration as -1. Automatic
        // snooze always gets a duration of 10, and other types take the profile value, falling
        // back to 10.
        if (isSnoozeEnabled) {
            if (snoozeType == SnoozeType.AUTOMATIC) {
                snoozeDuration = 10;
            } else {
                snoozeDuration = userProfile.getSnoozeDuration(10);
            }
        } else {
            snoozeType = null;
            snoozeDuration = -1;
        }

        String actionType = "com.tellalio.android.argus.sensor.SLEEP_TIME_START";
        CheckIn parentCheckIn = new CheckIn("sleepreport");//Create new CheckIn
        APIObjectUtils.tryAttachCurrentUserIdToCheckIn(parentCheckIn);
        int wakeDiff = userProfile.getWakeUpPhase(30);
        String alarmSound = userProfile.getRingtone(SleepTimeAlarmReferences.TITLES_LIST.get(0));
        boolean isVibrateAlarm = userProfile.isVibrateEnabled(false);
        // The volume is scaled to a 0-100 percentage and clamped: 0.754 gives 75, 1.3 gives 100
        // and a negative value gives 0.
        int alarmVolume = (int) Math.max(0, Math.min(Math.round(userProfile.getRingtoneVolume(1.0) * 100), 100));
        // The qualified name is needed because a different SleepTimeParameters class lives in this
        // same package, and the simple name would resolve to that one.
        com.tellalio.android.sleeptime.service.SleepTimeParameters parameters = new com.tellalio.android.sleeptime.service.SleepTimeParameters(
                parentCheckIn, alarmtime, wakeDiff, snoozeType, snoozeDuration,
                alarmVolume, alarmSound, isVibrateAlarm);

        Intent intent = new Intent(activity, SleepTimeService.class);
        intent.putExtra("ActionType", actionType);
        intent.putExtra("SleepTimeParameters", parameters);
        activity.getApplicationContext().startService(intent);
        Intent i = new Intent(activity, NightActivity.class);
        i.putExtra("intro", true);
        // The new-task flag lets the activity be started from a Context that may not be an
        // Activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(i);
    }
}
