/*
 * Keeps the logged and non-logged user profiles in static fields and mirrors each into its own
 * file-backed PersistentProperties store, one file per profile kind. The two setters copy the
 * given profile, write it under its key (or remove the key for null) and apply the edit. The
 * logged setter also notifies registered observers. getLoggedUserProfile loads the logged profile
 * once: it moves a JSON profile from the legacy SharedPreferences into the new store if one is
 * there, otherwise it reads the store. getNonLoggedUserProfile re-reads its store on every call.
 * The logged setter and getter are both synchronized on the class and share the load-completed
 * flag, so whichever runs first decides the cached value.
 */
package com.tellalio.android.argus.authentication;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.db.simple.PersistentProperties;
import com.tellalio.android.argus.db.simple.PersistentPropertiesProvider;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.LooperAwareObservable;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.tellalio.android.argus.utils.Observer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;

public class UserProfileManager {

    private static final String LOG_TAG = UserProfileManager.class.getSimpleName();

    /**
     * Store file names and keys; a profile file resolves to <files dir>/prefs/<name>.smile, for
     * example prefs/UserProfile.smile.
     */
    private static final String PERSISTENT_PREFERENCES_DIRECTORY = "prefs";
    private static final String PERSISTENT_PREFERENCES_FILE_EXTENSION = ".smile";
    private static final String LEGACY_SHARED_PREFERENCES_USER_PROFILE_NAME = "UserProfile";
    private static final String APPLICATIONS_DIRECTORY = "/data/data/";
    private static final String PERSISTENT_PREFERENCES_NON_LOGGED_USER_PROFILE_NAME = "UserProfileNonLogged";
    private static final String PERSISTENT_PREFERENCES_USER_PROFILE_NAME = "UserProfile";
    private static final String KEY_USER_PROFILE_NON_LOGGED = "userProfileNonLogged";
    private static final String KEY_USER_PROFILE = "userProfile";

    /**
     * Resolved lazily by getNonLoggedUserProfileFile and getLoggedUserProfileFile on first use,
     * then reused.
     */
    private static File sDefaultUserProfileFileNonLogged;
    private static File sDefaultUserProfileFile;

    private static final LooperAwareObservable<UserProfile> sLoggedUserProfileChangeObservable;

    /**
     * Set by the first getLoggedUserProfile or setLoggedUserProfile call; once true, the legacy
     * migration and the store read are skipped for the rest of the process.
     */
    private static volatile boolean sUserProfileInitialLoadCompleted;
    private static volatile UserProfile sNonLoggedUserProfile, sUserProfile;

    static {
        sLoggedUserProfileChangeObservable = new LooperAwareObservable<>();
        // Registered in the static initializer so this observer is in place before any profile can
        // be set.
        addLoggedUserProfileChangeObserver(SessionUserIdSynchronizer.PROFILE_OBSERVER);
    }

    public static synchronized void setLoggedUserProfile(@Nullable UserProfile loggedUserProfile) {
        // Clearing the logged profile also clears the premium status.
        if (loggedUserProfile == null) {
            UserProfile.setPremiumStatus(null);
        }

        // Marking the load done here stops a later getLoggedUserProfile from replacing this value
        // with the legacy or stored one.
        sUserProfileInitialLoadCompleted = true;

        // The cache holds a copy, so changes the caller makes to its own object afterwards do not
        // reach the cache or the store.
        sUserProfile = loggedUserProfile != null ? new UserProfile(loggedUserProfile) : null;

        PersistentProperties persistentProperties = PersistentPropertiesProvider.getInstance(getLoggedUserProfileFile());
        PersistentProperties.Editor editor = persistentProperties.edit();

        if (sUserProfile != null) {
            editor.putObject(KEY_USER_PROFILE, sUserProfile);
            UserProfile.setPremiumStatus(UserProfile.getPremiumStatus());

        } else {
            editor.remove(KEY_USER_PROFILE);
        }

        editor.apply();

        // Observers receive the argument as passed, not the stored copy, and a null is passed on
        // as well.
        sLoggedUserProfileChangeObservable.notifyObservers(loggedUserProfile);
    }

    /**
     * Unlike the logged setter, this one is not synchronized and notifies no observers.
     */
    public static void setNonLoggedUserProfile(UserProfile nonLoggedUserProfile) {
        sNonLoggedUserProfile = nonLoggedUserProfile != null ? new UserProfile(nonLoggedUserProfile) : null;

        PersistentProperties persistentProperties = PersistentPropertiesProvider.getInstance(getNonLoggedUserProfileFile());
        PersistentProperties.Editor editor = persistentProperties.edit();

        if (sNonLoggedUserProfile != null) {
            editor.putObject(KEY_USER_PROFILE_NON_LOGGED, sNonLoggedUserProfile);
        } else {
            editor.remove(KEY_USER_PROFILE_NON_LOGGED);
        }

        editor.apply();
    }

    public static void addLoggedUserProfileChangeObserver(Observer<UserProfile> observer) {
        sLoggedUserProfileChangeObservable.addObserver(observer, null);
    }

    public static void deleteLoggedUserProfileChangeObserver(Observer<UserProfile> observer) {
        sLoggedUserProfileChangeObservable.deleteObserver(observer);
    }

    /**
     * Protected so package code such as the logged profile source can reach it; each call returns
     * a fresh copy of the cached profile, or null.
     */
    @Deprecated
    @Nullable
    protected static synchronized UserProfile getLoggedUserProfile() {
        if (!sUserProfileInitialLoadCompleted) {
            boolean needsToWriteSharedPreferencesValueToPersistentPreferences = false;
            SharedPreferences userProfileSharedPreferences = ApplicationContextProvider.getApplicationContext().getSharedPreferences(LEGACY_SHARED_PREFERENCES_USER_PROFILE_NAME, Context.MODE_PRIVATE);
            String userProfileString = userProfileSharedPreferences.getString(KEY_USER_PROFILE, null);

            if (userProfileString != null) {
                ObjectMapper objectMapper = ObjectMapperProvider.getSharedJsonInstance();

                try {
                    // A successful parse marks the value for writing into the new store below, so
                    // it takes precedence over anything already stored there.
                    sUserProfile = objectMapper.readValue(userProfileString, UserProfile.class);
                    needsToWriteSharedPreferencesValueToPersistentPreferences = true;
                } catch (Throwable t) {
                    // On a parse failure the flag stays false and the profile is read from the new
                    // store instead.
                    Log.e(LOG_TAG, "Could not parse UserProfile from string \"" + userProfileString + "\"!", t);
                }
            }

            // The legacy preferences are cleared whether or not parsing succeeded, so the
            // migration runs at most once.
            userProfileSharedPreferences.edit().clear().apply();

            PersistentProperties persistentProperties = PersistentPropertiesProvider.getInstance(getLoggedUserProfileFile());

            if (needsToWriteSharedPreferencesValueToPersistentPreferences) {
                persistentProperties.edit()
                        .putObject(KEY_USER_PROFILE, sUserProfile)
                        .apply();
            } else {
                // Falls back to null when the store has no entry under the key.
                sUserProfile = persistentProperties.getObject(KEY_USER_PROFILE, UserProfile.class, null);
            }

            sUserProfileInitialLoadCompleted = true;
        }

        return sUserProfile != null ? new UserProfile(sUserProfile) : null;
    }


    /**
     * Re-reads the store on each call, refreshing the cached field, and returns the stored object
     * itself rather than a copy.
     */
    @Nullable
    protected static UserProfile getNonLoggedUserProfile() {
        PersistentProperties persistentProperties = PersistentPropertiesProvider.getInstance(getNonLoggedUserProfileFile());

        sNonLoggedUserProfile = persistentProperties.getObject(KEY_USER_PROFILE_NON_LOGGED, UserProfile.class, null);

        return sNonLoggedUserProfile;
    }

    private static File getLoggedUserProfileFile() {
        sDefaultUserProfileFile = getUserProfile(sDefaultUserProfileFile, PERSISTENT_PREFERENCES_USER_PROFILE_NAME);

        return sDefaultUserProfileFile;
    }

    private static File getNonLoggedUserProfileFile() {
        sDefaultUserProfileFileNonLogged = getUserProfile(sDefaultUserProfileFileNonLogged, PERSISTENT_PREFERENCES_NON_LOGGED_USER_PROFILE_NAME);

        return sDefaultUserProfileFileNonLogged;
    }

    /**
     * Builds the prefs directory, creates the named file if it is missing, and gives owner-only
     * read, write and execute rights. Failures are only logged, so the returned File may name a
     * file that was never created.
     */
    private static File getUserProfile(File userProfileFile,String userProfileName) {
        if (userProfileFile == null) {
            synchronized (UserProfile.class) {
                if (userProfileFile == null) {
                    Context context = ApplicationContextProvider.getApplicationContext();
                    File applicationFilesDirectory;

                    // With no application context, the path is built from a fixed application data
                    // directory instead of getFilesDir().
                    if (context != null) {
                        applicationFilesDirectory = context.getFilesDir();
                    } else {
                        applicationFilesDirectory = new File(APPLICATIONS_DIRECTORY + "com.tellalio.android.argus");
                    }

                    File preferencesDirectory = new File(applicationFilesDirectory, PERSISTENT_PREFERENCES_DIRECTORY);

                    try {
                        preferencesDirectory.mkdirs();
                        preferencesDirectory.setWritable(true, true);
                        preferencesDirectory.setReadable(true, true);
                        preferencesDirectory.setExecutable(true, true);

                        userProfileFile = new File(preferencesDirectory, userProfileName + PERSISTENT_PREFERENCES_FILE_EXTENSION);

                        if (!userProfileFile.exists()) {
                            // A false result is logged, but the permission calls below still run.
                            boolean fileCreatedSuccessfully = userProfileFile.createNewFile();

                            if (!fileCreatedSuccessfully) {
                                Log.e(LOG_TAG, "Could not create persistent preferences file!");
                            }

                            userProfileFile.setWritable(true, true);
                            userProfileFile.setReadable(true, true);
                            userProfileFile.setExecutable(true, true);
                        }
                    } catch (Throwable t) {
                        Log.e(LOG_TAG, "Could not create persistent preferences directory!", t);
                    }
                }
            }
        }

        return userProfileFile;
    }
}
