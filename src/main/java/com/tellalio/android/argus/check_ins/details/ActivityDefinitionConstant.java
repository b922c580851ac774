/*
 * Holds the string values used for activity type and subtype fields, plus one category name; most
 * are lowercase, while CATEGORY_GPS is uppercase.
 */
package com.tellalio.android.argus.check_ins.details;

public class ActivityDefinitionConstant {

    public static final String TYPE_ACTIVITY     = "activity";
    public static final String TYPE_HEARTRATE    = "heartrate";
    public static final String TYPE_SLEEPREPORT  = "sleepreport";
    public static final String TYPE_FOOD         = "food";
    public static final String TYPE_DRINK        = "drink";
    public static final String TYPE_STATUS       = "status";
    public static final String SUBTYPE_WATER     = "water";
    public static final String GLUCOSE_REPORT    = "glucosereport";
    public static final String CATEGORY_GPS      = "GPS";

    /**
     * Combined with a type, a subtype forms a type-subtype key, for example "activity" and "run"
     * give "activity-run".
     */
    public static final String SUBTYPE_WORKOUT   = "workout";
    public static final String SUBTYPE_RUN       = "run";
    public static final String SUBTYPE_WALKING   = "walking";
}
