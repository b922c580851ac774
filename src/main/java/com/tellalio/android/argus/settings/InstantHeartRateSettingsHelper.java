/*
 * Supplies the heart rate settings rows and applies the user's edits to a working profile held in
 * mTemporaryUserProfile. Each add method puts one row into a SettingsFragment. Number rows are
 * seeded with values from getMaxHR and getRestingHR and with limits read from resources.
 * onOptionValueChanged writes changed values back into the same profile, except the articles
 * switch, which goes to shared preferences with a broadcast. getMaxHR and getRestingHR use stored
 * values only when age-based values are switched off; otherwise they derive them from gender and
 * age. The constructor also starts a current-profile lookup whose result lands in onRetrieved.
 */
package com.tellalio.android.argus.settings;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.TypedValue;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.Gender;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.broadcast.BroadcastManager;
import com.tellalio.android.argus.fragments.OptionsFragment;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.units_converts.SIUnitPassThroughConverter;
import com.tellalio.android.argus.utils.units_converts.UnitsConverter;
import com.tellalio.android.instantheartrate.IhrSharedPreferencesHelper;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.LocalDate;

/**
 * Helper class for handling the heart rate settings.
 */
public class InstantHeartRateSettingsHelper extends SettingsHelper {

    /**
     * Constants for this class
     */
    public static final int OPTION_ID_IHR_RESTING = 22;
    /**
     * Option ids identify rows in the settings fragment and select the case in
     * onOptionValueChanged; any id not handled there goes to the superclass.
     */
    public static final int OPTION_ID_IHR_MAXIMUMHR = 23;
    public static final int OPTION_ID_SHOW_HEART_ARTICLES = 24;
    public static final int OPTION_ID_HEARTHEALTH_CIRCLES = 71;
    public static final int OPTION_ID_HEARTRATE_AGE = 67;
    public static final int OPTION_ID_HEARTRATE_AUTO_STOP = 66;
    public static final int OPTION_ID_HEARTRATE_BEEP_WITH_PULSE = 69;
    public static final int OPTION_ID_HEARTRATE_TAGS = 68;
    public static final int OPTION_ID_HEARTRATE_TOGGLE_FLASH = 73;

    private static final String LOG_TAG = InstantHeartRateSettingsHelper.class.getSimpleName();

    /** Converter for HeartRate values */
    private static final Map<UnitsType, UnitsConverter> HEARTRATE_CONVERTERS =
            new HashMap<UnitsType, UnitsConverter>() {{
                // Both unit systems map to the same pass-through converter labelled bpm, so the
                // units setting does not change how heart rates are shown; a UnitsType absent from
                // this map would make get return null.
                put(UnitsType.IMPERIAL, new SIUnitPassThroughConverter("bpm"));
                put(UnitsType.METRIC, new SIUnitPassThroughConverter("bpm"));
            }};

    /**
     * Set only by onRetrieved with the profile found by the constructor's lookup; the settings
     * logic in this class reads and edits mTemporaryUserProfile.
     */
    private UserProfile mDefaultUserProfile;
    /**
     * Default, minimum and maximum values for settings, read from resources
     */
    private final double mDefaultMaximumHeartRate = getDouble(R.dimen.default_maximum_heart_rate);
    /**
     * These initializers run after super(context) has returned, so getDouble sees mContext as the
     * superclass constructor left it; each value is a resource float widened to double.
     */
    private final double mMinimumMaximumHeartRate = getDouble(R.dimen.minimum_maximum_heart_rate);
    private final double mMaximumMaximumHeartRate = getDouble(R.dimen.maximum_maximum_heart_rate);
    private final double mDefaultRestingHeartRate = getDouble(R.dimen.default_resting_heart_rate);
    private final double mMinimumRestingHeartRate = getDouble(R.dimen.minimum_resting_heart_rate);
    private final double mMaximumRestingHeartRate = getDouble(R.dimen.maximum_resting_heart_rate);

    @Override
    public void setUserProfile(UserProfile userProfile)
    {
        // Replaces the working profile that the add methods read and onOptionValueChanged edits;
        // later edits go to the new object.
        mTemporaryUserProfile = userProfile;
    }
    @Override
    public UserProfile getUserProfile()
    {
        return mTemporaryUserProfile;
    }

    /**
     * Constructor for the InstantHeartRateSettingsHelper class
     *
     * @param context The context to retrieve which data from
     */
    public InstantHeartRateSettingsHelper(@NonNull Context context) {
        super(context);

        // Starts a lookup of the current profile with this helper as listener; the result is
        // handled by onRetrieved and stored in mDefaultUserProfile, not in the working profile.
        UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
        userProfileRetriever.setRetrieveListener(this);
        userProfileRetriever.retrieveCurrentProfile();
    }

    private double getDouble(int identifier) {
        TypedValue typedValue = new TypedValue();
        // Passing true resolves resource references so the final value is read; getFloat expects
        // the resource to hold a float.
        mContext.getResources().getValue(identifier, typedValue, true);
        float result = typedValue.getFloat();
        // Widening keeps the float value exactly, so a resource of 0.1 yields 0.10000000149011612
        // rather than 0.1; whole numbers stay exact.
        return Float.valueOf(result).doubleValue();
    }

    @Override
    public void onOptionValueChanged(OptionsFragment optionsFragment, int optionId, Object oldValue, Object newValue) {
        // Profile cases write only when the new value differs from the stored one, but they treat
        // null differently: resting, maximum, tags and age clear a non-null stored value, auto
        // stop and circles always write null, and flash and beep ignore it.
        switch (optionId) {
            case OPTION_ID_IHR_RESTING: {
                // The row may report any Number, so an Integer 60 becomes 60.0 before
                // Double.equals compares it with the stored value; a value that is not a Number
                // throws ClassCastException.
                Double newRestingHeartRate = newValue != null ? ((Number)newValue).doubleValue() : null;
                if((newRestingHeartRate != null) ?
                        !newRestingHeartRate.equals(mTemporaryUserProfile.getRestingHR()) : mTemporaryUserProfile.getRestingHR() != null) {
                    mTemporaryUserProfile.setRestingHR(newRestingHeartRate);
                }
                break;
            }

            case OPTION_ID_IHR_MAXIMUMHR: {
                Double newMaximumHeartRate = newValue != null ? ((Number)newValue).doubleValue() : null;
                if((newMaximumHeartRate != null) ?
                        !newMaximumHeartRate.equals(mTemporaryUserProfile.getMaximumHR()) : mTemporaryUserProfile.getMaximumHR() != null) {
                    mTemporaryUserProfile.setMaximuHR(newMaximumHeartRate);
                }
                break;
            }
            case OPTION_ID_SHOW_HEART_ARTICLES:
            {
                Boolean areEnable = (Boolean) newValue;
                if(areEnable != null)
                {
                    // This switch is not kept in the profile: it is written straight to shared
                    // preferences, and a broadcast tells listeners that visibility changed; null
                    // leaves both untouched.
                    IhrSharedPreferencesHelper.setBlogSectionVisible(areEnable, mContext);
                    BroadcastManager.sendHeartArticlesVisiblityChangedBroadcast(mContext);

                }
                break;
            }
            case OPTION_ID_HEARTRATE_AUTO_STOP: {
                Boolean areEnable = (Boolean)newValue;

                if (areEnable == null || !areEnable.equals(mTemporaryUserProfile.isAutoMeasureStopEnable())) {
                    mTemporaryUserProfile.setAutoMeasureStop(areEnable);
                }

                break;
            }
            case OPTION_ID_HEARTRATE_TOGGLE_FLASH: {
                Boolean areEnable = (Boolean)newValue;

                if (areEnable != null && !areEnable.equals(mTemporaryUserProfile.getToggleFlash())) {
                    mTemporaryUserProfile.setToggleFlash(areEnable);
                }

                break;
            }
            case OPTION_ID_HEARTRATE_BEEP_WITH_PULSE: {
                Boolean areEnable = (Boolean)newValue;

                if (areEnable != null && !areEnable.equals(mTemporaryUserProfile.getBeepWithPulse())) {
                    mTemporaryUserProfile.setBeepWithPulse(areEnable);
                }

                break;
            }
            case OPTION_ID_HEARTRATE_TAGS:
            {
                Boolean areEnable = (Boolean)newValue;

                if (areEnable != null ? !areEnable.equals(mTemporaryUserProfile.areTagsEnabled()) : mTemporaryUserProfile.areTagsEnabled() != null)
                {
                    mTemporaryUserProfile.setTagsEnabled(areEnable);
                }

                break;
            }
            case OPTION_ID_HEARTRATE_AGE: {
                Boolean isEnabled = ((Boolean)newValue);

                if(isEnabled != null ? !isEnabled.equals(mTemporaryUserProfile.isBasedOnAgeEnabled()) : mTemporaryUserProfile.isBasedOnAgeEnabled() != null)
                {
                    mTemporaryUserProfile.setBasedOnAgeEnabled(isEnabled);
                }
                break;
            }
            case OPTION_ID_HEARTHEALTH_CIRCLES:
            {
                Boolean value = ((Boolean)newValue);
                if(value == null || !value.equals(mTemporaryUserProfile.isHeartHealthProgram()))
                {
                    mTemporaryUserProfile.setHeartHealthCircle(value);
                }
                break;
            }
            default:
                // Any other id is passed on unchanged to the superclass handler.
                super.onOptionValueChanged(optionsFragment, optionId, oldValue, newValue);
        }
    }

    public void addMaximumHeartRate(SettingsFragment optionsFragment) {
        UnitsType type = mTemporaryUserProfile.getUnitsOrDefault();
        // The row starts at the value derived by getMaxHR, so while age-based values are on it
        // shows the formula result instead of a stored maximum, bounded by the resource minimum
        // and maximum.
        optionsFragment.addOptionWithNumberValue(OPTION_ID_IHR_MAXIMUMHR, true,
                mContext.getText(R.string.activity_settings_option_maximumheartrate_title),
                getMaxHR(), mDefaultMaximumHeartRate,
                mMinimumMaximumHeartRate,
                mMaximumMaximumHeartRate,
                0, null,
                HEARTRATE_CONVERTERS.get(type),
                null, null);
    }

    public void addAgeValue(SettingsFragment optionsFragment)
    {
        // isBasedOnAgeEnabled(true) gives the switch a plain boolean; the overload below lets the
        // caller choose the initial state instead.
        optionsFragment.addOptionWithSwitchValue(OPTION_ID_HEARTRATE_AGE, true, mContext.getText(R.string.activity_settings_option_heartrate_age_title), mTemporaryUserProfile.isBasedOnAgeEnabled(true));
    }
    public void addAgeValue(SettingsFragment optionsFragment, boolean value)
    {
        optionsFragment.addOptionWithSwitchValue(OPTION_ID_HEARTRATE_AGE, true, mContext.getText(R.string.activity_settings_option_heartrate_age_title), value);
    }

    public void addBeepWithPulse(SettingsFragment optionsFragment)
    {
        optionsFragment.addOptionWithSwitchValue(OPTION_ID_HEARTRATE_BEEP_WITH_PULSE, true, mContext.getText(R.string.activity_settings_option_heartrate_beep_with_pulse), mTemporaryUserProfile.getBeepWithPulseOrDefault());
    }


    public void addToggleFlash(SettingsFragment optionsFragment)
    {
        optionsFragment.addOptionWithSwitchValue(OPTION_ID_HEARTRATE_TOGGLE_FLASH, true, mContext.getText(R.string.activity_settings_option_heartrate_toggle_flash), mTemporaryUserProfile.getToggleFlashOrDefault());
    }

    public void addAutoStopValue(SettingsFragment optionsFragment)
    {
        optionsFragment.addOptionWithSwitchValue(OPTION_ID_HEARTRATE_AUTO_STOP, true, mContext.getText(R.string.activity_settings_option_heartrate_autostop_title), mTemporaryUserProfile.isAutoMeasureStopEnable(true));
    }
    public void addShowHeartArticles(SettingsFragment optionsFragment)
    {
        // The initial state comes from shared preferences, the same place onOptionValueChanged
        // writes this switch to.
        optionsFragment.addOptionWithSwitchValue(OPTION_ID_SHOW_HEART_ARTICLES, true, mContext.getText(R.string.activity_settings_option_show_heart_articles), IhrSharedPreferencesHelper.isBlogSectionVisible(mContext));
    }

    @Override
    public void addHeartHealthCircles(SettingsFragment optionsFragment)
    {
        // A null program flag is shown as off.
        optionsFragment.addOptionWithSwitchValue(OPTION_ID_HEARTHEALTH_CIRCLES, true, mContext.getText(R.string.activity_settings_option_hearthealth_cirlces_title), mTemporaryUserProfile.isHeartHealthProgram() == null ? false : mTemporaryUserProfile.isHeartHealthProgram());
    }

    /**
     * Method to set the options for the Resting Heart Rate
     *
     * @param optionsFragment the SettingsFragment reference we want to set the
     *                        resting heart rate for.
     */
    public void addRestingHeartRate(SettingsFragment optionsFragment) {
        UnitsType type = mTemporaryUserProfile.getUnitsOrDefault();
        // Seeded from getRestingHR, so while age-based values are on the row shows the
        // gender-based value rather than a stored one.
        optionsFragment.addOptionWithNumberValue(OPTION_ID_IHR_RESTING, true,
                mContext.getText(R.string.activity_settings_option_restingheartrate_title),
                getRestingHR(), mDefaultRestingHeartRate,
                mMinimumRestingHeartRate,
                mMaximumRestingHeartRate,
                0, null, HEARTRATE_CONVERTERS.get(type),
                null, null);
    }

    /**
     * Method to get the maximum Heart Rate
     *
     * @return the max heart rate as a double based on user settings
     */
    public double getMaxHR() {

        // With no working profile the resource default is returned as is, without the floor
        // applied at the end.
        if (mTemporaryUserProfile == null)
        {
            return mDefaultMaximumHeartRate;
        }

        LocalDate jodaBirthdate;
        if (mTemporaryUserProfile.getBirthday() != null) {
            jodaBirthdate = new LocalDate(mTemporaryUserProfile.getBirthday());
        } else {
            // Without a stored birthday, a birth date 25 years before today is assumed.
            jodaBirthdate = LocalDate.now().minusYears(25);
        }
        Calendar bCal = new GregorianCalendar();
        bCal.setTime(jodaBirthdate.toDate());

        Double retVal = mDefaultMaximumHeartRate;
        Calendar dateOfBirth = new GregorianCalendar(bCal.get(Calendar.YEAR), (bCal.get(Calendar.MONTH) == 0 ? 1 : bCal.get(Calendar.MONTH)), bCal.get(Calendar.DAY_OF_MONTH));
        Calendar today = Calendar.getInstance();

        // Age starts as the year difference; dateOfBirth is moved forward by that many years, and
        // if that anniversary is still ahead of today the age is cut by one.
        int age = today.get(Calendar.YEAR) - dateOfBirth.get(Calendar.YEAR);
        dateOfBirth.add(Calendar.YEAR, age);
        if (today.before(dateOfBirth)) {
            age--;
        }
        Log.v(LOG_TAG, "age is: " + age);

        // Only an explicit false for age-based values uses the stored maximum, or the default if
        // none is stored; null or true goes to the formulas, and a missing, UNKNOWN or OTHER
        // gender keeps the default.
        if (mTemporaryUserProfile.isBasedOnAgeEnabled() != null && !mTemporaryUserProfile.isBasedOnAgeEnabled()) {
            retVal = mTemporaryUserProfile.getMaximumHR() == null ? mDefaultMaximumHeartRate : mTemporaryUserProfile.getMaximumHR();
        } else {
            if (mTemporaryUserProfile != null && mTemporaryUserProfile.getGender() != null && mTemporaryUserProfile.getGender() != Gender.UNKNOWN && mTemporaryUserProfile.getGender() != Gender.OTHER) {
                //FIXME May be we should extract these formulas to gender?
                if (Gender.FEMALE == mTemporaryUserProfile.getGender()) {
                    // For age 40 this gives 206 - 35.2 = 170.8, floored to 170.
                    retVal = 206.0 - (0.88 * age);
                } else
                {
                    // Used for any other known gender, such as MALE; for age 40 this gives 191.5 -
                    // 0.007 * 1600 = 180.3, floored to 180.
                    retVal = 191.5 - (0.007 * age * age);
                }
            }
        }

        // Flooring drops any fraction, so a stored 180.9 is returned as 180.
        return Math.floor(retVal);
    }

    /**
     * Method to get the resting Heart Rate
     *
     * @return the resting heart rate as a double based on user settings
     */
    public double getRestingHR() {

        Double restingHR = mDefaultRestingHeartRate;

        if (mTemporaryUserProfile == null)
        {
            return restingHR;
        }

        // Same choice as in getMaxHR: an explicit false returns the stored value or the default.
        // Otherwise a known gender picks a fixed value, 72 for MALE and 74 for any other, without
        // using age.
        if (mTemporaryUserProfile.isBasedOnAgeEnabled() != null && !mTemporaryUserProfile.isBasedOnAgeEnabled()) {
            restingHR = mTemporaryUserProfile.getRestingHR() == null ? mDefaultRestingHeartRate : mTemporaryUserProfile.getRestingHR();
        } else {
            if (mTemporaryUserProfile != null && mTemporaryUserProfile.getGender() != null && mTemporaryUserProfile.getGender() != Gender.UNKNOWN && mTemporaryUserProfile.getGender() != Gender.OTHER) {
                restingHR = (mTemporaryUserProfile.getGender() == Gender.MALE) ? 72.0 : 74.0;
            }
        }
        return Math.floor(restingHR);
    }

    @Override
    public void onRetrieved(UserProfile profile) {
        mDefaultUserProfile = profile;
    }
}
