/*
 * Stores developer-only overrides in a private SharedPreferences file: the API server URI, whether
 * server content is gzipped, whether a sync notification is shown, and a content host that
 * rewrites content URLs. A single lazily created instance wraps the preferences. Getters fall back
 * to defaults when a key is unset, and setters write asynchronously with apply. Listeners
 * registered here hear changes to any key in the same file.
 */
package com.tellalio.android.argus.secret_settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.BuildConfig;
import com.tellalio.android.argus.utils.Log;

public class SecretSettingsPreferences {
    private static final String LOG_TAG = "SecretSettingsPreferences";

    /**
     * The preference file shares its name with the log tag.
     */
    private static final String SHARED_PREF_NAME = LOG_TAG;

    private static final String SERVER_KEY = "SERVER_KEY";
    private static final String SERVER_GZIP_KEY = "SERVER_GZIP_KEY";
    private static final String SYNC_NOTIFICATION_KEY = "syncNotification";
    private static final String CONTENT_HOST_KEY = "CONTENT_HOST_KEY";

    private static SecretSettingsPreferences instance = null;

    @NonNull
    public static SecretSettingsPreferences getInstance(Context context) throws NullPointerException {
        if (context == null) throw new NullPointerException("Context cannot be null!");

        if (instance == null) {
            synchronized (SecretSettingsPreferences.class) {
                if (instance == null) {
                    instance = new SecretSettingsPreferences(context);
                }
            }
        }

        return instance;
    }

    private SharedPreferences mSharedPreferences;

    private SecretSettingsPreferences(Context context) {
        mSharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }

    @NonNull
    public Uri getServerUri() {
        // Starts from the build-time default and keeps it in three cases: no override is stored,
        // the stored text is blank after trimming, or parsing throws.
        Uri ret = BuildConfig.API_SERVER;

        String serverUriString = mSharedPreferences.getString(SERVER_KEY, null);

        if (serverUriString != null) {
            serverUriString = serverUriString.trim();

            if (!serverUriString.isEmpty()) {
                try {
                    ret = Uri.parse(serverUriString);
                } catch (Throwable thr) {
                    Log.e(LOG_TAG, "Could not parse server uri \"" + serverUriString + "\"!", thr);
                }
            }
        }

        return ret;
    }

    public void setServerUri(@Nullable Uri serverUri) {
        // A URI with no scheme counts as relative, so a value like "host/path" is dropped and
        // getServerUri returns the build default again.
        if (serverUri == null || serverUri.isRelative()) {
            mSharedPreferences.edit().remove(SERVER_KEY).apply();
        } else {
            mSharedPreferences.edit().putString(SERVER_KEY, serverUri.toString()).apply();
        }
    }

    public boolean isServerGZIPContentEnabled() {
        // Defaults to true when the key was never written.
        return mSharedPreferences.getBoolean(SERVER_GZIP_KEY, true);
    }

    public void setServerGZIPContentEnabled(boolean serverGZIPEnabled) {
        // apply writes to disk in the background, but the new value is visible to the getters
        // right away.
        mSharedPreferences.edit().putBoolean(SERVER_GZIP_KEY, serverGZIPEnabled).apply();
    }

    public boolean isSyncNotificationEnabled() {
        // Defaults to false when the key was never written.
        return mSharedPreferences.getBoolean(SYNC_NOTIFICATION_KEY, false);
    }

    public void setSyncNotificationEnabled(boolean syncNotificationEnabled) {
        mSharedPreferences.edit().putBoolean(SYNC_NOTIFICATION_KEY, syncNotificationEnabled).apply();
    }

    /**
     * The listener hears each change of these settings; it is kept weakly, so the caller holds it.
     */
    public void registerOnChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mSharedPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterOnChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * The host that serves the app's content files (soundscapes, workout programs, their audio and
     * videos); null when none is set, and then the content URLs stay as written.
     */
    @Nullable
    public Uri getContentHostUri() {
        String contentHost = mSharedPreferences.getString(CONTENT_HOST_KEY, null);
        // The stored string is parsed without trimming or checks; setContentHostUri only ever
        // stores absolute URIs.
        return contentHost == null ? null : Uri.parse(contentHost);
    }

    /**
     * Null or relative URIs clear the content host.
     */
    public void setContentHostUri(@Nullable Uri contentHostUri) {
        if (contentHostUri == null || contentHostUri.isRelative()) {
            mSharedPreferences.edit().remove(CONTENT_HOST_KEY).apply();
        } else {
            mSharedPreferences.edit().putString(CONTENT_HOST_KEY, contentHostUri.toString()).apply();
        }
    }

    /**
     * The given content URL with its scheme and host replaced by the content host's, e.g.
     * "https://cdn.example/a/b.json" becomes "http://127.0.0.1:8080/a/b.json"; unchanged when no
     * content host is set.
     */
    @NonNull
    public String getContentUrl(@NonNull String url) {
        Uri contentHost = getContentHostUri();
        if (contentHost == null) {
            return url;
        }
        // encodedAuthority carries the port and any user info of the content host. The path, query
        // and fragment of the given URL are kept as they were.
        return Uri.parse(url).buildUpon().scheme(contentHost.getScheme())
                .encodedAuthority(contentHost.getEncodedAuthority()).build().toString();
    }
}
