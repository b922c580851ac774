package com.tellalio.android.argus.authentication;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.TellalioEventBus;
import com.tellalio.android.SchedulersHelper;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.settings.SettingsHelper;
import com.tellalio.android.argus.settings.UserProfileSyncService;
import com.tellalio.android.argus.utils.Log;

import io.reactivex.Single;

import junit.framework.Assert;

/**
 * Handles retrieval of a user profile: tries to get it from a list of sources which are ordered by their priority.
 * The first source, from which a not <code>null</code> user profile can be retrieved sets a user profile.
 */
public class UserProfileRetriever {

    private static final String LOG_TAG = UserProfileRetriever.class.getSimpleName();
    /**
     * A caching layer for the user profile to be retrieved
     */
    private UserProfile mUserProfile = null;

    /**
     * Optional helper that receives a copy of each retrieved user profile
     */
    private final SettingsHelper mSettingsHelper;

    private Class<? extends UserProfileSources.UserProfileSource> mWhereSource;
    private UserRetrieveListener listener;

    /**
     * Listener to know when retrieve of the user profile is ready
     */
    public interface UserRetrieveListener {
        void onRetrieved(UserProfile profile);
    }

    /**
     * User-friendly constructor to be used in cases where there is no {@link SettingsHelper}
     */
    public UserProfileRetriever() {
        this(null);
    }

    /**
     * Constructs an instance of this class
     *
     * @param settingsHelper helper that receives copies of retrieved profiles, may be <code>null</code>
     */
    public UserProfileRetriever(SettingsHelper settingsHelper) {
        mSettingsHelper = settingsHelper;
    }

    /**
     * Saves the retrieved user profile in the way that matches the source it was retrieved from.
     * @param context context used to publish the update and start the synchronization service
     */
    public void trySaveProfile(@NonNull Context context) {
        Assert.assertNotNull("context", context);

        if (mUserProfile == null) {
            String.format("Requested profile synchronization within the context of %s, but there is no user profile to synchronize: no action taken", context.getClass().getSimpleName());
        } else if (mWhereSource == null) {
            String message = String.format("Requested profile synchronization within the context of %s, but we have none blah blah", context.getClass().getSimpleName());
            Log.w(LOG_TAG, message);
        } else if (sourceIs(UserProfileSources.Logged.class)) {
            synchronizeRealProfile(context);
        } else if (sourceIs(UserProfileSources.NotLogged.class)) {
            setTemporaryProfile();
        } else if (sourceIs(UserProfileSources.Bundle.class)) {
            // A profile restored from this screen's own saved state is saved as the logged one.
            synchronizeRealProfile(context);
        } else {
            // A profile handed in by an Intent belongs to the caller, which saves what it gets back.
            Log.d(LOG_TAG, String.format("Requested saving user profile, but it was retrieved from %s and therefore no action is taken", mWhereSource));
        }
    }

    private void synchronizeRealProfile(@NonNull Context context) {
        Log.d(LOG_TAG, String.format("Setting user profile %s as the current one and launching profile synchronization service", mUserProfile));
        // A profile edited through the settings helper takes priority over the one that was
        // retrieved.
        if (mSettingsHelper != null && mSettingsHelper.getUserProfile() != null)
            this.mUserProfile = mSettingsHelper.getUserProfile();
        // The copy is made on the computing scheduler; the callback stores the profile, publishes
        // the update and then starts the sync service, in that order.
        Single.fromCallable(() -> mUserProfile.deepCopy())
                .compose(SchedulersHelper.computingSingle())
                .subscribe((copy, throwable) -> {
                    UserProfileManager.setLoggedUserProfile(copy);
                    TellalioEventBus.profileUpdated(context);
                    mUserProfile = copy;
                    startSynchronizeProfileService(context);
                });
    }

    private void setTemporaryProfile() {
        if (mSettingsHelper != null && mSettingsHelper.getUserProfile() != null)
            this.mUserProfile = mSettingsHelper.getUserProfile();
        Log.d(LOG_TAG, String.format("Setting a temporary profile: %s", mUserProfile));
        UserProfileManager.setNonLoggedUserProfile(mUserProfile.deepCopy());
        // Runs the retrieval again so that mWhereSource and the listener see the profile that was
        // just persisted.
        this.retrieve(UserProfileSources.NOT_LOGGED);
    }

    private void startSynchronizeProfileService(@NonNull Context context) {
        Intent intent = new Intent(context, UserProfileSyncService.class);
        intent.putExtra("Action", "Update");
        context.startService(intent);
    }

    /**
     * @return <code>true</code> if this instance of {@link UserProfileRetriever} has a user profile object retrieved
     * <code>false</code> otherwise
     */
    public boolean hasUserProfile() {
        return mUserProfile != null;
    }

    /**
     * Use this method by default to retrieve user profile: the logged profile is checked first, then the non-logged one
     * @see #retrieve(UserProfileSources.UserProfileSource[])
     */
    public void retrieveCurrentProfile() {
        this.retrieve(UserProfileSources.LOGGED, UserProfileSources.NOT_LOGGED);
    }

    /**
     * Attempts to retrieve a user profile from these sources, in indicated order, in the background
     * by means of {@link BackgroundFetch}; the listener is notified with a non-null result.
     *
     * @param from A chain of user profile sources: the first that returns a non-null result sets a user profile to be used further.
     */
    public void retrieve(UserProfileSources.UserProfileSource... from) {
        // The listener is captured when this call is made, so setRetrieveListener must be called
        // first. Runs on the API HTTP executor.
        new BackgroundFetch(listener).executeOnExecutor(API.getInstance().mHTTPAsyncTasksExecutor, from);
    }

    /**
     * Retrieves a user profile from passed sources
     *
     * @param from chain of {@link UserProfileSources} to retrieve user profile from
     * @return {@link Single} which holds a user profile, or fails if no profile could be retrieved
     */
    public Single<UserProfile> retrieveAsObservable(UserProfileSources.UserProfileSource... from) {
        // getUserProfile returns null when no source matches, and fromCallable treats a null
        // result as an error.
        return Single.fromCallable(() -> getUserProfile(from));
    }

    /**
     * Retrieves a user profile synchronously on the calling thread.
     *
     * @param from chain of sources to retrieve user profile from
     * @return user profile Object or <code>NULL</code> in case no user profile
     * can be fetched from the passed sources.
     */
    public UserProfile forceRetrieve(UserProfileSources.UserProfileSource... from) {
        return getUserProfile(from);
    }

    /**
     * Sets the listener for background retrieve of user profile.
     *
     * @param listener background profile retrieve listener
     * @return this instance of {@link UserProfileRetriever}
     */
    public UserProfileRetriever setRetrieveListener(UserRetrieveListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Tries each source in turn, and the first non-null profile wins. mWhereSource is reset first
     * so that a failed chain leaves no stale source, but the cached profile is left as it was.
     */
    private UserProfile getUserProfile(UserProfileSources.UserProfileSource... from) {
        this.mWhereSource = null;
        for (UserProfileSources.UserProfileSource profileSource : from) {
            UserProfile profile = profileSource.retrieveProfile();
            if (profile != null) {
                this.mWhereSource = profileSource.getClass();
                this.setUserProfile(profile);
                return profile;
            }
        }
        return null;
    }

    private void setUserProfile(UserProfile userProfile) {
        this.mUserProfile = userProfile;
        if (mSettingsHelper != null)
            mSettingsHelper.setUserProfile(userProfile != null ? userProfile.deepCopy() : null);
    }

    /**
     * Saves a user profile into passed {@link Bundle}. The object is saved only if
     * the user profile has value; whether it came from the logged source is always saved.
     * @param bundle bundle to put user profile in
     * @param userProfileKey user profile key in a bundle
     * @param usesRealProfileKey uses real profile key in a bundle
     */
    public void saveTo(Bundle bundle, String userProfileKey, String usesRealProfileKey) {
        if (mUserProfile != null)
            bundle.putParcelable(userProfileKey, mUserProfile);
        // Written as false when no profile has been retrieved yet.
        bundle.putBoolean(usesRealProfileKey, sourceIs(UserProfileSources.Logged.class));
    }

    public boolean sourceIs(Class<? extends UserProfileSources.UserProfileSource> source) {
        return mWhereSource != null && source.equals(mWhereSource);
    }

    /**
     * Background worker for the {@link UserProfileRetriever} chain of retrieval attempts
     */
    private class BackgroundFetch extends AsyncTask<UserProfileSources.UserProfileSource, Void, UserProfile> {

        private UserRetrieveListener listener;

        public BackgroundFetch(@Nullable UserRetrieveListener listener) {
            this.listener = listener;
        }

        @Override
        protected UserProfile doInBackground(UserProfileSources.UserProfileSource... params) {
            return getUserProfile(params);
        }

        @Override
        protected void onPostExecute(UserProfile userProfile) {
            super.onPostExecute(userProfile);
            if (listener != null && userProfile != null) {
                Assert.assertNotNull("User profile cannot be null at this point!", userProfile);
                listener.onRetrieved(userProfile);
            }
        }
    }
}
