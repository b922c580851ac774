package com.tellalio.android.argus.main_menu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import io.branch.referral.InstallListener;

/*
 * BroadcastReceiver that receives the install referrer extra, forwards the intent to the
 * Branch install listener, stores a flag and the referrer in SharedPreferences and posts
 * the referrer.
 */
public class ReferrerCatcher extends BroadcastReceiver {

    /**
     * This is a static field and keeps the last referrer received in this process. It can be null
     * when the extra is absent.
     */
    public static String referrer = "";
    /**
     * The name of the file SharedPreferences.
     */
    public static final String PREF = "REFERRER_Preferences";
    /**
     * This key is used to retrieve the value of a boolean pref, that shows
     * we got the app or not.
     */
    public static final String PREF_GET_APP = "mGetApp";

    /**
     * This key is used to retrieve the value from the string pref that has the referred name.
     */
    public static final String PREF_REFERRER_VALUE = "mReferrer";
    /**
     * Instance of SharedPreferences used to store the referrer data.
     */
    private static SharedPreferences prefs;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Branch's listener gets the intent first, whether or not it carries extras.
        final InstallListener receiver = new InstallListener();
        receiver.onReceive(context, intent);
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            // The flag and the referrer are written even when the "referrer" extra is missing, in
            // which case a null value is stored.
            referrer = extras.getString("referrer");
            prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            prefs.edit().putBoolean(PREF_GET_APP, true).apply();
            prefs.edit().putString(PREF_REFERRER_VALUE, referrer).apply();
        }
        // The referrer is posted only when it is non-empty. Without extras, the value from an
        // earlier broadcast in the same process is posted again.
        if (referrer != null && referrer.length() > 0)
        {
            Log.i("ReferrerCatcher", "Receiver executes: " + referrer);
            MainActivity.postReferrerFromIHR(context, referrer);
        }
    }
}
