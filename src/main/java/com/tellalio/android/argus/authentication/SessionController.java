package com.tellalio.android.argus.authentication;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.LooperAwareObservable;
import com.tellalio.android.argus.utils.Observer;
import com.tellalio.android.argus.utils.ProcessUtils;
import com.tellalio.android.argus.utils.TextUtils;

/**
 * Class utilized for managing sessions.
 *
 * The default session is persisted in shared preferences and observers are notified when it changes.
 */
public class SessionController {

    /**
     * Holds the one default session for the app and keeps it in step with its shared preferences
     * entry.
     */
    private static final String LOG_TAG = SessionController.class.getSimpleName();

    private final static String SHARED_PREFERENCES_SESSION_NAME = "Session";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_ACCESS_TOKEN = "access_token";

    // Volatile, as the session is read from several threads.
    private static volatile Session sDefaultSession;
    /**
     * Once set, getDefaultSession serves the cached value and stops reading preferences;
     * setDefaultSession sets it too, so an explicit set is never replaced by stored data.
     */
    private static volatile boolean sDefaultSessionInitialLoadCompleted;

    // The observable used for observing a change of the default session
    private static final LooperAwareObservable<Session> sDefaultSessionChangeObservable =
            new LooperAwareObservable<>();

    // Constant used for synchronizing access to the session and its shared preferences.
    private static Object monitor = "";

    static {
        // Installed when the class first loads, so every session change is also passed to the user
        // ID synchronizer.
        addDefaultSessionChangeObserver(SessionUserIdSynchronizer.SESSION_OBSERVER);
    }

    /**
     * You can use this to get a call to any currently logged in user when you fire an API request
     * that does not provide one on its own.
     *
     * Note that session might have been lost, so the user might need to be asked to log in again.
     *
     * @return A {@link Session} object reference or null
     */
    @Nullable
    public static Session getDefaultSession() {
        synchronized (monitor) {
            if (sDefaultSessionInitialLoadCompleted) {
                return sDefaultSession;
            }

            Context applicationContext = ApplicationContextProvider.getApplicationContext();
            // The load-completed flag stays false here, so a later call in the main process still
            // loads the stored session.
            if (!ProcessUtils.isMainProcess(applicationContext)) {
                // The stored session is only loaded in the main process
                return null;
            }

            SharedPreferences sharedPreferences =
                    applicationContext.getSharedPreferences(
                            SHARED_PREFERENCES_SESSION_NAME, Context.MODE_PRIVATE);
            String userId =
                    sharedPreferences.getString(KEY_USER_ID, null);
            String accessToken =
                    sharedPreferences.getString(KEY_ACCESS_TOKEN, null);

            // A session is restored only when both values are stored; if either is missing the
            // session stays null.
            if (userId != null && accessToken != null) {
                sDefaultSession = new Session(userId, accessToken);
            }
            sDefaultSessionInitialLoadCompleted = true;
            return sDefaultSession;
        }
    }

    /**
     * Sets the default session, stores it and notifies observers when it has changed.
     */
    public static void setDefaultSession(@Nullable Session defaultSession) {
        synchronized (monitor) {
            sDefaultSessionInitialLoadCompleted = true;
            // An equal session is ignored without a write or notification; a null session stored
            // over null also changes nothing.
            if (sDefaultSession == null || !sDefaultSession.equals(defaultSession)) {
                sDefaultSession = defaultSession;

                SharedPreferences sharedPreferences =
                        ApplicationContextProvider.getApplicationContext()
                                .getSharedPreferences(SHARED_PREFERENCES_SESSION_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();

                if (sDefaultSession != null) {
                    editor.putString(KEY_USER_ID, sDefaultSession.getUserId());
                    editor.putString(KEY_ACCESS_TOKEN, sDefaultSession.getAccessToken());
                } else {
                    editor.remove(KEY_USER_ID);
                    editor.remove(KEY_ACCESS_TOKEN);
                }

                // The preferences write is asynchronous, but the in-memory value is already
                // updated, so readers see the new session at once.
                editor.apply();

                Log.d(LOG_TAG, "Session data changed: notifying observers");
                // Observers are notified while the monitor is held.
                sDefaultSessionChangeObservable.notifyObservers(defaultSession);
            }
        }
    }

    public static boolean isUserLoggedIn() {
        // Logged in requires all three: a profile, a session and a profile ID that is not empty.
        return UserProfileManager.getLoggedUserProfile() != null
                && getDefaultSession() != null
                && !TextUtils.isEmpty(UserProfileManager.getLoggedUserProfile().getId());
    }

    /**
     * Adds an observer that will notify if given default session has changed
     *
     * @param observer the given {@link Observer} instance
     */
    public static void addDefaultSessionChangeObserver(final Observer<Session> observer) {
        // A null looper is passed for observers registered without a looper.
        sDefaultSessionChangeObservable.addObserver(observer, null);
    }

    /**
     * Adds an observer that will notify if given default session has changed
     *
     * @param observer the given {@link Observer} instance
     * @param looper   {@link Looper} instance on which the observer will be notified
     */
    public static void addDefaultSessionChangeObserver(
            final Observer<Session> observer, Looper looper
    ) {
        sDefaultSessionChangeObservable.addObserver(observer, looper);
    }

    /**
     * Removes an observer from observers list
     *
     * @param observer the given {@link Observer} instance
     */
    public static void deleteDefaultSessionChangeObserver(final Observer<Session> observer) {
        sDefaultSessionChangeObservable.deleteObserver(observer);
    }
}
