/*
 * Defines the app's deep-link vocabulary (schemes, authorities, paths and query keys) plus
 * prebuilt URIs, and the helpers that build or pick apart deep-link strings. isAppScheme decides
 * whether a URI belongs to the app. newCheckInAddUri turns an ActivityDefinition into a
 * checkins/add link, either as plain type/subtype query parameters or as one JSON parameter when
 * the definition has a template. newFeedbackUri fills a web form address with URL-encoded version,
 * email, user id and device model values. The remaining helpers split raw strings on "#" and "&"
 * or fill the add-food URL template. All members are static.
 */
package com.tellalio.android.argus.deeplink;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.TemplateDefinition;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URLEncoder;

/**
 * Contains public constant field values and helpers related to deep linking.
 */
public final class DeepLinkUtils {
    // region Member Variables

    private static final String LOG_TAG = "DeepLinkUtils";

    public final static String FILE_SCHEME = "file";
    public final static String SCHEME_HTTP = "http";
    public final static String SCHEME_HTTPS = "https";
    /**
     * SCHEME and SCHEME_ANDROID_COMPATIBILITY hold the same value. Links built from SCHEME
     * therefore match the scheme that ParseDeepLinkActivity adds to relative URIs.
     */
    public final static String SCHEME = "com.tellalio.android.argus";
    public final static String SCHEME_ANDROID_COMPATIBILITY = "com.tellalio.android.argus";
    /**
     * Accepted by isAppScheme, but only with exact case, unlike the case-insensitive check on
     * SCHEME_ANDROID_COMPATIBILITY.
     */
    public final static String SCHEME_COMPATIBILITY = "com.tellalio.iphone.argus";
    /**
     * ParseDeepLinkActivity compares SCHEME_ANDROID_COMPATIBILITY with the paid and free values
     * below to decide whether to register its two extra handlers.
     */
    public final static String SCHEME_ANDROID_HEARTRATE_PAID = "com.tellalio.instantheartrate.full";
    public final static String SCHEME_ANDROID_HEARTRATE_FREE = "si.modula.android.instantheartrate";
    public final static String SCHEME_ANDROID_CALORIEMAMA = "com.tellalio.android.caloriesbuddy";
    public final static String AUTHORITY_SECUREWEB = "secureweb";
    public final static String AUTHORITY_USER = "user";
    public final static String AUTHORITY_MY_ACTIVITY = "myactivity";
    public final static String AUTHORITY_NEWS_FEED = "newsfeed";
    public final static String AUTHORITY_DISCOVER = "discover";
    public final static String AUTHORITY_GROUP = "group";
    public final static String AUTHORITY_GROUPS = "groups";
    public final static String AUTHORITY_ACCEPT_FRIEND_REQUEST = "friendRequest";
    public final static String AUTHORITY_NOTIFICATIONS = "notifications";
    public final static String AUTHORITY_EMAIL_FRIEND_REQUEST = "emailfriendrequest";
    public final static String AUTHORITY_SIGNOUT = "signout";
    public final static String AUTHORITY_DEVICES = "devices";
    public final static String AUTHORITY_CHECK_IN = "checkin";
    public final static String AUTHORITY_CHECK_INS = "checkins";
    public final static String AUTHORITY_ADD_FOOD = "add_food";
    public final static String AUTHORITY_WATER = "water";
    public final static String AUTHORITY_CHALLENGE = "challenge";
    public final static String AUTHORITY_FRIENDS = "friends";
    public final static String AUTHORITY_CALORIES = "calories";
    public final static String AUTHORITY_SHARE = "share";
    public final static String AUTHORITY_INSIGHTS = "insights";
    public final static String AUTHORITY_MEALPLANS = "mealPlans";



    public final static String AUTHORITY_SHOW_LAUNCHER_OR_SIGN_IN = "open-launcher-signin";

    public final static String PATH_ADD = "add";
    public final static String PATH_RECORDER = "recorder";
    /**
     * Recorder sub-paths nest under PATH_RECORDER, giving "recorder/pause" and so on. The URI
     * constants below join them to the checkins authority.
     */
    public final static String PATH_RECORDER_PAUSE = PATH_RECORDER + "/pause";
    public final static String PATH_RECORDER_RESUME = PATH_RECORDER + "/resume";
    public final static String PATH_RECORDER_STOP = PATH_RECORDER + "/stop";
    public final static String PATH_SETUP = "setup";
    public final static String PATH_FIND = "find";

    // Query parameters keys
    public final static String PARAM_JSON_KEY = "json";
    public final static String PARAM_TYPE_KEY = "type";
    public final static String PARAM_SUBTYPE_KEY = "subtype";
    public final static String PARAM_ADD_WAY_KEY = "addway";
    public final static String PARAM_TAGS_KEY = "tags";
    public final static String PARAM_USER_ID_KEY = "userid";

    /**
     * Possible values for PARAM_ADD_WAY_KEY.
     */
    public final static String PARAM_ADD_WAY_VALUE_LOG = "log";
    public final static String PARAM_ADD_WAY_VALUE_RECORD = "record";

    public final static Uri URI_MY_ACTIVITY = Uri.parse(SCHEME + "://" + AUTHORITY_MY_ACTIVITY);
    public final static Uri URI_NOTIFICATIONS = Uri.parse(SCHEME + "://" + DeepLinkUtils.AUTHORITY_NOTIFICATIONS);
    public final static Uri URI_NEWS_FEED = Uri.parse(SCHEME + "://" + DeepLinkUtils.AUTHORITY_NEWS_FEED);
    public final static Uri URI_DISCOVER = Uri.parse(SCHEME + "://" + DeepLinkUtils.AUTHORITY_DISCOVER);
    public final static Uri URI_EMAIL_FRIEND_REQUEST = Uri.parse(SCHEME + "://" + DeepLinkUtils.AUTHORITY_EMAIL_FRIEND_REQUEST);
    public final static Uri URI_SIGN_OUT = Uri.parse(SCHEME + "://" + DeepLinkUtils.AUTHORITY_SIGNOUT);
    public final static Uri URI_DEVICES = Uri.parse(SCHEME + "://" + AUTHORITY_DEVICES);
    public final static Uri URI_CALORIES_SETUP = Uri.parse(SCHEME + "://" + AUTHORITY_CALORIES + "/" + PATH_SETUP);
    public final static Uri URI_RECORDER = Uri.parse(SCHEME + "://" + DeepLinkUtils.AUTHORITY_CHECK_INS + "/" + PATH_RECORDER);
    public final static Uri URI_RECORDER_PAUSE = Uri.parse(SCHEME + "://" + DeepLinkUtils.AUTHORITY_CHECK_INS + "/" + PATH_RECORDER_PAUSE);
    public final static Uri URI_RECORDER_RESUME = Uri.parse(SCHEME + "://" + DeepLinkUtils.AUTHORITY_CHECK_INS + "/" + PATH_RECORDER_RESUME);
    public final static Uri URI_RECORDER_STOP = Uri.parse(SCHEME + "://" + DeepLinkUtils.AUTHORITY_CHECK_INS + "/" + PATH_RECORDER_STOP);
    /**
     * The authority here is written literally and matches AUTHORITY_ASSET, declared on the next
     * line.
     */
    public final static Uri URI_ASSETS = Uri.parse(SCHEME + "://asset");
    public final static String AUTHORITY_ASSET = "asset";
    public final static Uri WATER_URI = Uri.parse(SCHEME + "://" + AUTHORITY_WATER);
    public final static String AUTHORITY_ASSET_PURCHASE = "purchase";
    /**
     * Format template with one %s for the meal value, consumed by getAddFoodUri.
     */
    public static final String URI_ADD_FOOD = DeepLinkUtils.SCHEME + "://" + DeepLinkUtils.AUTHORITY_ADD_FOOD
            + "/?meal=%s";

// endregion Member Variables

    public static boolean isAppScheme(final Uri uri) {
        // A null URI is rejected. A relative URI counts as in-app because resolveReceivedUrl later
        // gives it the app scheme. Absolute URIs must carry one of the app schemes.
        return uri != null && (uri.isRelative() || DeepLinkUtils.SCHEME_ANDROID_COMPATIBILITY.equalsIgnoreCase(uri.getScheme()) ||
                DeepLinkUtils.SCHEME_COMPATIBILITY.equals(uri.getScheme()) || DeepLinkUtils.SCHEME.equals(uri.getScheme()));
    }

// region Uri creations

    /**
     * Creates new deep link uri for adding a check-in.
     *
     * @param activityDefinition Activity definition for the new check-in.
     * @return If succeeded, deep link uri for creating the check-in. Otherwise will return null.
     */
    public static Uri newCheckInAddUri(final ActivityDefinition activityDefinition) {
        // Stays null when any step below throws, so callers must check for null before launching.
        Uri uri = null;

        try {
            final Uri.Builder uriBuilder = new Uri.Builder();
            uriBuilder.scheme(DeepLinkUtils.SCHEME);
            uriBuilder.authority(AUTHORITY_CHECK_INS);
            uriBuilder.appendPath("add");

            final TemplateDefinition templateDefinition = activityDefinition.getTemplate();
            // Without a template the link is plain, such as ...checkins/add?type=run&subtype=x.
            // The subtype parameter is left out when it is null.
            if (templateDefinition == null) {
                // Simply append type/sub-type as query parameters
                String type = activityDefinition.getType();
                String subType = activityDefinition.getSubtype();
                uriBuilder.appendQueryParameter(PARAM_TYPE_KEY, type);
                if (subType != null) {
                    uriBuilder.appendQueryParameter(PARAM_SUBTYPE_KEY, subType);
                }
            } else {
                // Type, sub-type and template value are passed together as a JSON query parameter.
                String type = activityDefinition.getType();
                String subType = activityDefinition.getSubtype();

                ObjectNode rootNode = new ObjectNode(JsonNodeFactory.instance);
                rootNode.put(PARAM_TYPE_KEY, type);
                if (subType != null) {
                    rootNode.put(PARAM_SUBTYPE_KEY, subType);
                }
                // A template value cannot travel as separate parameters here, so type, optional
                // subtype and value are packed into one JSON object.
                rootNode.put("value", templateDefinition.getValue());

                // The shared mapper serializes the object, for example {"type":"run","value":...}.
                // Uri.Builder then percent-encodes that text as the single "json" query parameter.
                String json = ObjectMapperProvider.getSharedJsonInstance().writeValueAsString(rootNode);
                uriBuilder.appendQueryParameter(PARAM_JSON_KEY, json);
            }

            uri = uriBuilder.build();
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Could not create uri for deep link!", t);
        }

        return uri;
    }

    /**
     * Builds a web form address whose query carries the app version, user email, user id and
     * device model. Each value is URL-encoded before concatenation. Any value that cannot be read
     * keeps its default.
     */
    public static Uri newFeedbackUri(final Context context, final UserProfile userProfile) {
        // Defaults are already in URL-encoded form, so they can be concatenated without encoding
        // again.
        String formattedVersion = "%3F";
        String userEmail = "%3F";
        String userId = "%3F";
        String deviceModel = "%3F";
        if (context != null) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                String versionName = packageInfo.versionName;
                int versionCode = packageInfo.versionCode;
                // A versionCode of 0 marks a developer build. For example, versionName "1.2"
                // becomes "1.2 (developers build)", which URLEncoder turns into
                // "1.2+%28developers+build%29".
                if (versionCode == 0) {
                    formattedVersion = URLEncoder.encode(String.format("%s (developers build)", versionName), "UTF-8");
                } else {
                    formattedVersion = URLEncoder.encode(String.format("%s", versionName), "UTF-8");
                }
            } catch (Throwable t) {
                // Covers a missing package or an encoding failure; formattedVersion then keeps its
                // default.
                Log.e(LOG_TAG, "Could not get version string!", t);
            }
        }

        if (userProfile != null) {
            if (userProfile.getEmail() != null) {
                try {
                    userEmail = URLEncoder.encode(userProfile.getEmail(), "UTF-8");
                } catch (Throwable t) { }
            }

            if (userProfile.getId() != null) {
                try {
                    userId = URLEncoder.encode(userProfile.getId(), "UTF-8");
                } catch (Throwable t) { }
            }
        }

        if (Build.MODEL != null) {
            try {
                deviceModel = URLEncoder.encode(Build.MODEL, "UTF-8");
            } catch (Throwable t) { }
        }


        // Values are joined by plain concatenation, which is why each was encoded above. The first
        // two entry keys carry no value.
        String deepLink = "https://docs.google.com/a/example.com/forms/d/FEEDBACK_FORM_ID_PLACEHOLDER/viewform?" +
                "entry.1068777653&entry.1643206267&entry.983825130="+deviceModel+
                "&entry.342734724=" + formattedVersion +
                "&entry.1150846074="+userEmail+
                "&entry.904675322="+userId;
        return Uri.parse(deepLink);
    }

    /**
     * Returns the text after the last "#", or null for empty input or input without "#". For
     * "screen#type=run&subtype=x" it returns "type=run&subtype=x". Since String.split drops
     * trailing empty pieces, "abc#" yields one piece and returns null.
     */
    @Nullable
    public static String getTypeSubTypeString (String intentDataString){
        String typeSubtypeString = null;
        if (!TextUtils.isEmpty(intentDataString)) {
            String[] subDivided = intentDataString.split("#");
            if (subDivided.length >= 2) {
                typeSubtypeString = subDivided[subDivided.length -1];
            }
        }
        return typeSubtypeString;
    }

    /**
     * Splits part on "&" and returns the first piece starting with prefix, with the prefix text
     * removed. For prefix "type=" and part "type=run&subtype=x" the result is "run". Returns null
     * for empty part or when no piece matches.
     */
    @Nullable
    public static String getPrefixFromPart (String prefix, String part) {
        String result = null;
        if (!TextUtils.isEmpty(part)) {
            String[] possibleTypeAndSubType = part.split("&");

            for (String possibleParam : possibleTypeAndSubType) {
                if (possibleParam.startsWith(prefix)) {
                    // String.replace removes every occurrence of prefix in the piece, not only the
                    // leading one.
                    return possibleParam.replace(prefix, "");
                }
            }
        }
        return result;
    }

    public static Uri getAddFoodUri(String types){
        return Uri.parse(String.format(URI_ADD_FOOD, types));
    }

// endregion Uri creations
}
