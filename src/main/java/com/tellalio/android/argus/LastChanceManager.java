/*
 * Decides, on each app start for non-premium users, whether to show the last-chance counter
 * screen, by comparing a locally stored app-open count with a NumberOfOpens threshold read from
 * AZB's last-chance data. updateAppOpenedCount increments the stored count, and onCreate checks it
 * against the threshold. A match launches LastChanceCounterActivity and resets the count to 0. The
 * threshold lookup runs as an Rx Single held in a CompositeDisposable, which onDestroy clears.
 */
package com.tellalio.android.argus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tellalio.android.SchedulersHelper;
import com.tellalio.android.argus.api.model.PremiumStatus;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.premium.LastChanceCounterActivity;
import com.tellalio.android.argus.utils.AZB;

import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;

import java.util.HashMap;

public class LastChanceManager
{

    private static final String SHARED_PREFERENCES_NAME = "PremiumPurchaseActivity";

    private static final String APP_OPENED = "appOpened";

    private static final String ISPREMIUM = "isPremium";

    /**
     * Holds the persisted open counter under APP_OPENED; it is written only through apply(), so
     * memory updates at once and the disk write happens later.
     */
    private SharedPreferences sharedPreferences;

    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    public LastChanceManager(Context context)
    {
        sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
                                                         Context.MODE_PRIVATE);
    }

    public void onCreate(final Context context)
    {
        boolean isPremium = PremiumStatus.isPremium(UserProfile.getPremiumStatus());

        if(!isPremium)
        {
            // Read before the async lookup starts, so the comparison uses the count as it was when
            // onCreate ran.
            final int appOpenedCount = sharedPreferences.getInt(APP_OPENED, 0);

            // The threshold is fetched through SchedulersHelper's transformer, and errors from it,
            // such as a NumberFormatException from getNumberOfAppOpens, only reach
            // printStackTrace.
            compositeDisposable.add(Single.fromCallable(this::getNumberOfAppOpens)
                                            .compose(SchedulersHelper.computingSingle())
                                            .subscribe(appCount -> {
                                                // Only an exact match triggers the screen. Example:
                                                // a stored count of 3 and NumberOfOpens of 3 shows
                                                // it and resets to 0, while a stored 4 does not. A
                                                // missing threshold yields 0, which matches a
                                                // freshly reset counter.
                                                if(appCount == appOpenedCount)
                                                {
                                                    showLastChanceScreen(context, isPremium);
                                                    resetAppOpenedCount();
                                                }
                                            }, Throwable::printStackTrace));
        }

    }

    public void onDestroy()
    {
        // clear() disposes pending lookups so no screen is launched after teardown, and it leaves
        // the container usable for a later onCreate.
        compositeDisposable.clear();
    }

    private void showLastChanceScreen(Context context, boolean isPremium)
    {
        Intent intent = new Intent(context, LastChanceCounterActivity.class);
        // Needed because the given Context may not be an Activity, and starting an activity from
        // one without this flag fails.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(ISPREMIUM, isPremium);

        context.startActivity(intent);
    }

    private void resetAppOpenedCount()
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putInt(APP_OPENED, 0);
        editor.apply();
    }

    public void updateAppOpenedCount()
    {
        int appOpenedCount = sharedPreferences.getInt(APP_OPENED, 0);

        appOpenedCount++;

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putInt(APP_OPENED, appOpenedCount);
        editor.apply();
    }

    /**
     * Returns 0 when the data, its "countdown-last-chance" map or its "NumberOfOpens" key is
     * missing. The value is parsed from its string form, so both numbers and numeric strings work.
     */
    public int getNumberOfAppOpens()
    {
        int appOpens = 0;
        HashMap<String, Object> lastChanceSessionData = AZB.getLastChanceCounterData();

        if (lastChanceSessionData != null && lastChanceSessionData.containsKey("countdown-last-chance"))
        {
            HashMap<String, Object> lastChanceData = (HashMap<String, Object>) lastChanceSessionData.get("countdown-last-chance");
            if (lastChanceData.containsKey("NumberOfOpens"))
                appOpens = Integer.valueOf(lastChanceData.get("NumberOfOpens").toString());
        }
        return appOpens;
    }
}
