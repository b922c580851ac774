/*
 * Fetches whether a session's user is premium, stores the answer on the user profile and pushes it
 * to observers on the main thread. `checkUserStatus` sends an asynchronous API request. On success
 * it stores the status, records the time of the check and calls the optional callback; on failure
 * it clears the status to null and passes the exception to the callback.
 * `shouldRefreshPremiumStatus` reads the recorded time to decide whether two hours have passed.
 * The observer list is static, so all handler instances and callers share one set of watchers.
 */
package com.tellalio.android.argus.authentication;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.PremiumStatus;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.PremiumStatusRequest;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.BiConsumer;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.LooperAwareObservable;
import com.tellalio.android.argus.utils.Observer;

@SuppressWarnings("WeakerAccess")
public class PremiumStatusHandler {

    @SuppressWarnings("unused")
    private static final String TAG = "PremiumStatusHandler";
    private static final String LAST_PREMIUM_CHECK = "last_premium_check";
    private static final String PREMIUM_HANDLER = "premium_handler";
    /**
     * Equals 7,200,000 ms, the maximum age of a check before a refresh is due.
     */
    private static final long TWO_HOURS_IN_MILIS = 1000 * 60 * 60 * 2;

    private static final String LOG_TAG = PremiumStatusHandler.class.getSimpleName();

    /**
     * Static, so watchers added through any path receive updates triggered by any handler
     * instance.
     */
    private static final LooperAwareObservable<PremiumStatus> premiumStatusObservers =
            new LooperAwareObservable<>();

    public void checkUserStatus(Session loggedUserSession) {

        checkUserStatus(loggedUserSession, null);
    }

    public void checkUserStatus(
            final Session session,
            @Nullable final BiConsumer<PremiumStatus, Throwable> onFinished) {
        // With no session, no request is made: the status is cleared and the `onFinished` callback
        // is never called.
        if (session == null) {
            final String message =
                    "Requested checking whether user is premium, but no Session instance " +
                            "passed to the handler";
            Log.d(LOG_TAG, message);
            setPremiumStatus(null);
            return;
        }
        PremiumStatusRequest request = new PremiumStatusRequest(session);
        API.getInstance().asyncCallRequest(request, new API.OnAPIAsyncResponse<PremiumStatus>() {
            @Override
            public void onAPIRequestSuccess(
                    APIRequest<PremiumStatus> request,
                    PremiumStatus object) {
                Log.d(
                        LOG_TAG,
                        "Successfully retrieved premium status as: " + object.isPremium()
                );
                setPremiumStatus(object);
                // The timestamp is written only on success, so failed requests leave the last
                // successful check as the reference time for `shouldRefreshPremiumStatus`.
                setLastPremiumCheckToNow(System.currentTimeMillis());
                if (onFinished != null) {
                    onFinished.accept(object, null);
                }
            }

            @Override
            public void onAPIRequestFailure(APIRequest<PremiumStatus> request, APIException exception) {
                Log.e(
                        LOG_TAG,
                        "Failed to determine whether user is premium due to an API error",
                        exception
                );
                // A failure replaces any earlier status with null rather than keeping the last
                // known value.
                setPremiumStatus(null);
                if (onFinished != null) {
                    onFinished.accept(null, exception);
                }
            }
        });
    }

    private void setLastPremiumCheckToNow(long nowMilis) {
        getPrefs().edit().putLong(LAST_PREMIUM_CHECK, nowMilis).apply();
    }

    public static boolean shouldRefreshPremiumStatus() {
        // Defaults to 0 when no check was ever stored, which makes the difference huge and forces
        // a refresh on first use.
        long lastCheck = getPrefs().getLong(LAST_PREMIUM_CHECK, 0);
        long nowMilis = System.currentTimeMillis();
        // Strictly greater: for example, lastCheck 1,000,000 and now 8,200,000 gives exactly
        // 7,200,000, which returns false; one millisecond later it returns true.
        return (nowMilis - lastCheck) > TWO_HOURS_IN_MILIS;
    }

    // private methods

    private static SharedPreferences getPrefs() {
        return ApplicationContextProvider.getApplicationContext()
                .getSharedPreferences(PREMIUM_HANDLER, Context.MODE_PRIVATE);
    }

    @SuppressWarnings("ConstantConditions")
    private void setPremiumStatus(@Nullable PremiumStatus status) {
        // Premium status is kept on the logged-in profile, so without a profile it cannot be
        // stored.
        UserProfile realProfile = UserProfileManager.getLoggedUserProfile();
        if (realProfile == null) {
            String message = "Unable to set premium status because user profile is not " +
                    "defined. ";
            if (PremiumStatus.isPremium(status)) {
                message += "Even though premium status seems to actually apply in this " +
                        "case - implementation error!";
                Log.e(LOG_TAG, message);
            } else {
                Log.d(LOG_TAG, message);
            }
            // Observers still receive the given status even though it was not stored, while
            // `notifyObservers` would read the stored value instead.
            premiumStatusObservers.notifyObservers(status);
        } else {
            Log.d(LOG_TAG, String.format(
                    "Setting premium value to %s on user profile: %s", status, realProfile
            ));
            // Stored first so that `notifyObservers` reads this value back through
            // `UserProfile.getPremiumStatus`.
            UserProfile.setPremiumStatus(status);
            notifyObservers();
        }
    }

    // public static methods

    public static void addPremiumObserver(Observer<PremiumStatus> watcher) {
        Looper mainThreadLooper = Looper.getMainLooper();
        // Registered on the main looper, so later notifications reach the watcher on the main
        // thread whichever thread triggers them.
        premiumStatusObservers.addObserver(watcher, mainThreadLooper);
        // Called at once, on the caller's thread, with the current stored status, so a new watcher
        // does not wait for the next change.
        watcher.update(premiumStatusObservers, UserProfile.getPremiumStatus());
    }

    public static void removePremiumObserver(Observer<PremiumStatus> watcher) {
        premiumStatusObservers.deleteObserver(watcher);
    }

    public static void notifyObservers() {
        PremiumStatus status = UserProfile.getPremiumStatus();
        premiumStatusObservers.notifyObservers(status);
    }

    /**
     * Adds nothing to Observer and serves only as a named type for premium watchers.
     */
    public interface PremiumWatcher extends Observer<PremiumStatus> {
    }
}
