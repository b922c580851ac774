/*
 * Stores whether the blog section is shown, in a private preference file separate from
 * IhrPreferencesManager's file. Callers pass a Context on every call.
 */
package com.tellalio.android.instantheartrate;

import android.content.Context;
import android.content.SharedPreferences;

public class IhrSharedPreferencesHelper {
    private static final String SHARED_PREFERENCES_HELPER = "sharedPreferencesHelper";
    private static final String BLOG_SECTION_VISIBLE = "blogSectionVisible";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_HELPER, Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getPreferencesEditor(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_HELPER, Context.MODE_PRIVATE).edit();
    }

    public static void setBlogSectionVisible(boolean isEnable, Context context) {
        // commit() writes synchronously on the calling thread, and its boolean success result is
        // ignored.
        getPreferencesEditor(context).putBoolean(BLOG_SECTION_VISIBLE, isEnable).commit();
    }

    public static boolean isBlogSectionVisible(Context context) {
        // Defaults to true, so the section shows until it is explicitly turned off.
        return getPreferences(context).getBoolean(BLOG_SECTION_VISIBLE, true);
    }
}
