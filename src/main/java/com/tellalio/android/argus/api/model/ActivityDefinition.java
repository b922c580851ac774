package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.model.serializers.ColorDeserializer;
import com.tellalio.android.argus.api.model.serializers.ColorSerializer;
import com.tellalio.android.argus.reports.App;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ParcelHelper;
import com.tellalio.android.argus.utils.TextUtils;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Definition of an activity upon which user can check in. It is constructed
 * from JSON and can be written to and read from a {@link Parcel}.
 */
public class ActivityDefinition extends AbstractAPIObject {
    //==============================================================================================
    // Class Constants
    //==============================================================================================

    private static final String LOG_TAG = "Activity";

    /**
     * Rebuilds instances from the field sequence written by writeToParcel; the Parcel constructor
     * must read in exactly that order.
     */
    public static final Parcelable.Creator<ActivityDefinition> CREATOR = new Parcelable.Creator<ActivityDefinition>() {
        @NonNull
        @Override
        public ActivityDefinition createFromParcel(@NonNull Parcel in) {
            // Delegates to the Parcel constructor, which reads fields in the same order
            // writeToParcel writes them.
            return new ActivityDefinition(in);
        }

        @NonNull
        @Override
        public ActivityDefinition[] newArray(int size) {
            return new ActivityDefinition[size];
        }
    };

    //==============================================================================================
    // Instance Variables
    //==============================================================================================

    /**
     * Group of this activity; {@link Group#HIDDEN} if missing. Superseded by
     * {@link #mAndroidGroup}.
     */
    @JsonProperty("group")
    private final Group mGroup;
    /**
     * Regular name of activity. Never <code>null</code> when created from JSON,
     * but may be "".
     */
    @JsonProperty("title")
    private final String mTitle;
    /**
     * Short name of activity. Never <code>null</code> when created from JSON,
     * but may be "".
     */
    @JsonProperty("shorttitle")
    private final String mShortTitle;
    /**
     * Action title. May be <code>null</code>.
     */
    @JsonProperty("action")
    private final String mAction;
    /**
     * Message displayed for news feed when checking in this activity. May be
     * <code>null</code>.
     */
    @JsonProperty("newsfeedmessage")
    private final String mNewsFeedMessage;
    /**
     * Prompt displayed to user when a check-in is about to be shared. May be
     * <code>null</code>.
     */
    @JsonProperty("shareprompt")
    private final String mSharePrompt;
    /**
     * Suggestion priority of this activity.
     */
    @JsonProperty("suggestpriority")
    private final int mSuggestedPriority;
    /**
     * Check-in type of this activity.
     */
    @JsonProperty("type")
    private final String mType;
    /**
     * Check-in subtype of this activity.
     */
    @JsonProperty("subtype")
    private final String mSubtype;
    /**
     * Icon name of this activity.
     */
    @JsonProperty("icon")
    private final String mIcon;
    /**
     * Unit name such as "kcal".
     */
    @JsonProperty("unit")
    private final String mUnitName;

    /**
     * The color of this activity's icon.
     */
    @JsonProperty("iconcolor")
    @JsonSerialize(using = ColorSerializer.class)
    private final int mIconColor;
    /**
     * The color of this activity's title.
     */
    @JsonProperty("titlecolor")
    @JsonSerialize(using = ColorSerializer.class)
    private final int mTitleColor;
    /**
     * The color of this activity's title in trends.
     */
    @JsonProperty("trendstitlecolor")
    @JsonSerialize(using = ColorSerializer.class)
    private final int mTrendsTitleColor;

    /**
     * Color of the map track.
     */
    @JsonProperty("maptrackcolor")
    @JsonSerialize(using = ColorSerializer.class)
    private final int mMapTrackColor;

    /**
     * Color to be used as background for activity details screen.
     */
    @JsonProperty("detailbackgroundcolor")
    @JsonSerialize(using = ColorSerializer.class)
    private final int mDetailBackgroundColor;
    /**
     * Navigation color of this activity.
     */
    @JsonProperty("navigationcolor")
    @JsonSerialize(using = ColorSerializer.class)
    private final int mNavigationColor;

    /**
     * Metabolic equivalent of task (MET) value.
     */
    @JsonProperty("met")
    private final double mMet;
    /**
     * Low MET value.
     */
    @JsonProperty("lowmet")
    private final double mMetLow;
    /**
     * Medium MET value.
     */
    @JsonProperty("midmet")
    private final double mMetMedium;
    /**
     * High MET value.
     */
    @JsonProperty("highmet")
    private final double mMetHigh;

    /**
     * Speed for the low MET value.
     */
    @JsonProperty("lowmetspeed")
    private final double mMetLowSpeed;

    /**
     * Speed for the medium MET value.
     */
    @JsonProperty("midmetspeed")
    private final double mMetMediumSpeed;

    /**
     * Speed for the high MET value.
     */
    @JsonProperty("highmetspeed")
    private final double mMetHighSpeed;

    /**
     * The method of calculating how many calories were spent by user for this
     * particular activity.
     */
    @JsonProperty("calories")
    private final CaloriesCountingMethod mCaloriesCountingMethod;
    /**
     * If check-in supports pace units.
     */
    @JsonProperty("paceunits")
    private final boolean mPaceUnitsAvailable;

    /**
     * If GPS is being used in this check-in.<br>
     * <br>
     * If an activity does not support GPS the value of this property is
     * <code>null</code>; otherwise the value is "<code>true</code>" or "
     * <code>false</code>".
     */
    @JsonProperty("gps")
    private final Boolean mGPSAvailableAndEnabled;
    /**
     * If step counter is being used in this check-in.<br>
     * <br>
     * If an activity does not support Step Counter the value of this property
     * is <code>null</code>; otherwise the value is "<code>true</code>" or "
     * <code>false</code>".
     */
    @JsonProperty("steps")
    private final Boolean mStepCounterAvailableAndEnabled;

    /**
     * If heart rate monitor is being used in this check-in.<br>
     * <br>
     * If an activity does not support heart rate monitor the value of this
     * property is <code>null</code>; otherwise the value is "<code>true</code>"
     * or "<code>false</code>".
     */
    @JsonProperty("hearthrate")
    private final Boolean mHeartRateMonitorAvailableAndEnabled;
    /**
     * If this activity registers time only.
     */
    @JsonProperty("timeonly")
    private final boolean mTimeOnly;

    /**
     * Value definitions of this activity; never <code>null</code>.
     */
    @JsonProperty("values")
    @JsonSerialize(as = ArrayList.class, contentAs = ValueDefinition.class)
    private final List<ValueDefinition> mValueDefinitions;

    /**
     * Space-separated keywords of this activity.
     */
    @JsonProperty("keywords")
    private final String mKeywords;

    /**
     * URL of this activity. Might be <code>null</code>.
     *
     * @see #mUrlOnly
     */
    @JsonProperty("url")
    private String mUrl;
    /**
     * If <code>true</code> then only {@link #mUrl} is used for this activity.
     */
    @JsonProperty("urlonly")
    private boolean mUrlOnly;

    /**
     * Template of this activity. Might be <code>null</code>.
     */
    @JsonProperty("template")
    private TemplateDefinition mTemplateDefinition;

    /**
     * Layout to be used for this activity in details screen.
     */
    @JsonProperty("detailslayout")
    private String mDetailsLayout;

    /**
     * Goal definition for this activity.
     */
    @JsonProperty("goal")
    private GoalDefinition mGoal;

    /**
     * Group of this activity on Android; falls back to {@link #mGroup} if
     * missing.
     */
    @JsonProperty("android_group")
    private Group mAndroidGroup;

    /**
     * Category to which this activity belongs.
     */
    @JsonProperty("category")
    private String mCategory;
    /**
     * Privacy for this activity.
     */
    @JsonProperty("privacy")
    private int mPrivacy;

    /**
     * Background color for chart in the activity details screen.
     */
    @JsonProperty("detailchartbackgroundcolor")
    @JsonSerialize(using = ColorSerializer.class)
    private final int mDetailChartBackgroundColor;

    @JsonIgnore
    private List<String> splittedKeywords;

    @JsonCreator
    public ActivityDefinition(
            @JsonProperty("group")
            Group group,
            @JsonProperty("android_group")
            Group androidGroup,
            @JsonProperty("title")
            String title,
            @JsonProperty("shorttitle")
            String shortTitle,
            @JsonProperty("action")
            String action,
            @JsonProperty("newsfeedmessage")
            String newsFeedMessage,
            @JsonProperty("shareprompt")
            String sharePrompt,
            @JsonProperty("suggestpriority")
            int suggestedPriority,
            @JsonProperty("type")
            String type,
            @JsonProperty("subtype")
            String subtype,
            @JsonProperty("icon")
            String icon,
            @JsonProperty("unit")
            String unitName,

            @JsonProperty("iconcolor") @JsonDeserialize(using = ColorDeserializer.class)
            int iconColor,
            @JsonProperty("titlecolor") @JsonDeserialize(using = ColorDeserializer.class)
            int titleColor,
            @JsonProperty("trendstitlecolor") @JsonDeserialize(using = ColorDeserializer.class)
            int trendsTitleColor,
            @JsonProperty("maptrackcolor") @JsonDeserialize(using = ColorDeserializer.class)
            int mapTrackColor,
            @JsonProperty("detailbackgroundcolor") @JsonDeserialize(using = ColorDeserializer.class)
            int detailBackgroundColor,
            @JsonProperty("navigationcolor") @JsonDeserialize(using = ColorDeserializer.class)
            int navigationColor,

            @JsonProperty("met")
            double met,
            @JsonProperty("lowmet")
            double lowMet,
            @JsonProperty("midmet")
            double mediumMet,
            @JsonProperty("highmet")
            double highMet,
            @JsonProperty("lowmetspeed")
            double lowMetSpeed,
            @JsonProperty("midmetspeed")
            double mediumMetSpeed,
            @JsonProperty("highmetspeed")
            double highMetSpeed,
            @JsonProperty("paceunits")
            boolean paceUnitsAvailable,
            @JsonProperty("calories")
            CaloriesCountingMethod caloriesCountingMethod,

            @JsonProperty("gps")
            Boolean gpsEnabled,
            @JsonProperty("steps")
            Boolean stepCounterAvailableAndEnabled,
            @JsonProperty("hearthrate")
            Boolean heartRateMonitorEnabled,

            @JsonProperty("timeonly")
            boolean timeOnly,

            @JsonSerialize(as = ArrayList.class, contentAs = ValueDefinition.class)
            @JsonProperty("values")
            List<ValueDefinition> valueDefinitions,
            @JsonProperty("keywords")
            String splittedKeywords,

            @JsonProperty("url")
            String url,
            @JsonProperty("urlonly")
            boolean isUrlOnly,
            @JsonProperty("template")
            TemplateDefinition templateDefinition,

            @JsonProperty("detailslayout")
            String detailsLayout,
            @JsonProperty("goal")
            GoalDefinition goalDefinition,
            @JsonProperty("category")
            String category,
            @JsonProperty("privacy")
            int privacy,

            @JsonProperty("detailchartbackgroundcolor")
            @JsonDeserialize(using = ColorDeserializer.class)
            int detailChartBackgroundColor) {

        // A missing "group" falls back to HIDDEN, so mGroup is never null. writeToParcel depends
        // on that when it calls getStringValue without a null check.
        mGroup = (group == null) ? Group.HIDDEN : group;
        // This runs after mGroup is set, so an absent "android_group" copies the already defaulted
        // group. mAndroidGroup is therefore never null either.
        mAndroidGroup = (androidGroup == null) ? mGroup : androidGroup;
        // Null titles become "" so that getTitle can be @NonNull and writeToParcel can write the
        // value directly.
        mTitle = (title == null) ? "" : title;
        mShortTitle = (shortTitle == null) ? "" : shortTitle;
        mAction = action;
        mNewsFeedMessage = newsFeedMessage;
        mSharePrompt = sharePrompt;
        mSuggestedPriority = suggestedPriority;
        mType = type;
        mSubtype = subtype;
        mIcon = icon;
        mUnitName = unitName;

        mIconColor = iconColor;
        mTitleColor = titleColor;
        mTrendsTitleColor = trendsTitleColor;
        mMapTrackColor = mapTrackColor;
        mDetailBackgroundColor = detailBackgroundColor;
        mNavigationColor = navigationColor;

        mMet = met;
        mMetLow = lowMet;
        mMetMedium = mediumMet;
        mMetHigh = highMet;
        mMetLowSpeed = lowMetSpeed;
        mMetMediumSpeed = mediumMetSpeed;
        mMetHighSpeed = highMetSpeed;
        mCaloriesCountingMethod = caloriesCountingMethod;
        mPaceUnitsAvailable = paceUnitsAvailable;

        mGPSAvailableAndEnabled = gpsEnabled;
        mStepCounterAvailableAndEnabled = stepCounterAvailableAndEnabled;
        mHeartRateMonitorAvailableAndEnabled = heartRateMonitorEnabled;
        mTimeOnly = timeOnly;

        // An empty or null list is replaced by the shared empty list, so mValueDefinitions is
        // never null. Otherwise the list is wrapped read-only, and callers of getValueDefinitions
        // cannot add or remove entries through it.
        if ((valueDefinitions != null) && (valueDefinitions.size() > 0)) {
            mValueDefinitions = Collections.unmodifiableList(valueDefinitions);
        } else {
            mValueDefinitions = Collections.emptyList();
        }

        mKeywords = splittedKeywords;
        mUrl = url;
        mUrlOnly = isUrlOnly;
        mTemplateDefinition = templateDefinition;

        mDetailsLayout = detailsLayout;
        mGoal = goalDefinition;
        mCategory = category;
        mPrivacy = privacy;
        mDetailChartBackgroundColor = detailChartBackgroundColor;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field on one side only shifts every later read onto the wrong bytes.
     */
    protected ActivityDefinition(@NonNull Parcel in) {
        // Group.fromStringValue turns an unknown or null string into HIDDEN, so the group read
        // back from a Parcel is never null.
        mGroup = Group.fromStringValue(in.readString());
        // The titles are written with plain writeString, not as nullable values. They are read the
        // same way and are never null, because the constructors default them to "".
        mTitle = in.readString();
        mShortTitle = in.readString();
        mAction = ParcelHelper.readNullableString(in);
        mNewsFeedMessage = ParcelHelper.readNullableString(in);
        mSharePrompt = ParcelHelper.readNullableString(in);
        mSuggestedPriority = in.readInt();
        mType = ParcelHelper.readNullableString(in);
        mSubtype = ParcelHelper.readNullableString(in);
        mIcon = ParcelHelper.readNullableString(in);
        mUnitName = ParcelHelper.readNullableString(in);

        mIconColor = in.readInt();
        mTitleColor = in.readInt();
        mTrendsTitleColor = in.readInt();
        mMapTrackColor = in.readInt();
        mDetailBackgroundColor = in.readInt();
        mNavigationColor = in.readInt();

        mMet = in.readDouble();
        mMetLow = in.readDouble();
        mMetMedium = in.readDouble();
        mMetHigh = in.readDouble();
        mMetLowSpeed = in.readDouble();
        mMetMediumSpeed = in.readDouble();
        mMetHighSpeed = in.readDouble();

        // Nullable values are read through ParcelHelper's nullable readers to match the
        // ParcelHelper.writeNullable calls. A plain read here would misalign the stream.
        mCaloriesCountingMethod = ParcelHelper.readNullableParcelable(
                in, CaloriesCountingMethod.class.getClassLoader());
        mPaceUnitsAvailable = ParcelHelper.readBoolean(in);

        // These three are tri-state: null means "not available", and true or false means available
        // and enabled or disabled. A nullable read keeps null apart from false.
        mGPSAvailableAndEnabled = ParcelHelper.readNullableBoolean(in);
        mStepCounterAvailableAndEnabled = ParcelHelper.readNullableBoolean(in);
        mHeartRateMonitorAvailableAndEnabled = ParcelHelper.readNullableBoolean(in);
        mTimeOnly = ParcelHelper.readBoolean(in);

        // This applies the same rule as the JSON constructor: empty or null becomes the shared
        // empty list, so the field is never null.
        List<ValueDefinition> definitions = ParcelHelper.readParcelableList(
                in, ValueDefinition.class.getClassLoader());
        if ((definitions != null) && (definitions.size() > 0)) {
            mValueDefinitions = Collections.unmodifiableList(definitions);
        } else {
            mValueDefinitions = Collections.emptyList();
        }

        mKeywords = ParcelHelper.readNullableString(in);
        mUrl = ParcelHelper.readNullableString(in);
        mUrlOnly = ParcelHelper.readBoolean(in);
        mTemplateDefinition = ParcelHelper.readNullableParcelable(
                in, TemplateDefinition.class.getClassLoader());

        mDetailsLayout = ParcelHelper.readNullableString(in);
        mGoal = ParcelHelper.readNullableParcelable(in, GoalDefinition.class.getClassLoader());
        // The Android group is written near the end of the Parcel, not beside mGroup. The read
        // must stay at this position to match writeToParcel.
        mAndroidGroup = Group.fromStringValue(in.readString());
        mCategory = ParcelHelper.readNullableString(in);
        mPrivacy = in.readInt();
        // This is the last value in the Parcel. Any new field has to be appended after it in both
        // the constructor and writeToParcel.
        mDetailChartBackgroundColor = in.readInt();
    }

    /**
     * Leaving this body empty means extra JSON keys neither fail parsing nor get stored anywhere.
     */
    @Override
    protected void handleUnknownJsonKeyValuePair(String key, Object value) {
        // Unknown keys are ignored.
    }

    //==============================================================================================
    // Accessors
    //==============================================================================================

    /**
     * Returns the group of this activity.
     *
     * @deprecated superseded by {@link #getAndroidGroup()}.
     * @return group of this activity
     */
    @JsonProperty("group")
    @Deprecated
    public Group getGroup() {
        return mGroup;
    }

    /**
     * Returns the Android group of this activity; equals {@link #getGroup()}
     * if none was given.
     *
     * @return Android group of this activity
     */
    @JsonProperty("android_group")
    public Group getAndroidGroup() {
        // Never null. It is the explicit "android_group" if one was given, and otherwise the
        // already defaulted group.
        return mAndroidGroup;
    }

    /**
     * Retrieves regular activity name.
     *
     * @return regular name of activity
     */
    @JsonProperty("title")
    @NonNull
    public String getTitle() {
        return mTitle;
    }

    /**
     * Retrieves short activity name.
     *
     * @return short name of this activity
     */
    @JsonProperty("shorttitle")
    @NonNull
    public String getShortTitle() {
        return mShortTitle;
    }

    /**
     * Retrieves the icon name of this activity.
     *
     * @return icon name of this activity
     */
    @JsonProperty("icon")
    public String getIcon() {
        return mIcon;
    }

    @JsonProperty("iconcolor")
    public int getIconColor() {
        return mIconColor;
    }

    @JsonProperty("action")
    public String getAction() {
        return mAction;
    }

    /**
     * Message displayed for news feed when checking in this activity.
     *
     * @return message displayed for news feed when checking in this activity; may
     * be <code>null</code>
     */
    @JsonProperty("newsfeedmessage")
    public String getNewsFeedMessage() {
        return mNewsFeedMessage;
    }

    /**
     * Prompt displayed to user when a check-in is about to be shared.
     *
     * @return prompt displayed to user when a check-in is about to be shared; may
     * be <code>null</code>
     */
    @JsonProperty("shareprompt")
    public String getSharePrompt() {
        return mSharePrompt;
    }

    @JsonProperty("suggestpriority")
    public int getSuggestedPriority() {
        return mSuggestedPriority;
    }

    @JsonProperty("type")
    public String getType() {
        return mType;
    }

    /**
     * Retrieves the keywords as a single space-separated string.
     *
     * @return space-separated keywords
     */
    @JsonProperty("keywords")
    public String getSplittedKeywords() {
        return mKeywords;
    }

    @JsonProperty("subtype")
    public String getSubtype() {
        return mSubtype;
    }

    @JsonProperty("titlecolor")
    public int getTitleColor() {
        return mTitleColor;
    }

    @JsonProperty("trendstitlecolor")
    public int getTrendsTitleColor() {
        return mTrendsTitleColor;
    }

    @JsonProperty("maptrackcolor")
    public int getMapTrackColor() {
        return mMapTrackColor;
    }

    @JsonProperty("detailbackgroundcolor")
    public int getDetailBackgroundColor() {
        return mDetailBackgroundColor;
    }

    @JsonProperty("navigationcolor")
    public int getNavigationColor() {
        return mNavigationColor;
    }

    /**
     * Retrieves MET (metabolic equivalent of task) value.
     *
     * @return MET value
     */
    @JsonProperty("met")
    public double getMet() {
        return mMet;
    }

    /**
     * Retrieves the "lowmet" value. See also {@link #getMet()}.
     *
     * @return low MET value
     */
    @JsonProperty("lowmet")
    public double getMetLow() {
        return mMetLow;
    }

    /**
     * Retrieves the "midmet" value. See also {@link #getMet()}.
     *
     * @return medium MET value
     */
    @JsonProperty("midmet")
    public double getMetMedium() {
        return mMetMedium;
    }

    /**
     * Retrieves the "highmet" value. See also {@link #getMet()}.
     *
     * @return high MET value
     */
    @JsonProperty("highmet")
    public double getMetHigh() {
        return mMetHigh;
    }

    /**
     * Retrieves the "lowmetspeed" value. See also {@link #getMet()}.
     *
     * @return speed for the low MET value
     */
    @JsonProperty("lowmetspeed")
    public double getSpeedMetLow() {
        return mMetLowSpeed;
    }

    /**
     * Retrieves the "midmetspeed" value. See also {@link #getMet()}.
     *
     * @return speed for the medium MET value
     */
    @JsonProperty("midmetspeed")
    public double getSpeedMetMedium() {
        return mMetMediumSpeed;
    }

    /**
     * Retrieves the "highmetspeed" value. See also {@link #getMet()}.
     *
     * @return speed for the high MET value
     */
    @JsonProperty("highmetspeed")
    public double getSpeedMetHigh() {
        return mMetHighSpeed;
    }

    /**
     * Returns if pace units are available for this check-in.
     *
     * @return if pace units are available for this check-in
     */
    @JsonProperty("paceunits")
    public boolean isPaceUnitsAvailable() {
        return mPaceUnitsAvailable;
    }

    @JsonProperty("detailslayout")
    public String getDetailsLayout() {
        return mDetailsLayout;
    }

    /**
     * Returns whether GPS is used in this check-in; <code>false</code> if GPS
     * isn't available.
     *
     * @return whether GPS is used in this check-in
     */
    @JsonIgnore
    public boolean isGPSEnabled() {
        // Unboxing a null Boolean would throw, so an unavailable sensor reports false here. Use
        // isGPSAvailable to tell "unavailable" apart from "disabled".
        return (mGPSAvailableAndEnabled != null) ? mGPSAvailableAndEnabled : false;
    }

    /**
     * Returns whether GPS is available for this check-in.
     *
     * @return whether GPS is available for this check-in
     */
    @JsonIgnore
    public boolean isGPSAvailable() {
        // Availability is encoded only by non-null. The value itself says whether the sensor is
        // enabled.
        return mGPSAvailableAndEnabled != null;
    }

    /**
     * Returns whether step counter is used in this check-in; <code>false</code>
     * if step counter isn't available.
     *
     * @return whether step counter is used in this check-in
     */
    @JsonIgnore
    public boolean isStepCounterEnabled() {
        // Null means the step counter is unavailable; it is reported as not enabled instead of
        // being unboxed.
        return (mStepCounterAvailableAndEnabled != null)
                ? mStepCounterAvailableAndEnabled : false;
    }

    /**
     * Returns whether step counter is available for this check-in.
     *
     * @return whether step counter is available for this check-in
     */
    @JsonIgnore
    public boolean isStepCounterAvailable() {
        return mStepCounterAvailableAndEnabled != null;
    }

    /**
     * Returns whether heart rate monitor is used in this check-in;
     * <code>false</code> if heart rate monitor isn't available.
     *
     * @return whether heart rate monitor is used in this check-in
     */
    @JsonIgnore
    public boolean isHeartRateMonitorEnabled() {
        // Null means the monitor is unavailable; it is reported as not enabled instead of being
        // unboxed.
        return (mHeartRateMonitorAvailableAndEnabled != null) ? mHeartRateMonitorAvailableAndEnabled
                : false;
    }

    /**
     * Returns whether heart rate monitor is available for this check-in.
     *
     * @return whether heart rate monitor is available for this check-in
     */
    @JsonIgnore
    public boolean isHeartRateMonitorAvailable() {
        return mHeartRateMonitorAvailableAndEnabled != null;
    }

    /**
     * Returns if this activity registers time only.
     *
     * @return if this activity registers time only
     */
    @JsonProperty("timeonly")
    public boolean isTimeOnly() {
        return mTimeOnly;
    }

    /**
     * Returns background color for chart in the activity details screen.
     *
     * @return background color for activity chart
     */
    @JsonProperty("detailchartbackgroundcolor")
    public int getDetailChartBackgroundColor() {
        return mDetailChartBackgroundColor;
    }

    /**
     * Retrieves value definitions for this activity.
     *
     * @return value definitions for this activity.
     */
    @JsonProperty("values")
    @JsonDeserialize(as = ArrayList.class, contentAs = ValueDefinition.class)
    public List<ValueDefinition> getValueDefinitions() {
        return mValueDefinitions;
    }

    /**
     * Returns the keywords split by spaces; an empty list if there are none.
     * The result is cached.
     *
     * @return keywords split by spaces
     */
    @JsonIgnore
    public List<String> getKeywordsArray() {
        // The split is computed lazily once and then reused. mKeywords is final, so the cached
        // list cannot go stale. The field is @JsonIgnore, so the cache is never serialized.
        if (this.splittedKeywords == null) {
            // Both null and "" give an empty list rather than a list holding a single "".
            if (TextUtils.isEmpty(mKeywords)) {
                this.splittedKeywords = Collections.emptyList();
            } else {
                // This splits on single spaces. "run jog" gives ["run", "jog"], while "run  jog"
                // gives ["run", "", "jog"]; trailing empty strings are dropped by String.split.
                // The list comes from Arrays.asList, so its size is fixed and it does not support
                // add or remove.
                this.splittedKeywords = Arrays.asList(mKeywords.split(" "));
            }
        }

        return this.splittedKeywords;
    }

    /**
     * Retrieves URL of this activity.
     *
     * @return URL of this activity; may be <code>null</code>
     * @see #isUrlOnly()
     */
    @JsonProperty("url")
    public String getUrl() {
        return mUrl;
    }

    /**
     * Returns if only the "url" property is used for this activity.
     *
     * @return if only the "url" property is used for this activity
     * @see #getUrl()
     */
    @JsonProperty("urlonly")
    public boolean isUrlOnly() {
        return mUrlOnly;
    }

    /**
     * Retrieves unit name such as "kcal".
     *
     * @return unit name such as "kcal"
     */
    @JsonProperty("unit")
    public String getUnitName() {
        return mUnitName;
    }

    @JsonProperty("template")
    public TemplateDefinition getTemplate() {
        return mTemplateDefinition;
    }

    @JsonProperty("calories")
    public CaloriesCountingMethod getCaloriesCountingMethod() {
        return mCaloriesCountingMethod;
    }

    @JsonProperty("goal")
    public GoalDefinition getGoal() {
        return mGoal;
    }

    @JsonProperty("category")
    public String getCategory() {
        return mCategory;
    }

    @JsonProperty("privacy")
    public int getPrivacy() {
        return mPrivacy;
    }

    //==============================================================================================
    // Methods
    //==============================================================================================

    /**
     * Determines whether activity provides insight reports, i.e. whether its
     * type matches the expected check-in type of any {@link App}.
     *
     * @return <code>true</code> if activity provides insight reports;
     * <code>false</code> otherwise
     */
    @JsonIgnore
    public boolean providesInsightReports() {
        boolean result = false;

        // The loop stops at the first App whose expected check-in type matches, ignoring case.
        for (App application : App.values()) {
            if (application == App.HEARTRATE) {
            }

            // The type is compared case-insensitively, so "Steps" and "steps" both match.
            if (getType() != null
                    && getType().equalsIgnoreCase(application.getExpectedCheckinType())) {
                result = true;
                break;
            }
        }

        return result;
    }

    //----------------------------------------------
    // Parcelable
    //----------------------------------------------

    @JsonIgnore
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes values in the order the Parcel constructor reads them; the two must change
        // together. mGroup is never null here because both constructors default it.
        dest.writeString(mGroup.getStringValue());
        dest.writeString(mTitle);
        dest.writeString(mShortTitle);
        ParcelHelper.writeNullable(dest, mAction);
        ParcelHelper.writeNullable(dest, mNewsFeedMessage);
        ParcelHelper.writeNullable(dest, mSharePrompt);
        dest.writeInt(mSuggestedPriority);
        ParcelHelper.writeNullable(dest, mType);
        ParcelHelper.writeNullable(dest, mSubtype);
        ParcelHelper.writeNullable(dest, mIcon);
        ParcelHelper.writeNullable(dest, mUnitName);

        dest.writeInt(mIconColor);
        dest.writeInt(mTitleColor);
        dest.writeInt(mTrendsTitleColor);
        dest.writeInt(mMapTrackColor);
        dest.writeInt(mDetailBackgroundColor);
        dest.writeInt(mNavigationColor);

        dest.writeDouble(mMet);
        dest.writeDouble(mMetLow);
        dest.writeDouble(mMetMedium);
        dest.writeDouble(mMetHigh);
        dest.writeDouble(mMetLowSpeed);
        dest.writeDouble(mMetMediumSpeed);
        dest.writeDouble(mMetHighSpeed);
        // These use the ParcelHelper nullable writers so the reader can tell null apart from a
        // value. Each one is paired with a readNullable call at the same position.
        ParcelHelper.writeNullable(dest, mCaloriesCountingMethod, flags);
        ParcelHelper.write(dest, mPaceUnitsAvailable);

        // The sensor flags are written as nullable Booleans so the three states (unavailable, off,
        // on) survive a round trip.
        ParcelHelper.writeNullable(dest, mGPSAvailableAndEnabled);
        ParcelHelper.writeNullable(dest, mStepCounterAvailableAndEnabled);
        ParcelHelper.writeNullable(dest, mHeartRateMonitorAvailableAndEnabled);
        ParcelHelper.write(dest, mTimeOnly);

        // Never null, because both constructors store at least an empty list.
        ParcelHelper.writeParcelableList(dest, mValueDefinitions, flags);
        ParcelHelper.writeNullable(dest, mKeywords);
        ParcelHelper.writeNullable(dest, mUrl);
        ParcelHelper.write(dest, mUrlOnly);
        ParcelHelper.writeNullable(dest, mTemplateDefinition, 0);

        ParcelHelper.writeNullable(dest, mDetailsLayout);
        ParcelHelper.writeNullable(dest, mGoal, 0);
        // This is written here, after mGoal, to match the read order in the Parcel constructor
        // rather than the field order.
        dest.writeString(mAndroidGroup.getStringValue());
        ParcelHelper.writeNullable(dest, mCategory);
        dest.writeInt(mPrivacy);

        // This is the final value, mirroring the last read in the Parcel constructor.
        dest.writeInt(mDetailChartBackgroundColor);
    }

    //----------------------------------------------
    // Object
    //----------------------------------------------

    @JsonIgnore
    @Override
    public String toString() {

        // Intended for logs. Every string field is quoted, so a null string prints as 'null'.
        final StringBuilder sb = new StringBuilder(getClass().getSimpleName());
        sb.append("{");
        sb.append(" url = '").append(mUrl).append("'");
        sb.append(", group = ").append(mGroup);
        sb.append(", title = '").append(mTitle).append("'");
        sb.append(", shortTitle = '").append(mShortTitle).append("'");
        sb.append(", keywords = '").append(mKeywords).append("'");
        sb.append(", action = '").append(mAction).append("'");
        sb.append(", newsFeedMessage = '").append(mNewsFeedMessage).append("'");
        sb.append(", sharePrompt = '").append(mSharePrompt).append("'");
        sb.append(", suggestedPriority = ").append(mSuggestedPriority);
        sb.append(", type = '").append(mType).append("'");
        sb.append(", subtype = '").append(mSubtype).append("'");
        sb.append(", icon = '").append(mIcon).append("'");
        sb.append(", unitName = '").append(mUnitName).append("'");
        sb.append(", iconColor = ").append(mIconColor);
        sb.append(", titleColor = ").append(mTitleColor);
        sb.append(", trendsTitleColor = ").append(mTrendsTitleColor);
        sb.append(", mapTrackColor = ").append(mMapTrackColor);
        sb.append(", detailBackgroundColor = ").append(mDetailBackgroundColor);
        sb.append(", navigationColor = ").append(mNavigationColor);
        sb.append(", met = ").append(mMet);
        sb.append(", metLow = ").append(mMetLow);
        sb.append(", metMedium = ").append(mMetMedium);
        sb.append(", metHigh = ").append(mMetHigh);
        sb.append(", metLowSpeed = ").append(mMetLowSpeed);
        sb.append(", metMediumSpeed = ").append(mMetMediumSpeed);
        sb.append(", metHighSpeed = ").append(mMetHighSpeed);
        sb.append(", paceUnitsAvailable = ").append(mPaceUnitsAvailable);
        sb.append(", gpsAvailableAndEnabled = ").append(mGPSAvailableAndEnabled);
        sb.append(", stepCounterAvailableAndEnabled = ").append(mStepCounterAvailableAndEnabled);
        sb.append(", heartRateMonitorAvailableAndEnabled = ")
                .append(mHeartRateMonitorAvailableAndEnabled);
        sb.append(", timeOnly = ").append(mTimeOnly);
        sb.append(", valueDefinitions = ").append(mValueDefinitions);
        sb.append(", urlOnly = ").append(mUrlOnly);
        sb.append(", templateDefinition = ").append(mTemplateDefinition);

        sb.append(", androidGroup = ").append(mAndroidGroup);
        sb.append(", category = ").append(mCategory);
        sb.append(", privacy = ").append(mPrivacy);

        sb.append("}");

        return sb.toString();
    }

    @Override
    @JsonIgnore
    public boolean equals(Object o) {
        // Two instances are equal only if every field matches. The lazily built keyword list is
        // excluded, because it derives from mKeywords.
        if (this == o)
            return true;
        if (!(o instanceof ActivityDefinition))
            return false;

        ActivityDefinition that = (ActivityDefinition) o;
        if (mDetailBackgroundColor != that.mDetailBackgroundColor) {
            return false;
        } else if (mGPSAvailableAndEnabled != that.mGPSAvailableAndEnabled) {
            return false;
        } else if (mHeartRateMonitorAvailableAndEnabled != that.mHeartRateMonitorAvailableAndEnabled) {
            return false;
        } else if (mTimeOnly != that.mTimeOnly) {
            return false;
        } else if (mIconColor != that.mIconColor) {
            return false;
        } else if (mMapTrackColor != that.mMapTrackColor) {
            return false;
        } else if (Double.compare(that.mMet, mMet) != 0) {
            return false;
        } else if (Double.compare(that.mMetHigh, mMetHigh) != 0) {
            return false;
        } else if (Double.compare(that.mMetLow, mMetLow) != 0) {
            return false;
        } else if (Double.compare(that.mMetMedium, mMetMedium) != 0) {
            return false;
        } else if (Double.compare(that.mMetHighSpeed, mMetHighSpeed) != 0) {
            return false;
        } else if (Double.compare(that.mMetLowSpeed, mMetLowSpeed) != 0) {
            return false;
        } else if (Double.compare(that.mMetMediumSpeed, mMetMediumSpeed) != 0) {
            return false;
        } else if (mCaloriesCountingMethod != null ? !mCaloriesCountingMethod
                .equals(that.mCaloriesCountingMethod) : that.mCaloriesCountingMethod != null) {
            return false;
        } else if (mNavigationColor != that.mNavigationColor) {
            return false;
        } else if (mPaceUnitsAvailable != that.mPaceUnitsAvailable) {
            return false;
        } else if (mStepCounterAvailableAndEnabled != that.mStepCounterAvailableAndEnabled) {
            return false;
        } else if (mSuggestedPriority != that.mSuggestedPriority) {
            return false;
        } else if (mTitleColor != that.mTitleColor) {
            return false;
        } else if (mTrendsTitleColor != that.mTrendsTitleColor) {
            return false;
        } else if (mUrlOnly != that.mUrlOnly) {
            return false;
        } else if (mAction != null ? !mAction.equals(that.mAction) : that.mAction != null) {
            return false;
        } else if (mGroup != that.mGroup) {
            return false;
        } else if (mIcon != null ? !mIcon.equals(that.mIcon) : that.mIcon != null) {
            return false;
        } else if (mKeywords != null ? !mKeywords.equals(that.mKeywords)
                : that.mKeywords != null) {
            return false;
        } else if (mNewsFeedMessage != null ? !mNewsFeedMessage.equals(that.mNewsFeedMessage)
                : that.mNewsFeedMessage != null) {
            return false;
        } else if (mSharePrompt != null ? !mSharePrompt.equals(that.mSharePrompt)
                : that.mSharePrompt != null) {
            return false;
        } else if (mShortTitle != null ? !mShortTitle.equals(that.mShortTitle)
                : that.mShortTitle != null) {
            return false;
        } else if (mSubtype != null ? !mSubtype.equals(that.mSubtype) : that.mSubtype != null) {
            return false;
        } else if (mTemplateDefinition != null ? !mTemplateDefinition.equals(that.mTemplateDefinition)
                : that.mTemplateDefinition != null) {
            return false;
        } else if (mTitle != null ? !mTitle.equals(that.mTitle) : that.mTitle != null) {
            return false;
        } else if (mType != null ? !mType.equals(that.mType) : that.mType != null) {
            return false;
        } else if (mUnitName != null ? !mUnitName.equals(that.mUnitName)
                : that.mUnitName != null) {
            return false;
        } else if (mUrl != null ? !mUrl.equals(that.mUrl) : that.mUrl != null) {
            return false;
        } else if (mValueDefinitions != null ? !mValueDefinitions.equals(that.mValueDefinitions)
                : that.mValueDefinitions != null) {
            return false;
        } else if (mGoal != null ? !mGoal.equals(that.mGoal) : that.mGoal != null) {
            return false;
        } else if (mAndroidGroup != that.mAndroidGroup) {
            return false;
        } else if (mCategory != null ? !mCategory.equals(that.mCategory)
                : that.mCategory != null) {
            return false;
        } else if (mPrivacy != that.mPrivacy) {
            return false;
        }
        // This is the last field checked. Any new field also has to be added to hashCode.
        if (mDetailChartBackgroundColor != that.mDetailChartBackgroundColor) {
            return false;
        }

        return true;
    }

    @Override
    @JsonIgnore
    public int hashCode() {
        // The hash combines fields with the usual 31 * result + h scheme. Every field that equals
        // compares is also folded in here, so equal objects hash alike.
        int result = (mGroup != null) ? mGroup.hashCode() : 0;
        result = 31 * result + (mTitle != null ? mTitle.hashCode() : 0);
        result = 31 * result + (mShortTitle != null ? mShortTitle.hashCode() : 0);
        result = 31 * result + (mKeywords != null ? mKeywords.hashCode() : 0);
        result = 31 * result + (mAction != null ? mAction.hashCode() : 0);
        result = 31 * result + (mNewsFeedMessage != null ? mNewsFeedMessage.hashCode() : 0);
        result = 31 * result + (mSharePrompt != null ? mSharePrompt.hashCode() : 0);
        result = 31 * result + mSuggestedPriority;
        result = 31 * result + (mType != null ? mType.hashCode() : 0);
        result = 31 * result + (mSubtype != null ? mSubtype.hashCode() : 0);
        result = 31 * result + (mIcon != null ? mIcon.hashCode() : 0);
        result = 31 * result + (mUnitName != null ? mUnitName.hashCode() : 0);
        result = 31 * result + mIconColor;
        result = 31 * result + mTitleColor;
        result = 31 * result + mTrendsTitleColor;
        result = 31 * result + mMapTrackColor;
        result = 31 * result + mDetailBackgroundColor;
        result = 31 * result + mNavigationColor;

        // Each double is hashed by folding its 64-bit pattern into 32 bits. For example, 1.0 has
        // the bits 0x3FF0000000000000, and high XOR low gives 0x3FF00000, which is 1072693248.
        long temp = Double.doubleToLongBits(mMet);
        result = 31 * result + ((int) (temp ^ (temp >>> 32)));
        temp = Double.doubleToLongBits(mMetLow);
        result = 31 * result + ((int) (temp ^ (temp >>> 32)));
        temp = Double.doubleToLongBits(mMetMedium);
        result = 31 * result + ((int) (temp ^ (temp >>> 32)));
        temp = Double.doubleToLongBits(mMetHigh);
        result = 31 * result + ((int) (temp ^ (temp >>> 32)));
        temp = Double.doubleToLongBits(mMetLowSpeed);
        result = 31 * result + ((int) (temp ^ (temp >>> 32)));
        temp = Double.doubleToLongBits(mMetMediumSpeed);
        result = 31 * result + ((int) (temp ^ (temp >>> 32)));
        temp = Double.doubleToLongBits(mMetHighSpeed);
        result = 31 * result + ((int) (temp ^ (temp >>> 32)));
        result = 31 * result +
                (mCaloriesCountingMethod != null ? mCaloriesCountingMethod.hashCode() : 0);
        result = 31 * result + (mPaceUnitsAvailable ? 1 : 0);
        // The tri-state Boolean maps to 0 for null (unavailable), 1 for false and 2 for true. This
        // keeps "unavailable" distinct from "disabled".
        result = 31 * result
                + (mGPSAvailableAndEnabled != null ? (mGPSAvailableAndEnabled) ? 2 : 1 : 0);
        result = 31 * result
                + (mStepCounterAvailableAndEnabled != null ? (mStepCounterAvailableAndEnabled) ? 2
                : 1 : 0);
        result = 31
                * result
                + (mHeartRateMonitorAvailableAndEnabled != null ? (mHeartRateMonitorAvailableAndEnabled) ? 2
                : 1 : 0);
        result = 31 * result + (mTimeOnly ? 1 : 0);
        result = 31 * result + (mValueDefinitions != null ? mValueDefinitions.hashCode() : 0);
        result = 31 * result + (mUrl != null ? mUrl.hashCode() : 0);
        result = 31 * result + (mUrlOnly ? 1 : 0);
        result = 31 * result + (mTemplateDefinition != null ? mTemplateDefinition.hashCode() : 0);
        result = 31 * result + (mGoal != null ? mGoal.hashCode() : 0);
        // This null check never triggers for objects built by the constructors shown, since they
        // always set the Android group.
        result = 31 * result + (mAndroidGroup != null ? mAndroidGroup.hashCode() : 0);
        result = 31 * result + (mCategory != null ? mCategory.hashCode() : 0);
        result = 31 * result + mPrivacy;

        result = 31 * result + mDetailChartBackgroundColor;

        return result;
    }

    //==============================================================================================
    // Inner Classes
    //==============================================================================================

    /**
     * Group of an activity.
     */
    public enum Group {
        //==============================================================================================
        // Enum Values
        //==============================================================================================

        POPULAR("popular"),
        COMMON("common"),
        HIDDEN("hidden");

        //==============================================================================================
        // Instance Variables
        //==============================================================================================

        @JsonIgnore
        private final String mValue;

        //==============================================================================================
        // Constructor
        //==============================================================================================

        /**
         * Creates a new instance.
         *
         * @param value a string representation of this enum's variant
         */
        Group(String value) {
            // This is the lowercase token used both for JSON (via @JsonValue) and for Parcel
            // storage.
            mValue = value;
        }

        //==============================================================================================
        // Accessors
        //==============================================================================================

        @JsonValue
        public String getStringValue() {
            // Used as the JSON value and as the Parcel form, so changing these strings breaks
            // reading data that was already stored.
            return mValue;
        }

        //==============================================================================================
        // Class Methods
        //==============================================================================================

        /**
         * Returns the group for the given string, ignoring case;
         * {@link #HIDDEN} for unknown values.
         */
        @JsonCreator
        public static Group fromStringValue(String value) {
            // Jackson uses this as the factory, and so does the Parcel constructor.
            Group result;

            // The comparison ignores case, so "Popular" maps to POPULAR. A null value matches
            // nothing, because equalsIgnoreCase(null) returns false.
            if (POPULAR.getStringValue().equalsIgnoreCase(value)) {
                result = POPULAR;
            } else if (COMMON.getStringValue().equalsIgnoreCase(value)) {
                result = COMMON;
            } else if (HIDDEN.getStringValue().equalsIgnoreCase(value)) {
                result = HIDDEN;
            } else {
                // An unknown or null value does not throw. It is logged as a warning and mapped to
                // HIDDEN, so the result is never null.
                Log.w(LOG_TAG, "Value \"" + value + "\" is not a valid for property \"group\"! " +
                        "Assigning HIDDEN enum value.");
                result = HIDDEN;
            }

            return result;
        }
    }
}
