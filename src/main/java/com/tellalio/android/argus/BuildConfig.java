package com.tellalio.android.argus;

import android.net.Uri;

/**
 * The build's constants. API_SERVER is the default server address; the server setting of the secret
 * settings (SecretSettingsPreferences) replaces it.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.tellalio.android.argus";
    public static final Uri API_SERVER = Uri.parse("https://api.fitapp.example/");
    public static final Uri TELLALIO_HOME = Uri.parse("https://www.fitapp.example");
    public static final Uri GROUPS_URL = Uri.parse("https://www.fitapp.example/groups?chromeless");
    public static final Uri CHALLENGES_URL = Uri.parse("https://www.fitapp.example/challenges?chromeless");
    public static final Uri TERMS_OF_USE_ADDRESS = Uri.parse("https://www.fitapp.example/terms");
    public static final Uri BLOG_ADDRESS = Uri.parse("https://www.fitapp.example/blog");
}
