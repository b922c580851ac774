/*
 * Both public starters go through one helper that finds the next local time at the given hour,
 * wraps an explicit in-app broadcast for the action in a PendingIntent and registers it to repeat
 * roughly once a day.
 */
package com.tellalio.android.argus.streak;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * Schedules the daily streak check (just after midnight) and the daily reminder (in the evening)
 * as repeating broadcasts inside the app's package.
 */
public class StreakService {
    public static final String ACTION_DAILY_STREAK = "com.tellalio.android.argus.streak.DAILY_STREAK";
    public static final String ACTION_DAILY_REMINDER = "com.tellalio.android.argus.streak.DAILY_REMINDER";

    private static final int DAILY_STREAK_HOUR = 0;
    private static final int DAILY_REMINDER_HOUR = 20;

    private final Context mContext;

    public StreakService(Context context) {
        // The application context is kept, not the caller's, because the alarm outlives whatever
        // component asked for it.
        mContext = context.getApplicationContext();
    }

    public void startDailyStreakMonitor() {
        scheduleDaily(ACTION_DAILY_STREAK, DAILY_STREAK_HOUR);
    }

    public void startDailyReminder() {
        scheduleDaily(ACTION_DAILY_REMINDER, DAILY_REMINDER_HOUR);
    }

    private void scheduleDaily(String action, int hourOfDay) {
        final Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, hourOfDay);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // An hour that has already come or is now moves to tomorrow: at 21:30 the reminder goes to
        // 20:00 tomorrow, and the streak hour 0 always falls on the next midnight.
        if (!next.after(Calendar.getInstance())) {
            next.add(Calendar.DAY_OF_YEAR, 1);
        }

        final Intent intent = new Intent(action).setPackage(mContext.getPackageName());
        // Both actions use request code 0 but differ by action, so they stay separate; a second
        // call for the same action reuses its PendingIntent, and AlarmManager replaces the earlier
        // alarm rather than adding one.
        final PendingIntent operation = PendingIntent.getBroadcast(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device, and the inexact repeat lets the system shift delivery to
        // batch alarms.
        alarmManager.setInexactRepeating(AlarmManager.RTC, next.getTimeInMillis(), AlarmManager.INTERVAL_DAY, operation);
    }
}
