/*
 * Keeps, for each goal key, a flag in a shared preferences file that records whether the goal's
 * animation was displayed. A single instance is created lazily on first use.
 * GoalSettingFragment.save resets the flag to false whenever it stores a goal.
 */
package com.tellalio.android.argus.goals;

import android.content.Context;
import android.content.SharedPreferences;

import com.tellalio.android.argus.utils.ApplicationContextProvider;

public class GoalsDatabase {

    public static final int GOAL_NOT_SET = -1;

    private static final String PREF_NAME = "GoalsDatabase";

    private static final String ANIMATION_KEY_SUFFIX = "_animation";

    private static GoalsDatabase mInstance;

    private SharedPreferences mSharedPreferences;

    /**
     * Creates the single instance on first call; later calls return the same one.
     */
    public static GoalsDatabase getInstance() {
        if (null == mInstance) {
            mInstance = new GoalsDatabase();
        }

        return mInstance;
    }

    private GoalsDatabase() {
        mSharedPreferences = ApplicationContextProvider.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS);
    }

    /**
     * Returns false for goals that never had a flag written.
     */
    public boolean animationWasDisplayed(String goalType) {
        return mSharedPreferences.getBoolean(buildAnimationKey(goalType), false);
    }

    public void setAnimation(String goalType, boolean displayed) {
        // Uses apply, so the write is queued in the background and this call does not wait for it.
        mSharedPreferences.edit().putBoolean(buildAnimationKey(goalType), displayed).apply();
    }

    /**
     * For a goal key "steps", the stored key is "steps_animation".
     */
    private String buildAnimationKey(String goalType) {
        return goalType + ANIMATION_KEY_SUFFIX;
    }

}
