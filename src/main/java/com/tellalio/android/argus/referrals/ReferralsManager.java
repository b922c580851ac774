/*
 * Wraps the Branch SDK for referrals: it ties the Branch identity to the logged-in user, builds
 * and shares a referral short link that carries the user's id and name, and reads the referring
 * parameters on install to report sign-ups and to decide whether to show the referral welcome
 * screen. The user id put into a link is the same user_id key later read from the referring
 * parameters. Each Branch call is guarded by isBranchEnabled, which always returns true, so every
 * guarded branch runs.
 */
package com.tellalio.android.argus.referrals;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.ShareIntentBuilder;
import com.tellalio.android.instantheartrate.IhrPreferencesManager;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.util.LinkProperties;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferralsManager {

    public static final String USER_ID = "user_id";
    public static final String USER_NAME = "user_name";
    private static final String ACTION_REGISTERED = "register";
    private static final String REFERRING_USER_ID = "referringUserId";
    private static final String REFERRED_USER_ID = "referredUserId";
    private static final String REFERRAL_TITLE = "Referral";

    public static void logIn(String userId) {
        logIn(userId, null);
    }

    /**
     * Passing a null listener, as the one-argument overload does, sets the identity without a
     * callback.
     */
    public static void logIn(String userId, Branch.BranchReferralInitListener listener) {
        if (isBranchEnabled()) {
            Context context = ApplicationContextProvider.getApplicationContext();
            Branch.getInstance(context).setIdentity(userId, listener);
        }
    }

    public static void logout() {
        if (isBranchEnabled()) {
            Context context = ApplicationContextProvider.getApplicationContext();
            Branch.getInstance(context).logout();
        }
    }

    public static Uri createReferralLink(UserProfile userProfile , Context context) {
        // The id and full name go into the link's metadata under user_id and user_name, the keys
        // that come back in the referring parameters when the link is opened.
        BranchUniversalObject buo = new BranchUniversalObject()
                .setTitle(REFERRAL_TITLE)
                .addContentMetadata(USER_ID, userProfile.getId())
                .addContentMetadata(USER_NAME, getUserName(userProfile))
                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC);
        // Default link properties; the short URL string is parsed into a Uri for sharing.
        LinkProperties linkProperties = new LinkProperties();
        return Uri.parse(buo.getShortUrl(context , linkProperties));
    }

    private static String getUserName(UserProfile userProfile) {
        // Joins first and last name with a space, for example "Ann" and "Lee" give "Ann Lee".
        return String.format("%s %s" , userProfile.getFirstName() , userProfile.getLastName());
    }

    public static void shareReferralLink(Uri link, Context context) {
        if (isBranchEnabled()) {
            String message = formatShareMessage(link, context);
            Intent intent = new ShareIntentBuilder().setMessage(message).build();
            // Wraps the share intent in a chooser so the user picks the app that sends the
            // invitation text.
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.sharing_share_via_caption)));
        }
    }

    private static String formatShareMessage(Uri link, Context context) {
        // Fills the invitation format string with the app name and the link text.
        return context.getString(R.string.referral_invitation_text_format, context.getString(R.string.app_name), link.toString());
    }

    public static void onUserSignedUp(String currentUserId) {
        if (isBranchEnabled()) {
            try {
                Context context = ApplicationContextProvider.getApplicationContext();
                JSONObject referralParams = getReferralParams(context);
                // getString throws when user_id is absent from both the latest and first
                // parameters, so a non-referred sign-up ends in the catch below and reports
                // nothing.
                String referrerUserId = referralParams.getString(USER_ID);
                if (!TextUtils.isEmpty(referrerUserId)) {
                    JSONObject notificationData = createRegisteredMetadata(currentUserId, referrerUserId);
                    // Reports the "register" action to Branch with both user ids, which links the
                    // new account to the referrer.
                    Branch.getInstance(context).userCompletedAction(ACTION_REGISTERED, notificationData);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    private static JSONObject getReferralParams(Context context) throws JSONException {
        // Fall back to the first referring params when the latest ones carry no referrer
        JSONObject referralParams = Branch.getInstance(context).getLatestReferringParams();
        // optString returns an empty string for a missing key, so an absent referrer triggers the
        // fallback instead of an exception.
        if (TextUtils.isEmpty(referralParams.optString(USER_ID))) {
            referralParams = Branch.getInstance(context).getFirstReferringParams();
        }
        return referralParams;
    }

    private static JSONObject createRegisteredMetadata(String currentUserId, String referrerUserId) {
        JSONObject metadata = new JSONObject();
        try {
            metadata.put(REFERRING_USER_ID, referrerUserId);
            metadata.put(REFERRED_USER_ID, currentUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return metadata;
    }

    public static boolean isUserFromReferral() {
        Context context;
        boolean isReferralUser = false;
        try {
            context = ApplicationContextProvider.getApplicationContext();
            // Referral status comes only from a non-empty user_id in the latest or first referring
            // parameters.
            isReferralUser = !TextUtils.isEmpty(getReferralParams(context).optString(USER_ID));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isReferralUser;
    }

    public static boolean shouldShowReferralScreen() {
        // The welcome screen shows only for a referred user who has not yet visited it.
        return isUserFromReferral() && !IhrPreferencesManager.isReferralWelcomeVisited();
    }


    public static boolean isBranchEnabled() {
        return true;
    }
}
