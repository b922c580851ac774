package com.tellalio.android.argus.rate;

import com.tellalio.android.argus.utils.Log;

/**
 * Decides whether the "rate us" dialog may be shown, using only the flags, counters and timestamps
 * kept in RateUsSharedPreferences.
 */
public class TellalioDialogShowCriteria implements DialogShowCriteria {
    private static final String LOG_TAG = "TellalioDialogShowCriteria";
    private RateUsSharedPreferences mRateUsSharedPreferences;
    public static final int EVENTS_COUNT_TO_SHOW_RATE_US = 2;
    public static final int EVENTS_COUNT_TO_SHOW_RATE_US_ARGUS = 10;
    private static final long TIME_TO_SHOW_RATE_US = 259200000L; //3 days in milliseconds

    public TellalioDialogShowCriteria(RateUsSharedPreferences mRateUsSharedPreferences) {
        this.mRateUsSharedPreferences = mRateUsSharedPreferences;
    }

    /**
     * 1. If this user rated - don't show dialog;
     * 2. If visible for this application version - don't show dialog;
     * 3. If this is upgrade from legacy SDK - clear the legacy flag and show dialog;
     * 4. If this is update event - show dialog;
     * 5. Otherwise show dialog if the quarantine period passed since install (or update) time and significant events number >= 2;
     *
     * @return true if dialog should be shown
     */
    @Override
    public boolean shouldShowRateDialog() {
        boolean shouldShow = true;
        // This runs before any of the checks below, so stored version data is reset on every call
        // that sees an update, even when an earlier branch suppresses the dialog.
        Boolean wasUpdateAfterLegacy = checkAppUpdated();

        if (mRateUsSharedPreferences.wasRateButtonPressed()) {
            Log.d(LOG_TAG, "User already rated this application: \"rate us\" screen shouldn't be shown");
            shouldShow = false;
        } else
        if (mRateUsSharedPreferences.wasRateUsDialogVisible()) {
            Log.d(LOG_TAG, "Rate us dialog was visible for this application version: \"rate us\" screen shouldn't be shown");
            shouldShow = false;
        } else
        if (mRateUsSharedPreferences.wasUpgradedFromLegacy()) {
            mRateUsSharedPreferences.setUpgradedFromLegacy(false);
        } else
        if (wasUpdateAfterLegacy == false) {
            if (isPastQuarantinePeriod() && shouldShowDueToEventsCount()) {
                shouldShow = true;
            } else {
                shouldShow = false;
            }
        }

        return shouldShow;
    }


    /**
     * Resets the stored version data if the application was updated.
     * @return true if application was updated from a previously recorded version
     */
    public boolean checkAppUpdated() {
        Boolean wasUpdateAfterLegacy = false;
        if (mRateUsSharedPreferences.wasApplicationUpdated()) {
            if (mRateUsSharedPreferences.getLastVersion() != Integer.MIN_VALUE) {
                wasUpdateAfterLegacy = true;
            }

            mRateUsSharedPreferences.resetVersionData();
            Log.d(LOG_TAG, "Application update occurs: version data reset");
        }
        return wasUpdateAfterLegacy;
    }

    /**
     * 1. If this user rated - don't show dialog;
     * 2. If visible for this application version - don't show dialog;
     * 3. If this is update event - show dialog;
     * 4. Otherwise show dialog if the quarantine period passed since install (or update) time
     *    and the application was opened at least 10 times.
     *
     * @return true if dialog should be shown
     */
    @Override
    public boolean shouldShowRateUsDialogForArgus() {
        boolean shouldShow = true;

        Boolean wasUpdateAfterLegacy = false;
        // Same update detection and reset as checkAppUpdated(), written out inline.
        if (mRateUsSharedPreferences.wasApplicationUpdated()) {
            if (mRateUsSharedPreferences.getLastVersion() != Integer.MIN_VALUE) {
                wasUpdateAfterLegacy = true;
            }

            mRateUsSharedPreferences.resetVersionData();
            Log.d(LOG_TAG, "Application update occurs: version data reset");
        }

        if (mRateUsSharedPreferences.wasRateButtonPressed()) {
            Log.d(LOG_TAG, "User already rated this application: \"rate us\" screen shouldn't be shown");
            shouldShow = false;
        } else
        if (mRateUsSharedPreferences.wasRateUsDialogVisible()) {
            Log.d(LOG_TAG, "Rate us dialog was visible for this application version: \"rate us\" screen shouldn't be shown");
            shouldShow = false;
        } else
        if (wasUpdateAfterLegacy) {
            shouldShow = true;
        } else
        if (!isPastQuarantinePeriod() || !shouldShowDueToApplicationOpenCount()) {
            shouldShow = false;
        }

        return shouldShow;
    }

    public boolean shouldShowDueToApplicationOpenCount() {
        // Needs at least 10 recorded application opens; 9 gives false.
        boolean shouldShow = mRateUsSharedPreferences.getApplicationOpenEvent() >= EVENTS_COUNT_TO_SHOW_RATE_US_ARGUS;
        Log.d(LOG_TAG, "shouldShowDueToApplicationOpenCount: " + shouldShow);
        return shouldShow;
    }

    private boolean isPastQuarantinePeriod() {
        long timestamp = System.currentTimeMillis();
        // Time elapsed since the stored install or update timestamp, compared with
        // TIME_TO_SHOW_RATE_US.
        boolean shouldShow = (timestamp - mRateUsSharedPreferences.getTimestampOfVersionUpdate()) >= TIME_TO_SHOW_RATE_US;
        Log.d(LOG_TAG, "isPastQuarantinePeriod: " + shouldShow);
        return shouldShow;
    }

    public boolean shouldShowDueToEventsCount() {
        // Needs at least 2 significant events; 1 gives false.
        boolean shouldShow = mRateUsSharedPreferences.getSignificantEventSize() >= EVENTS_COUNT_TO_SHOW_RATE_US;
        Log.d(LOG_TAG, "shouldShowDueToEventsCount: " + shouldShow);
        return shouldShow;
    }
}
