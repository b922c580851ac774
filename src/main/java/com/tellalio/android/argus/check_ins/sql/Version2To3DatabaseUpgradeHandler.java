package com.tellalio.android.argus.check_ins.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.tellalio.android.argus.rate.RateUsSharedPreferences;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.Log;

/**
 * Database upgrade version 2 to 3: resets the "rate us" version data after an application update.
 */
public class Version2To3DatabaseUpgradeHandler implements DatabaseUpgradeHandler {
    @Override
    public synchronized void upgradeDatabase(SQLiteDatabase sqLiteDatabase) {
        Context context = ApplicationContextProvider.getApplicationContext();

        // reset rate us shared preferences
        if(context == null)
            Log.e(getClass().getSimpleName(), "Implementation error affecting the \"rate us\" prompt functionality - no context available in " + this);
        else {
            RateUsSharedPreferences preferences = new RateUsSharedPreferences(context);

            // check if the application has been updated before resetting
            if(preferences.wasApplicationUpdated()) {
                preferences.resetVersionData();
            }
        }
    }
}
