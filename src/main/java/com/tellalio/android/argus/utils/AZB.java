/*
 * Keeps a JSON settings document from the server, persists it in SharedPreferences under
 * "app_settings_json" and answers lookups into its nested maps. A download starts at
 * syncAppSettingsIfNeeded or downloadAppSettings, goes through an asynchronous API request, then
 * storeSettingsAsync stores the JSON, replaces cachedSettings, posts a settings-downloaded event
 * and runs the caller's callback. The settings getters read through getAPPSettings, which returns
 * the cached map or parses the stored JSON on first use. Many top-level entries have the shape
 * {variant, value}; getters copy these into a fresh result map, some pick a locale-specific
 * sub-map, and some log the variant as an analytics event. The static fields cachedSettings,
 * settingsLoaded and settingsDownloading are shared by every call.
 */
package com.tellalio.android.argus.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.tellalio.android.TellalioEventBus;
import com.tellalio.android.SchedulersHelper;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.AppSettingsRequest;
import com.tellalio.android.argus.authentication.SessionController;
import com.facebook.appevents.AppEventsLogger;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AZB {
    /**
     * Top-level settings key read by getPremiumUnlock, whose entry carries only a "value" map.
     */
    private static String KEY_PREMIUM_UNLOCK = "premium-unlock";
    /**
     * Top-level key read by getOnBoardingFlow; it also forms the suffix of that method's analytics
     * event name.
     */
    private static String KEY_ONBOARDING_FLOW = "onboarding-flow";

    /**
     * Jackson-bound shape of one ad unit. Each field takes the JSON property named in its
     * annotation, so renaming a Java field does not change which JSON property fills it.
     */
    public class ADUnits {
        @JsonProperty("id")
        public String id;

        @JsonProperty("title")
        public String title;

        @JsonProperty("body")
        public String body;

        @JsonProperty("adImage")
        public String adImage;

        @JsonProperty("callToAction")
        public String callToAction;

        @JsonProperty("callToActionUrl")
        public String callToActionUrl;

        @JsonProperty("callToActionColor")
        public String callToActionColor;

        /**
         * A primitive int, so it stays 0 when the JSON has no such property.
         */
        @JsonProperty("callToActionButtonWidth")
        public int callToActionButtonWidth;

        @JsonProperty("type")
        public String type;

    }
    /**
     * The whole parsed settings document, or null until getAPPSettings parses the stored JSON or
     * storeSettingsAsync replaces it after a download. Once set, getAPPSettings returns this same
     * map instance without reading preferences again, so changes made to its nested maps or lists
     * stay visible to later calls.
     */
    private static Map cachedSettings;
    private static final String LOG_TAG = AZB.class.getSimpleName();
    /**
     * Keys of the caller-supplied localization maps that getConfigurationHeader and
     * getConfigurationDetails read.
     */
    private static final String kEY_DETAILS = "details";
    private static final String KEY_HEADER = "header";
    public static final String KEY_CONFIGURATION = "configuration";
    /**
     * Top-level entry whose "value" map holds the premium url, product params, product id and the
     * 4th-tab ad settings, so all the premium getters start here.
     */
    private static final String KEY_PREMIUM_URL = "premium-url";
    public static final String KEY_LAST_CHANCE = "onboarding-last-chance";
    public static final String KEY_COUNTDOWN_LAST_CHANCE = "countdown-last-chance";
    private static final String KEY_PRODUCT_ID = "productID";
    private static final String KEY_ADS = "ads";
    private static final String KEY_4THTAB = "4thTab";
    private static final String KEY_SECONDTAB = "secondTab";
    private static final String KEY_ADUNITS = "adUnits";
    private static final String KEY_ADSCROLLDURATION = "adUnitsScrollDuration";
    private static final String KEY_WITH_ARGUS_INSTALLED = "btnWithArgusInstalled";
    /**
     * Payload key inside each top-level entry; the sibling "variant" key holds an experiment label
     * that several getters copy or log.
     */
    private static final String KEY_VALUE = "value";
    private static final String KEY_URL = "url";
    /**
     * Prefix of the analytics event names, joined with " - " and the entry key, e.g. "Aazbvariant
     * - premium-url".
     */
    public static final String AAZB_VARIANT = "Aazbvariant";
    public static final String KEY_DISPLAY = "display";
    private static final String KEY_PARAMS = "params";
    public static final String KEY_BUTTON_MSG = "btnMsg";
    public static final String KEY_LASTCHANCE_PREMIUM_OVERRIDE = "Premium-Last-Chance-Override";
    public static final String KEY_ALERT_MSG = "alertMsg";
    private static final String KEY_KEYS = "keys";
    public static final String KEY_LASTCHANCE_COUNTER = "last-chance-countdownscreen";
    public static final String KEY_ONBOARDING_SKIP = "onboarding-age-gender-skip";
    public static final String KEY_VARIANT= "variant";
    private static final String KEY_DATA= "data";
    public static final String SETTINGS_DOWNLOADED_EVENT = "settingsDownloadedEvent";

    //=========================Header & details Starts=========================
    public static HashMap<String, Object> getConfigurationHeader(HashMap<String, Object> localizationdData) {
        // Returns null only when the key is absent. A present value that is not a HashMap makes
        // the cast throw ClassCastException.
        return (localizationdData.containsKey(com.tellalio.android.argus.utils.AZB.KEY_HEADER))
                ? (HashMap<String, Object>) localizationdData.get(com.tellalio.android.argus.utils.AZB.KEY_HEADER)
                : null;
    }

    public static List<HashMap<String, Object>> getConfigurationDetails(HashMap<String, Object> localizationData) {
        // Same contract as the header lookup: null when "details" is missing, and the list's
        // element type is not checked at runtime because of generic erasure.
        return (localizationData.containsKey(kEY_DETAILS))
                ? (List<HashMap<String, Object>>) localizationData.get(kEY_DETAILS)
                : null;
    }
    //=======================Header & details Ends============================

    //============================Premium-Url Starts==============================

    // Logs the variant when there is no session and returns the 4th tab button settings
    public static HashMap<String, Object> Get4thTab() {
        // Path walked: premium-url, then value, then the locale sub-map if one matches, then
        // 4thTab, then the installed-button entry. Any missing level returns null.
        Map settings = getAPPSettings();
        HashMap<String, Object> value = null;
        if (settings != null && settings.containsKey(KEY_PREMIUM_URL)) {
            HashMap<String, Object> urlData = (HashMap<String, Object>) settings.get(KEY_PREMIUM_URL);
            if (urlData.containsKey(KEY_VARIANT)) {
                Session currentSession = SessionController.getDefaultSession();
                // The variant is logged only when SessionController reports no default session.
                // With a session the lookup still runs but nothing is logged.
                if (currentSession == null) {
                    Bundle parameters = new Bundle();
                    AppEventsLogger logger = AppEventsLogger.newLogger(ApplicationContextProvider.getApplicationContext());
                    // Expects a non-null variant, since toString is called on it. The literal
                    // "variant" is the same string as KEY_VARIANT.
                    parameters.putString("variant", urlData.get("variant").toString());
                    logger.logEvent(AAZB_VARIANT + " - " + KEY_PREMIUM_URL, parameters);
                }
            }
            if (urlData.containsKey(KEY_VALUE)) {
                value = (HashMap<String, Object>) urlData.get(KEY_VALUE);
                // When the device locale matches a key in value, the locale map replaces value
                // entirely, so 4thTab must then sit inside that locale map. Example: for locale
                // en_US and a value with an "en" key, the lookup continues in value["en"].
                if (getLocalizedObjectForObject(value) != null) {
                    value = getLocalizedObjectForObject(value);
                }

                if (value.containsKey(KEY_4THTAB)) {

                    HashMap<String, Object> AdSettings = (HashMap<String, Object>) value.get(KEY_4THTAB);
                    if (AdSettings.containsKey(KEY_WITH_ARGUS_INSTALLED)) {
                        return (HashMap<String, Object>) AdSettings.get(KEY_WITH_ARGUS_INSTALLED);
                    }
                }
            }
        }
        return null;
    }


    /**
     * Path: premium-url, then value, then params. The result is cast to a String-valued map, but
     * erasure means non-String values only fail when a caller reads them as String.
     */
    public static HashMap<String, String> GetProductIds() {
        Map settings = getAPPSettings();

        if (settings != null && settings.containsKey(KEY_PREMIUM_URL)) {
            if (settings.containsKey(KEY_PREMIUM_URL)) {
                HashMap<String, Object> urlData = (HashMap<String, Object>) settings.get(KEY_PREMIUM_URL);
                if (urlData.containsKey(KEY_VALUE)) {
                    HashMap<String, Object> value = (HashMap<String, Object>) urlData.get(KEY_VALUE);
                    if (value.containsKey(KEY_PARAMS)) {
                        return (HashMap<String, String>) value.get(KEY_PARAMS);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the base ad units from premium-url, then value, then 4thTab, then ads, then adUnits.
     * Each localized unit whose id matches a base unit replaces it. The list comes straight from
     * cachedSettings and set modifies it in place, so the replacements remain in the cache for
     * every later call.
     */
    public static ArrayList<HashMap<String, Object>> GetADUnits() {
        Map settings = getAPPSettings();
        if (settings == null)
            return null;
        if (settings.containsKey(KEY_PREMIUM_URL)) {
            HashMap<String, Object> urlData = (HashMap<String, Object>) settings.get(KEY_PREMIUM_URL);
            if (urlData.containsKey(KEY_VALUE)) {
                HashMap<String, Object> value = (HashMap<String, Object>) urlData.get(KEY_VALUE);
                if (value.containsKey(KEY_4THTAB)) {
                    HashMap<String, Object> localADSettings = (HashMap<String, Object>) value.get(KEY_4THTAB);
                    if (localADSettings.containsKey(KEY_ADS)) {

                        HashMap<String, Object> AdSettings = (HashMap<String, Object>) localADSettings.get(KEY_ADS);
                        if (AdSettings.containsKey(KEY_ADUNITS)) {
                            ArrayList<HashMap<String, Object>> adUnits = null;
                            try{
                            adUnits = (ArrayList<HashMap<String, Object>>) AdSettings.get(KEY_ADUNITS);
                            // The locale is looked up on value, not on 4thTab. GetLocalizedADUnits
                            // then walks the same 4thTab, ads, adUnits path inside the locale map.
                            if (getLocalizedObjectForObject(value) != null) {
                                ArrayList<HashMap<String, Object>> laduints = GetLocalizedADUnits(getLocalizedObjectForObject(value));
                                if (laduints != null) {
                                    for (HashMap<String, Object> ladunit : laduints) {
                                        // A localized unit without an id searches for "-1". Base
                                        // units without an id compare as "-2", so two units that
                                        // both lack an id never match each other.
                                        String sndaId = "-1";
                                        if (ladunit.containsKey("id")) {
                                            sndaId = (String) ladunit.get("id");
                                        }
                                        // Example: base ids [a, b, c] and a localized unit with id
                                        // "B" give index 1 through the case-insensitive compare,
                                        // so position 1 becomes the localized map.
                                        int index = getIndexOfAdUnit(sndaId, adUnits);
                                        if (index > -1) {
                                            adUnits.set(index, ladunit);
                                        }
                                    }
                                }
                            }
                            }catch(Exception e){
                                Log.wtf(LOG_TAG,"Error getting GetADUnits",e);
                            }
                            return adUnits;

                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Linear scan that compares ids without regard to case and returns -1 when nothing matches.
     * The returned position comes from indexOf, which locates the unit by map equality.
     */
    private static int getIndexOfAdUnit(String _adunitId, ArrayList<HashMap<String, Object>> adunits) {
        for (HashMap<String, Object> ladunit : adunits) {
            String current_id = "-2";
            if (ladunit.containsKey("id")) {
                current_id = (String) ladunit.get("id");
            }
            if (current_id.equalsIgnoreCase(_adunitId)) return adunits.indexOf(ladunit);
        }
        return -1;
    }

    /**
     * Expects a map that is already localized and reads 4thTab, then ads, then adUnits from it.
     * Returns null when any level is missing or the cast fails; a cast failure is also logged.
     */
    public static ArrayList<HashMap<String, Object>> GetLocalizedADUnits(HashMap<String, Object> value) {

        if (value.containsKey(KEY_4THTAB)) {
            HashMap<String, Object> localADSettings = (HashMap<String, Object>) value.get(KEY_4THTAB);
            if (localADSettings.containsKey(KEY_ADS)) {

                HashMap<String, Object> AdSettings = (HashMap<String, Object>) localADSettings.get(KEY_ADS);
                if (AdSettings.containsKey(KEY_ADUNITS)) {
                    try{
                            return (ArrayList<HashMap<String, Object>>) AdSettings.get(KEY_ADUNITS);
                    }catch(Exception e){
                        Log.wtf(LOG_TAG,"Error getting GetADUnits",e);
                    }

                }
            }

        }
        return null;
    }
    /**
     * getAPPSettings is called up to three times here, but after the first call each returns the
     * same cached map.
     */
    public static String GetPremiumUrl() {
        String localurl = null;
        if (getAPPSettings() != null && getAPPSettings().containsKey(KEY_PREMIUM_URL)) {
            HashMap<String, Object> urlData = (HashMap<String, Object>) getAPPSettings().get(KEY_PREMIUM_URL);
            if (urlData.containsKey(KEY_VALUE)) {
                HashMap<String, Object> value = (HashMap<String, Object>) urlData.get(KEY_VALUE);
                if (value.containsKey(KEY_URL)) {
                    localurl = (String) value.get(KEY_URL);
                }
            }
        }
        // A trailing "&" lets callers append query parameters directly, e.g. "?a=1" becomes
        // "?a=1&". A url already ending in "&" is left as it is, and a missing url stays null.
        if (localurl != null && !localurl.endsWith("&")) {
            localurl += "&";
        }
        return localurl;
    }

    /**
     * Path: premium-url, then value, then 4thTab, then ads, then adUnitsScrollDuration. The value
     * may be a JSON number or a string because it goes through toString first: 15 and "15" both
     * give 15. A value of 15.5 or 15.0 fails parseLong, so the error is logged and 10 is returned.
     */
    public static long GetADScrollDurationInSeconds() {
        if (getAPPSettings() != null && getAPPSettings().containsKey(KEY_PREMIUM_URL)) {
            HashMap<String, Object> urlData = (HashMap<String, Object>) getAPPSettings().get(KEY_PREMIUM_URL);
            if (urlData.containsKey(KEY_VALUE)) {
                HashMap<String, Object> value = (HashMap<String, Object>) urlData.get(KEY_VALUE);
                if (value.containsKey(KEY_4THTAB)) {
                    HashMap<String, Object> localADSettings = (HashMap<String, Object>) value.get(KEY_4THTAB);
                    if (localADSettings.containsKey(KEY_ADS)) {
                        HashMap<String, Object> AdSettings = (HashMap<String, Object>) localADSettings.get(KEY_ADS);
                        if (AdSettings.containsKey(KEY_ADSCROLLDURATION)) {
                            try {
                                String duration = AdSettings.get(KEY_ADSCROLLDURATION).toString();
                                return Long.parseLong(duration);
                            } catch (Exception e) {
                                Log.wtf(LOG_TAG,"Error getting GetADUnits",e);
                            }
                        }
                    }
                }
            }
        }
        // Default
        return 10;
    }

    /**
     * Reads the device locale from the application Configuration and uses its toString form, e.g.
     * "pt_BR". That full key is tried first, then the language part before the first underscore,
     * "pt". A bare "pt" locale has no underscore, so only the exact key is tried. Returns null
     * when neither matches, and callers take null to mean "use the unlocalized map".
     */
    public static HashMap<String, Object> getLocalizedObjectForObject(HashMap<String, Object> object) {
        Locale locale = ApplicationContextProvider.getApplicationContext().getResources().getConfiguration().locale;
        String locKey = locale.toString();
        if (object.containsKey(locKey)) {
            return (HashMap<String, Object>) object.get(locKey);
        } else if (locKey.indexOf("_") > 0) {
            String[] comps = locKey.split("_");
            if (object.containsKey(comps[0])) {
                return (HashMap<String, Object>) object.get(comps[0]);
            }
        }
        return null;
    }

    /**
     * Path: premium-url, then value, then 4thTab, then productID. Unlike Get4thTab there is no
     * locale lookup here, so a productID inside a locale map is not seen.
     */
    public static String getProductId() {
        Map settings = getAPPSettings();

        if (settings != null && settings.containsKey(com.tellalio.android.argus.utils.AZB.KEY_PREMIUM_URL)) {
            if (settings.containsKey(com.tellalio.android.argus.utils.AZB.KEY_PREMIUM_URL)) {
                HashMap<String, Object> urlData = (HashMap<String, Object>) settings.get(com.tellalio.android.argus.utils.AZB.KEY_PREMIUM_URL);
                if (urlData.containsKey(KEY_VALUE)) {
                    HashMap<String, Object> value = (HashMap<String, Object>) urlData.get(com.tellalio.android.argus.utils.AZB.KEY_VALUE);
                    if (value.containsKey(KEY_4THTAB)) {
                        HashMap<String, Object> AdSettings = (HashMap<String, Object>) value.get(KEY_4THTAB);
                        if (AdSettings.containsKey(KEY_PRODUCT_ID)) {
                            return (String) AdSettings.get(KEY_PRODUCT_ID);
                        }
                    }
                }
            }
        }
        return null;
    }
//==============================Premium-Url Ends======================================


     //==============================Last chance Starts====================================

    public static HashMap<String, Object> getLastChanceData() {
        // Reads the starterkit entry and looks for onboarding-last-chance in it. The result holds
        // the variant when present, but null is returned unless the last-chance entry itself is
        // found.
        Map settings = getAPPSettings();
        if (settings == null) return null;
        HashMap<String, Object> result = new HashMap<String, Object>();
        if (settings.containsKey(com.tellalio.android.argus.utils.AZB.KEY_STARTERKIT)) {
            HashMap<String, Object> startTabData = (HashMap<String, Object>)settings.get(com.tellalio.android.argus.utils.AZB.KEY_STARTERKIT);
            if (startTabData.containsKey(com.tellalio.android.argus.utils.AZB.KEY_VARIANT )) {
                result.put(com.tellalio.android.argus.utils.AZB.KEY_VARIANT, startTabData.get(com.tellalio.android.argus.utils.AZB.KEY_VARIANT));
            }
            if (startTabData.containsKey(com.tellalio.android.argus.utils.AZB.KEY_VALUE)) {
                HashMap<String, Object> localizedSettings = (HashMap<String, Object>)startTabData.get(com.tellalio.android.argus.utils.AZB.KEY_VALUE);
                // When a locale map matches, only that map is searched. If it lacks the key, the
                // method falls through to null without checking the unlocalized map.
                if(getLocalizedObjectForObject(localizedSettings) != null){
                    localizedSettings = getLocalizedObjectForObject(localizedSettings);
                    if (localizedSettings != null && localizedSettings.containsKey(com.tellalio.android.argus.utils.AZB.KEY_LAST_CHANCE )) {
                        result.put(com.tellalio.android.argus.utils.AZB.KEY_LAST_CHANCE, localizedSettings.get(com.tellalio.android.argus.utils.AZB.KEY_LAST_CHANCE));
                        return  result;
                    }
                }else if (localizedSettings.containsKey(com.tellalio.android.argus.utils.AZB.KEY_LAST_CHANCE )) {
                    result.put(com.tellalio.android.argus.utils.AZB.KEY_LAST_CHANCE,  localizedSettings.get(com.tellalio.android.argus.utils.AZB.KEY_LAST_CHANCE));
                    return  result;
                }
            }
        }
        return null;
    }

    /// //==============================Last chance Ends=================================

    public static HashMap<String, Object> getPremiumLastChanceOverride () {
        // Path: Premium-Last-Chance-Override, then value, then display, with no locale lookup. The
        // display value is returned in the result under the override key, next to an optional
        // variant.
        Map settings = getAPPSettings();
        if (settings == null) return null;
        HashMap<String, Object> result = new HashMap<String, Object>();
        if (settings.containsKey(com.tellalio.android.argus.utils.AZB.KEY_LASTCHANCE_PREMIUM_OVERRIDE)) {
            HashMap<String, Object> startTabData = (HashMap<String, Object>)settings.get(com.tellalio.android.argus.utils.AZB.KEY_LASTCHANCE_PREMIUM_OVERRIDE);
            if (startTabData.containsKey(com.tellalio.android.argus.utils.AZB.KEY_VARIANT )) {
                result.put(com.tellalio.android.argus.utils.AZB.KEY_VARIANT, startTabData.get(com.tellalio.android.argus.utils.AZB.KEY_VARIANT));
            }
            if (startTabData.containsKey(com.tellalio.android.argus.utils.AZB.KEY_VALUE)) {
                HashMap<String, Object> localizedSettings = (HashMap<String, Object>)startTabData.get(com.tellalio.android.argus.utils.AZB.KEY_VALUE);
                if (localizedSettings.containsKey(com.tellalio.android.argus.utils.AZB.KEY_DISPLAY)) {
                    result.put(com.tellalio.android.argus.utils.AZB.KEY_LASTCHANCE_PREMIUM_OVERRIDE, localizedSettings
                            .get(com.tellalio.android.argus.utils.AZB.KEY_DISPLAY));
                    return  result;
                }
            }
        }
        return null;
    }

    /**
     * Path: onboarding-age-gender-skip, then value, then keys. The keys are returned under the
     * onboarding-age-gender-skip key, and the variant is copied when present.
     */
    public static HashMap<String, Object> getOnBoardingSkip () {
        Map settings = getAPPSettings();
        if (settings == null) return null;
        HashMap<String, Object> result = new HashMap<String, Object>();
        if (settings.containsKey(com.tellalio.android.argus.utils.AZB.KEY_ONBOARDING_SKIP)) {
            HashMap<String, Object> startTabData = (HashMap<String, Object>)settings.get(com.tellalio.android.argus.utils.AZB.KEY_ONBOARDING_SKIP);
            if (startTabData.containsKey(com.tellalio.android.argus.utils.AZB.KEY_VARIANT )) {
                result.put(com.tellalio.android.argus.utils.AZB.KEY_VARIANT, startTabData.get(com.tellalio.android.argus.utils.AZB.KEY_VARIANT));
            }
            if (startTabData.containsKey(com.tellalio.android.argus.utils.AZB.KEY_VALUE)) {
                HashMap<String, Object> localizedSettings = (HashMap<String, Object>)startTabData.get(com.tellalio.android.argus.utils.AZB.KEY_VALUE);
                if (localizedSettings.containsKey(com.tellalio.android.argus.utils.AZB.KEY_KEYS)) {
                    result.put(com.tellalio.android.argus.utils.AZB.KEY_ONBOARDING_SKIP, localizedSettings
                            .get(com.tellalio.android.argus.utils.AZB.KEY_KEYS));
                    return  result;
                }
            }
        }
        return null;
    }

    /**
     * Logs the variant on every call whenever the entry has one, whatever the session state. It
     * then returns the entry's value as a list of strings.
     */
    public static ArrayList<String> getOnBoardingFlow () {
        Map settings = getAPPSettings();
        if (settings == null) return null;
        ArrayList<String> result = null;
        if (settings.containsKey(KEY_ONBOARDING_FLOW)) {
            HashMap<String, Object> startTabData = (HashMap<String, Object>)settings.get(KEY_ONBOARDING_FLOW);
            if (startTabData.containsKey(com.tellalio.android.argus.utils.AZB.KEY_VARIANT )) {
                Bundle parameters = new Bundle();
                AppEventsLogger logger = AppEventsLogger.newLogger(ApplicationContextProvider.getApplicationContext());
                parameters.putString("variant", startTabData.get(com.tellalio.android.argus.utils.AZB.KEY_VARIANT).toString());
                logger.logEvent(AAZB_VARIANT + " - " + KEY_ONBOARDING_FLOW, parameters);
            }
            if (startTabData.containsKey(com.tellalio.android.argus.utils.AZB.KEY_VALUE)) {
                // Unchecked cast: a JSON array comes back as an ArrayList, but its element types
                // are not verified here.
                result = (ArrayList<String>) startTabData.get(com.tellalio.android.argus.utils.AZB.KEY_VALUE);
                return  result;

            }
        }
        return null;
    }

    public static final String KEY_CALORIE_ON_BOARDING = "calorieapp_onboarding_flow";
    public static final String KEY_STARTERKIT = "starterkit";

    /**
     * Same lookup as getLastChanceData on the same starterkit entry, but it takes configuration
     * from the locale map, or from the unlocalized map when no locale matches. The result holds it
     * under starterkit.
     */
    public static HashMap<String, Object> getStarterKitConfiguration() {

        Map settings = getAPPSettings();
        if (settings == null) return null;
        HashMap<String, Object> result = new HashMap<String, Object>();
        if (settings.containsKey(KEY_STARTERKIT)) {
            HashMap<String, Object> startTabData = (HashMap<String, Object>)settings.get(KEY_STARTERKIT);
            if (startTabData.containsKey(KEY_VARIANT )) {
                result.put(KEY_VARIANT, startTabData.get(KEY_VARIANT));
            }
            if (startTabData.containsKey(com.tellalio.android.argus.utils.AZB.KEY_VALUE)) {
                HashMap<String, Object> localizedSettings = (HashMap<String, Object>)startTabData.get(KEY_VALUE);
                if(getLocalizedObjectForObject(localizedSettings) != null){
                    localizedSettings = getLocalizedObjectForObject(localizedSettings);
                    if (localizedSettings != null && localizedSettings.containsKey(com.tellalio.android.argus.utils.AZB.KEY_CONFIGURATION)) {
                        result.put(KEY_STARTERKIT, localizedSettings.get(KEY_CONFIGURATION));
                        return  result;
                    }
                }else if (localizedSettings.containsKey(com.tellalio.android.argus.utils.AZB.KEY_CONFIGURATION)) {
                    result.put(KEY_STARTERKIT,  localizedSettings.get(KEY_CONFIGURATION));
                    return  result;
                }
            }
        }
        return null;
    }

    /**
     * Path: secondTab, then value, then data. Returns that list, or null when any level is
     * missing.
     */
    public static ArrayList<HashMap<String, Object>> getSecondTabData() {
        Map settings = getAPPSettings();
        if (settings == null)
            return null;
        if (settings.containsKey(com.tellalio.android.argus.utils.AZB.KEY_SECONDTAB)) {
            HashMap<String, Object> startTabData = (HashMap<String, Object>)settings.get(com.tellalio.android.argus.utils.AZB.KEY_SECONDTAB);
            if (startTabData.containsKey(com.tellalio.android.argus.utils.AZB.KEY_VALUE)) {
                HashMap<String, Object> value = (HashMap<String, Object>)startTabData.get(com.tellalio.android.argus.utils.AZB.KEY_VALUE);
                if (value.containsKey(com.tellalio.android.argus.utils.AZB.KEY_DATA)) {
                    return (ArrayList<HashMap<String, Object>>)value.get(com.tellalio.android.argus.utils.AZB.KEY_DATA);
                }
            }
        }
        return null;
    }

    /**
     * Returns the value list of calorieapp_onboarding_flow. It is null when the entry or its value
     * is missing.
     */
    public static ArrayList<String> getOnBoardingViews(){
        Map settings = getAPPSettings();
        if (settings == null)	return null;
        ArrayList<String> onBoardingViews = null;
        if (settings.containsKey(KEY_CALORIE_ON_BOARDING)) {
            HashMap<String,Object> localOnBoardingData = (HashMap<String,Object>)settings.get(KEY_CALORIE_ON_BOARDING);
            if (localOnBoardingData.containsKey(KEY_VALUE)) {
                onBoardingViews = (ArrayList<String>) localOnBoardingData.get(KEY_VALUE);
            }
        }
        return onBoardingViews;
    }

    /**
     * No-op callback, so the no-argument overload can pass a real Runnable instead of null.
     */
    private static final Runnable NO_ACTION = () ->  {};

    public static void syncAppSettingsIfNeeded(){
        syncAppSettingsIfNeeded(NO_ACTION);
    }

    /**
     * Sync application settings if they have not been synced
     * for a while
     */
    public static void syncAppSettingsIfNeeded(Runnable onFinish)  {
        Context context = ApplicationContextProvider.getApplicationContext();
        SyncHelper helper = SyncHelper.newInstance(context);
        if (helper.shouldSyncAppSettings() && !settingsDownloading) {
            downloadAppSettings(onFinish);
        } else if (onFinish != null) {
            onFinish.run(); // No app settings download
        }
    }

    /**
     * Set to true when a request starts and cleared on failure or after storeSettingsAsync has
     * stored the result. It is volatile so that a clear from another thread is seen by later
     * checks.
     */
    private static volatile boolean settingsDownloading = false;

    /**
     * Does not check settingsDownloading itself, so each direct call sends a new request.
     */
    public static void downloadAppSettings(final Runnable onFinish){
        Context context = ApplicationContextProvider.getApplicationContext();
        final SyncHelper helper = SyncHelper.newInstance(context);
        settingsDownloading = true;

        API.getInstance().asyncCallRequest(new AppSettingsRequest(),
            new API.OnAPIAsyncResponse<JsonNode>() {
                @Override
                public void onAPIRequestSuccess(
                        APIRequest<JsonNode> apiRequest,
                        JsonNode response) {
                    // Storage is handed to storeSettingsAsync, which does the JSON serialization
                    // and preferences write on the scheduler chosen by SchedulersHelper.ioSingle.
                    storeSettingsAsync(response, helper, onFinish);
                }

                @Override
                public void onAPIRequestFailure(
                        APIRequest<JsonNode> APIRequest,
                        APIException exception) {
                    // On failure the flag is cleared and onFinish still runs, so waiting callers
                    // continue with whatever settings were stored before.
                    Log.wtf(LOG_TAG, "Error loading settings", exception);
                    settingsDownloading = false;
                    if (onFinish != null) {
                        onFinish.run();
                    }
                }
            }
        );

    }


    /**
     * Order matters. The JSON string is written first, so getAPPSettings can rebuild from it. The
     * flags are then set, and the cache is replaced last. The event and onFinish follow only on
     * success; if any step throws, the error is only logged and onFinish does not run.
     */
    private static void storeSettingsAsync(final JsonNode response, final SyncHelper helper, final Runnable onFinish) {
        Single.fromCallable(() -> {
            SharedPreferences prefs = getPrefs();
            SharedPreferences.Editor mEditor = prefs.edit();
            ObjectMapper mapper = ObjectMapperProvider.getSharedJsonInstance();
            String store = mapper.writeValueAsString(response);
            mEditor.putString("app_settings_json", store);
            // apply updates the in-memory preferences at once and writes to disk later, so reads
            // right after this already see the new string.
            mEditor.apply();
            settingsLoaded = true;
            // Runs while cachedSettings still holds the previous document. If no cache exists yet,
            // getAPPSettings parses the string just stored and fills the cache, which the next
            // steps then replace.
            GetADUnits();
            // Records the sync in SyncHelper, which shouldSyncAppSettings consults before the next
            // download.
            helper.setAppSettingsSynced();
            settingsDownloading = false;

            // The map is re-parsed from the stored string, so it has the same structure
            // getAPPSettings would build from preferences.
            JsonNode tree = mapper.readTree(store);
            // Converting to Map turns JSON objects into LinkedHashMap, which extends HashMap, and
            // arrays into ArrayList. Jackson does this by default, and it is why the HashMap and
            // ArrayList casts in the getters succeed.
            cachedSettings = mapper.convertValue(tree, Map.class);
            return true;
        }).compose(SchedulersHelper.ioSingle()).subscribe(t -> {
            // Other components learn about the new settings through this event before the caller's
            // own onFinish runs.
            TellalioEventBus.settingsDownloaded(ApplicationContextProvider.getApplicationContext());

            if (onFinish != null) {
                onFinish.run();
            }
        }, throwable -> Log.wtf(LOG_TAG, "Error loading settings", throwable));
    }

    private static SharedPreferences getPrefs() {
        // Both the stored JSON and the loaded flag depend on this one private preferences file,
        // "app_settings".
        return ApplicationContextProvider.getApplicationContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    /**
     * Tri-state flag: null means not yet checked. It becomes true after a download is stored, or
     * whatever isSettingsDownloaded finds in preferences on its first call.
     */
    private static Boolean settingsLoaded = null;

    /**
     * Checks preferences only the first time. After that it returns the remembered flag, which
     * storeSettingsAsync sets to true.
     */
    public static boolean isSettingsDownloaded() {
        if (settingsLoaded == null) {
            String data = getPrefs().getString("app_settings_json", null);
            settingsLoaded = !TextUtils.isEmpty(data);
        }
        return settingsLoaded;
    }

    /**
     * Returns the cached map when there is one. Otherwise it parses the stored JSON and caches the
     * result. Returns null when nothing is stored or parsing fails, and parse errors are logged,
     * so every getter treats a missing document and a broken document alike.
     */
    private static Map getAPPSettings() {
        try {
            if (cachedSettings != null) return cachedSettings;
            String content = getPrefs().getString("app_settings_json", null);
            if (content != null) {
                ObjectMapper mapper = ObjectMapperProvider.getSharedJsonInstance();
                JsonNode tree = mapper.readTree(content);
                if (tree != null) {
                    cachedSettings = mapper.convertValue(tree, Map.class);
                    return cachedSettings;
                }
            }
        } catch (Exception e) {
            Log.wtf(LOG_TAG, "Error loading settings", e);
        }
        return null;
    }

    private static String KEY_CALORIE_PREMIUM = "calorieapp_premium";
    private static String KEY_PREMIUM_BANNERS = "premium-banners";
    private static String KEY_CAMERA = "camera";
    private static String KEY_CALORIE = "calorie";
    public static String KEY_TWO_STEP_RATER = "two_step_rater";
    public static String KEY_HEALTHLINE_ARTICLES = "healthline_articles";

    /**
     * Path: premium-banners, then value. The value map is returned under premium-banners, together
     * with the variant when present. A non-object value makes the cast throw.
     */
    public static HashMap<String, Object> getCameraPremiumBanner() {
        Map settings = getAPPSettings();
        if (settings == null) return null;
        HashMap<String, Object> result = new HashMap<String, Object>();
        if (settings.containsKey(KEY_PREMIUM_BANNERS)) {
            HashMap<String, Object> detailShareBanner = (HashMap<String, Object>)settings.get(KEY_PREMIUM_BANNERS);
            if (detailShareBanner.containsKey(KEY_VARIANT )) {
                result.put(KEY_VARIANT, detailShareBanner.get(KEY_VARIANT));
            }
            if (detailShareBanner.containsKey(KEY_VALUE)) {
                HashMap<String, Object> premiumDetails = (HashMap<String, Object>)detailShareBanner.get(KEY_VALUE);
                result.put(KEY_PREMIUM_BANNERS, premiumDetails);
                return  result;
            }
        }
        return null;
    }

    /**
     * The caller chooses the top-level key, and the value is returned under that same key.
     * Example: for premiumFor "camera" and an entry {variant: "B", value: {...}}, the result is
     * {variant: "B", camera: {...}}. Returns null when the entry or its value is missing.
     */
    public static HashMap<String, Object>getCaloriePremiumDetails(String premiumFor){
        Map settings = getAPPSettings();
        if (settings == null) return null;
        HashMap<String, Object> result = new HashMap<String, Object>();
        if (settings.containsKey(premiumFor)) {
            HashMap<String,Object> camera = (HashMap<String,Object>)settings.get(premiumFor);
            if (camera.containsKey(KEY_VARIANT)) {
                result.put(KEY_VARIANT, camera.get(KEY_VARIANT));
            }
            if (camera.containsKey(KEY_VALUE)) {
                result.put(premiumFor, camera.get(KEY_VALUE));
                return result;
            }
        }
        return null;
    }
    private static String KEY_CALORIE_DETAIL_BANNER = "calories-detail-share-banner";
    /**
     * Same {variant, value} wrapper, but the value is kept as a plain Object, so any JSON type
     * passes through without a cast.
     */
    public static HashMap<String, Object> getCalorieDetailShareBanner() {
        Map settings = getAPPSettings();
        if (settings == null) return null;
        HashMap<String, Object> result = new HashMap<String, Object>();
        if (settings.containsKey(KEY_CALORIE_DETAIL_BANNER)) {
            HashMap<String, Object> detailShareBanner = (HashMap<String, Object>)settings.get(KEY_CALORIE_DETAIL_BANNER);
            if (detailShareBanner.containsKey(KEY_VARIANT )) {
                result.put(KEY_VARIANT, detailShareBanner.get(KEY_VARIANT));
            }
            if (detailShareBanner.containsKey(KEY_VALUE)) {
                Object premiumDetails = detailShareBanner.get(KEY_VALUE);
                result.put(KEY_CALORIE_DETAIL_BANNER, premiumDetails);
                return  result;
            }
        }
        return null;
    }

    /**
     * Same wrapper as the share banner, read from two_step_rater. Its value is stored under that
     * key.
     */
    public static HashMap<String, Object> getTwoStepRater() {
        Map settings = getAPPSettings();
        if (settings == null) return null;
        HashMap<String, Object> result = new HashMap<String, Object>();
        if (settings.containsKey(KEY_TWO_STEP_RATER)) {
            HashMap<String, Object> detailShareBanner = (HashMap<String, Object>)settings.get(KEY_TWO_STEP_RATER);
            if (detailShareBanner.containsKey(KEY_VARIANT )) {
                result.put(KEY_VARIANT, detailShareBanner.get(KEY_VARIANT));
            }
            if (detailShareBanner.containsKey(KEY_VALUE)) {
                Object premiumDetails = detailShareBanner.get(KEY_VALUE);
                result.put(KEY_TWO_STEP_RATER, premiumDetails);
                return  result;
            }
        }
        return null;
    }

    /**
     * Same wrapper, read from the articles key. Like Get4thTab, it logs the variant only when
     * SessionController reports no default session, and the variant must be non-null because
     * toString is called on it.
     */
    public static HashMap<String, Object> getHealthlineArticles() {
        Map settings = getAPPSettings();
        if (settings == null) return null;
        HashMap<String, Object> result = new HashMap<String, Object>();
        if (settings.containsKey(KEY_HEALTHLINE_ARTICLES)) {
            HashMap<String, Object> detailShareBanner = (HashMap<String, Object>)settings.get(KEY_HEALTHLINE_ARTICLES);
            if (detailShareBanner.containsKey(KEY_VARIANT )) {
                result.put(KEY_VARIANT, detailShareBanner.get(KEY_VARIANT));
                Session currentSession = SessionController.getDefaultSession();
                if (currentSession == null) {
                    Bundle parameters = new Bundle();
                    AppEventsLogger logger = AppEventsLogger.newLogger(ApplicationContextProvider.getApplicationContext());
                    parameters.putString("variant", detailShareBanner.get("variant").toString());
                    logger.logEvent(AAZB_VARIANT + " - " + KEY_HEALTHLINE_ARTICLES, parameters);
                }
            }
            if (detailShareBanner.containsKey(KEY_VALUE)) {
                Object premiumDetails = detailShareBanner.get(KEY_VALUE);
                result.put(KEY_HEALTHLINE_ARTICLES, premiumDetails);
                return  result;
            }
        }
        return null;
    }

    private static String KEY_MEAL_PLANS = "meal_plans";
    private static String KEY_MEAL_PLAN_PLAN_DATABASE = "plan_database";
    private static String KEY_MEAL_PLAN_TEST_DATABASE = "test";
    private static String KEY_MEAL_PLAN_RECIPE_DATABASE = "recipe_database";
    private static String KEY_MEAL_PLAN_URL = "url";
    private static String KEY_MEAL_PLAN_version = "version";

    /**
     * Builds a description from meal_plans, then value, then plan_database, taking its url and
     * version. The type is set to the subkey name. An unknown or missing meal_plans entry gives
     * null. The version must be a JSON integer that fits in Integer, because Jackson reads larger
     * whole numbers as Long and the cast would then throw.
     */
    public static AZBRecipeDatabaseDescription getMealPlanDatabaseDescription() {
        AZBRecipeDatabaseDescription databaseDescription = null;
        Map settings = getAPPSettings();
        if (settings != null) if (settings.containsKey(KEY_MEAL_PLANS)) {
            HashMap<String, Object> mealPlansSettings = (HashMap<String, Object>) settings.get(KEY_MEAL_PLANS);
            if (mealPlansSettings.containsKey(KEY_VALUE)) {
                HashMap<String, Object> mealPlansSettingsValues = (HashMap<String, Object>) mealPlansSettings.get(KEY_VALUE);
                if (mealPlansSettingsValues.containsKey(KEY_MEAL_PLAN_PLAN_DATABASE)) {
                    HashMap<String, Object> mealPlanDatabaseDesriptionDictionary = (HashMap<String, Object>) mealPlansSettingsValues.get(KEY_MEAL_PLAN_PLAN_DATABASE);
                    databaseDescription = new AZBRecipeDatabaseDescription();
                    databaseDescription.url = (String) mealPlanDatabaseDesriptionDictionary.get(KEY_MEAL_PLAN_URL);
                    databaseDescription.version = (Integer) mealPlanDatabaseDesriptionDictionary.get(KEY_MEAL_PLAN_version);
                    databaseDescription.type = KEY_MEAL_PLAN_PLAN_DATABASE;
                }
            }
        }
        return databaseDescription;
    }

    /**
     * Same as getMealPlanDatabaseDescription but reads the "test" subkey, and "test" becomes the
     * type.
     */
    public static AZBRecipeDatabaseDescription getMealPlanTestDatabaseDescription() {
        AZBRecipeDatabaseDescription databaseDescription = null;
        Map settings = getAPPSettings();
        if (settings != null) if (settings.containsKey(KEY_MEAL_PLANS)) {
            HashMap<String, Object> mealPlansSettings = (HashMap<String, Object>) settings.get(KEY_MEAL_PLANS);
            if (mealPlansSettings.containsKey(KEY_VALUE)) {
                HashMap<String, Object> mealPlansSettingsValues = (HashMap<String, Object>) mealPlansSettings.get(KEY_VALUE);
                if (mealPlansSettingsValues.containsKey(KEY_MEAL_PLAN_TEST_DATABASE)) {
                    HashMap<String, Object> mealPlanDatabaseDesriptionDictionary = (HashMap<String, Object>) mealPlansSettingsValues.get(KEY_MEAL_PLAN_TEST_DATABASE);
                    databaseDescription = new AZBRecipeDatabaseDescription();
                    databaseDescription.url = (String) mealPlanDatabaseDesriptionDictionary.get(KEY_MEAL_PLAN_URL);
                    databaseDescription.version = (Integer) mealPlanDatabaseDesriptionDictionary.get(KEY_MEAL_PLAN_version);
                    databaseDescription.type = KEY_MEAL_PLAN_TEST_DATABASE;
                }
            }
        }
        return databaseDescription;
    }

    /**
     * Same as getMealPlanDatabaseDescription but reads recipe_database, which also becomes the
     * type.
     */
    public static AZBRecipeDatabaseDescription getMealPlanRecipeDatabaseDescription() {
        AZBRecipeDatabaseDescription databaseDescription = null;
        Map settings = getAPPSettings();
        if (settings != null) if (settings.containsKey(KEY_MEAL_PLANS)) {
            HashMap<String, Object> mealPlansSettings = (HashMap<String, Object>) settings.get(KEY_MEAL_PLANS);
            if (mealPlansSettings.containsKey(KEY_VALUE)) {
                HashMap<String, Object> mealPlansSettingsValues = (HashMap<String, Object>) mealPlansSettings.get(KEY_VALUE);
                if (mealPlansSettingsValues.containsKey(KEY_MEAL_PLAN_RECIPE_DATABASE)) {
                    HashMap<String, Object> mealPlanDatabaseDesriptionDictionary = (HashMap<String, Object>) mealPlansSettingsValues.get(KEY_MEAL_PLAN_RECIPE_DATABASE);
                    databaseDescription = new AZBRecipeDatabaseDescription();
                    databaseDescription.url = (String) mealPlanDatabaseDesriptionDictionary.get(KEY_MEAL_PLAN_URL);
                    databaseDescription.version = (Integer) mealPlanDatabaseDesriptionDictionary.get(KEY_MEAL_PLAN_version);
                    databaseDescription.type = KEY_MEAL_PLAN_RECIPE_DATABASE;
                }
            }
        }
        return databaseDescription;
    }

    // Last Chance Countdown starts
    public static HashMap<String, Object> getLastChanceCounterData(){

        // The result map is created only when the entry exists. The variant is logged on every
        // call where it is present, whatever the session state. The locale lookup then follows the
        // same rule as getLastChanceData, here for countdown-last-chance.
        Map settings = getAPPSettings();
        if (settings == null) return null;
        HashMap<String, Object> result = null;
        if (settings.containsKey(KEY_LASTCHANCE_COUNTER)) {
            result = new HashMap<String, Object>();
            HashMap<String, Object> startTabData = (HashMap<String, Object>)settings.get(KEY_LASTCHANCE_COUNTER);
            if (startTabData.containsKey(com.tellalio.android.argus.utils.AZB.KEY_VARIANT )) {
                result.put(com.tellalio.android.argus.utils.AZB.KEY_VARIANT, startTabData.get(com.tellalio.android.argus.utils.AZB.KEY_VARIANT));
                Bundle parameters = new Bundle();
                AppEventsLogger logger = AppEventsLogger.newLogger(ApplicationContextProvider.getApplicationContext());
                parameters.putString("variant", startTabData.get(com.tellalio.android.argus.utils.AZB.KEY_VARIANT).toString());
                logger.logEvent(AAZB_VARIANT + " - " + KEY_LASTCHANCE_COUNTER, parameters);
            }
            if (startTabData.containsKey(com.tellalio.android.argus.utils.AZB.KEY_VALUE)) {
                HashMap<String, Object> localizedSettings = (HashMap<String, Object>)startTabData.get(com.tellalio.android.argus.utils.AZB.KEY_VALUE);
                if(getLocalizedObjectForObject(localizedSettings) != null){
                    localizedSettings = getLocalizedObjectForObject(localizedSettings);
                    if (localizedSettings != null && localizedSettings.containsKey(com.tellalio.android.argus.utils.AZB.KEY_COUNTDOWN_LAST_CHANCE )) {
                        result.put(com.tellalio.android.argus.utils.AZB.KEY_COUNTDOWN_LAST_CHANCE, localizedSettings.get(com.tellalio.android.argus.utils.AZB.KEY_COUNTDOWN_LAST_CHANCE));
                        return  result;
                    }
                }else if (localizedSettings.containsKey(com.tellalio.android.argus.utils.AZB.KEY_COUNTDOWN_LAST_CHANCE )) {
                    result.put(com.tellalio.android.argus.utils.AZB.KEY_COUNTDOWN_LAST_CHANCE,  localizedSettings.get(com.tellalio.android.argus.utils.AZB.KEY_COUNTDOWN_LAST_CHANCE));
                    return  result;
                }
            }

        }
        return null;

    }

    // Last Chance Countdown ends
    // starts referral screen

    private static String KEY_REDEEM_AND_INVITE = "Redeem-and-Invite";
    /**
     * Path: Redeem-and-Invite, then value, then RedeemScreen. If any step is missing, it falls
     * back to a top-level RedeemScreen entry, which is null when that entry is absent too.
     */
    public static HashMap<String, Object> getReferralSettings(){

        Map settings = getAPPSettings();

        if (settings == null) return null;

        if (settings.containsKey(KEY_REDEEM_AND_INVITE)) {
            HashMap<String, Object> startTabData = (HashMap<String, Object>)settings.get(KEY_REDEEM_AND_INVITE);
            if (startTabData.containsKey(com.tellalio.android.argus.utils.AZB.KEY_VALUE)) {
                HashMap<String, Object> localizedSettings = (HashMap<String, Object>)startTabData.get(com.tellalio.android.argus.utils.AZB.KEY_VALUE);
                if (localizedSettings.containsKey("RedeemScreen")) {
                    return  (HashMap<String, Object>) localizedSettings.get("RedeemScreen");
                }
            }

        }
        return (HashMap<String, Object>) settings.get("RedeemScreen");


    }
    // ends referral screen

    // starts premium unlock screen

    public static HashMap<String, Object> getPremiumUnlock(){
        // Returns the value map of premium-unlock directly, without a variant or a result wrapper.
        // Returns null when the entry or its value is missing.
        Map settings = getAPPSettings();
        if (settings == null) return null;
        if (settings.containsKey(KEY_PREMIUM_UNLOCK)) {
            HashMap<String, Object> premiumUnlockData = (HashMap<String, Object>)settings.get(KEY_PREMIUM_UNLOCK);
            if (premiumUnlockData.containsKey(com.tellalio.android.argus.utils.AZB.KEY_VALUE)) {
                return  (HashMap<String, Object>) premiumUnlockData.get("value");
            }

        }
        return null;

    }

    /**
     * Same direct lookup as getPremiumUnlock, read from the banner-set entry.
     */
    public static HashMap<String, Object> getMonitorBannerSet(){
        Map settings = getAPPSettings();
        if (settings == null) return null;
        if (settings.containsKey("banner-set")) {
            HashMap<String, Object> premiumUnlockData = (HashMap<String, Object>)settings.get("banner-set");
            if (premiumUnlockData.containsKey(com.tellalio.android.argus.utils.AZB.KEY_VALUE)) {
                return  (HashMap<String, Object>) premiumUnlockData.get("value");
            }

        }
        return null;

    }

    public static String KEY_DAILY_INSIGHTS_PREMIUM_CONVERSION = "daily_insights_premium_conversion";
    public static String KEY_DAILY_INSIGHTS_CTA = "daily_insights_cta";

    /**
     * Returns the daily_insights_premium_conversion value, of any JSON type, under that same key,
     * with the variant copied when present.
     */
    public static HashMap<String, Object> getDailyInsights() {
        Map settings = getAPPSettings();
        if (settings == null) return null;
        HashMap<String, Object> result = new HashMap<String, Object>();
        if (settings.containsKey(KEY_DAILY_INSIGHTS_PREMIUM_CONVERSION)) {
            HashMap<String, Object> detailShareBanner = (HashMap<String, Object>)settings.get(KEY_DAILY_INSIGHTS_PREMIUM_CONVERSION);
            if (detailShareBanner.containsKey(KEY_VARIANT )) {
                result.put(KEY_VARIANT, detailShareBanner.get(KEY_VARIANT));
            }
            if (detailShareBanner.containsKey(KEY_VALUE)) {
                Object detailsData = detailShareBanner.get(KEY_VALUE);
                result.put(KEY_DAILY_INSIGHTS_PREMIUM_CONVERSION, detailsData);
                return  result;
            }
        }
        return null;
    }

    /**
     * Like getDailyInsights, but no variant is copied. Only the value is returned under
     * daily_insights_cta.
     */
    public static HashMap<String, Object> getDailyInsightsCTA () {
        Map settings = getAPPSettings();
        if (settings == null) return null;
        HashMap<String, Object> result = new HashMap<String, Object>();
        if (settings.containsKey(KEY_DAILY_INSIGHTS_CTA)) {
            HashMap<String, Object> detailShareBanner = (HashMap<String, Object>)settings.get(KEY_DAILY_INSIGHTS_CTA);
            if (detailShareBanner.containsKey(KEY_VALUE)) {
                Object detailsData = detailShareBanner.get(KEY_VALUE);
                result.put(KEY_DAILY_INSIGHTS_CTA, detailsData);
                return  result;
            }
        }
        return null;
    }

}
