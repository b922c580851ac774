/*
 * Declares a single table of string constants, with no methods and no mutable state, that other
 * code can refer to by name as attribute keys and type tags. Most entries are key names written in
 * snake_case, camelCase or plain lowercase, and a smaller group of VALUE_TYPE_ and VALUE_SUBTYPE_
 * entries hold type tags. Several different names hold exactly the same string, so any two of them
 * compare equal with equals. Nothing here is computed, and the order of declaration carries no
 * meaning.
 */
package com.tellalio.android.argus.api.model;

/**
 * Every field in an interface is implicitly public, static and final, and each one here is set
 * from a string literal, so each is a compile-time constant. The compiler copies the value into
 * every class that uses it, so a changed value only reaches a user once that class is recompiled.
 * A class can read these names unqualified by implementing the interface, or as APIObject.NAME
 * without implementing it.
 */
public interface APIObject {

    /**
     * Attribute service
     */
    String PROPERTY_SERVICE = "service";
    /**
     * Attribute scope
     */
    String PROPERTY_SCOPE = "scope";
    /**
     * Attribute services
     */
    String PROPERTY_SERVICES = "services";
    /**
     * Attribute method
     */
    String PROPERTY_METHOD = "method";
    /**
     * Attribute exercise_name
     */
    String PROPERTY_EXERCISE_NAME = "exercise_name";
    /**
     * Attribute exercise_params
     */
    String PROPERTY_EXERCISE_PARAMS = "exercise_params";
    /**
     * Attribute exercise_sets
     */
    String PROPERTY_EXERCISE_SETS = "exercise_sets";
    /**
     * Attribute exercise_reps
     */
    String PROPERTY_EXERCISE_REPS = "exercise_reps";
    /**
     * Attribute exercise_rest
     */
    String PROPERTY_EXERCISE_REST = "exercise_rest";
    /**
     * Attribute exercise_id
     */
    String PROPERTY_EXERCISE_ID = "exercise_id";
    /**
     * Attribute exercise_uuid
     */
    String PROPERTY_EXERCISE_UUID = "exercise_uuid";
    /**
     * Attribute custom_exercise_uuid
     */
    String PROPERTY_CUSTOM_EXERCISE_UUID = "custom_exercise_uuid";
    /**
     * Attribute exercises
     */
    String PROPERTY_EXERCISES = "exercises";
    /**
     * Attribute exercise_video_json
     */
    String PROPERTY_EXERCISE_VIDEO_JSON = "exercise_video_json";
    /**
     * Attribute workout_exercise_json
     */
    String PROPERTY_WORKOUT_EXERCISE_JSON = "workout_exercise_json";
    /**
     * Attribute workout_log_uuid
     */
    String PROPERTY_WORKOUT_LOG_UUID = "workout_log_uuid";
    /**
     * Attribute workout_number
     */
    String PROPERTY_WORKOUT_NUMBER = "workout_number";
    /**
     * Attribute workout_id
     */
    String PROPERTY_WORKOUT_ID = "workout_id";
    /**
     * Attribute workout_dur
     */
    String PROPERTY_WORKOUT_DUR = "workout_dur";
    /**
     * Attribute workout_uuid
     */
    String PROPERTY_WORKOUT_UUID = "workout_uuid";
    /**
     * Attribute workout_duration
     */
    String PROPERTY_WORKOUT_DURATION = "workout_duration";
    /**
     * Attribute workout_image
     */
    String PROPERTY_WORKOUT_IMAGE = "workout_image";
    /**
     * Attribute workout_description
     */
    String PROPERTY_WORKOUT_DESCRIPTION = "workout_description";
    /**
     * Attribute workout_date
     */
    String PROPERTY_WORKOUT_DATE = "workout_date";
    /**
     * Attribute workout_experience
     */
    String PROPERTY_WORKOUT_EXPERIENCE = "workout_experience";
    /**
     * Attribute workout_type
     */
    String PROPERTY_WORKOUT_TYPE = "workout_type";
    /**
     * Attribute workout_days
     */
    String PROPERTY_WORKOUT_DAYS = "workout_days";
    /**
     * Attribute workout_series
     */
    String PROPERTY_WORKOUT_SERIES = "workout_series";
    /**
     * Attribute workout_cal_default
     */
    String PROPERTY_WORKOUT_CAL_DEFAULT = "workout_cal_default";
    /**
     * Attribute workout_met
     */
    String PROPERTY_WORKOUT_MET = "workout_met";
    /**
     * Attribute schedule
     */
    String PROPERTY_WORKOUT_SCHEDULE = "schedule";
    /**
     * Attribute workout
     */
    String PROPERTY_WORKOUT = "workout";
    /**
     * Attribute workout_count
     */
    String PROPERTY_WORKOUT_COUNT = "workout_count";
    /**
     * Attribute workout_category
     */
    String PROPERTY_WORKOUT_CATEGORY = "workout_category";
    /**
     * Attribute workout_note
     */
    String PROPERTY_WORKOUT_NOTE = "workout_note";
    /**
     * Attribute workout_calories
     */
    String PROPERTY_WORKOUT_CALORIES = "workout_calories";
    /**
     * Attribute workout_name
     */
    String PROPERTY_WORKOUT_NAME = "workout_name";
    /**
     * Attribute workout_completed
     */
    String PROPERTY_WORKOUT_COMPLETED = "workout_completed";
    /**
     * Attribute fitness_workout_json
     */
    String PROPERTY_FITNESS_WORKOUT_JSON = "fitness_workout_json";
    /**
     * Attribute workout_locked
     */
    String PROPERTY_WORKOUT_LOCKED = "workout_locked";
    /**
     * Attribute program
     */
    String PROPERTY_WORKOUT_PROGRAM = "program";
    /**
     * Attribute program_id
     */
    String PROPERTY_PROGRAM_ID = "program_id";
    /**
     * Attribute program_name
     */
    String PROPERTY_PROGRAM_NAME = "program_name";
    /**
     * Attribute program_desc
     */
    String PROPERTY_PROGRAM_DESC = "program_desc";
    /**
     * Attribute exercise_type
     */
    String PROPERTY_EXERCISE_TYPE = "exercise_type";
    /**
     * Attribute details
     */
    String PROPERTY_DETAILS = "details";
    /**
     * Attribute detailslayout
     */
    String PROPERTY_DETAILS_LAYOUT = "detailslayout";
    /**
     * Attribute version
     */
    String PROPERTY_VERSION = "version";
    /**
     * Attribute details_page_url
     */
    String PROPERTY_DETAILS_PAGE_URL = "details_page_url";
    /**
     * Attribute template
     */
    String PROPERTY_TEMPLATE = "template";
    /**
     * Attribute img
     */
    String PROPERTY_IMAGE = "img";
    /**
     * Attribute shorttitle
     */
    String PROPERTY_SHORT_TITLE = "shorttitle";
    /**
     * Attribute titlecolor
     */
    String PROPERTY_TITLE_COLOR = "titlecolor";
    /**
     * Attribute navigationcolor
     */
    String PROPERTY_NAVIGATION_COLOR = "navigationcolor";
    /**
     * Attribute detailbackgroundcolor
     */
    String PROPERTY_DETAIL_BACKGROUND_COLOR = "detailbackgroundcolor";
    /**
     * Attribute detailchartbackgroundcolor
     */
    String PROPERTY_DETAIL_CHART_BACKGROUND_COLOR = "detailchartbackgroundcolor";
    /**
     * Attribute trendstitlecolor
     */
    String PROPERTY_TRENDS_TITLE_COLOR = "trendstitlecolor";
    /**
     * Attribute iconcolor
     */
    String PROPERTY_ICON_COLOR = "iconcolor";
    /**
     * Attribute tabbed
     */
    String PROPERTY_TABBED = "tabbed";
    /**
     * Attribute cells
     */
    String PROPERTY_CELLS = "cells";
    /**
     * Attribute icon
     */
    String PROPERTY_ICON = "icon";
    /**
     * Attribute hname
     */
    String PROPERTY_HNAME = "hname";
    /**
     * Attribute maptrackcolor
     */
    String PROPERTY_MAP_TRACK_COLOR = "maptrackcolor";
    /**
     * Attribute icononline
     */
    String PROPERTY_ICON_ONLINE = "icononline";
    /**
     * Attribute scatterPlot
     */
    String PROPERTY_SCATTER_PLOT = "scatterPlot";
    /**
     * Attribute charts
     */
    String PROPERTY_CHARTS = "charts";
    /**
     * Attribute path
     */
    String PROPERTY_PATH = "path";
    /**
     * Attribute optional
     */
    String PROPERTY_OPTIONAL = "optional";
    /**
     * Attribute location client type
     */
    String PROPERTY_LOCATION_CLIENT_TYPE = "argus_android_location_client_type";
    /**
     * Attribute automatic stride calculation
     */
    String PROPERTY_AUTOMATIC_STRIDE_CALCULATION = "argus_automaticStrideCalculation";
    /**
     * Attribute argus_android_savephotostogallery
     */
    String PROPERTY_SAVE_PHOTOS_TO_GALLERY = "argus_android_savePhotosToGallery";
    /**
     * Attribute daynumber
     */
    String PROPERTY_DAY_NUMBER = "daynumber";
    /**
     * Attribute runningStrideLength
     */
    String PROPERTY_RUNNING_STRIDE_LENGTH = "runningStrideLength";
    /**
     * Attribute walkingStrideLength
     */
    String PROPERTY_WALKING_STRIDE_LENGTH = "walkingStrideLength";
    /**
     * Attribute walkCalories
     */
    String PROPERTY_WALK_CALORIES = "walkCalories";
    /**
     * Attribute value_weight
     */
    String VALUE_TYPE_WEIGHT = "weight";
    /**
     * Attribute value_workout_log
     */
    String VALUE_TYPE_WORKOUTLOG = "workout_log";
    /**
     * Attribute value_heart_rate
     */
    String VALUE_TYPE_HEART_RATE = "heartrate";
    /**
     * Attribute value_status
     */
    String VALUE_TYPE_STATUS = "status";
    /**
     * Attribute value_date
     */
    String VALUE_TYPE_DATE = "date";
    /**
     * Attribute value_food
     */
    String VALUE_TYPE_FOOD = "food";
    /**
     * Attribute value_pulse
     */
    String VALUE_PULSE = "pulse";
    /**
     * Attribute value activity
     */
    String VALUE_TYPE_ACTIVITY = "activity";
    /**
     * Attribute value steps
     */
    String VALUE_TYPE_STEPS = "steps";
    /**
     * Attribute value calories
     */
    String VALUE_TYPE_CALORIES = "calories";
    /**
     * Attribute value activity-workout
     */
    String PROPERTY_ACTIVITY_WORKOUT = "activity-workout";
    /**
     * Attribute value workout_log
     */
    String VALUE_TYPE_WORKOUT_LOG = "workout_log";
    /**
     * Attribute value sleepreport
     */
    String VALUE_TYPE_SLEEP_REPORT = "sleepreport";
    /**
     * Attribute value sleepreport
     */
    String VALUE_TYPE_SLEEPTIME = "sleepreport";
    /**
     * Attribute value ts
     */
    String PROPERTY_TS = "ts";
    /**
     * Attribute value wavedata
     */
    String PROPERTY_WAVE_DATA = "wavedata";
    /**
     * Attribute alarmTime
     */
    String PROPERTY_SLEEPTIME_ALARM_TIME = "alarmTime";
    /**
     * Attribute statusId
     */
    String STATUS_ID = "statusId";
    /**
     * Attribute value weather
     */
    String VALUE_TYPE_WEATHER = "weather";
    /**
     * Attribute value drink
     */
    String VALUE_TYPE_DRINK = "drink";
    /**
     * Attribute value fitnesstest
     */
    String VALUE_TYPE_FITNESS_TEST = "fitnesstest";
    /**
     * The value is the single lowercase word "walktest"; Java string comparison is case-sensitive,
     * so "walkTest" or "walk_test" would not equal it.
     */
    String PROPERTY_WALK_TEST = "walktest";

    /**
     * The three speed keys on this line and the next two pair by level with the three met keys
     * after them: high, mid and low, six distinct lowercase values in all.
     */
    String PROPERTY_HIGH_MET_SPEED = "highmetspeed";
    String PROPERTY_MID_MET_SPEED = "midmetspeed";
    String PROPERTY_LOW_MET_SPEED = "lowmetspeed";
    String PROPERTY_HIGH_MET = "highmet";
    String PROPERTY_MID_MET = "midmet";
    String PROPERTY_LOW_MET = "lowmet";

    /**
     * Distinct from PROPERTY_CALORIES, PROPERTY_CONSUMED_CALORIES and PROPERTY_BASAL_CALORIES
     * further down; all four values differ, so none can stand in for another.
     */
    String PROPERTY_ACTIVE_CALORIES = "activeCalories";

    /**
     * Attribute value activity subtype running
     */
    String VALUE_SUBTYPE_RUNNING = "running";

    /**
     * Attribute value activity subtype water
     */
    String VALUE_SUBTYPE_WATER = "water";

    /**
     * Attribute for Drink Water
     */
    String PROPERTY_DRINK_WATER = "drink-water";

    /**
     * Attribute sleeptime value vibrate enable(boolean value)
     */
    String PROPERTY_SLEEPTIME_VIBRATE_ENABLE = "vibrate";
    /**
     * Attribute sleeptime value ringtone name
     */
    String PROPERTY_SLEEPTIME_RINGTONE = "ringtone";
    /**
     * Attribute sleeptime value light sleep stage duration
     */
    String PROPERTY_SLEEPTIME_LIGHT_DURATION = "lightDuration";
    /**
     * Attribute sleeptime value deep sleep stage duration
     */
    String PROPERTY_SLEEPTIME_DEEP_DURATION = "deepDuration";
    /**
     * Attribute sleeptime value average awake duration
     */
    String PROPERTY_SLEEPTIME_AWAKE_DURATION = "awakeDuration";
    /**
     * Attribute sleeptime value snooze duration
     */
    String PROPERTY_SLEEPTIME_SNOOZE_DURATION = "duration";
    /**
     * Attribute sleeptime value snooze repeat count
     */
    String PROPERTY_SLEEPTIME_SNOOZE_COUNT = "snoozeCount";
    /**
     * Attribute sleeptime value snooze enable(boolean value)
     */
    String PROPERTY_SLEEPTIME_SNOOZE_ENABLE = "snoozeEnable";
    /**
     * Attribute sleeptime value snooze type
     */
    String PROPERTY_SLEEPTIME_SNOOZE_TYPE = "snoozeType";
    /**
     * Attribute sleeptime value wake up phase
     */
    String PROPERTY_SLEEPTIME_WAKE_UP_PHASE = "wakeUpPhase";
    /**
     * Attribute sleeptime value x/y
     */
    String PROPERTY_SLEEPTIME_X_AXIS = "x";
    /**
     * Shares the comment above with PROPERTY_SLEEPTIME_X_AXIS; the two values are just the single
     * letters "x" and "y", with no sleeptime part in the string itself.
     */
    String PROPERTY_SLEEPTIME_Y_AXIS = "y";
    /**
     * Attribute sleeptime vaule alarm ring time
     */
    String PROPERTY_SLEEPTIME_ALARM_RING_TIME = "firstAlarmRingTime";
    /**
     * Attribute sleeptime value ringtone volume
     */
    String PROPERTY_SLEEPTIME_RINGTONE_VOLUME = "ringtoneVolume";
    /**
     * Attribute sleeptime value sleep eifficiency
     */
    String PROPERTY_SLEEPTIME_EFFICIENCY = "efficiency";
    /**
     * Attribute sleeptime value sleep quality
     */
    String PROPERTY_SLEEPTIME_QUALITY = "quality";

    /**
     * Attribute value stresslevel
     */
    String VALUE_TYPE_STRESS_LEVEL = "stresslevel";
    /**
     * Attribute value bloodpressure
     */
    String VALUE_TYPE_BLOOD_PRESSURE = "bloodpressure";
    /**
     * Attribute value temperature
     */
    String VALUE_TYPE_TEMPERATURE = "temperature";
    /**
     * Attribute newsfeedmessage
     */
    String PROPERTY_NEWS_FEED_MESSAGE = "newsfeedmessage";
    /**
     * Attribute premium-url
     */
    String PROPERTY_APPSETTING_PREMIUM_URL = "premium-url";
    /**
     * Attribute header
     */
    String PROPERTY_HEADER = "header";
    /**
     * Attribute notiications
     */
    String PROPERTY_NOTIFICATIONS = "notifications";
    /**
     * Attribute value
     */
    String PROPERTY_VALUE = "value";
    /**
     * Plural of PROPERTY_VALUE just above; "values" and "value" are different strings, so the two
     * keys never match each other.
     */
    String PROPERTY_VALUES = "values";
    /**
     * Attribute urlonly
     */
    String PROPERTY_URL_ONLY = "urlonly";
    /**
     * Attribute email healthline articles
     */
    String PROPERTY_HEALTHLINE_ARTICLES = "email_healthline_articles";
    /**
     * Attribute tag
     */
    String PROPERTY_TAG = "tag";
    /**
     * Attribute tags
     */
    String PROPERTY_TAGS = "tags";

    /**
     * Attribute subject
     */
    String PROPERTY_SUBJECT = "subject";
    /**
     * Attribute message
     */
    String PROPERTY_MESSAGE = "message";
    /**
     * Attribute user id
     */
    String PROPERTY_USER_ID = "user_id";
    /**
     * Attribute parent id
     */
    String PROPERTY_PARENT_ID = "parentId";


    /**
     * Attribute meta/data param
     */
    String PROPERTY_REGISTER_FOR_PUSH = "meta";
    /**
     * Grouped with PROPERTY_REGISTER_FOR_PUSH, whose value is "meta"; the plain word "token" held
     * here is used by no other constant in this interface.
     */
    String PROPERTY_PUSH_REGISTER_TOKEN = "token";

    /**
     * Packaged goods data
     */
    String PACKAGE_GOODS = "pakcagedgoods";

    /**
     * packedGoods
     */
    String PACKED_GOODS_SCORE = "_packaged_good_score";

    /**
     * Glucose Report
     */
    String GLUCOSE_REPORT = "glucosereport";
    /**
     * Attribute tile
     */
    String PROPERTY_TILE = "tile";

    /**
     * Holds "calories", the same string as VALUE_TYPE_CALORIES. Java rejects a string switch that
     * lists both names as case labels, because duplicate case constants are a compile error.
     */
    String PROPERTY_CALORIES = "calories";
    /**
     * All lowercase, unlike the camelCase activeCalories and basalCalories keys, so the exact
     * spelling has to be kept.
     */
    String PROPERTY_CONSUMED_CALORIES = "consumedcalories";

    String PROPERTY_HEARTRATE_TOGGLE_FLASH = "toggle_flash";
    String PROPERTY_TIMEOUT = "timeout";

    /**
     * Holds "weight", identical to VALUE_TYPE_WEIGHT, so either name yields the same string.
     */
    String PROPERTY_WEIGHT = "weight";
    /**
     * Shares the "weight" prefix with the key above but is a separate, unequal string.
     */
    String PROPERTY_WEIGHT_TIMESTAMP = "weight_timestamp";

    String PROPERTY_HEIGHT = "height";

    /**
     * Differs from PROPERTY_TIMEZONE_ID further down, whose value is "timezone_id"; the two names
     * give separate keys.
     */
    String PROPERTY_TIMEZONE = "timezone";

    String PROPERTY_SHARE_PROMPT = "shareprompt";
    /**
     * camelCase "shareLink", while "shareprompt" on the line above is all lowercase.
     */
    String PROPERTY_SHARE_LINK = "shareLink";

    String PROPERTY_SUGGEST_PRIORITY = "suggestpriority";

    String PROPERTY_HEARTRATE_BASED_ON_AGE = "basedonage";

    String PROPERTY_HEARTRATE_AUTO_STOP = "autostop";

    /**
     * Holds "tags", the same string as PROPERTY_TAGS, so the heart-rate name and the general name
     * are equal by value.
     */
    String PROPERTY_HEARTRATE_TAGS = "tags";

    /**
     * The heartrate part exists only in the names; the values on this line and two lines down are
     * the bare words "maximum" and "resting".
     */
    String PROPERTY_HEARTRATE_MAXIMUM_HR = "maximum";

    String PROPERTY_HEARTRATE_RESTING_HR = "resting";

    String PROPERTY_HEARTRATE_BEEP_WITH_PULSE = "beep_with_pulse";

    /**
     * Holds camelCase "clientId", whereas PROPERTY_CLIENT_ID below holds "client_id"; the two
     * names give different keys.
     */
    String PROPERTY_CLIENTID = "clientId";

    //Profile
    String PROPERTY_GROUP = "group";

    //Profile
    String PROPERTY_GENDER = "gender";

    //Profile
    String PROPERTY_BIRTHDAY = "birthday";

    //Profile
    String PROPERTY_LATITUDE = "latitude";

    //Profile
    String PROPERTY_STATUS_TIME = "status_time";

    //Profile
    String PROPERTY_LONGITUDE = "longitude";

    //Profile
    String PROPERTY_TIMEZONE_ID = "timezone_id";


    //Profile
    String PROPERTY_LASTUPDATETIMESTAMP = "lastUpdateTimestamp";

    String PROPERTY_ABOUT = "about";
    String PROPERTY_ADDRESS = "address";
    String PROPERTY_LOCATION = "location";

    /**
     * Holds snake_case "access_token", which differs from the "authToken" held by
     * PROPERTY_GOOGLE_NOW_AUTH_TOKEN.
     */
    String PROPERTY_ACCESS_TOKEN = "access_token";

    /**
     * The name speaks of a streak count, but the value is "daysCount"; it is used exactly as it
     * stands.
     */
    String PROPERTY_DAY_STREAK_COUNT = "daysCount";
    String PROPERTY_BODY_TYPE = "bodyType";

    /**
     * From here to PROPERTY_MET most values are camelCase or a single word;
     * PROPERTY_RESTARTS_COUNT is the one snake_case value in the run.
     */
    String PROPERTY_AVERAGE_SPEED = "averageSpeed";
    String PROPERTY_MAX_SPEED = "maxSpeed";
    String PROPERTY_DISTANCE = "distance";
    String PROPERTY_MAX_CADENCE = "maxCadence";
    String PROPERTY_AVERAGE_CADENCE = "averageCadence";
    String PROPERTY_ELEVATION = "elevation";
    String PROPERTY_SOURCE = "source";
    String PROPERTY_SOCIAL = "social";
    /**
     * Holds "duration", the same string as PROPERTY_SLEEPTIME_SNOOZE_DURATION, so the two names
     * are interchangeable by value.
     */
    String PROPERTY_DURATION = "duration";
    String PROPERTY_ACTIVE_DURATION = "activeDuration"; // activeDuration
    String PROPERTY_BASAL_CALORIES = "basalCalories";
    String PROPERTY_PRIVACY = "privacy";
    String PROPERTY_RESTARTS_COUNT = "restarts_count";
    String PROPERTY_BACKGROUND = "background";
    String PROPERTY_ELEVATION_LOSS = "elevationLoss";
    String PROPERTY_ELEVATION_GAIN = "elevationGain";
    /**
     * The value keeps "rate" lowercase inside "averageHeartrate"; any other casing gives a
     * different string.
     */
    String PROPERTY_AVERAGE_HEART_RATE = "averageHeartrate";
    String PROPERTY_NO_OF_SERVINGS = "numberOfServings";
    /**
     * Holds the bare "met"; PROPERTY_WORKOUT_MET and the high, mid and low met keys each hold a
     * different string.
     */
    String PROPERTY_MET = "met";

    //Server Properties

    String PROPERTY_PAUSES = "pauses";
    String PROPERTY_SPLITS = "splits";
    String PROPERTY_GPS = "gps";
    /**
     * "errorDetail" is distinct from the "error" held by PROPERTY_ERROR.
     */
    String PROPERTY_ERROR_DETAIL = "errorDetail";

    String PROPERTY_IS_CIRCUIT = "isCircuit";


    /**
     * "from" and "to" on the next line are distinct from the "fromDate" and "toDate" keys further
     * down.
     */
    String PROPERTY_FROM = "from";
    String PROPERTY_TO = "to";
    String PROPERTY_PLACE = "place";
    String PROPERTY_WITH = "with";
    String PROPERTY_PICTURE = "picture";
    String PROPERTY_TARGET_WEIGHT = "target_weight";
    /**
     * "start_date" differs from the "startDate" held by PROPERTY_STARTDATE and from
     * "schedule_start_date".
     */
    String PROPERTY_START_DATE = "start_date";
    String PROPERTY_END_DATE = "end_date";


    /**
     * Of the four program keys on this line and the next three, only this value lacks a leading
     * double underscore; the other three begin with "__".
     */
    String PROPERTY_HEART_HEALTH_PROGRAM = "IHRHeartHealthCircles";
    String PROPERTY_MONITOR_HEALTH_PROGRAM = "__monitor_your_vitals";
    String PROPERTY_LOSE_WEIGHT_PROGRAM = "__lose_weight";
    String PROPERTY_GET_ACTIVE_PROGRAM = "__get_active";


    /**
     * Holds "id"; PROPERTY_POST_FRIEND_REQUEST holds "id:" with a trailing colon, so the two are
     * not equal.
     */
    String PROPERTY_ID = "id";
    String PROPERTY_MIN = "min";
    String PROPERTY_MAX = "max";

    //Settings
    String PROPERTY_CAN_FOLLOW = "canFollow";
    String PROPERTY_PUSH = "push";

    String PROPERTY_DEFAULT = "default";

    /**
     * Plural "units", separate from the singular "unit" three lines down and from "glucose_units"
     * and "paceunits".
     */
    String PROPERTY_UNITS = "units";
    String PROPERTY_GLUCOSE_UNITS = "glucose_units";
    String PROPERTY_PACE_UNITS = "paceunits";
    String PROPERTY_UNIT = "unit";

    /**
     * The value is "favorited_recipes"; the spelling in the name differs from the string it holds.
     */
    String PROPERTY_FAVOURITE_RECIPES = "favorited_recipes";


    String PROPERTY_PERMALINKS = "permalinks";

    String PROPERTY_LINK = "link";
    /**
     * camelCase "groupRemoteId", unlike the all-lowercase "remoteid" held by PROPERTY_REMOTE_ID.
     */
    String PROPERTY_GROUP_REMOTE_ID = "groupRemoteId";

    String PROPERTY_LIVE = "live";

    /**
     * Holds the same "schedule_id" as PROPERTY_SCHEDULE_ID on the next line, so code using either
     * name gets an equal string.
     */
    String PROEPRTY_SCHEDULE_ID = "schedule_id";
    String PROPERTY_SCHEDULE_ID = "schedule_id";
    String PROPERTY_PLAN_ID = "plan_id";
    String PROPERTY_ERROR = "error";
    /**
     * PROPERTY_CODE and PROPERTY_ERROR_CODE on the next line both hold "code".
     */
    String PROPERTY_CODE = "code";
    String PROPERTY_ERROR_CODE = "code";
    String PROPERTY_EXPERIENCE = "experience";
    String PROPERTY_MEDICINE = "medicine";
    String PROPERTY_MEDICINE_ID = "medicine_id";
    /**
     * Distinct from "start_date" and "startDate"; all three differ as strings.
     */
    String PROPERTY_SCHEDULE_START_DATE = "schedule_start_date";
    String PROPERTY_SCHEDULE_DAYS = "schedule_days";
    String PROPERTY_REMOTE_ID = "remoteid";
    String PROPERTY_INFO = "info";

    /**
     * Plain "foods", not the "resultFoods" held by PROPERTY_RESULT_FOODS.
     */
    String PROPERTY_FOODS = "foods";
    String PROPERTY_MEAL = "meal";
    String PROPERTY_BARCODE = "barcode";
    String PROPERTY_BRAND = "brand";

    String PROPERTY_RESULTS = "results";
    String PROPERTY_RESULT_FOODS = "resultFoods";
    String PROPERTY_SERVING_SIZES = "servingSizes";
    /**
     * The value is "priceAsString", not "price"; the field name is shorter than the key it holds.
     */
    String PROPERTY_PRICE = "priceAsString";
    /**
     * "servingSize" differs from "servingSizes" two lines up only by its last letter, so the two
     * are easy to swap by mistake.
     */
    String PROPERTY_SERVING_SIZE = "servingSize";
    String PROPERTY_SERVING_WEIGHT = "servingWeight";
    String PROPERTY_TOTAL_CARBS = "totalCarbs";
    String PROPERTY_SODIUM = "sodium";
    String PROPERTY_CHOLESTEROL = "cholesterol";
    String PROPERTY_DESCRIPTION = "description";
    String PROPERTY_SHORT_DESCRIPTION = "shortDescription";
    String PROPERTY_LONG_DESCRIPTION = "longDescription";
    String PROPERTY_ALERT = "alert";

    String PROPERTY_GLUCOSE = "glucose";
    String PROPERTY_A1C = "a1c";
    String PROPERTY_SPEED = "speed";
    String PROPERTY_PACE = "pace";
    String PROPERTY_STEPS = "steps";
    /**
     * Holds "hearthrate" exactly as written, which is not equal to the "heartrate" held by
     * VALUE_TYPE_HEART_RATE, so the two names cannot stand in for each other.
     */
    String PROPERTY_HEART_RATE = "hearthrate";

    /**
     * All lowercase "starttime", separate from "start" and "startDate" below.
     */
    String PROPERTY_STARTTIME = "starttime";
    String PROPERTY_END = "end";
    /**
     * Holds "type", the same string as PROPERTY_AD_TYPE.
     */
    String PROPERTY_TYPE = "type";

    String PROPERTY_WALKING = "walking";
    String PROPERTY_SHORT_LINK = "shortlink";
    String PROPERTY_TIME_ONLY = "timeonly";
    String PROPERTY_URL = "url";

    String PROPERTY_IS_FRIEND = "isFriend";
    /**
     * camelCase "userId", while PROPERTY_USER_ID holds "user_id"; they are different keys.
     */
    String PROPERTY_USERID = "userId";
    String PROPERTY_COMMENT = "comment";
    String PROPERTY_CREATED = "created";
    String PROPERTY_MODIFIED = "modified";
    /**
     * "fromDate" pairs with "toDate" held by PROPERTY_TO_DATE a few lines down.
     */
    String PROPERTY_FROM_DATE = "fromDate";
    /**
     * "productId" and "productIdentifier" on the next line are two separate keys.
     */
    String PROPERTY_PRODUCT_ID = "productId";
    String PROPERTY_PRODUCT_IDENTIFIER = "productIdentifier";
    String PROPERTY_RECEIPT = "receipt";
    String PROPERTY_NOTE = "note";
    /**
     * snake_case "parent_id", while PROPERTY_PARENT_ID holds camelCase "parentId".
     */
    String PROPERTY_PARENTID = "parent_id";
    String PROPERTY_START = "start";
    String PROPERTY_TO_DATE = "toDate";
    /**
     * "startDate" and "endDate" on the next line are the camelCase forms; "start_date" and
     * "end_date" are held by other names.
     */
    String PROPERTY_STARTDATE = "startDate";
    String PROPERTY_ENDDATE = "endDate";
    /**
     * Plural "workouts", distinct from the "workout" held by PROPERTY_WORKOUT.
     */
    String PROPERTY_WORKOUTS = "workouts";
    String PROPERTY_SEARCH_TERM = "searchTerm";
    String PROPERTY_KEYWORDS = "keywords";
    String PROPERTY_RECOMMENDATIONS = "recommendations";
    String PROPERTY_RECOMMENDED = "recommended";

    /**
     * "diastolic" and "systolic" on the next line are separate keys from the "bloodpressure" value
     * held by PROPERTY_BLOOD_PRESSURE and VALUE_TYPE_BLOOD_PRESSURE.
     */
    String PROPERTY_DIASTOLIC = "diastolic";
    String PROPERTY_SYSTOLIC = "systolic";
    String PROPERTY_HAS_MORE = "hasMore";
    String PROPERTY_PAGES = "pages";

    String PROPERTY_DECIMAL = "decimal";

    /**
     * "server_id" is separate from "remoteid" and "groupRemoteId".
     */
    String PROPERTY_SERVER_ID = "server_id";
    String PROPERTY_NUTRITION = "nutrition";

    String PROPERTY_APS = "aps";
    /**
     * Holds "body", the same string as PROPERTY_AD_BODY.
     */
    String PROPERTY_BODY = "body";
    String PROPERTY_TEXT = "text";
    String PROPERTY_ACTION = "action";
    /**
     * snake_case "last_name" and "first_name" on the next line.
     */
    String PROPERTY_LAST_NAME = "last_name";
    String PROPERTY_FIRST_NAME = "first_name";
    String PROPERTY_SELECTED_PROGRAM_IDENTIFIER = "selected_program_identifier";
    String PROPERTY_SUGGESTED_MEAL_PLAN = "suggested_meal_plan_identifier";
    String PROPERTY_SELECTED_MEAL_PLAN = "selected_meal_plan_identifier";

    /**
     * snake_case "client_id", separate from the camelCase "clientId" of PROPERTY_CLIENTID.
     */
    String PROPERTY_CLIENT_ID = "client_id";

    String PROPERTY_ATTACHMENTS = "attachments";
    String PROPERTY_AUDIO = "audio";

    /**
     * Holds "title", the same string as PROPERTY_AD_TITLE; "localizedTitle" on the next line is
     * separate.
     */
    String PROPERTY_TITLE = "title";
    String PROPERTY_LOCALIZED_TITLE = "localizedTitle";
    String PROPERTY_DEFAULT_PRIVACY = "defaultPrivacy";
    /**
     * Holds "sleepreport", which VALUE_TYPE_SLEEP_REPORT and VALUE_TYPE_SLEEPTIME also hold: three
     * names, one string.
     */
    String PROPERTY_SLEEP_REPORT = "sleepreport";


    /**
     * Distinct from the "daysCount" held by PROPERTY_DAY_STREAK_COUNT.
     */
    String PROPERTY_CM_DAYSTREAK = "caloriesbuddy_daystreak";

    //Activity feed
    String PROPERTY_TIMESTAMP = "timestamp";
    String PROPERTY_GOAL = "goal";
    String PROPERTY_FROM_ID = "fromId";
    /**
     * The three COUNT names on this line and the next two hold the plain words "friends",
     * "following" and "followers", with no count suffix in the string.
     */
    String PROPERTY_FRIENDS_COUNT = "friends";
    String PROPERTY_FOLLOWING_COUNT = "following";
    String PROPERTY_FOLLOWERS_COUNT = "followers";
    String PROPERTY_INCOMING_FRIEND_REQUEST = "incomingFriendRequest";
    String PROPERTY_OUTGOING_FRIEND_REQUEST = "outgoingFriendRequest";
    /**
     * "isFollowing" differs from the "following" two lines up.
     */
    String PROPERTY_IS_FOLLOWING = "isFollowing";
    String PROPERTY_POST_FOLLOW_USER_ID = "followUserId";

    //Post friend request
    String PROPERTY_POST_FRIEND_REQUEST = "id:";

    String PROPERTY_JSON = "json";

    String PROPERTY_INSULIN_TYPE = "insulin_type";
    String PROPERTY_GOALS = "goals";
    /**
     * "goals2" differs from "goals" on the line above only by its trailing digit.
     */
    String PROPERTY_GOALS2 = "goals2";

    String PROPERTY_IMAGES = "images";
    String PROPERTY_THUMBNAIL_IMAGE = "thumbnailImage";
    String PROPERTY_FILE = "file";
    /**
     * The ad names on this line and the next two hold "type", "title" and "body", the same strings
     * as PROPERTY_TYPE, PROPERTY_TITLE and PROPERTY_BODY.
     */
    String PROPERTY_AD_TYPE = "type";
    String PROPERTY_AD_TITLE = "title";
    String PROPERTY_AD_BODY = "body";
    /**
     * Holds "callToAction", the same string as PROPERTY_CALL_TO_ACTION.
     */
    String PROPERTY_AD_CALLTOACTION = "callToAction";
    String PROPERTY_AD_CALLTOACTIONURL = "callToActionUrl";
    String PROPERTY_AD_CALLTOACTIONBUTTONWIDTH = "callToActionButtonWidth";
    String PROPERTY_AD_CALLTOACTIONCOLOR = "callToActionColor";
    /**
     * "adImage" is separate from "img", "images" and "thumbnailImage".
     */
    String PROPERTY_AD_IMAGE = "adImage";

    String PROPERTY_CAPTION = "caption";
    String PROPERTY_CATEGORY = "category";

    String PROPERTY_VALIDATED = "validated";
    /**
     * Holds "status", as PROPERTY_WP_SUBSCRIPTION_STATUS and VALUE_TYPE_STATUS do; all three
     * compare equal.
     */
    String PROPERTY_STATUS = "status";

    String PROPERTY_WP_SUBSCRIPTION_STATUS = "status";
    String PROPERTY_WP_SUBSCRIPTION_ASSETS = "assets";

    String PROPERTY_HREF = "href";

    /**
     * "sum", "count" and "mean_percent" on the next lines are three separate keys; only the last
     * uses an underscore.
     */
    String PROPERTY_SUM = "sum";
    String PROPERTY_COUNT = "count";
    String PROPERTY_MEAN_PERCENT = "mean_percent";
    String PROPERTY_HASHTAGS = "hashtags";


    /**
     * Holds "checkins", the same string as PROPERTY_CHECKINS further down; "checkin" held by
     * PROPERTY_CHECKIN is the singular.
     */
    String PROPERTY_CHECK_INS = "checkins";
    String PROPERTY_NEWS = "news";

    String PROPERTY_DELETED = "deleted";
    String PROPERTY_NAME = "name";

    String PROPERTY_TOTAL_SERVINGS = "totalServings";
    String PROPERTY_SELECTED_FOOD_ID = "selectedFoodId";

    String PROPERTY_SHORT = "short";
    String PROPERTY_IMPORTANT = "important";

    String PROPERTY_CALL_TO_ACTION = "callToAction";
    String PROPERTY_DAILY = "daily";

    /**
     * Holds "authToken", separate from "access_token" and "token".
     */
    String PROPERTY_GOOGLE_NOW_AUTH_TOKEN = "authToken";

    String PROPERTY_PHOTOS = "photos";
    String PROPERTY_BOLD = "bold";


    String PROPERTY_DATA = "data";
    String PROPERTY_ICON_URL = "icon_url";

    String PROPERTY_KEY = "key";
    /**
     * Plural "comments", distinct from the "comment" held by PROPERTY_COMMENT.
     */
    String PROPERTY_COMMENTS = "comments";
    String PROPERTY_USER_LIKED = "userLiked";

    String PROPERTY_LIKES = "likes";
    String PROPERTY_SUBTYPE = "subtype";
    String PROPERTY_DRV = "drv";

    /**
     * snake_case "object_type", separate from "type" and "subtype".
     */
    String PROPERTY_OBJECT_TYPE = "object_type";

    String PROPERTY_AGGREGATION_QUANTITY = "aggregationQuantity";
    String PROPERTY_ORIGINATOR_UUID = "originator_uuid";

    String PROPERTY_PRECISION = "precision";

    /**
     * The value is spelled "canceled", with one l, even though the name has two.
     */
    String PROPERTY_CANCELLED = "canceled";
    String PROPERTY_IS_CONNECTED = "is_connected";
    String PROPERTY_OTHER = "other";
    String PROPERTY_ANDROID_GROUP = "android_group";

    /**
     * Same "checkins" string as PROPERTY_CHECK_INS.
     */
    String PROPERTY_CHECKINS = "checkins";
    String PROPERTY_CHECKIN = "checkin";

    String PROPERTY_LAST_SYNC_TIME = "last_sync_time";

    String PROPERTY_SORT_ORDER = "sort_order";

    /**
     * The seven keys on this line and the next six all end in "_profile", each with a different
     * prefix.
     */
    String PROPERTY_DISTANCE_PROFILE = "distance_profile";
    String PROPERTY_HEART_RATE_PROFILE = "heartrate_profile";
    String PROPERTY_CALORIE_PROFILE = "calorie_profile";
    String PROPERTY_SPEED_PROFILE = "speed_profile";
    String PROPERTY_STEPS_PROFILE = "steps_profile";
    String PROPERTY_CADENCE_PROFILE = "cadence_profile";
    String PROPERTY_PACE_PROFILE = "pace_profile";

    /**
     * snake_case "next_workout_id", with "next_workout_timestamp" on the next line.
     */
    String PROPERTY_NEXT_WORKOUT_ID = "next_workout_id";
    String PROPERTY_NEXT_WORKOUT_TIMESTAMP = "next_workout_timestamp";

    String PROPERTY_SOUNDSCAPES = "soundscapes";

    String PROPERTY_EMAIL = "email";

    /**
     * Holds "bloodpressure", equal to VALUE_TYPE_BLOOD_PRESSURE.
     */
    String PROPERTY_BLOOD_PRESSURE = "bloodpressure";

    /**
     * Plural "notes", separate from the "note" held by PROPERTY_NOTE.
     */
    String PROPERTY_NOTES = "notes";

    /**
     * The only value here that starts with the same prefix as this package and adds a ":internal"
     * suffix, so it equals none of the plain keys above.
     */
    String VALUE_TYPE_APP_INTERNAL = "com.tellalio.android.argus:internal";

    /**
     * camelCase "currentSpeed" and "currentCadence" on the next line follow the same pattern as
     * "averageSpeed" and "maxCadence".
     */
    String PROPERTY_CURRENT_SPEED = "currentSpeed";
    String PROPERTY_CURRENT_CADENCE = "currentCadence";

}
