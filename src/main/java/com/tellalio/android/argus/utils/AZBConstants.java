/*
 * Defines shared string constants, mostly JSON-style keys grouped by comments into banner, premium
 * page, referral screen and ratings sections. Some are final and some are plain static fields, so
 * only the final ones are compile-time constants that callers inline. Several names share one
 * value: BANNER_TEXT, KEY_TEXT and KEY_RATER_TEXT are all "text", and BANNER_ANALYTICS and
 * KEY_ANALYTICS are both "analytics". Matching by value therefore cannot tell those names apart.
 */
package com.tellalio.android.argus.utils;

public class AZBConstants {

    /**
     * Not final, so each use reads the field's current value at run time rather than a copy
     * inlined when the caller was compiled.
     */
    public static String KEY_CALORIE = "calorie";
    public static String KEY_CAMERA = "camera";
    public static final String KEY_CALORIE_PREMIUM = "calorieapp_premium";
    public static String PREMIUM_BANNERS = "premium-banners";
    /**
     * Spelled "backgroundColor". REFERRAL_SCREEN_BACKGROUND_COLOR below is "backGroundColor" with
     * a capital G, so the two strings never match each other.
     */
    public static String BACKGROUND_COLOR = "backgroundColor";

    public static String BANNER_TEXT = "text";
    public static String BANNER_BUTTON_TEXT = "buttonText";
    /**
     * Same value as KEY_ANALYTICS, and BANNER_BUTTON_TEXT differs from KEY_BUTTON_TEXT1 and
     * KEY_BUTTON_TEXT2 only by their numeric suffix.
     */
    public static String BANNER_ANALYTICS = "analytics";
    public static final String KEY_RANDOMIZE = "randomize";
    public static final String KEY_DEFAULT = "default";
    public static final String KEY_BACKGROUND = "background";
    public static final String KEY_BUTTON_COLOR = "buttonColor";
    public static final String KEY_BUTTON_TEXT_COLOR = "buttonTextColor";
    public static final String KEY_BUTTON_URL_STRING = "buttonURLString";
    public static final String KEY_BANNER_URL_STRING = "bannerURLString";
    public static final String KEY_BACKGROUND_URL_STRING = "backgroundURLString";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_BUTTON_DEEPLINK = "buttonDeeplink";
    public static final String KEY_VARIANT = "variant";
    public static final String KEY_ANALYTICS = "analytics";
    public static final String KEY_IMAGENAME = "imageName";
    public static final String KEY_IMAGE_BASE_URL = "imageBaseUrl";
    public static final String KEY_BANNERS ="banners";


    //Premium Pages Json
    public static final String KEY_PREMIUMPAGES = "premium pages";
    public static final String PREMIUM_BTN = "premium-btn";
    public static final String KEY_PRODUCTBUTTON1 = "productButton1";
    public static final String KEY_PRODUCTBUTTON2 = "productButton2";
    public static final String KEY_TITLE_COLOR = "titleColor";
    public static final String KEY_ROTATION_RULE = "rotationRule";
    public static final String KEY_TITLE = "title";
    public static final String KEY_ICON_FONT = "iconFont";
    public static final String KEY_ICON_COLOR = "iconColor";
    public static final String KEY_TEXT = "text";
    /**
     * The camelCase "textColor" is a different string from KEY_TEXT_COLOR, which is the hyphenated
     * "text-color".
     */
    public static final String KEY_TEXTCOLOR = "textColor";
    public static final String KEY_INSIGHT_TEXT = "insightText";
    public static final String KEY_INSIGHT_TEXT_COLOR = "insightTextColor";
    public static final String KEY_BUTTON_TEXT1 = "buttonText1";
    public static final String KEY_BUTTON_TEXT1_COLOR = "buttonText1Color";
    public static final String KEY_BUTTON_TEXT2 = "buttonText2";
    public static final String KEY_BUTTON_TEXT2_COLOR = "buttonText2Color";
    public static final String KEY_HEADER_COLOR = "headerColor";
    public static final String KEY_ENTRY_TYPE = "entryType";
    public static final String KEY_URL = "url";
    public static final String KEY_CONTENT = "content";



    public static final String KEY_TEXT_COLOR = "text-color";

    public static final String KEY_NUMBER_OF_OPENS = "NumberOfOpens";

    //Referral screen
    public static final String REFERRAL_KEY = "RedeemScreen";
    /**
     * Shares the value "title" with KEY_TITLE, and REFERRAL_SCREEN_SUBTITLE shares "subtitle" with
     * KEY_SUBTITLE, so these pairs are interchangeable wherever the value alone is compared.
     */
    public static final String REFERRAL_SCREEN_TITLE = "title";
    public static final String REFERRAL_SCREEN_SUBTITLE = "subtitle";
    public static final String REFERRAL_SCREEN_IMAGE_URL = "imageUrl";
    public static final String REFERRAL_SCREEN_BACKGROUND_COLOR = "backGroundColor";

    public static final String KEY_CARD_ONE = "cardOne";
    public static final String KEY_CARD_TWO = "cardTwo";

    //ratings-data entity
    public static final String KEY_CARD_TITLE = "cardTitle";
    public static final String KEY_SUBTITLE = "subtitle";
    public static final String KEY_RATER1 = "rater1";
    public static final String KEY_RATER2 = "rater2";
    public static final String KEY_RATER3 = "rater3";
    public static final String KEY_RATER_LEFTBTN = "leftButtonText";
    public static final String KEY_RATER_RIGHTBTN = "rightButtonText";
    public static final String KEY_RATER_TEXT = "text";
    public static final String KEY_CARD_BUTTON_TEXT = "cardButtonText";


    public static final String KEY_TIMER="timer";
    public static final String KEY_SHOW_ENROLLMENT_TOGGLE = "show_enrollment_toggle";

    /**
     * Hyphenated like KEY_TEXT_COLOR, while the matching text key KEY_TEXT2 carries no suffix.
     */
    public static final String KEY_TEXT2_COLOR= "text2-color";
    public static final String KEY_TEXT2="text2";
    public static final String KEY_ROTATION_PERIOD="rotationPeriod";

}
