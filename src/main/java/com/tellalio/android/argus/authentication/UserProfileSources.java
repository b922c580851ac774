/*
 * Defines the profile sources that UserProfileRetriever walks in order until one yields a non-null
 * profile. Intent and Bundle read a parcelable stored under a caller-given key and accept it only
 * if it is a UserProfile. Logged and NotLogged have no data of their own and delegate to
 * UserProfileManager. They are reached through the shared LOGGED and NOT_LOGGED instances.
 * NotLogged never returns null: when nothing is stored, it creates and stores an empty profile.
 */
package com.tellalio.android.argus.authentication;

import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.utils.Log;

public class UserProfileSources {

    private static final String LOG_TAG = UserProfileSources.class.getSimpleName();

    /**
     * Holds the input a subclass reads its profile from; it may be null.
     */
    public abstract static class UserProfileSource<T> {
        protected final T data;

        public UserProfileSource(T data) {
            this.data = data;
        }

        public abstract UserProfile retrieveProfile();
    }

    public static class Intent extends UserProfileSource<android.content.Intent> {

        private final String mUserProfileKey;

        public Intent(android.content.Intent data, String userProfileKey) {
            super(data);
            mUserProfileKey = userProfileKey;
        }

        @Override
        public UserProfile retrieveProfile() {
            // A null Intent yields null, so the retrieval chain moves on to the next source.
            return data == null  ? null : retrieveFrom(data.getParcelableExtra(mUserProfileKey));
        }
    }

    public static Intent from(android.content.Intent intent, String userProfileKey) {
            return new Intent(intent, userProfileKey);
    }

    public static class Bundle extends UserProfileSource<android.os.Bundle> {
        private final String mUserProfileKey;

        public Bundle(android.os.Bundle data, String userProfileKey) {
            super(data);
            mUserProfileKey = userProfileKey;
        }

        @Override
        public UserProfile retrieveProfile() {
            return data == null  ? null : retrieveFrom(data.getParcelable(mUserProfileKey));
        }
    }

    public static Bundle from(android.os.Bundle bundle, String userProfileKey) {
        return new Bundle(bundle, userProfileKey);
    }

    /**
     * A value of the wrong type is reported through Log.wtf and treated the same as a missing
     * value, giving null.
     */
    @Nullable
    private static UserProfile retrieveFrom(@Nullable Parcelable parcelable) {
        UserProfile profile = null;
        if (parcelable instanceof UserProfile) {
            profile = (UserProfile)parcelable;
        }
        else if (parcelable != null) {
            String message = String.format("Invalid object type - expected : %s, actual: %s", UserProfile.class.getSimpleName(), parcelable.getClass().getSimpleName());
            Log.wtf(LOG_TAG, message);
        }
        return profile;
    }

    static class Logged extends UserProfileSource<Void> {

        /**
         * The private constructor leaves LOGGED as the only instance.
         */
        private Logged() {
            super(null);
        }

        @Override
        public UserProfile retrieveProfile() {
            return UserProfileManager.getLoggedUserProfile();
        }
    }

    public static final UserProfileSource<Void> LOGGED = new Logged();

    static class NotLogged extends UserProfileSource<Void> {

        private NotLogged() {
            super(null);
        }

        @Override
        public UserProfile retrieveProfile() {
            // A stored temporary profile is reused; otherwise a new empty profile is stored first,
            // so the next call finds it.
            UserProfile currentTemporary = UserProfileManager.getNonLoggedUserProfile();
            if (currentTemporary != null)
                return currentTemporary;
            UserProfile userProfile = new UserProfile();
            UserProfileManager.setNonLoggedUserProfile(userProfile);
            return userProfile;
        }
    }

    public static final UserProfileSource<Void> NOT_LOGGED = new NotLogged();
}
