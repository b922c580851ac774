package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.io.Serializable;

/**
 * Session represents current user's session.
 */
public final class Session implements Serializable, Parcelable {

    private static final String LOG_TAG = Session.class.getSimpleName();

    /**
     * UserId of current user.
     */
    private String mUserId;
    /**
     * AccessToken of current session.
     */
    private String mAccessToken;

    /**
     * Creates a new instance of Session
     *
     * @param userId      userId of current user
     * @param accessToken access token of current session
     * @throws NullPointerException if userId or accessToken is null
     */
    public Session(@NonNull String userId, @NonNull String accessToken) {
        // The explicit checks make the @NonNull contract hold at run time, which equals and
        // hashCode rely on.
        if (userId == null) {
            throw new NullPointerException(
                    "UserId parameter cannot be null!");
        }
        if (accessToken == null) {
            throw new NullPointerException(
                    "AccessToken parameter cannot be null!");
        }
        mUserId = userId;
        mAccessToken = accessToken;
    }

    //region Parcelable implementation
    /**
     * Describe the kinds of special objects contained in this Parcelable instance's
     * marshaled representation. For example, if the object will include a
     * file descriptor in the output of {@link #writeToParcel(Parcel, int)},
     * the return value of this method must include the
     * {@link #CONTENTS_FILE_DESCRIPTOR} bit.
     *
     * @return A bitmask indicating the set of special object types marshaled
     * by this Parcelable object instance.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     *              May be 0 or {@link #PARCELABLE_WRITE_RETURN_VALUE}.
     */
    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // Plain writeString is used here, matching the plain readString calls below in the same
        // order.
        dest.writeString(this.mUserId);
        dest.writeString(this.mAccessToken);
    }

    /**
     * This path skips the null checks of the public constructor, so fields are only as non-null as
     * the written Parcel.
     */
    protected Session(@NonNull Parcel in) {
        this.mUserId = in.readString();
        this.mAccessToken = in.readString();
    }

    public static final Creator<Session> CREATOR = new Creator<Session>() {
        @Override
        public @NonNull Session createFromParcel(@NonNull Parcel source) {
            return new Session(source);
        }

        @Override
        public @NonNull Session[] newArray(int size) {
            return new Session[size];
        }
    };
    //endregion

    /**
     * Returns the access token string
     *
     * @return the access token string
     */
    public @NonNull  String getAccessToken() {
        return mAccessToken;
    }

    /**
     * Sets the access token string
     * @param accessToken the access token string
     */
    public void setAccessToken(String accessToken) {
        // No null check here, unlike the constructor; a null token would make equals and hashCode
        // throw.
        mAccessToken = accessToken;
    }
    /**
     * Returns the userId of the user related to this object
     *
     * @return the user id of the user
     */
    public @NonNull  String getUserId() {
        return mUserId;
    }

    /**
     * Sets the userId of the user related to this object
     * @param userId userId of the user related to this object
     */
    public void setUserId(String userId) {
        // No null check here either; a null userId would make equals and hashCode throw.
        mUserId = userId;
    }


    /**
     * Two sessions are equal only when both token and userId match; a Session is always equal to
     * itself.
     */
    @Override
    public boolean equals(Object o) {
        boolean equal = true;
        if (this != o) {
            if(o instanceof Session) {
                Session that = (Session)o;
                boolean condition1 = this.getAccessToken().equals(that.getAccessToken());
                boolean condition2 = this.getUserId().equals(that.getUserId());
                equal = condition1 && condition2;
            } else {
                equal = false;
            }
        }

        return equal;
    }

    @Override
    public int hashCode() {
        // Combines both fields the same way equals compares them, keeping equal sessions at equal
        // hashes.
        int result = mUserId.hashCode();
        result = 31 * result + mAccessToken.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // The output includes the raw access token, so keep it out of logs that leave the device.
        return "Session{" +
                "mAccessToken='" + mAccessToken + '\'' +
                ", mUserId='" + mUserId + '\'' +
                '}';
    }
}
