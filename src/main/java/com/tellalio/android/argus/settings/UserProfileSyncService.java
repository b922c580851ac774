/*
 * Keeps the logged-in user's profile in step with the server by sending only what differs from the
 * last profile the server returned, or by downloading the server's profile when nothing differs.
 * Each start intent picks one of three paths: reset the stored baseline, refresh, or update, which
 * is the default. Uploads and downloads run as AsyncTasks on the API's HTTP executor and report
 * back on the main thread through one listener. That listener stores the server's answer as the
 * new baseline, merges edits made during the sync, retries failures, and then either runs a
 * pending update or stops the service. The baseline lives in static fields and in
 * SharedPreferences under a lock on UserProfile.class, while mUpdating and
 * mShouldUpdateWhenAvailable coordinate overlapping requests and offline periods.
 */
package com.tellalio.android.argus.settings;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.PhotoUploadRequest;
import com.tellalio.android.argus.api.request.UpdateUserProfileRequest;
import com.tellalio.android.argus.api.request.UserProfileRequest;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.authentication.UserProfileManager;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.authentication.UserProfileSources;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.tellalio.android.argus.utils.reachability.InternetReachabilityManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class UserProfileSyncService extends Service {
    private static final String SHARED_PREFERENCES_USER_PROFILE_SYNC_SERVICE = "UserProfileSyncService";
    private static final String KEY_LAST_SYNCED_USER_PROFILE = "userProfile";
    private static final String LOG_TAG = "UserProfileSyncService";
    /**
     * Baseline that diffs are computed against, filled lazily from preferences; volatile so the
     * unlocked read in the getter sees the latest write.
     */
    private static volatile UserProfile sLastSyncedUserProfile;
    /**
     * Becomes true after the first load attempt or any write, so preferences are parsed at most
     * once per process even when parsing fails.
     */
    private static volatile boolean sUserProfileInitialLoadCompleted;
    /**
     * Start intents carry one of the action values below under this key; a missing or unknown
     * action, or a null intent, falls through to update.
     */
    public static final String INTENT_EXTRA_KEY_ACTION = "Action";
    public static final String INTENT_EXTRA_VALUE_ACTION_RESET_LAST_UPLOADED = "Reset last uploaded";
    public static final String INTENT_EXTRA_VALUE_ACTION_UPDATE = "Update";
    public static final String INTENT_EXTRA_VALUE_ACTION_REFRESH = "Refresh";
    /**
     * True while a task started by this service instance is in flight; refresh and update start
     * nothing while it is set.
     */
    private boolean mUpdating;
    /**
     * Marks an update requested while offline or while a task was running, to be run when
     * connectivity returns or when the current task finishes.
     */
    private boolean mShouldUpdateWhenAvailable;
    /**
     * Called by the reachability manager between onCreate and onDestroy; it starts the pending
     * update only when data is Boolean true, no task is running and an update is pending.
     */
    private Observer mInternetReachabilityObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            Log.i(LOG_TAG, "Internet reachability state: " + data);
            if (data instanceof Boolean && (Boolean) data && !mUpdating) {
                if (mShouldUpdateWhenAvailable) {
                    UserProfileSyncService.this.update();
                }
            }
        }
    };
    /**
     * Receives task results in onPostExecute, so it runs on the main thread and can touch the
     * instance flags without locking.
     */
    private APITaskListener mAPITaskListener = new APITaskListener() {
        @Override
        public void onAPITaskSuccess(APITask request, UserProfile response) {
            Log.i(LOG_TAG, "User profile successfully updated!");
            Session session = SessionController.getDefaultSession();
            if (session != null) {
                // Read before the baseline is replaced below, because the merge needs the old
                // baseline.
                UserProfile lastSyncedUserProfile = getLastSyncedUserProfile();
                UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
                UserProfile loggedUserProfile = userProfileRetriever.forceRetrieve(UserProfileSources.LOGGED);

                // A pending update means the local profile changed while this task ran; the
                // difference between the old baseline and the local profile is reapplied to the
                // server's answer so those local edits are not lost.
                if (mShouldUpdateWhenAvailable && lastSyncedUserProfile != null && loggedUserProfile != null)
                {
                    // sync while syncing means that someone performed changes during sync process -
                    // merge them with current state of loggedUserProfile
                    UserProfile diff = UserProfile.generateDifferenceUserProfile(lastSyncedUserProfile, loggedUserProfile);
                    // Works on a new UserProfile built from the response rather than on the
                    // response itself, which is stored as the baseline below.
                    loggedUserProfile = new UserProfile(response);
                    UserProfile.applyDifference(loggedUserProfile, diff);
                }
                else {
                    loggedUserProfile = response;
                }

                // The baseline is the server's answer, not the merged profile, so merged local
                // edits still show up as a diff on the next update.
                setLastSyncedUserProfile(response);
                UserProfileManager.setLoggedUserProfile(loggedUserProfile);
                // Clears mUpdating, then runs the pending update or stops the service.
                resolvePostUpdateAction();
            } else {
                // No user is logged in any more, so nothing is stored and any pending update is
                // dropped.
                mUpdating = false;
                mShouldUpdateWhenAvailable = false;
            }
        }

        @Override
        public void onAPITaskFailure(APITask request, Throwable exception) {
            Session session = SessionController.getDefaultSession();
            if (session != null) {
                if (InternetReachabilityManager.isOnline()) {
                    // The count travels with each copy: the first failure gives 1 and the second
                    // gives 2, both retried; the third gives 3 and sync gives up, so at most three
                    // attempts run.
                    int retries = request.incrementRetryCount();
                    if (retries < 3) {
                        Log.w(LOG_TAG, "Could not sync user profile! Scheduling retry", exception);
                        // A new task is run because an AsyncTask instance executes only once;
                        // copy() keeps the same inputs and retry count.
                        request.copy().executeOnExecutor(API.getInstance().mHTTPAsyncTasksExecutor);
                    }
                    else {
                        Log.w(LOG_TAG, "Tried to sync user profile 3 times and it failed...", exception);
                        // The baseline is left unchanged, so the unsent differences are found
                        // again by the next update.
                        resolvePostUpdateAction();
                    }
                } else {
                    Log.w(LOG_TAG, "Could not update user profile - no internet connection detected!");
                    // The service keeps running and the reachability observer starts the update
                    // once the device is online.
                    mUpdating = false;
                    mShouldUpdateWhenAvailable = true;
                }
            } else {
                mUpdating = false;
                mShouldUpdateWhenAvailable = false;
            }
        }
    };

    @Nullable
    private static UserProfile getLastSyncedUserProfile() {
        // Same lock as the setter, so a load cannot overwrite a baseline written concurrently.
        synchronized (UserProfile.class) {
            if (!sUserProfileInitialLoadCompleted) {
                // Mode 0 is Context.MODE_PRIVATE.
                SharedPreferences sp = ApplicationContextProvider.getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_USER_PROFILE_SYNC_SERVICE, 0);
                String serializedLastSyncedUserProfile = sp.getString(KEY_LAST_SYNCED_USER_PROFILE, null);
                if (serializedLastSyncedUserProfile != null) {
                    ObjectMapper objectMapper = ObjectMapperProvider.getSharedJsonInstance();
                    try {
                        sLastSyncedUserProfile = objectMapper.readValue(serializedLastSyncedUserProfile, UserProfile.class);
                    } catch (Throwable t) {
                        Log.e(LOG_TAG, "Could not deserialize UserProfile from string \"" + serializedLastSyncedUserProfile + "\"!", t);
                    }
                }
                sUserProfileInitialLoadCompleted = true;
            }
        }

        return sLastSyncedUserProfile;
    }

    /**
     * Does nothing when the profile is the same object as, or equal to, the current baseline;
     * otherwise it updates memory and preferences, and a null profile or failed serialization
     * removes the stored key.
     */
    private static void setLastSyncedUserProfile(@Nullable UserProfile userProfile) {
        synchronized (UserProfile.class) {
            sUserProfileInitialLoadCompleted = true;
            if (sLastSyncedUserProfile != userProfile && (sLastSyncedUserProfile == null || !sLastSyncedUserProfile.equals(userProfile))) {
                sLastSyncedUserProfile = userProfile;

                String serializedUserProfile = null;
                if (userProfile != null) {
                    ObjectMapper objectMapper = ObjectMapperProvider.getSharedJsonInstance();
                    try {
                        serializedUserProfile = objectMapper.writeValueAsString(userProfile);
                    } catch (Throwable t) {
                        Log.e(LOG_TAG, "Could not serialize UserProfile to string \"" + userProfile + "\"!", t);
                    }
                }

                SharedPreferences sp = ApplicationContextProvider.getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_USER_PROFILE_SYNC_SERVICE, 0);
                if (serializedUserProfile != null) {
                    // commit writes synchronously on the calling thread, while the removal below
                    // uses apply, which writes in the background.
                    sp.edit().putString(KEY_LAST_SYNCED_USER_PROFILE, serializedUserProfile).commit();
                }
                else {
                    sp.edit().remove(KEY_LAST_SYNCED_USER_PROFILE).apply();
                }
            }
        }
    }

    /**
     * Forces synchronous upload of the differences between the last synced and the given user profile.
     * @throws APIException
     */
    public static UserProfile forcedUploadOfUserProfile(UserProfile currentUserProfile) throws APIException {
        // Runs on the caller's thread and touches no instance flags; returns null when logged out,
        // when given null or when the diff is empty, otherwise the server's profile.
        UserProfile rv = null;

        Session session = SessionController.getDefaultSession();
        if (session != null) {
            UserProfile lastSyncedUserProfile = getLastSyncedUserProfile();
            if (currentUserProfile != null) {
                final UserProfile generatedDiff;
                // Without a baseline the server's state is unknown, so the full local profile is
                // sent.
                if (lastSyncedUserProfile == null) {
                    generatedDiff = currentUserProfile;
                    Log.w(LOG_TAG, "Last synced user profile is null... assuming whole user profile needs to be synced...");
                } else {
                    generatedDiff = UserProfile.generateDifferenceUserProfile(lastSyncedUserProfile, currentUserProfile);
                }
                if (!generatedDiff.isEmpty()) {
                    Log.d(LOG_TAG, "Forced update of user profile sync... Diff: " + generatedDiff.toString());
                    rv = uploadUserProfileSynchronously(session, generatedDiff);
                    // Reached only when the upload did not throw; an APIException propagates and
                    // leaves the baseline unchanged.
                    setLastSyncedUserProfile(rv);
                }
            }
        }

        return rv;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only in case if services are bound (Context.bindService() method). We don't need that
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(LOG_TAG, "onCreate()");
        super.onCreate();

        InternetReachabilityManager.addObserver(mInternetReachabilityObserver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        String action = null;
        if (intent != null) {
            action = intent.getStringExtra(INTENT_EXTRA_KEY_ACTION);
        }
        // Makes the current local profile the baseline, so existing local edits are treated as
        // already synced, then stops at once.
        if (INTENT_EXTRA_VALUE_ACTION_RESET_LAST_UPLOADED.equals(action)) {
            Log.d(LOG_TAG, "onStartCommand() : reset last synced profile");
            UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
            UserProfile loggedUserProfile = userProfileRetriever.forceRetrieve(UserProfileSources.LOGGED);

            setLastSyncedUserProfile(loggedUserProfile);

            stopSelf();
        }
        else if (INTENT_EXTRA_VALUE_ACTION_REFRESH.equals(action)) {
            Log.d(LOG_TAG, "onStartCommand() : refreshSoundscapes profile");
            // refresh reports false when it started no task, and the service stops.
            if (!refresh()) {
                stopSelf();
            }
        }
        else  {
            Log.d(LOG_TAG, "onStartCommand() : update profile");
            // update reports whether the service should keep running.
            if (!update()) {
                stopSelf();
            }
        }

        // With START_STICKY Android restarts a killed service and may pass a null intent, which
        // reaches the update branch above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy()");
        super.onDestroy();

        // Unregisters so the reachability manager no longer calls into a destroyed service.
        InternetReachabilityManager.deleteObserver(mInternetReachabilityObserver);
    }

    /**
     * Uploads local differences if there are any, otherwise downloads the server's profile; either
     * result goes through the listener. Returns true only when a task was started.
     */
    private boolean refresh() {
        boolean rv = false;

        if (InternetReachabilityManager.isOnline()) {
            if (!mUpdating) {
                Session session = SessionController.getDefaultSession();
                if (session == null) {
                    Log.w(LOG_TAG, "Cannot sync user profile - user not logged in!");
                } else {
                    // Stays true when the local profile is null or the diff is empty, so the
                    // server's copy is fetched instead.
                    boolean download = true;
                    UserProfile lastSyncedUserProfile = getLastSyncedUserProfile();
                    UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
                    UserProfile currentUserProfile = userProfileRetriever.forceRetrieve(UserProfileSources.LOGGED);

                    if (currentUserProfile != null) {
                        final UserProfile generatedDiff;
                        if (lastSyncedUserProfile == null) {
                            generatedDiff = currentUserProfile;
                            Log.w(LOG_TAG, "Last synced user profile is null... assuming whole user profile needs to be synced...");
                        } else {
                            generatedDiff = UserProfile.generateDifferenceUserProfile(lastSyncedUserProfile, currentUserProfile);
                        }
                        if (!generatedDiff.isEmpty()) {
                            download = false;
                            Log.d(LOG_TAG, "refreshSoundscapes(): requesting user profile sync... Diff: " + generatedDiff.toString());
                            mUpdating = true;
                            APITask profileUpdateTask = new ProfileUpdateTask(session, generatedDiff, mAPITaskListener);
                            profileUpdateTask.executeOnExecutor(API.getInstance().mHTTPAsyncTasksExecutor);
                        }
                    }
                    if (download) {
                        Log.d(LOG_TAG, "refreshSoundscapes(): requesting user profile download...");
                        mUpdating = true;
                        APITask profileDownloadTask = new DownloadProfileTask(session, mAPITaskListener);
                        profileDownloadTask.executeOnExecutor(API.getInstance().mHTTPAsyncTasksExecutor);
                    }

                    rv = true;
                }
            }
        }

        return rv;
    }

    // returns whether service should keep running
    private boolean update() {
        // Returns false when logged out, when the local profile is null or when the diff is empty;
        // offline it sets the pending flag and returns true only if no task is in flight.
        boolean rv = true;

        if (!InternetReachabilityManager.isOnline()) {
            Log.d(LOG_TAG, "update(): no internet connection... entering standby mode.");
            mShouldUpdateWhenAvailable = true;

            // maybe our service was already running - in that case stopSelf will be controlled from listener
            rv = mUpdating == false;
        } else {
            if (!mUpdating) {
                Session session = SessionController.getDefaultSession();
                if (session == null) {
                    Log.w(LOG_TAG, "Cannot sync user profile - user not logged in!");
                    rv = false;
                } else {
                    UserProfile lastSyncedUserProfile = getLastSyncedUserProfile();
                    UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
                    UserProfile currentUserProfile = userProfileRetriever.forceRetrieve(UserProfileSources.LOGGED);

                    if (currentUserProfile != null) {
                        final UserProfile generatedDiff;
                        if (lastSyncedUserProfile == null) {
                            generatedDiff = currentUserProfile;
                            Log.w(LOG_TAG, "Last synced user profile is null... assuming whole user profile needs to be synced...");
                        } else {
                            generatedDiff = UserProfile.generateDifferenceUserProfile(lastSyncedUserProfile, currentUserProfile);
                        }
                        if (!generatedDiff.isEmpty()) {
                            Log.d(LOG_TAG, "update(): requesting user profile sync...");
                            mUpdating = true;
                            APITask profileUpdateTask = new ProfileUpdateTask(session, generatedDiff, mAPITaskListener);
                            profileUpdateTask.executeOnExecutor(API.getInstance().mHTTPAsyncTasksExecutor);
                        }
                        else {
                            Log.d(LOG_TAG, "update(): nothing to sync...");
                            rv = false;
                        }
                    }
                    else {
                        Log.w(LOG_TAG, "Cannot sync null user profile (from UserProfileManager.getLoggedUserProfile())!");
                        rv = false;
                    }
                }
            } else {
                // A task is already running; resolvePostUpdateAction will call update again once
                // it ends, which picks up the newer edits.
                mShouldUpdateWhenAvailable = true;
            }
        }

        return rv;
    }

    /**
     * mUpdating is cleared first so the chained update is not blocked by its own flag, and the
     * pending flag is cleared so the chain stops unless another request arrives meanwhile.
     */
    private void resolvePostUpdateAction() {
        mUpdating = false;
        if (mShouldUpdateWhenAvailable) {
            Log.d(LOG_TAG, "postUpdate(): executing scheduled update chain");
            mShouldUpdateWhenAvailable = false;
            update();
        } else {
            stopSelf();
        }
    }

    /**
     * Blocking: local file images are uploaded first and their URIs replaced in the diff with the
     * returned href, then the diff is sent and the local files are deleted. The diff is changed in
     * place, so a retried task that reuses it does not upload an image again.
     */
    private static UserProfile uploadUserProfileSynchronously(Session session, UserProfile userProfileDiff) throws APIException {
        // first check if avatar or background were uploaded - upload them
        Uri fileUri = userProfileDiff.getPictureUri();
        Uri fileUri2 = userProfileDiff.getBackgroundUri();
        if (fileUri != null && "file".equalsIgnoreCase(fileUri.getScheme())) {
            final PhotoUploadRequest uploadRequest = new PhotoUploadRequest(session, fileUri);
            HashMap<String, Object> response = API.getInstance().callRequest(uploadRequest);
            if (response != null && response.containsKey("href")) {
                String href = (String)response.get("href");

                userProfileDiff.setPictureUri(Uri.parse(href));

                Log.i(LOG_TAG, "Updated user profile avatar uri with \"" + href + "\"");
            }
        }
        else {
            // Non-file URIs, for example remote ones already on the server, are forgotten so they
            // are never deleted below.
            fileUri = null;
        }

        if (fileUri2 != null && "file".equalsIgnoreCase(fileUri2.getScheme())) {
            final PhotoUploadRequest uploadRequest = new PhotoUploadRequest(session, fileUri2);
            HashMap<String, Object> response = API.getInstance().callRequest(uploadRequest);
            if (response != null && response.containsKey("href")) {
                String href = (String)response.get("href");

                userProfileDiff.setBackgroundUri(Uri.parse(href));

                Log.i(LOG_TAG, "Updated user profile background uri with \"" + href + "\"");
            }
        }
        else {
            fileUri2 = null;
        }

        final UpdateUserProfileRequest updateUserProfileRequest = new UpdateUserProfileRequest(session, userProfileDiff);
        // If this throws, the deletions below are skipped and the local files stay for a retry.
        UserProfile rv = API.getInstance().callRequest(updateUserProfileRequest);

        if (fileUri != null) {
            try {
                File file = new File(fileUri.getPath());
                file.delete();
            }
            catch (Throwable t) {
                Log.e(LOG_TAG, "Could not delete tmp file!", t);
            }
        }

        if (fileUri2 != null) {
            try {
                File file = new File(fileUri2.getPath());
                file.delete();
            }
            catch (Throwable t) {
                Log.e(LOG_TAG, "Could not delete tmp file!", t);
            }
        }

        return rv;
    }

    private interface APITaskListener {
        void onAPITaskSuccess(APITask request, UserProfile response);
        void onAPITaskFailure(APITask request, Throwable exception);
    }

    /**
     * The result is an Object holding either a UserProfile or the Throwable caught in
     * doInBackground, and onPostExecute passes it to the listener.
     */
    private abstract static class APITask extends AsyncTask<Void, Void, Object> {
        protected final Session mSession;
        protected final APITaskListener mProfileUpdateTaskListener;
        /**
         * Incremented by the listener on failure and copied into each retry task.
         */
        protected int mRetryCount;

        protected APITask(Session session, APITaskListener profileUpdateTaskListener) {
            mSession = session;
            mProfileUpdateTaskListener = profileUpdateTaskListener;
        }

        /**
         * Builds a new, unexecuted task with the same inputs and retry count, since this one
         * cannot run again.
         */
        public abstract APITask copy();

        public int getRetryCount() {
            return mRetryCount;
        }

        public int incrementRetryCount() {
            mRetryCount++;
            return mRetryCount;
        }

        @Override
        protected void onPostExecute(Object o) {
            // A null result, which doInBackground returns when mSession is null, reaches the last
            // branch and is reported as a failure with a null exception.
            if (mProfileUpdateTaskListener != null) {
                if (o instanceof Throwable) {
                    mProfileUpdateTaskListener.onAPITaskFailure(this, (Throwable)o);
                } else {
                    if (o instanceof UserProfile) {
                        mProfileUpdateTaskListener.onAPITaskSuccess(this, (UserProfile) o);
                    }
                    else {
                        mProfileUpdateTaskListener.onAPITaskFailure(this, (Throwable)o);
                    }
                }
            }
        }
    }

    /**
     * Uploads one diff through uploadUserProfileSynchronously on the executor.
     */
    private static final class ProfileUpdateTask extends APITask {
        private final UserProfile mUserProfileDiff;

        private ProfileUpdateTask(Session session, UserProfile userProfileDiff, APITaskListener profileUpdateTaskListener) {
            super(session, profileUpdateTaskListener);
            mUserProfileDiff = userProfileDiff;
        }

        @Override
        public ProfileUpdateTask copy() {
            ProfileUpdateTask rv = new ProfileUpdateTask(mSession, mUserProfileDiff, mProfileUpdateTaskListener);
            rv.mRetryCount = this.mRetryCount;
            return rv;
        }

        @Override
        protected Object doInBackground(Void... params) {
            Object rv = null;
            if (mSession != null) {
                try {
                    rv = uploadUserProfileSynchronously(mSession, mUserProfileDiff);
                }
                catch (Throwable t) {
                    // The exception becomes the result so it is delivered to the listener on the
                    // main thread.
                    rv = t;
                }
            }
            return rv;
        }
    }

    /**
     * Fetches the whole profile from the server; the listener stores it as both baseline and
     * logged profile, as for an upload.
     */
    private static final class DownloadProfileTask extends APITask {
        private DownloadProfileTask(Session session, APITaskListener profileUpdateTaskListener) {
            super(session, profileUpdateTaskListener);
        }

        @Override
        public DownloadProfileTask copy() {
            DownloadProfileTask rv = new DownloadProfileTask(mSession, mProfileUpdateTaskListener);
            rv.mRetryCount = this.mRetryCount;
            return rv;
        }

        @Override
        protected Object doInBackground(Void... params) {
            Object rv = null;
            if (mSession != null) {
                try {
                    final UserProfileRequest userProfileRequest = new UserProfileRequest(mSession);
                    rv = API.getInstance().callRequest(userProfileRequest);
                }
                catch (Throwable t) {
                    rv = t;
                }
            }
            return rv;
        }
    }
}
