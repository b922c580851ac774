/*
 * Persists rate-us state in a private SharedPreferences file. It stores whether the dialog or the
 * rate button was seen, a version marker with its timestamp, and counters for app opens, food
 * photo uploads and a set of significant-event labels. Reads return defaults when a key is absent,
 * so a fresh install reports false, zero counts, an empty set and the unknown version.
 * resetVersionData writes the version marker and a timestamp and clears the showing flag and all
 * counters, after which wasApplicationUpdated returns false. A first-time flag for the food
 * details screen is kept in the same file.
 */
package com.tellalio.android.argus.rate;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class RateUsSharedPreferences {
    private static final String SHARED_PREFERENCES_RATE_US_NAME = "RateUsPreferences";

    private static final String LAST_SHOWN_FOR_VERSION_KEY = "LastShownForVersion";
    private static final String TIMESTAMP_OF_VERSION_UPDATE_KEY = "TIMESTAMP_OF_VERSION_UPDATE_KEY";
    private static final String SIGNIFICANT_EVENTS_COUNT_KEY = "SIGNIFICANT_EVENTS_COUNT_KEY";
    private static final String APPLICATION_OPEN_EVENT = "APPLICATION_OPEN_EVENT";
    private static final String FOOD_PHOTO_UPLOADED_COUNT = "FOOD_PHOTO_UPLOADED_COUNT";

    private static final String UPGRADED_FROM_LEGACY = "UPGRADED_FROM_LEGACY";

    private static final String WAS_RATE_BUTTON_PRESSED_KEY = "KEY_WAS_RATE_BUTTON_PRESSED";
    private static final String WAS_DIALOG_VISIBLE_KEY = "KEY_WAS_DIALOG_VISIBLE";

    private static final String FOOD_DETAILS_FTUE_VISIBLE = "FOOD_DETAILS_FTUE_VISIBLE";

    /**
     * With Integer.MIN_VALUE as the default, an absent version compares below any stored version,
     * so wasApplicationUpdated is true before the first reset.
     */
    private static final int UNKNOWN_VERSION_CODE = Integer.MIN_VALUE;
    /**
     * Default for the update timestamp; a real currentTimeMillis value is positive and so never
     * equals -1.
     */
    private static final int UNKNOWN_VERSION_UPDATE_TIMESTAMP = -1;

    private SharedPreferences mSharedPreferences;

    public RateUsSharedPreferences(Context c) {
        mSharedPreferences = c.getSharedPreferences(SHARED_PREFERENCES_RATE_US_NAME, Context.MODE_PRIVATE);
    }

    public boolean wasUpgradedFromLegacy() {
        return mSharedPreferences.getBoolean(UPGRADED_FROM_LEGACY, false);
    }

    public void setUpgradedFromLegacy(boolean val) {
        mSharedPreferences.edit().putBoolean(UPGRADED_FROM_LEGACY, val).apply();
    }

    public boolean wasRateButtonPressed() {
        return mSharedPreferences.getBoolean(WAS_RATE_BUTTON_PRESSED_KEY, false);
    }

    public void userClickedOnRateButton() {
        mSharedPreferences.edit().putBoolean(WAS_RATE_BUTTON_PRESSED_KEY, true).apply();
    }

    public boolean wasRateUsDialogVisible() {
        return mSharedPreferences.getBoolean(WAS_DIALOG_VISIBLE_KEY, false);
    }

    public void rateDialogShowed() {
        mSharedPreferences.edit().putBoolean(WAS_DIALOG_VISIBLE_KEY, true).apply();
    }

    public boolean wasApplicationUpdated() {
        // True until resetVersionData has run. For example, a fresh install reads MIN_VALUE, which
        // is below 3782. After a reset the stored 3782 is not below 3782 and the timestamp is no
        // longer -1.
        return getLastVersion() < 3782 || getTimestampOfVersionUpdate() == UNKNOWN_VERSION_UPDATE_TIMESTAMP;
    }

    public long getTimestampOfVersionUpdate() {
        return mSharedPreferences.getLong(TIMESTAMP_OF_VERSION_UPDATE_KEY, UNKNOWN_VERSION_UPDATE_TIMESTAMP);
    }

    public int getSignificantEventSize(){
        // The size counts distinct labels, because the value stored under this key is a string set
        // rather than a number.
        return mSharedPreferences.getStringSet(SIGNIFICANT_EVENTS_COUNT_KEY,new HashSet<String>()).size();
    }

    public void reportSignificantEvent(String feel){
        // New labels are accepted only while fewer than two are stored. With {"a"} stored,
        // reporting "b" makes two, and any later label is ignored. Reporting a label already in
        // the set changes nothing, because sets drop duplicates.
        if(2 > getSignificantEventSize()){
            // The set returned by SharedPreferences must not be modified in place
            Set<String> mfeel = new HashSet<String>(mSharedPreferences.getStringSet(SIGNIFICANT_EVENTS_COUNT_KEY,new HashSet<String>()));
            mfeel.add(feel);
            mSharedPreferences.edit().putStringSet(SIGNIFICANT_EVENTS_COUNT_KEY, mfeel).apply();
        }
    }

    public void reportApplicationOpenEvent(){
        // Starts from 0 when the key is absent, so the first call stores 1.
        int woString = mSharedPreferences.getInt(APPLICATION_OPEN_EVENT, 0);
        woString++;
        mSharedPreferences.edit().putInt(APPLICATION_OPEN_EVENT,woString).apply();
    }

    public int getApplicationOpenEvent(){
        return mSharedPreferences.getInt(APPLICATION_OPEN_EVENT, 0);
    }

    public void resetVersionData() {
        final long versionCodeUpdateTimestamp = System.currentTimeMillis();
        // Same literal that wasApplicationUpdated compares against; the two must stay equal for a
        // reset to count as up to date.
        final Integer newVersionCode = 3782;
        final SharedPreferences.Editor editor = mSharedPreferences
                .edit()
                .putInt(LAST_SHOWN_FOR_VERSION_KEY, newVersionCode)
                .putLong(TIMESTAMP_OF_VERSION_UPDATE_KEY, versionCodeUpdateTimestamp)
                .putBoolean(WAS_DIALOG_VISIBLE_KEY, false)
                        // Reset AZB significant events when version is upgraded!
                .remove(SIGNIFICANT_EVENTS_COUNT_KEY)
                .remove(APPLICATION_OPEN_EVENT)
                .remove(FOOD_PHOTO_UPLOADED_COUNT);

        // apply updates the in-memory values at once and writes to disk in the background, so
        // later reads in this process already see the reset.
        editor.apply();
    }

    public int getLastVersion() {
        return mSharedPreferences.getInt(LAST_SHOWN_FOR_VERSION_KEY, UNKNOWN_VERSION_CODE);
    }

    /**
     * This Method increments the stored count of uploaded food photos.
     */

    public void reportFoodPhotoUploadedEvent() {
        long photosUploaded = getFoodPhotoUploadedEventCount();
        // Pre-increment stores the count plus one, so 0 becomes 1. commit writes synchronously,
        // unlike the apply calls used by the other setters.
        mSharedPreferences.edit().putLong(FOOD_PHOTO_UPLOADED_COUNT, ++photosUploaded).commit();
    }

    public long getFoodPhotoUploadedEventCount() {
        return mSharedPreferences.getLong(FOOD_PHOTO_UPLOADED_COUNT, 0);
    }

    /**
     * This Method checks if FTUE for Food Details screen was already seen.
     */

    public boolean wasFtueForFoodDetailsSeen() {
        return mSharedPreferences.getBoolean(FOOD_DETAILS_FTUE_VISIBLE, false);
    }

    /**
     * This Method saves whether the user has seen the
     * FTUE for Food details screen.
     */

    public void setFtueForFoodDetailsSeen(boolean seen) {
        mSharedPreferences.edit().putBoolean(FOOD_DETAILS_FTUE_VISIBLE, seen).apply();
    }
}
