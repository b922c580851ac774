/*
 * Keeps the user ID of the default session and of the logged-in user profile in agreement. Two
 * observers forward session changes and profile changes into `synchronizeUserId` on the single
 * instance. `SessionController` registers the session observer in its static initializer. If
 * neither side has an ID, nothing happens. If both have one and they differ, only an error is
 * logged. If exactly one side has an ID, it is copied to the other side.
 */
package com.tellalio.android.argus.authentication;

import android.support.annotation.Nullable;

import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.LooperAwareObservable;
import com.tellalio.android.argus.utils.Observer;
import com.tellalio.android.argus.utils.TextUtils;

public class SessionUserIdSynchronizer {

    private static final String LOG_TAG = SessionUserIdSynchronizer.class.getSimpleName();

    /**
     * The only instance; `synchronizeUserId` locks on it, so calls coming from both observers run
     * one at a time.
     */
    private static SessionUserIdSynchronizer mInstance = new SessionUserIdSynchronizer();

    private SessionUserIdSynchronizer() {
        // Singleton constructor
    }

    static final Observer<UserProfile> PROFILE_OBSERVER = new Observer<UserProfile>() {
        @Override
        public void update(LooperAwareObservable<UserProfile> observable, UserProfile data) {
            Log.d(LOG_TAG, "Profile observer triggers user ID synchronization");
            // A profile change is paired with whatever session is currently stored.
            mInstance.synchronizeUserId(SessionController.getDefaultSession(), data);
        }
    };

    static final Observer<Session> SESSION_OBSERVER = new Observer<Session>() {
        @Override
        public void update(LooperAwareObservable<Session> observable, Session data) {
            Log.d(LOG_TAG, "Session observer triggers user ID synchronization");
            // A session change, including a null one, is paired with the currently logged-in
            // profile.
            mInstance.synchronizeUserId(data, UserProfileManager.getLoggedUserProfile());
        }
    };

    public synchronized void synchronizeUserId(
            @Nullable Session session,
            @Nullable UserProfile profile
    ) {
        Log.d(
                LOG_TAG,
                String.format("synchronizeUserId entered with arguments (%s, %s)", session, profile)
        );

        String sessionUserId = session != null ? session.getUserId() : null;
        String profileUserId = profile != null ? profile.getId() : null;

        // Empty IDs count as missing, just like null ones.
        boolean hasSessionUserId = !TextUtils.isEmpty(sessionUserId);
        boolean hasProfileUserId = !TextUtils.isEmpty(profileUserId);

        if (!hasSessionUserId && !hasProfileUserId) {
            Log.d(
                    LOG_TAG,
                    "Neither session nor user profile have any user ID - no data to synchronize"
            );
        } else if (hasSessionUserId && hasProfileUserId) {
            // A mismatch is only logged; neither the session nor the profile is changed.
            if (!sessionUserId.equals(profileUserId)) {
                String errorMessage = String.format(
                        "Serious data corruption! User ID in Session detected to be different than " +
                                "in UserProfile (%s vs. %s) - probably an implementation error",
                        sessionUserId,
                        profileUserId
                );
                Log.e(LOG_TAG, errorMessage);
            }
        } else {
            // Only one side has a user ID here; copy it to the other one. The session is set
            // again so that the stored session holds the ID too.
            if (hasProfileUserId && session != null) {
                Log.d(LOG_TAG, "Setting user profile ID of " + profileUserId + " on the session");
                // A new session is stored so that the persisted copy gets the ID too.
                // `setDefaultSession` may notify `SESSION_OBSERVER`, which calls this method
                // again. Java monitors are reentrant, so a nested call on the same thread does not
                // block.
                SessionController.setDefaultSession(new Session(profileUserId, session.getAccessToken()));
                // The caller's session object is also updated in place, so references already held
                // to it see the ID.
                session.setUserId(profileUserId);
            }
            if (hasSessionUserId && profile != null) {
                Log.d(LOG_TAG, "Setting user profile ID of " + sessionUserId + " on the user profile");
                // The profile is changed only in memory here: no profile observers are notified
                // and nothing is saved.
                profile.setId(sessionUserId);
            }
        }
    }
}
