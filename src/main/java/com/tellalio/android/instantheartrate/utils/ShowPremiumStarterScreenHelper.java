/*
 * Decides which upgrade screen, if any, to start. On a qualifying launch, the starter-kit screen
 * is shown once, and a stored flag keeps it from showing again. Otherwise, when
 * LAST_CHANCE_FIRST_TIME is set, it waits an interval of days after the last stored day stamp. The
 * interval defaults to 3 and can be overridden from AZB.getLastChanceData. When the interval has
 * passed, it stamps the current day and starts either the premium or the last-chance screen,
 * chosen by premiumLastChance. Day values come from CaloriesManager.countTimeStampInDays.
 */
package com.tellalio.android.instantheartrate.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.utils.AZB;
import com.tellalio.android.instantheartrate.activity.LastChanceActivity;
import com.tellalio.android.instantheartrate.activity.UpgradeNewPremiumActivity;
import com.tellalio.android.instantheartrate.activity.UpgradeStarterKitActivity;

import java.util.Date;
import java.util.HashMap;

public class ShowPremiumStarterScreenHelper {

  private static String LASTCHANCE_FIRSTTIME = "LAST_CHANCE_FIRST_TIME";
  private static String DAYCOUNT = "day-count";
  private static String LASTCHANCE = "lastchance";
  private static String PREMIUM = "premium";
  private static String DAYSCOUNT = "DAYS_COUNT";
  private static String STARTDATE = "START_DATE";

  private static final String PREF_PREMIUM_KIT = "PREMIUM_KIT";

  public static void showStarterKit(Context context, boolean onLaunch, boolean authenticationStarted, String premiumLastChance, SharedPreferences prefferences, boolean isPremium) {
    // Make sure we show the promotion dialog only on FIRST launch.
	  
	  boolean premiumKit = prefferences.getBoolean(PREF_PREMIUM_KIT, false);

    // All four conditions are required. The flag is saved before the activity starts, so later
    // calls take the else branch.
    if (!premiumKit && onLaunch && !isPremium && !authenticationStarted) {
      prefferences.edit().putBoolean(PREF_PREMIUM_KIT, true).apply();
      UpgradeStarterKitActivity.start(context);
    } else {

      if(prefferences.getBoolean(LASTCHANCE_FIRSTTIME, false)) {
        HashMap<String,Object> lastChanceData = AZB.getLastChanceData();
        // The default 3 is used when the data is null or lacks either key; a non-numeric day-count
        // makes parseInt throw.
        int daysCount = 3;
        if(lastChanceData!=null && lastChanceData.containsKey("onboarding-last-chance") && lastChanceData.containsKey(DAYCOUNT)) {
          daysCount = Integer.parseInt(lastChanceData.get(DAYCOUNT).toString());
        }
        // With no stored stamp the base is 0, so the first check passes as soon as the current day
        // value reaches the interval. For example, a stamp of 100 with an interval of 3 fires once
        // currentDays is at least 103.
        long days = prefferences.getLong(DAYSCOUNT,0)+daysCount;
        long currentDays = CaloriesManager.countTimeStampInDays(new Date().getTime(), null);
        if(days <= currentDays) {
          // The stamp is updated before any screen starts, so the next screen waits a full
          // interval, even when premiumLastChance matches neither value.
          prefferences.edit().putLong(DAYSCOUNT,CaloriesManager.countTimeStampInDays(new Date().getTime(), null)).apply();
          if(premiumLastChance!=null) {
            // Values are compared case-insensitively; any other value starts nothing.
            if (premiumLastChance.equalsIgnoreCase(PREMIUM)) {
              Intent intent = new Intent(context, UpgradeNewPremiumActivity.class);
              context.startActivity(intent);
            } else if (premiumLastChance.equalsIgnoreCase(LASTCHANCE)) {
              Intent intent = new Intent(context, LastChanceActivity.class);
              context.startActivity(intent);
            }
          }

        }
      }
    }
  }

}
