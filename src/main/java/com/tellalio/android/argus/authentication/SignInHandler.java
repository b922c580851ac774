/*
 * Signs a user in through two chained API calls. performSignIn sends the caller's session request
 * through the API singleton; on success it sets the session as default and requests the user
 * profile. The Callback then receives either the session and profile, or the exception from
 * whichever request failed. Callers then pass both objects to a finishSignIn overload, which
 * records them app-wide, starts the profile sync and push registration services, tags crash
 * reports, checks premium status and clears an activation flag. It then either relaunches the
 * launcher activity in a fresh task or finishes the calling activity. openApp is a separate helper
 * that launches another installed app.
 */
package com.tellalio.android.argus.authentication;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.UserProfileRequest;
import com.tellalio.android.argus.gcm.RegistrationIntentService;
import com.tellalio.android.argus.main_menu.LaunchHelper;
import com.tellalio.android.argus.premium.PremiumPurchaseActivity;
import com.tellalio.android.argus.referrals.ReferralsManager;
import com.tellalio.android.argus.settings.UserProfileSyncService;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;

public class SignInHandler {

    public static final String LOG_TAG = SignInHandler.class.getSimpleName();

    /**
     * Keys under which the user id and email are attached as custom values to crash reports in
     * finishSignIn.
     */
    public static final String ARGUS_USER_EMAIL = "ArgusUserEMail";
    public static final String ARGUS_USER_ID = "ArgusUserId";

    /**
     * Receives the outcome of performSignIn; a failed profile request is also reported through
     * onSignInFailure, with the original session request rather than the profile request.
     */
    public interface Callback {
        void onSignInSuccess(@NonNull APIRequest<Session> request, @NonNull Session session
                , @NonNull UserProfile userProfile);
        void onSignInFailure(@NonNull APIRequest<Session> request, @NonNull APIException e);
    }

    /**
     * May be null; every response path checks it before calling, so results arriving while no
     * callback is set are dropped.
     */
    private Callback mCallback;

    /**
     * Extra key and value put on the launch intent so the launched app can see it was opened from
     * here.
     */
    private static String HANDLED_FROM  = "handledFrom";
    private static String ARGUS         = "Argus";

    /**
     * Returns true only when a launch intent exists and startActivity returns normally; a package
     * without a launch intent, or any exception while launching, gives false instead of
     * propagating.
     */
    public static boolean openApp(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        try {
            Intent i = manager.getLaunchIntentForPackage(packageName);
            i.putExtra(HANDLED_FROM, ARGUS);

            if ( i == null ) {
                throw new PackageManager.NameNotFoundException();
            }
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(i);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        catch (Exception e){
            return false;
        }
    }

    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    public Callback getCallback() {
        return mCallback;
    }

    /**
     * One listener shared by every performSignIn call, so all results from this handler go to the
     * one callback held at the time they arrive.
     */
    private API.OnAPIAsyncResponse<Session> mSessionOnAPIAsyncResponse = new API.OnAPIAsyncResponse<Session>() {
        @Override
        public void onAPIRequestSuccess(final APIRequest<Session> sessionRequest, @NonNull final Session session) {
            final UserProfileRequest userProfileRequest = new UserProfileRequest(session);
            // The session becomes the default before the profile is fetched, and nothing here
            // clears it if that second request fails.
            SessionController.setDefaultSession(session);
            API.getInstance().asyncCallRequest(userProfileRequest, new API.OnAPIAsyncResponse<UserProfile>() {
                @Override
                public void onAPIRequestSuccess(APIRequest<UserProfile> request, UserProfile userProfile) {
                    if(SignInHandler.this.mCallback != null) {
                        SignInHandler.this.mCallback.onSignInSuccess(sessionRequest, session, userProfile);
                    }
                }

                @Override
                public void onAPIRequestFailure(APIRequest<UserProfile> request, APIException e) {
                    if(SignInHandler.this.mCallback != null) {
                        SignInHandler.this.mCallback.onSignInFailure(sessionRequest, e);
                    }
                }
            });
        }

        @Override
        public void onAPIRequestFailure(APIRequest<Session> request, APIException exception) {
            if(SignInHandler.this.mCallback != null) {
                SignInHandler.this.mCallback.onSignInFailure(request, exception);
            }
        }
    };

    /**
     * Returns at once; the result arrives later through mSessionOnAPIAsyncResponse and then the
     * callback.
     */
    public void performSignIn(@NonNull APIRequest<Session> signInRequest){
        API.getInstance().asyncCallRequest(signInRequest, mSessionOnAPIAsyncResponse);
    }

    /**
     * Same as the four-argument overload with startMainActivity true, so the launcher activity is
     * always opened.
     */
    public void finishSignIn(@NonNull FragmentActivity activity, @NonNull Session session
            , @NonNull UserProfile userProfile){
        finishSignIn(activity,session,userProfile,true);
    }

    public void finishSignIn(@NonNull FragmentActivity activity, @NonNull Session session
            , @NonNull UserProfile userProfile, boolean startMainActivity){
        // Sets the default session again here, so the sequence works with any session the caller
        // passes, not only one produced by performSignIn.
        SessionController.setDefaultSession(session);
        UserProfileManager.setLoggedUserProfile(userProfile);
        ReferralsManager.logIn(userProfile.getId());
        Intent downloadProfile = new Intent(activity,UserProfileSyncService.class);
        downloadProfile.putExtra("Action", "Reset last uploaded");
        activity.startService(downloadProfile);

        CrashlyticsCore crashlytics = Crashlytics.getInstance().core;
        String userId = session.getUserId();
        // The user id and the email are checked separately; a null value only skips its own
        // crash-report tags and never stops the rest of the sign-in steps.
        if( userId != null ) {
            crashlytics.setUserIdentifier( userId );
            crashlytics.setString( ARGUS_USER_ID, userId );
        }

        String email = userProfile.getEmail();
        if( email != null ) {
            crashlytics.setUserEmail(email);
            crashlytics.setString( ARGUS_USER_EMAIL, email );
        }

        // Start IntentService to register this application with GCM.
        Intent intent = new Intent(activity, RegistrationIntentService.class);
        activity.startService(intent);

        PremiumPurchaseActivity.uploadAnyPendingReceipt(activity.getApplicationContext());
        new PremiumStatusHandler().checkUserStatus(SessionController.getDefaultSession());

        SharedPreferences preferences = activity.getSharedPreferences("IHR_Preferences", Context.MODE_PRIVATE);
        // Writes false to the activation flag in the private preferences file on every completed
        // sign-in.
        preferences.edit().putBoolean("mActivateAccount", false).apply();
        if(startMainActivity) {
            PremiumPurchaseActivity.uploadAnyPendingReceipt(activity.getApplicationContext());
            Intent myIntent = new Intent(activity, LaunchHelper.getLauncherClass());
            // NEW_TASK combined with CLEAR_TASK removes the activities already in the task, so the
            // launcher activity becomes the root and going back cannot return to the sign-in
            // screens.
            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(myIntent);
        } else {
            // Without a new activity, finishing returns the user to whatever screen started the
            // sign-in activity.
            activity.finish();
        }
    }

    /**
     * Runs the same steps as the other overloads, but the launch decision depends on the provider
     * string, which must not be null because its length is read.
     */
    public void finishSignIn(@NonNull FragmentActivity activity, @NonNull Session session
            , @NonNull UserProfile userProfile, String fromFacebookOrGPlus, boolean shouldShowOverlay){
        SessionController.setDefaultSession(session);
        UserProfileManager.setLoggedUserProfile(userProfile);
        ReferralsManager.logIn(userProfile.getId());
        Intent downloadProfile = new Intent(activity,UserProfileSyncService.class);
        downloadProfile.putExtra("Action", "Reset last uploaded");
        activity.startService(downloadProfile);

        CrashlyticsCore crashlytics = Crashlytics.getInstance().core;
        String userId = session.getUserId();
        if( userId != null ) {
            crashlytics.setUserIdentifier( userId );
            crashlytics.setString( ARGUS_USER_ID, userId );
        }

        String email = userProfile.getEmail();
        if( email != null ) {
            crashlytics.setUserEmail(email);
            crashlytics.setString( ARGUS_USER_EMAIL, email );
        }

        // Start IntentService to register this application with GCM.
        Intent intent = new Intent(activity, RegistrationIntentService.class);
        activity.startService(intent);

        PremiumPurchaseActivity.uploadAnyPendingReceipt(activity.getApplicationContext());
        new PremiumStatusHandler().checkUserStatus(SessionController.getDefaultSession());

        SharedPreferences preferences = activity.getSharedPreferences("IHR_Preferences", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("mActivateAccount", false).apply();
        // An empty string finishes the activity; any non-empty string launches the launcher
        // activity with sign-up extras.
        if(fromFacebookOrGPlus.length()  > 0) {
            PremiumPurchaseActivity.uploadAnyPendingReceipt(activity.getApplicationContext());
            Intent myIntent = new Intent(activity, LaunchHelper.getLauncherClass());
            // Matching ignores case: "Facebook" gives FromFBGPlus true and AccountCreationMethod
            // "Facebook" as passed, while an unknown value such as "twitter" gives false and
            // "email".
            if(fromFacebookOrGPlus.equalsIgnoreCase("facebook")) {
                myIntent.putExtra("FromFBGPlus", true);
                myIntent.putExtra("AccountCreationMethod", fromFacebookOrGPlus);
            } else if(fromFacebookOrGPlus.equalsIgnoreCase("google")){
                myIntent.putExtra("FromFBGPlus", true);
                myIntent.putExtra("AccountCreationMethod", fromFacebookOrGPlus);
            } else {
                myIntent.putExtra("FromFBGPlus", false);
                myIntent.putExtra("AccountCreationMethod", "email");
            }
            // ShowOverlay is only sent on this launch path; the finishing branch discards
            // shouldShowOverlay.
            myIntent.putExtra("ShowOverlay", shouldShowOverlay);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(myIntent);
        } else {
            activity.finish();
        }
    }

}
