package com.tellalio.android.argus;

import android.content.Context;

import com.tellalio.android.AbstractFirstTimeLaunchController;

/**
 * First-launch reminders of the app: remembers when the user put off signing up.
 */
public class FirstTimeLaunchController extends AbstractFirstTimeLaunchController {

    private static final String KEY_REMIND_ME_LATER = "remindMeLater";

    public FirstTimeLaunchController(Context context) {
        super(context);
    }

    @Override
    public void remindMeLater() {
        // Stores the time of deferral in epoch milliseconds. apply() writes in the background.
        getPrefs().edit().putLong(KEY_REMIND_ME_LATER, System.currentTimeMillis()).apply();
    }

    @Override
    public String getPreferencesName() {
        // Name of the preferences file; renaming it loses what was stored.
        return "FirstTimeLaunchController";
    }
}
