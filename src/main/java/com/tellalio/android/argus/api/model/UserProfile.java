/*
 * Holds the signed-in user's profile and settings as nullable properties mapped to JSON by
 * Jackson. It adds defaulted getters and derived values such as age, stride lengths and a calories
 * setup share. A list of every non-static @JsonProperty field, built once by reflection and
 * cached, drives copying, difference generation, applying differences, emptiness, equality and
 * hashing, so a new annotated field takes part in all of them with no further code. Parcelling
 * writes the JSON text from toString and reads it back with the shared mapper, so a parcel round
 * trip is a JSON round trip. The premium status lives in one static slot for the process, not in
 * any profile.
 */
package com.tellalio.android.argus.api.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * The signed-in user's own profile and settings, as the server keeps it at v2/users/me. Every
 * property is nullable: null means "not set", so a profile holding only the changed properties
 * (see generateDifferenceUserProfile) is what gets sent back to the server.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        creatorVisibility = JsonAutoDetect.Visibility.NONE)
public class UserProfile extends AbstractAPIObject {

    public static final Parcelable.Creator<UserProfile> CREATOR = new Parcelable.Creator<UserProfile>() {
        @Override
        public UserProfile createFromParcel(Parcel source) {
            try {
                // Reads the JSON string written by writeToParcel. A parse failure becomes an
                // unchecked IllegalStateException, since createFromParcel cannot throw
                // IOException.
                return getSharedObjectMapper().readValue(source.readString(), UserProfile.class);
            } catch (IOException e) {
                throw new IllegalStateException("Could not read user profile from parcel", e);
            }
        }

        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };

    /**
     * Values used where the profile has none.
     */
    public static final class DefaultValues {
        /**
         * Used by the OrDefault getters below when a property is null; GENDER is also used in
         * place of Gender.UNKNOWN.
         */
        public static final Gender GENDER = Gender.MALE;
        public static final double WEIGHT = 80.0;
        public static final double HEIGHT = 1.75;
        public static final int AGE = 25;
        public static final double STRIDE_LENGTH = 0.67;
        public static final String GLUCOSE_UNITS = "mg/dL";

        private DefaultValues() {
        }
    }

    /**
     * A running stride is this much longer than the walking stride computed from the height.
     */
    private static final double RUNNING_TO_WALKING_STRIDE_RATIO = 1.5;

    /**
     * Shared by the birthday serializer and deserializer, so a birthday keeps only its calendar
     * day and loses the time of day.
     */
    private static final String BIRTHDAY_FORMAT = "yyyy-MM-dd";

    /**
     * Premium status of the signed-in user, shared by the whole process.
     */
    private static volatile PremiumStatus sPremiumStatus;

    @JsonProperty(PROPERTY_ID)
    private String mId;
    @JsonProperty(PROPERTY_NAME)
    private String mName;
    @JsonProperty(PROPERTY_FIRST_NAME)
    private String mFirstName;
    @JsonProperty(PROPERTY_LAST_NAME)
    private String mLastName;
    @JsonProperty(PROPERTY_EMAIL)
    private String mEmail;
    @JsonProperty(PROPERTY_ABOUT)
    private String mAbout;
    @JsonProperty(PROPERTY_PICTURE)
    private String mPicture;
    @JsonProperty(PROPERTY_BACKGROUND)
    private String mBackground;
    @JsonProperty(PROPERTY_GENDER)
    private Gender mGender;
    /**
     * Goes through the custom serializer and deserializer at the end of this class instead of the
     * mapper's default Date handling.
     */
    @JsonProperty(PROPERTY_BIRTHDAY)
    @JsonSerialize(using = UserProfileBirthdayDateSerializer.class)
    @JsonDeserialize(using = UserProfileBirthdayDateDeserializer.class)
    private Date mBirthday;
    @JsonProperty(PROPERTY_HEIGHT)
    private Double mHeight;
    @JsonProperty(PROPERTY_WEIGHT)
    private Double mWeight;
    @JsonProperty(PROPERTY_WEIGHT_TIMESTAMP)
    private Long mWeightTimestamp;
    @JsonProperty(PROPERTY_BODY_TYPE)
    private BodyType mBodyType;
    @JsonProperty(PROPERTY_UNITS)
    private UnitsType mUnits;
    @JsonProperty(PROPERTY_GLUCOSE_UNITS)
    private String mGlucoseUnits;
    /**
     * Declared as HashMap so that copyOf's HashMap copy can be stored back into it by reflection.
     */
    @JsonProperty(PROPERTY_GOALS2)
    private HashMap<String, Goal> mGoals2;
    /**
     * Public and annotated, so it is copied, diffed and compared like the private properties;
     * copyOf stores a new ArrayList here.
     */
    @JsonProperty(PROPERTY_FAVOURITE_RECIPES)
    public List<String> favouriteRecipes;
    @JsonProperty(PROPERTY_HEALTHLINE_ARTICLES)
    public Boolean mHealthlineArticles;
    @JsonProperty(PROPERTY_LOCATION_CLIENT_TYPE)
    private LocationClientType mLocationClientType;
    @JsonProperty(PROPERTY_AUTOMATIC_STRIDE_CALCULATION)
    private Boolean mAutomaticStrideCalculation;
    @JsonProperty(PROPERTY_SAVE_PHOTOS_TO_GALLERY)
    private Boolean mSavePhotosToGallery;
    @JsonProperty(PROPERTY_RUNNING_STRIDE_LENGTH)
    private Double mRunningStrideLength;
    @JsonProperty(PROPERTY_WALKING_STRIDE_LENGTH)
    private Double mWalkingStrideLength;
    @JsonProperty(PROPERTY_SLEEPTIME_WAKE_UP_PHASE)
    private Integer mWakeUpPhase;
    @JsonProperty(PROPERTY_SLEEPTIME_RINGTONE)
    private String mRingtone;
    @JsonProperty(PROPERTY_SLEEPTIME_RINGTONE_VOLUME)
    private Double mRingtoneVolume;
    @JsonProperty(PROPERTY_SLEEPTIME_SNOOZE_ENABLE)
    private Boolean mSnoozeEnabled;
    @JsonProperty(PROPERTY_SLEEPTIME_SNOOZE_TYPE)
    private SnoozeType mSnoozeType;
    @JsonProperty(PROPERTY_SLEEPTIME_SNOOZE_DURATION)
    private Integer mSnoozeDuration;
    @JsonProperty(PROPERTY_SLEEPTIME_VIBRATE_ENABLE)
    private Boolean mVibrateEnabled;
    @JsonProperty(PROPERTY_HEARTRATE_TOGGLE_FLASH)
    private Boolean mToggleFlash;
    @JsonProperty(PROPERTY_HEARTRATE_AUTO_STOP)
    private Boolean mAutoMeasureStop;
    @JsonProperty(PROPERTY_HEARTRATE_BASED_ON_AGE)
    private Boolean mBasedOnAge;
    @JsonProperty(PROPERTY_HEARTRATE_TAGS)
    private Boolean mTagsEnabled;
    @JsonProperty(PROPERTY_HEARTRATE_MAXIMUM_HR)
    private Double mMaximumHR;
    @JsonProperty(PROPERTY_HEARTRATE_RESTING_HR)
    private Double mRestingHR;
    @JsonProperty(PROPERTY_HEARTRATE_BEEP_WITH_PULSE)
    private Boolean mBeepWithPulse;
    @JsonProperty(PROPERTY_HEART_HEALTH_PROGRAM)
    private Boolean mHeartHealthCircle;
    @JsonProperty(PROPERTY_SELECTED_PROGRAM_IDENTIFIER)
    private String mHealthProgram;

    /**
     * Every property starts null, so isEmpty is true; generateDifferenceUserProfile fills one of
     * these with only the changed values.
     */
    public UserProfile() {
    }

    /**
     * Deep copy of the given profile.
     */
    public UserProfile(UserProfile userProfile) {
        // copyOf gives each map, list and date a new instance. The elements inside, such as Goal
        // values, are the same objects in both profiles.
        for (Field field : propertyFields()) {
            set(field, this, copyOf(get(field, userProfile)));
        }
    }

    public UserProfile deepCopy() {
        return new UserProfile(this);
    }

    /**
     * @return true if no property is set.
     */
    public boolean isEmpty() {
        // Only null counts as unset: an empty goals map or recipe list makes the profile
        // non-empty.
        for (Field field : propertyFields()) {
            if (get(field, this) != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return a profile holding the properties of newProfile that differ from oldProfile (the
     * others are null); a changed collection is carried whole.
     */
    public static UserProfile generateDifferenceUserProfile(UserProfile oldProfile, UserProfile newProfile) {
        final UserProfile difference = new UserProfile();

        for (Field field : propertyFields()) {
            // Either profile may be null and then acts as all-null, so a null oldProfile yields
            // every set property of newProfile.
            final Object newValue = newProfile != null ? get(field, newProfile) : null;
            final Object oldValue = oldProfile != null ? get(field, oldProfile) : null;

            // Values are compared with equals, so a Double, Date or map with equal content is not
            // carried. A property that newProfile has cleared to null is never carried, so a
            // difference can set values but not clear them. Example: old weight 80.0 and new
            // weight 82.5, with nothing else changed, gives a profile holding only weight 82.5.
            if (newValue != null && !newValue.equals(oldValue)) {
                set(field, difference, copyOf(newValue));
            }
        }
        return difference;
    }

    /**
     * Sets on the target every property that the difference has.
     */
    public static void applyDifference(UserProfile target, UserProfile difference) {
        // Both arguments must be non-null, since Field.get and Field.set on a null instance throw
        // NullPointerException. Null properties of the difference leave the target's values as
        // they are.
        for (Field field : propertyFields()) {
            final Object value = get(field, difference);

            if (value != null) {
                set(field, target, copyOf(value));
            }
        }
    }

    /**
     * Shared by the whole process; a PremiumStatus may be null until one has been set.
     */
    public static PremiumStatus getPremiumStatus() {
        return sPremiumStatus;
    }

    public static void setPremiumStatus(PremiumStatus premiumStatus) {
        sPremiumStatus = premiumStatus;
    }

    public static double getDefaultStrideLength() {
        return DefaultValues.STRIDE_LENGTH;
    }

    public static boolean isCaloriesSetupCompleteForAccuracy(float caloriesAccuracy) {
        // calculateCaloriesAccuracy reaches 1.0 only when all five calorie properties are known.
        return caloriesAccuracy >= 1.0f;
    }

    //region identity

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    /**
     * @return the name, or the first and last names joined when no name is set.
     */
    public String getName() {
        // An explicit name wins, even an empty one. Otherwise the available parts are joined and
        // trimmed: first "A" with no last name gives "A". Null is returned only when all three are
        // null.
        if (mName != null || (mFirstName == null && mLastName == null)) {
            return mName;
        }
        return ((mFirstName != null ? mFirstName : "") + " " + (mLastName != null ? mLastName : "")).trim();
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * @return the first name, or the first word of the name.
     */
    public String getFirstName() {
        // With no first name set, the first word of the trimmed name is used. After trimming,
        // space is either -1 or greater than 0, so a one-word name is returned whole.
        if (mFirstName != null || mName == null) {
            return mFirstName;
        }
        final String trimmed = mName.trim();
        final int space = trimmed.indexOf(' ');
        return space > 0 ? trimmed.substring(0, space) : trimmed;
    }

    /**
     * @return the last name, or the name without its first word.
     */
    public String getLastName() {
        // Example: name "A B C" gives last name "B C"; a one-word name gives null. Extra spaces
        // after the first word are trimmed off.
        if (mLastName != null || mName == null) {
            return mLastName;
        }
        final String trimmed = mName.trim();
        final int space = trimmed.indexOf(' ');
        return space > 0 ? trimmed.substring(space + 1).trim() : null;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getAbout() {
        return mAbout;
    }

    public void setAbout(String about) {
        mAbout = about;
    }

    public Uri getPictureUri() {
        return mPicture != null ? Uri.parse(mPicture) : null;
    }

    /**
     * @return the picture URI asking for the given width where the URI has a "=s0" size suffix.
     */
    public Uri getPictureUri(int desiredWidth) {
        // Example: a URL ending in "=s0" with width 200 becomes one ending in "=s200"; a width of
        // 0 or less, or any other ending, leaves the URL unchanged.
        return sized(mPicture, desiredWidth);
    }

    public void setPictureUri(Uri pictureUri) {
        mPicture = pictureUri != null ? pictureUri.toString() : null;
    }

    public Uri getBackgroundUri() {
        return mBackground != null ? Uri.parse(mBackground) : null;
    }

    public Uri getBackgroundUri(int desiredWidth) {
        return sized(mBackground, desiredWidth);
    }

    public void setBackgroundUri(Uri backgroundUri) {
        mBackground = backgroundUri != null ? backgroundUri.toString() : null;
    }

    private static Uri sized(String url, int desiredWidth) {
        if (url == null) {
            return null;
        }
        if (url.endsWith("=s0") && desiredWidth > 0) {
            // Drops only the final "0" and appends the width, keeping the "=s" in place.
            url = url.substring(0, url.length() - 1) + desiredWidth;
        }
        return Uri.parse(url);
    }

    //endregion

    //region body

    public Gender getGender() {
        return mGender;
    }

    public Gender getGender(Gender defaultValue) {
        return mGender != null ? mGender : defaultValue;
    }

    /**
     * @return the gender, or the default one when it is not set or unknown.
     */
    public Gender getGenderOrDefault() {
        // Gender.UNKNOWN counts as unset here, while getGender(Gender) only replaces null.
        return mGender != null && mGender != Gender.UNKNOWN ? mGender : DefaultValues.GENDER;
    }

    public void setGender(Gender gender) {
        mGender = gender;
    }

    public Date getBirthday() {
        return mBirthday;
    }

    public void setBirthday(Date birthday) {
        mBirthday = birthday;
    }

    /**
     * @return the age in full years from the birthday, or the default age.
     */
    public int getAgeOrDefault() {
        if (mBirthday == null) {
            return DefaultValues.AGE;
        }
        // Uses the device's default calendar and time zone for both the birthday and today.
        final Calendar birthday = Calendar.getInstance();
        birthday.setTime(mBirthday);
        final Calendar now = Calendar.getInstance();

        int age = now.get(Calendar.YEAR) - birthday.get(Calendar.YEAR);
        // One year is taken off while this year's birthday is still ahead: a birthday tomorrow
        // gives one less than the plain year difference.
        if (now.get(Calendar.MONTH) < birthday.get(Calendar.MONTH) || (now.get(Calendar.MONTH) == birthday.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) < birthday.get(Calendar.DAY_OF_MONTH))) {
            --age;
        }
        // A birthday in the future makes the age negative, and then the default age is returned
        // instead.
        return age >= 0 ? age : DefaultValues.AGE;
    }

    /**
     * @return height in metres.
     */
    public Double getHeight() {
        return mHeight;
    }

    public double getHeightOrDefault() {
        return mHeight != null ? mHeight : DefaultValues.HEIGHT;
    }

    public void setHeight(Double height) {
        mHeight = height;
    }

    /**
     * @return weight in kilograms.
     */
    public Double getWeight() {
        return mWeight;
    }

    public double getWeightOrDefault() {
        return mWeight != null ? mWeight : DefaultValues.WEIGHT;
    }

    public void setWeight(Double weight) {
        mWeight = weight;
    }

    public long getWeightTimestamp(long defaultValue) {
        return mWeightTimestamp != null ? mWeightTimestamp : defaultValue;
    }

    /**
     * Takes a primitive long, so the timestamp can be set here but never cleared back to null.
     */
    public void setWeightTimestamp(long weightTimestamp) {
        mWeightTimestamp = weightTimestamp;
    }

    public BodyType getBodyType() {
        return mBodyType;
    }

    public void setBodyType(BodyType bodyType) {
        mBodyType = bodyType;
    }

    //endregion

    //region units

    public UnitsType getUnits() {
        return mUnits;
    }

    public UnitsType getUnitsOrDefault() {
        return mUnits != null ? mUnits : UnitsType.DEFAULT;
    }

    public void setUnits(UnitsType units) {
        mUnits = units;
    }

    public String getGlucoseUnitsOrDefault() {
        return mGlucoseUnits != null ? mGlucoseUnits : DefaultValues.GLUCOSE_UNITS;
    }

    public void setGlucoseUnits(String glucoseUnits) {
        mGlucoseUnits = glucoseUnits;
    }

    //endregion

    //region goals

    /**
     * @return the goals by key, never null (an empty map while there are none).
     */
    public Map<String, Goal> getGoals2() {
        // When goals exist, the live map is returned and changes to it change this profile. The
        // empty fallback is immutable, so putting into it throws UnsupportedOperationException;
        // use setGoal instead.
        return mGoals2 != null ? mGoals2 : Collections.<String, Goal>emptyMap();
    }

    public void setGoals2(Map<String, Goal> goals) {
        // Stores a copy, so later changes to the caller's map do not reach this profile.
        mGoals2 = goals != null ? new HashMap<>(goals) : null;
    }

    public void setGoal(String key, Goal goal) {
        if (mGoals2 == null) {
            // Created on first use, so a profile with no goals keeps a null map and stays empty.
            mGoals2 = new HashMap<>();
        }
        mGoals2.put(key, goal);
    }

    public void removeGoal(String key) {
        if (mGoals2 != null) {
            // Removing the last goal leaves an empty map rather than null. The profile then counts
            // as non-empty, and a difference against a profile with a null map carries the empty
            // map.
            mGoals2.remove(key);
        }
    }

    public boolean hasNoFavouriteRecipes() {
        return favouriteRecipes == null || favouriteRecipes.isEmpty();
    }

    public Boolean getHealthlineArticles() {
        return mHealthlineArticles;
    }

    /**
     * Takes a primitive boolean, so this property cannot be cleared through the setter.
     */
    public void setHealthlineArticles(boolean healthlineArticles) {
        mHealthlineArticles = healthlineArticles;
    }

    //endregion

    //region steps and GPS

    public LocationClientType getLocationClientType() {
        return mLocationClientType;
    }

    public LocationClientType getLocationClientType(LocationClientType defaultValue) {
        return mLocationClientType != null ? mLocationClientType : defaultValue;
    }

    public void setLocationClientType(LocationClientType locationClientType) {
        mLocationClientType = locationClientType;
    }

    public Boolean isAutomaticStrideCalculationEnabled() {
        return mAutomaticStrideCalculation;
    }

    public boolean isAutomaticStrideCalculationEnabled(boolean defaultValue) {
        return mAutomaticStrideCalculation != null ? mAutomaticStrideCalculation : defaultValue;
    }

    public void setAutomaticStrideCalculationEnabled(Boolean enabled) {
        mAutomaticStrideCalculation = enabled;
    }

    public Double getRunningStrideLength() {
        return mRunningStrideLength;
    }

    public double getRunningStrideLength(double defaultValue) {
        return mRunningStrideLength != null ? mRunningStrideLength : defaultValue;
    }

    public double getRunningStrideLengthOrDefault() {
        // With no stored running stride, falls back to the value computed from height and gender.
        return getRunningStrideLength(computeApproximateRunningStrideLength());
    }

    public void setRunningStrideLength(Double runningStrideLength) {
        mRunningStrideLength = runningStrideLength;
    }

    public Double getWalkingStrideLength() {
        return mWalkingStrideLength;
    }

    public double getWalkingStrideLength(double defaultValue) {
        return mWalkingStrideLength != null ? mWalkingStrideLength : defaultValue;
    }

    public double getWalkingStrideLengthOrDefault() {
        return getWalkingStrideLength(computeApproximateWalkingStrideLength());
    }

    public void setWalkingStrideLength(Double walkingStrideLength) {
        mWalkingStrideLength = walkingStrideLength;
    }

    /**
     * @return walking stride in metres from the height and the gender's stride factor.
     */
    public double computeApproximateWalkingStrideLength() {
        // Uses the default height 1.75 when none is set, and the default gender in place of null
        // or UNKNOWN. With stride factor f this gives 1.75 × f, and the running stride 2.625 × f.
        return getHeightOrDefault() * getGenderOrDefault().getStrideFactor();
    }

    /**
     * @return running stride in metres, longer than the walking one.
     */
    public double computeApproximateRunningStrideLength() {
        return computeApproximateWalkingStrideLength() * RUNNING_TO_WALKING_STRIDE_RATIO;
    }

    /**
     * @return the computed running stride if automatic calculation is on, else the stored one.
     */
    public double getAutomaticRunningStrideLength() {
        // Automatic calculation counts as on while unset. When it is off, a stored running stride
        // is used, and without one the computed value is used after all.
        return isAutomaticStrideCalculationEnabled(true) ? computeApproximateRunningStrideLength()
                : getRunningStrideLengthOrDefault();
    }

    /**
     * @return the computed walking stride if automatic calculation is on, else the stored one.
     */
    public double getAutomaticWalkingStrideLength() {
        // Same rule as the running stride: computed while unset or on, otherwise the stored
        // walking stride, falling back to the computed one.
        return isAutomaticStrideCalculationEnabled(true) ? computeApproximateWalkingStrideLength()
                : getWalkingStrideLengthOrDefault();
    }

    public Boolean isSavePhotosToGalleryEnabled() {
        return mSavePhotosToGallery;
    }

    public boolean isSavePhotosToGalleryEnabled(boolean defaultValue) {
        return mSavePhotosToGallery != null ? mSavePhotosToGallery : defaultValue;
    }

    public void setSavePhotosToGalleryEnabled(Boolean enabled) {
        mSavePhotosToGallery = enabled;
    }

    //endregion

    //region sleep

    public Integer getWakeUpPhase() {
        return mWakeUpPhase;
    }

    public int getWakeUpPhase(int defaultValue) {
        return mWakeUpPhase != null ? mWakeUpPhase : defaultValue;
    }

    public void setWakeUpPhase(Integer wakeUpPhase) {
        mWakeUpPhase = wakeUpPhase;
    }

    public String getRingtone() {
        return mRingtone;
    }

    public String getRingtone(String defaultValue) {
        return mRingtone != null ? mRingtone : defaultValue;
    }

    public void setRingtone(String ringtone) {
        mRingtone = ringtone;
    }

    public Double getRingtoneVolume() {
        return mRingtoneVolume;
    }

    public double getRingtoneVolume(double defaultValue) {
        return mRingtoneVolume != null ? mRingtoneVolume : defaultValue;
    }

    public void setRingtoneVolume(Double ringtoneVolume) {
        mRingtoneVolume = ringtoneVolume;
    }

    public Integer getSnoozeDuration() {
        return mSnoozeDuration;
    }

    public int getSnoozeDuration(int defaultValue) {
        return mSnoozeDuration != null ? mSnoozeDuration : defaultValue;
    }

    public void setSnoozeDuration(Integer snoozeDuration) {
        mSnoozeDuration = snoozeDuration;
    }

    public SnoozeType getSnoozeType() {
        return mSnoozeType;
    }

    public SnoozeType getSnoozeType(SnoozeType defaultValue) {
        return mSnoozeType != null ? mSnoozeType : defaultValue;
    }

    public void setSnoozeType(SnoozeType snoozeType) {
        mSnoozeType = snoozeType;
    }

    public Boolean isSnoozeEnabled() {
        return mSnoozeEnabled;
    }

    public boolean isSnoozeEnabled(boolean defaultValue) {
        return mSnoozeEnabled != null ? mSnoozeEnabled : defaultValue;
    }

    public void setSnoozeEnabled(Boolean enabled) {
        mSnoozeEnabled = enabled;
    }

    public Boolean isVibrateEnabled() {
        return mVibrateEnabled;
    }

    public boolean isVibrateEnabled(boolean defaultValue) {
        return mVibrateEnabled != null ? mVibrateEnabled : defaultValue;
    }

    public void setVibrateEnabled(Boolean enabled) {
        mVibrateEnabled = enabled;
    }

    //endregion

    //region heart rate

    public Double getRestingHR() {
        return mRestingHR;
    }

    public void setRestingHR(Double restingHR) {
        mRestingHR = restingHR;
    }

    public Double getMaximumHR() {
        return mMaximumHR;
    }

    /**
     * Sets the maximum heart rate read by getMaximumHR.
     */
    public void setMaximuHR(Double maximumHR) {
        mMaximumHR = maximumHR;
    }

    public Boolean isBasedOnAgeEnabled() {
        return mBasedOnAge;
    }

    public boolean isBasedOnAgeEnabled(boolean defaultValue) {
        return mBasedOnAge != null ? mBasedOnAge : defaultValue;
    }

    public void setBasedOnAgeEnabled(Boolean enabled) {
        mBasedOnAge = enabled;
    }

    /**
     * @return whether a measurement stops by itself; on unless turned off.
     */
    public boolean isAutoMeasureStopEnable() {
        // An unset value counts as on; only an explicit false turns automatic stopping off.
        return isAutoMeasureStopEnable(true);
    }

    public boolean isAutoMeasureStopEnable(boolean defaultValue) {
        return mAutoMeasureStop != null ? mAutoMeasureStop : defaultValue;
    }

    public void setAutoMeasureStop(Boolean enabled) {
        mAutoMeasureStop = enabled;
    }

    public Boolean getToggleFlash() {
        return mToggleFlash;
    }

    public boolean getToggleFlashOrDefault() {
        // An unset value counts as off.
        return mToggleFlash != null ? mToggleFlash : false;
    }

    public void setToggleFlash(Boolean toggleFlash) {
        mToggleFlash = toggleFlash;
    }

    public Boolean getBeepWithPulse() {
        return mBeepWithPulse;
    }

    public boolean getBeepWithPulseOrDefault() {
        // An unset value counts as off.
        return mBeepWithPulse != null ? mBeepWithPulse : false;
    }

    public void setBeepWithPulse(Boolean beepWithPulse) {
        mBeepWithPulse = beepWithPulse;
    }

    public Boolean areTagsEnabled() {
        return mTagsEnabled;
    }

    public void setTagsEnabled(Boolean enabled) {
        mTagsEnabled = enabled;
    }

    /**
     * @return the selected health program identifier ("__lose_weight", "__get_active", ...).
     */
    public String getHealthProgram() {
        return mHealthProgram;
    }

    public void setHealthProgram(String healthProgram) {
        mHealthProgram = healthProgram;
    }

    public Boolean isHeartHealthProgram() {
        return mHeartHealthCircle;
    }

    public void setHeartHealthCircle(Boolean heartHealthCircle) {
        mHeartHealthCircle = heartHealthCircle;
    }

    //endregion

    //region setup state

    /**
     * @return the share (0..1) of the properties calories need that are set: weight, height,
     * birthday, gender and body type.
     */
    public float calculateCaloriesAccuracy() {
        // Each of the five calorie properties adds one: gender and body type count only when set
        // and not UNKNOWN. Example: weight, height and birthday set, gender UNKNOWN and body type
        // null give 3 / 5 = 0.6, which is short of complete.
        int known = 0;
        known += mWeight != null ? 1 : 0;
        known += mHeight != null ? 1 : 0;
        known += mBirthday != null ? 1 : 0;
        known += mGender != null && mGender != Gender.UNKNOWN ? 1 : 0;
        known += mBodyType != null && mBodyType != BodyType.UNKNOWN ? 1 : 0;
        return known / 5.0f;
    }

    public boolean isCaloriesSetupComplete() {
        return isCaloriesSetupCompleteForAccuracy(calculateCaloriesAccuracy());
    }

    /**
     * @return true if the profile has the name others see.
     */
    public boolean isSocialSetupComplete() {
        final String name = getName();
        // Uses getName, so first and last names count when no name is set; a name made only of
        // spaces does not.
        return name != null && !name.trim().isEmpty();
    }

    //endregion

    //region object

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the JSON from toString, which CREATOR parses back. The birthday therefore comes
        // back at the start of its day, with no time of day.
        dest.writeString(toString());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class match, so a subclass instance never equals a plain UserProfile.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        for (Field field : propertyFields()) {
            // Compares every property field, public ones included; maps and lists compare by
            // content.
            if (!Objects.equals(get(field, this), get(field, o))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        for (Field field : propertyFields()) {
            // Hashes the same fields in the same cached order that equals compares, so equal
            // profiles get equal hashes. Changing a property changes the hash, so a profile should
            // not be changed while it is a key in a hash-based collection.
            hash = 31 * hash + Objects.hashCode(get(field, this));
        }
        return hash;
    }

    /**
     * @return the profile as JSON.
     */
    @Override
    public String toString() {
        try {
            // Serializes with the shared mapper; an IOException becomes an unchecked
            // IllegalStateException, so writeToParcel and callers need no throws clause.
            return getSharedObjectMapper().writeValueAsString(this);
        } catch (IOException e) {
            throw new IllegalStateException("Could not write user profile", e);
        }
    }

    /**
     * Built once and guarded by propertyFields' synchronized lock. The Java reflection API gives
     * getDeclaredFields in no set order, so caching keeps one order for the whole process, which
     * hashCode depends on.
     */
    private static List<Field> sPropertyFields;

    private static synchronized List<Field> propertyFields() {
        if (sPropertyFields == null) {
            final List<Field> fields = new ArrayList<>();
            for (Field field : UserProfile.class.getDeclaredFields()) {
                // Static fields such as the premium slot and the cached list itself are left out,
                // and so is any field without @JsonProperty.
                if (field.isAnnotationPresent(JsonProperty.class) && !Modifier.isStatic(field.getModifiers())) {
                    // Needed so that get and set can reach private fields by reflection.
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
            sPropertyFields = fields;
        }
        return sPropertyFields;
    }

    private static Object get(Field field, Object profile) {
        try {
            // The checked IllegalAccessException is turned into an unchecked one, so the loops
            // above need no throws clause.
            return field.get(profile);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object profile, Object value) {
        try {
            // A value whose type does not fit the field makes Field.set throw
            // IllegalArgumentException, which is not caught here.
            field.set(profile, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return a copy of mutable values (collections, dates); immutable ones as they are.
     */
    @SuppressWarnings("unchecked")
    private static Object copyOf(Object value) {
        // Maps and other collections are copied into new containers, and a Date into a new Date
        // with the same milliseconds. Strings, boxed numbers, Booleans and enums are returned as
        // they are because they cannot be changed. Only the container is copied: its elements are
        // shared.
        if (value instanceof Map) {
            return new HashMap<>((Map<Object, Object>) value);
        }
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<Object>) value);
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    //endregion

    /**
     * Reads a birthday written as "yyyy-MM-dd" (or as milliseconds).
     */
    public static class UserProfileBirthdayDateDeserializer extends JsonDeserializer<Date> {
        @Override
        public Date deserialize(JsonParser parser, DeserializationContext context) throws IOException {
            // An integer token is read as epoch milliseconds, so both the numeric form and the
            // text form are accepted.
            if (parser.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
                return new Date(parser.getLongValue());
            }
            final String text = parser.getValueAsString();

            // Blank or missing text gives a null birthday rather than an error.
            if (text == null || text.trim().isEmpty()) {
                return null;
            }
            try {
                // SimpleDateFormat is lenient by default, so an out-of-range month or day rolls
                // over into a later date. Text after a valid date prefix is ignored. The date is
                // read in the device's default time zone.
                return new SimpleDateFormat(BIRTHDAY_FORMAT, Locale.US).parse(text.trim());
            } catch (ParseException e) {
                // Text without a readable date prefix fails the whole read with an IOException
                // that names the value and the expected pattern.
                throw new IOException("Birthday \"" + text + "\" is not " + BIRTHDAY_FORMAT, e);
            }
        }
    }

    /**
     * Writes a birthday as "yyyy-MM-dd".
     */
    public static class UserProfileBirthdayDateSerializer extends JsonSerializer<Date> {
        @Override
        public void serialize(Date value, JsonGenerator generator, SerializerProvider provider) throws IOException {
            // A new formatter on each call means no SimpleDateFormat, which is not thread-safe, is
            // shared between threads. It writes only the day in the default time zone, so the time
            // of day is dropped.
            generator.writeString(new SimpleDateFormat(BIRTHDAY_FORMAT, Locale.US).format(value));
        }
    }
}
