/*
 * Builds and keeps the user-profile section of the settings screen, adding each option row to a
 * SettingsFragment from a working copy of the profile and writing the row edits back into that
 * copy. Each add method reads mTemporaryUserProfile, so that field must be set through
 * setUserProfile or loadFromBundle first. Edits come back through onOptionValueChanged, keyed by
 * the OPTION_ID constants, from the fragment and from two text watchers on the name and quote
 * fields. A separately retrieved server profile (mDefaultUserProfile) is what an email change
 * starts from. Such a change runs as a blocking background upload that either confirms the new
 * address or puts the old one back.
 */
package com.tellalio.android.argus.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.BodyType;
import com.tellalio.android.argus.api.model.Gender;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.LocationClientType;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.authentication.UserProfileManager;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.check_ins.CheckInsCursor;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.details.UserActivityResolverActivity;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.fragments.OptionsFragment;
import com.tellalio.android.argus.fragments.option_value_fillers.NumberOptionValueViewFiller;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.newsfeed.CustomTypefaceSpan;
import com.tellalio.android.argus.settings.stepcounting.BeforeOptionCheckedListener;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.ConvertersUtils;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.utils.ToastUtils;
import com.tellalio.android.argus.utils.units_converts.UnitsConverter;
import com.tellalio.android.sleeptime.media.SleepTimeAlarmReferences;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Serves as the fragment's option listener and as the receiver of the retrieved profile, so one
 * instance is both the source and the sink of every option value shown.
 */
public class SettingsHelper implements OptionsFragment.OnOptionValueChangeListener, UserProfileRetriever.UserRetrieveListener {

    private static final String LOG_TAG = SettingsHelper.class.getSimpleName();

    /**
     * Option ids are the keys shared with the fragment: each add method registers a row under one,
     * and onOptionValueChanged switches on the same value to find which profile field changed.
     */
    public static final int OPTION_ID_FULL_NAME_FOR_REPORTS = 0;
    public static final int OPTION_ID_PERSONAL_EMAIL = 1;
    public static final int OPTION_ID_PERSONAL_WEIGHT = 2;
    public static final int OPTION_ID_PERSONAL_HEIGHT = 3;
    public static final int OPTION_ID_PERSONAL_DATE_OF_BIRTH = 4;
    /**
     * Has the same value, 4, as OPTION_ID_PERSONAL_DATE_OF_BIRTH, so rows added by addBirthDay and
     * addDate report their changes to the date-of-birth case of onOptionValueChanged.
     */
    public static final int OPTION_ID_DATE = 4;
    public static final int OPTION_ID_PERSONAL_GENDER = 5;
    public static final int OPTION_ID_PERSONAL_BODY_TYPE = 6;
    public static final int OPTION_ID_PERSONAL_ABOUT = 7;
    public static final int OPTION_ID_EMAIL_FOR_REPORTS = 8;
    public static final int OPTION_ID_UNITS = 16;
    public static final int OPTION_ID_GB_UNITS = 17;
    public static final int OPTION_ID_LOCATION_CLIENT_TYPE = 49;
    public static final int OPTION_ID_STRIDE_LENGTH_AUTOMATIC = 32;
    public static final int OPTION_ID_STRIDE_LENGTH_RUN = 33;
    public static final int OPTION_ID_STRIDE_LENGTH_WALK = 34;
    public static final int OPTION_ID_STEP_COUNTING = 50;
    public static final int OPTION_ID_STEP_COUNTING_NOTIFICATION = 51;
    public static final int OPTION_ID_STEP_COUNTER_CLIENT_TYPE = 58;
    public static final int OPTION_ID_SAVE_PHOTO_TO_GALLERY = 48;
    public static final int OPTION_ID_SLEEP_TIME_RINGTONE = 53;
    public static final int OPTION_ID_SLEEP_TIME_RINGTONE_VOLUME = 54;
    public static final int OPTION_ID_SLEEP_TIME_SNOOZE_ENABLED = 55;
    public static final int OPTION_ID_SLEEP_TIME_SNOOZE_TYPE = 56;
    public static final int OPTION_ID_SLEEP_TIME_SNOOZE_DURATION = 57;
    public static final int OPTION_ID_SLEEP_TIME_WAKEUP_PHASE = 52;
    public static final int OPTION_ID_SLEEP_TIME_VIBRATE_ENABLED = 64;
    public static final int OPTION_ID_HEARTHEALTH_CIRCLES = 71;
    /**
     * A pending birth date string in the shared preferences; addBirthDay parses it into the
     * profile and then empties it.
     */
    public static final String PREF_DOB_VALUE = "dateOfBirthValue";
    /**
     * A pending gender string in the shared preferences; addGender maps it to a Gender, and
     * empties it on every call.
     */
    public static final String PREF_GENDER_VALUE = "genderValue";


    /**
     * Used by addLocationClientType when the profile has no location client type of its own, so an
     * unset profile shows the second choice selected.
     */
    public static final LocationClientType DEFAULT_LOCATION_CLIENT_TYPE = LocationClientType.GOOGLE;

    /**
     * Bundle key under which saveToBundle stores the working profile and loadFromBundle reads it
     * back.
     */
    private static final String SAVED_INSTANCE_USER_PROFILE = "USER PROFILE";

    @NonNull
    protected final Context mContext;
    @Nullable
    protected UserProfile mTemporaryUserProfile;

    @Nullable
    private UserProfile mDefaultUserProfile;
    private EditText mUserFullNameEditText;
    private EditText mUserQuoteEditText;
    private PictureProvider pictureProvider = new PictureProvider();
    /**
     * Guards the personal email case of onOptionValueChanged against running inside itself, for
     * example if setOptionValue calls the listener back while that case is still running.
     */
    private boolean mInEMailChange = false;
    private SingleDigitNumberFormatter mSingleDigitNumberFormatter;
    private SharedPreferences prefs;
    /**
     * Sends every edit of the full-name field into onOptionValueChanged with a null fragment,
     * which works because the full-name case never touches the fragment.
     */
    private TextWatcher mUserFullNameEditTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(final Editable s) {
            onOptionValueChanged(null, OPTION_ID_FULL_NAME_FOR_REPORTS, mTemporaryUserProfile.getName(), mUserFullNameEditText.getText().toString());
        }
    };
    /**
     * Same as the full-name watcher, but for the quote field and the about option.
     */
    private TextWatcher mUserQuoteEditTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(final Editable s) {

            onOptionValueChanged(null, OPTION_ID_PERSONAL_ABOUT, mTemporaryUserProfile.getAbout(), mUserQuoteEditText.getText().toString());
        }
    };
    private UserProfileRetriever userProfileRetriever;

    /**
     * Opens the private "IHR_Preferences" store, registers itself as the retriever's listener and
     * asks for the current profile; the answer lands in onRetrieved and fills mDefaultUserProfile.
     */
    public SettingsHelper(@NonNull Context context) {
        super();

        mContext = context;
        prefs = mContext.getSharedPreferences("IHR_Preferences", mContext.MODE_PRIVATE);
        mSingleDigitNumberFormatter = new SingleDigitNumberFormatter();
        userProfileRetriever = new UserProfileRetriever();
        userProfileRetriever.setRetrieveListener(this);
        userProfileRetriever.retrieveCurrentProfile();
    }

    public void setUserProfile(UserProfile userProfile) {
        mTemporaryUserProfile = userProfile;
    }

    public UserProfile getUserProfile() {
        return mTemporaryUserProfile;
    }

    /**
     * Moves the watcher from the old field to the new one, so only one field at a time pushes
     * edits. Passing the same field again does nothing, and passing null just detaches it.
     */
    public void setUserFullNameEditText(EditText editText) {
        if (mUserFullNameEditText != editText) {
            if (mUserFullNameEditText != null) {
                mUserFullNameEditText.removeTextChangedListener(mUserFullNameEditTextWatcher);
            }

            mUserFullNameEditText = editText;

            if (mUserFullNameEditText != null) {
                CharSequence hint = mContext.getText(R.string.activity_settings_option_full_name_hint);
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                // The hint ends with a single pencil glyph from the icon map; the span on the last
                // character gives just that glyph the icon font, while the hint text before it
                // keeps the field's font.
                spannableStringBuilder.append(hint).append(" ").append(MaterialDesignIconMap.getInstance().get("pencil"));
                Typeface typeface = TextUtils.loadTypefaceFromAssets(mContext, mContext.getString(R.string.font_path_material_design_set));
                CustomTypefaceSpan typefaceSpan = new CustomTypefaceSpan(typeface);
                spannableStringBuilder.setSpan(typefaceSpan, spannableStringBuilder.length() - 1, spannableStringBuilder.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                mUserFullNameEditText.setHint(spannableStringBuilder);
                // The text is set before the watcher is added, so filling the field with the
                // stored name does not report a change back into the profile.
                mUserFullNameEditText.setText(mTemporaryUserProfile.getName() != null ? mTemporaryUserProfile.getName().trim() : null);
                mUserFullNameEditText.addTextChangedListener(mUserFullNameEditTextWatcher);
            }
        }
    }

    public EditText getUserFullNameEditText() {
        return mUserFullNameEditText;
    }

    /**
     * Same swap-and-attach logic as setUserFullNameEditText, for the quote field, with a plain
     * hint and the trimmed about text.
     */
    public void setUserQuoteEditText(EditText editText) {
        if (mUserQuoteEditText != editText) {
            if (mUserQuoteEditText != null) {
                mUserQuoteEditText.removeTextChangedListener(mUserQuoteEditTextWatcher);
            }

            mUserQuoteEditText = editText;

            if (mUserQuoteEditText != null) {
                mUserQuoteEditText.setHint(mContext.getText(R.string.activity_settings_option_quote_hint));
                mUserQuoteEditText.setText(mTemporaryUserProfile.getAbout() != null ? mTemporaryUserProfile.getAbout().trim() : null);
                mUserQuoteEditText.addTextChangedListener(mUserQuoteEditTextWatcher);
            }
        }
    }

    public EditText getUserQuoteEditText() {
        return mUserQuoteEditText;
    }

    /**
     * Copies the weight of the check-in at cursor position 0 into the profile, but only when that
     * check-in's timestamp is newer than the profile's. An unset profile timestamp counts as 0, so
     * any check-in with a positive time wins. Does nothing if either the profile or the service is
     * null.
     */
    public void updateProfileWeight(final CheckInsSyncService checkInsSyncService) {
        if (mTemporaryUserProfile != null && checkInsSyncService != null) {
            long weightTimestamp = mTemporaryUserProfile.getWeightTimestamp(0L);

            CheckInsCursor checkInsCursor = null;

            try {
                checkInsCursor = checkInsSyncService.queryCheckInsByProperty("type", "weight");
                if (checkInsCursor != null && checkInsCursor.getCount() > 0) {
                    ICheckIn checkIn = checkInsCursor.getObjectAtPosition(0);
                    Float weightFromCheckIn = checkIn.getWeight();
                    // Prefers the check-in's dedicated weight field and falls back to its generic
                    // value when the weight is null.
                    double resultWeight = weightFromCheckIn != null ? weightFromCheckIn.doubleValue() : checkIn.getValue();

                    if (checkIn.getTimeStamp() > weightTimestamp) {
                        weightTimestamp = checkIn.getTimeStamp();
                        mTemporaryUserProfile.setWeight(resultWeight);
                        mTemporaryUserProfile.setWeightTimestamp(weightTimestamp);
                    }
                }
            } finally {
                // The cursor is closed in finally, so it is released even when reading the
                // check-in throws.
                if (checkInsCursor != null) {
                    checkInsCursor.close();
                }
            }
        }
    }

    public void addEditableFullName(SettingsFragment settingsFragment) {

        // The two true flags are passed straight to the fragment; the same builder call in
        // addEmail takes the second one from continuousMode, which the report e-mail row sets true
        // and the personal row sets false.
        settingsFragment.addOptionWithEditableTextValue(OPTION_ID_FULL_NAME_FOR_REPORTS, true, true, mContext.getString(R.string.name), mTemporaryUserProfile.getName(), null, InputType.TYPE_TEXT_VARIATION_PERSON_NAME, EditorInfo.IME_ACTION_DONE);
    }

    public void addEmail(SettingsFragment settingsFragment) {
        addEmail(settingsFragment, OPTION_ID_PERSONAL_EMAIL, false);
    }

    public void addEditableEmail(SettingsFragment settingsFragment) {
        addEmail(settingsFragment, OPTION_ID_EMAIL_FOR_REPORTS, true);
    }

    /**
     * Both email rows share this builder and differ only in option id and continuousMode. The id
     * decides what happens on edit: the personal id goes through the server upload, while the
     * report id writes straight into the working profile.
     */
    private void addEmail(final SettingsFragment settingsFragment, final int emailOptionId, boolean continuousMode) {
        CharSequence title = mContext.getText(R.string.activity_settings_option_e_mail_title);
        settingsFragment.addOptionWithEditableTextValue(emailOptionId, true, continuousMode, title, mTemporaryUserProfile.getEmail(), null, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Shows weight as a read-only text row with a deep link for adding a weight check-in. Edits do
     * not come back through onOptionValueChanged; tapping the row goes to onOptionValueLaunchUri.
     */
    public void addWeight(SettingsFragment settingsFragment) {
        ActivityDefinition activityDefinition = ActivityDefinitionsProvider.getInstance().getActivityForType("weight", null);
        Uri uri = DeepLinkUtils.newCheckInAddUri(activityDefinition);

        Double weight = mTemporaryUserProfile.getWeight();
        // Formatted with one fraction digit through the weight converter for the profile's units,
        // so the same stored number is shown in the user's unit system.
        CharSequence weightText = NumberOptionValueViewFiller.formatNumberValue(weight, 1, ConvertersUtils.getWeightConverter(mTemporaryUserProfile.getUnitsOrDefault()));
        settingsFragment.addOptionWithTextValue(OPTION_ID_PERSONAL_WEIGHT, true, mContext.getText(R.string.activity_settings_option_weight_title), weightText, uri);
    }

    /**
     * For imperial units, the number picker gets a minor part labelled "ft " with 12 steps, shown
     * by the plain-digit formatter; metric leaves these null or 0.
     */
    public void addHeight(SettingsFragment settingsFragment) {
        Double height = mTemporaryUserProfile.getHeight();
        UnitsType units = mTemporaryUserProfile.getUnitsOrDefault();
        int maxFractionDigitsCount = 0;
        CharSequence minorUnitName = null;
        NumberPicker.Formatter minorFormatter = null;
        if (UnitsType.IMPERIAL == units) {
            minorUnitName = "ft ";
            maxFractionDigitsCount = 12;
            minorFormatter = mSingleDigitNumberFormatter;
        }
        // The numbers 1.7, 0.3 and 3.63 are passed unchanged to the fragment's number row, and the
        // height converter for the current units turns the stored value into what is shown.
        settingsFragment.addOptionWithNumberValue(OPTION_ID_PERSONAL_HEIGHT, true, mContext.getText(R.string.activity_settings_option_height_title), height, 1.7, 0.3, 3.63, maxFractionDigitsCount, minorUnitName, ConvertersUtils.getHeightConverter(units), null, minorFormatter);
    }

    /**
     * Registers the birth-date row with a picker range ending one year before now, defaulting to
     * 25 years before now and starting 150 years before now, all in GMT. For example, with the
     * current year Y, the bounds are Y-1 and Y-150 and the default is Y-25.
     */
    public void addBirthDay(SettingsFragment settingsFragment) {

        final TimeZone timeZone = TimeZone.getTimeZone("Etc/GMT+0");

        Calendar today = GregorianCalendar.getInstance();
        today.setTimeZone(timeZone);
        today.add(Calendar.YEAR, -1);
        final Date maxDate = today.getTime();
        today.add(Calendar.YEAR, -24);
        final Date defDate = today.getTime();
        today.add(Calendar.YEAR, -125);
        final Date minDate = today.getTime();
        SimpleDateFormat mFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        mFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date birthday = null;
        // A pending "MM/dd/yyyy" string takes effect once: it is parsed in GMT, stored as the
        // birthday, cleared from the preferences and saved through the retriever.
        String dateOfBirth = prefs.getString(PREF_DOB_VALUE, "");
        try {
            if (dateOfBirth.length() > 0) {
                // If parsing throws, the pending string is never cleared, so the same text is
                // tried again on the next call.
                birthday = mFormat.parse(dateOfBirth);

                mTemporaryUserProfile.setBirthday(birthday);
                prefs.edit().putString(PREF_DOB_VALUE, "").apply();
                setUserProfile(mTemporaryUserProfile);
                userProfileRetriever.trySaveProfile(mContext);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The row shows the profile's birthday after any pending value has been applied, with 2
        // passed through to the fragment unchanged.
        settingsFragment.addOptionWithDateTimeValue(OPTION_ID_DATE, true, mContext.getText(R.string.activity_settings_option_date_of_birth_title), mTemporaryUserProfile.getBirthday(), defDate, minDate, maxDate, timeZone, 2);
    }

    /**
     * Same range and pending-value handling as the other overload, but the pending string and the
     * row's display use a pattern chosen by units. Imperial reads "MM/dd/yyyy" and metric
     * "dd/MM/yyyy", so "03/04/1990" means March 4 under imperial and April 3 under metric. Any
     * other units keep the month-first pattern.
     */
    public void addBirthDay(SettingsFragment settingsFragment, UnitsType unitsType) {

        final TimeZone timeZone = TimeZone.getTimeZone("Etc/GMT+0");

        Calendar today = GregorianCalendar.getInstance();
        today.setTimeZone(timeZone);
        today.add(Calendar.YEAR, -1);
        final Date maxDate = today.getTime();
        today.add(Calendar.YEAR, -24);
        final Date defDate = today.getTime();
        today.add(Calendar.YEAR, -125);
        final Date minDate = today.getTime();
        SimpleDateFormat mFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        String dateOfBirth = prefs.getString(PREF_DOB_VALUE, "");
        Date birthday = null;
        try {
            if (unitsType.equals(UnitsType.IMPERIAL))
                mFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            else if (unitsType.equals(UnitsType.METRIC)) {
                mFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            }
            if (dateOfBirth.length() > 0) {
                mFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                birthday = mFormat.parse(dateOfBirth);

                mTemporaryUserProfile.setBirthday(birthday);
                prefs.edit().putString(PREF_DOB_VALUE, "").apply();
                setUserProfile(mTemporaryUserProfile);
                userProfileRetriever.trySaveProfile(mContext);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The chosen SimpleDateFormat is also handed to the fragment, so the row displays dates in
        // the same order it parsed them.
        settingsFragment.addOptionWithDateTimeValue(OPTION_ID_DATE, true, mContext.getText(R.string.activity_settings_option_date_of_birth_title), mTemporaryUserProfile.getBirthday(), defDate, minDate, maxDate, timeZone, 2, mFormat);
    }

    /**
     * A date row that starts on the current date and uses the device time zone. The upper bound is
     * now (adding 0 years), the default is 24 years back and the lower bound is 149 years back. It
     * reuses the date-of-birth id and title, so a pick lands in the profile's birthday.
     */
    public void addDate(SettingsFragment settingsFragment) {

        final TimeZone timeZone = TimeZone.getDefault();

        Calendar today = GregorianCalendar.getInstance();
        today.setTimeZone(timeZone);
        today.add(Calendar.YEAR, 0);
        final Date maxDate = today.getTime();
        today.add(Calendar.YEAR, -24);
        final Date defDate = today.getTime();
        today.add(Calendar.YEAR, -125);
        final Date minDate = today.getTime();
        settingsFragment.addOptionWithDateTimeValue(OPTION_ID_DATE, true, mContext.getText(R.string.activity_settings_option_date_of_birth_title), new Date(), defDate, minDate, maxDate, timeZone, 2);
    }


    /**
     * Choice index 0 is female and 1 is male, matching how onOptionValueChanged maps the index
     * back.
     */
    public void addGender(SettingsFragment settingsFragment) {
        CharSequence[] value = new CharSequence[]{mContext.getText(R.string.activity_settings_option_gender_value_female), mContext.getText(R.string.activity_settings_option_gender_value_male)};

        Integer indexChoosed = null;
        String prefsGender = prefs.getString(PREF_GENDER_VALUE, "");
        // A pending preference value decides the gender first: "Female" in any case gives index 0,
        // and any other non-empty text gives male.
        if (prefsGender.length() > 0) {
            if (prefsGender.equalsIgnoreCase("Female")) {
                indexChoosed = 0;
                mTemporaryUserProfile.setGender(Gender.FEMALE);
            } else {
                indexChoosed = 1;
                mTemporaryUserProfile.setGender(Gender.MALE);
            }
        }
        // The pending key is cleared and the profile is saved on every call, even when nothing was
        // pending.
        prefs.edit().putString(PREF_GENDER_VALUE, "").apply();
        setUserProfile(mTemporaryUserProfile);
        userProfileRetriever.trySaveProfile(mContext);

        Gender gender = mTemporaryUserProfile.getGender();
        // A known gender in the profile sets the index. Unknown, other or null leave the
        // pending-derived index, or null when nothing was pending, so no radio button is selected.
        if (gender != null && gender != Gender.UNKNOWN && gender != Gender.OTHER) {
            indexChoosed = Gender.MALE == mTemporaryUserProfile.getGender() ? 1 : 0;
        }
        settingsFragment.addOptionWithRadioChoiceValue(OPTION_ID_PERSONAL_GENDER, true, mContext.getText(R.string.activity_settings_option_gender_title), indexChoosed, value);
    }

    public void addUnits(SettingsFragment settingsFragment) {
        CharSequence[] value = new CharSequence[]{mContext.getText(R.string.activity_settings_option_units_value_imperial), mContext.getText(R.string.activity_settings_option_units_value_metric)};
        // Anything other than imperial, including the default from getUnitsOrDefault when that is
        // metric, selects index 1.
        Integer indexChoosed = UnitsType.IMPERIAL != mTemporaryUserProfile.getUnitsOrDefault() ? 1 : 0;
        settingsFragment.addOptionWithChoiceValue(OPTION_ID_UNITS, true, mContext.getText(R.string.activity_settings_option_units_title), indexChoosed, value);
    }

    public void addGBUnits(SettingsFragment settingsFragment) {
        CharSequence[] value = new CharSequence[]{mContext.getText(R.string.activity_settings_option_glucose_units_value_mg), mContext.getText(R.string.activity_settings_option_glucose_units_value_mmol)};
        // A case-insensitive "mmol/L" selects index 1, and every other stored unit selects index 0
        // (mg/dL).
        Integer indexChoosed = mTemporaryUserProfile.getGlucoseUnitsOrDefault().equalsIgnoreCase("mmol/L") ? 1 : 0;
        settingsFragment.addOptionWithChoiceValue(OPTION_ID_GB_UNITS, true, mContext.getText(R.string.activity_settings_option_glucose_units_title), indexChoosed, value);
    }

    public void addLocationClientType(SettingsFragment settingsFragment) {
        CharSequence[] value = new CharSequence[]{mContext.getText(R.string.activity_settings_option_location_client_native), mContext.getText(R.string.activity_settings_option_location_client_google_play_services)};
        // Index 1 means GOOGLE and index 0 NATIVE. An unset type falls back to
        // DEFAULT_LOCATION_CLIENT_TYPE and shows index 1.
        Integer indexChoosed = LocationClientType.GOOGLE == mTemporaryUserProfile.getLocationClientType(DEFAULT_LOCATION_CLIENT_TYPE) ? 1 : 0;
        settingsFragment.addOptionWithChoiceValue(OPTION_ID_LOCATION_CLIENT_TYPE, true, mContext.getText(R.string.activity_settings_option_location_client_title), indexChoosed, value);
    }

    public void addBodyType(SettingsFragment settingsFragment) {
        CharSequence[] value = new CharSequence[]{mContext.getText(R.string.activity_settings_option_body_type_regular), mContext.getText(R.string.activity_settings_option_body_type_athletic)};
        Integer indexChoosed = null;
        BodyType bodyType = mTemporaryUserProfile.getBodyType();
        // With no body type or UNKNOWN the index stays null, so no choice is marked; otherwise
        // athletic is 1 and every other type is 0.
        if (bodyType != null && bodyType != BodyType.UNKNOWN) {
            indexChoosed = BodyType.ATHLETIC == mTemporaryUserProfile.getBodyType() ? 1 : 0;
        }
        settingsFragment.addOptionWithChoiceValue(OPTION_ID_PERSONAL_BODY_TYPE, true, mContext.getText(R.string.activity_settings_option_body_type_title), indexChoosed, value);
    }

    /**
     * Adds the automatic-stride switch and the two stride number rows. The switch defaults to on
     * when unset, and the number rows are enabled only when it is off.
     */
    public void addStrideLengths(SettingsFragment settingsFragment) {
        UnitsType unitsType = mTemporaryUserProfile.getUnitsOrDefault();
        settingsFragment.addOptionWithSwitchValue(OPTION_ID_STRIDE_LENGTH_AUTOMATIC, true, mContext.getText(R.string.activity_settings_option_automatic_stride_calculation_title), mTemporaryUserProfile.isAutomaticStrideCalculationEnabled(true));
        int maxFractionDigitsCount = 0;
        CharSequence minorUnitName = null;
        NumberPicker.Formatter minorFormatter = null;
        UnitsConverter converter = ConvertersUtils.getLengthConverter(unitsType);
        boolean manualEnabled = !mTemporaryUserProfile.isAutomaticStrideCalculationEnabled(true);
        // While automatic, the approximate lengths overwrite the stored ones before the rows are
        // built, so the disabled rows show the computed values and not stale manual ones.
        if (!manualEnabled) {
            mTemporaryUserProfile.setRunningStrideLength(mTemporaryUserProfile.computeApproximateRunningStrideLength());
            mTemporaryUserProfile.setWalkingStrideLength(mTemporaryUserProfile.computeApproximateWalkingStrideLength());
        }
        // Both stride rows share the length converter for the current units and the numbers 0.67,
        // 0.1 and 2.0, passed to the fragment unchanged.
        settingsFragment.addOptionWithNumberValue(OPTION_ID_STRIDE_LENGTH_WALK, manualEnabled, mContext.getText(R.string.activity_settings_option_walking_stride_length_title), mTemporaryUserProfile.getWalkingStrideLength(), 0.67, 0.1, 2.0, maxFractionDigitsCount, minorUnitName, converter, null, minorFormatter);
        settingsFragment.addOptionWithNumberValue(OPTION_ID_STRIDE_LENGTH_RUN, manualEnabled, mContext.getText(R.string.activity_settings_option_running_stride_length_title), mTemporaryUserProfile.getRunningStrideLength(), 0.67, 0.1, 2.0, maxFractionDigitsCount, minorUnitName, converter, null, minorFormatter);
    }

    public void addSaveToPhotoGallery(SettingsFragment settingsFragment) {
        settingsFragment.addOptionWithSwitchValue(OPTION_ID_SAVE_PHOTO_TO_GALLERY, true, mContext.getText(R.string.activity_settings_option_save_photos_to_gallery_title), mTemporaryUserProfile.isSavePhotosToGalleryEnabled(false));
    }

    @Override
    public void onOptionValueChanged(OptionsFragment f, final int optionId, Object oldValue, Object newValue) {
        switch (optionId) {
            case OPTION_ID_FULL_NAME_FOR_REPORTS:
                mTemporaryUserProfile.setName(newValue != null ? newValue.toString().trim() : "");
                break;

            case OPTION_ID_PERSONAL_EMAIL:
                // Only runs when the new email differs from the current one and both the retrieved
                // profile and the activity are available. The upload works on a copy of the
                // retrieved profile with the new address, not on the working profile, and a
                // non-cancelable progress dialog stays up until the task finishes.
                if (!mInEMailChange) {
                    mInEMailChange = true;
                    Session session = SessionController.getDefaultSession();
                    Activity activity = f.getActivity();
                    // mDefaultUserProfile is set only by onRetrieved; until the retriever answers
                    // it is null and the email shown in the working profile is used instead.
                    String currentEmail = mDefaultUserProfile != null ? mDefaultUserProfile.getEmail() : mTemporaryUserProfile.getEmail();
                    // With no retrieved profile, a finishing activity or an unchanged address, the
                    // row is reset to the current email, so typing alone never changes the
                    // personal address.
                    if (mDefaultUserProfile != null && ContextUtils.isNotFinishing(activity) && currentEmail != newValue && currentEmail != null && !currentEmail.equals(newValue)) {
                        CharSequence title = activity.getText(R.string.dialog_change_email_sync_user_profile_title);
                        CharSequence message = activity.getText(R.string.dialog_change_email_sync_user_profile_message);
                        ProgressDialog ringProgressDialog = ProgressDialog.show(activity, title, message, true, false);
                        ringProgressDialog.show();
                        UserProfile userProfile = new UserProfile(mDefaultUserProfile);
                        userProfile.setEmail((String) newValue);
                        new ForcedUpdateUserProfileTask(activity, session, userProfile, ringProgressDialog, f, optionId).executeOnExecutor(API.getInstance().mHTTPAsyncTasksExecutor);
                    } else {
                        f.setOptionValue(optionId, currentEmail);
                    }
                    // The flag is cleared as soon as the task is started, not when it finishes, so
                    // it only blocks re-entry during this call.
                    mInEMailChange = false;
                }
                break;

            case OPTION_ID_EMAIL_FOR_REPORTS:
                mTemporaryUserProfile.setEmail(newValue != null ? newValue.toString().trim() : "");
                break;

            // Weight is never edited inline; it changes only through the activity started in
            // onOptionValueLaunchUri.
            case OPTION_ID_PERSONAL_WEIGHT:
                break;

            case OPTION_ID_PERSONAL_HEIGHT:
                final Double newHeight;
                if (newValue != null) {

                    newHeight = ((Number) newValue).doubleValue();
                } else {
                    newHeight = null;
                }

                // For example, if the stored height is 1.8 and the picker reports 1.8 again,
                // nothing is written; a null only clears a height that is currently set.
                if (newHeight != null ? !newHeight.equals(mTemporaryUserProfile.getHeight()) : mTemporaryUserProfile.getHeight() != null) {
                    mTemporaryUserProfile.setHeight(newHeight);
                }
                break;

            case OPTION_ID_PERSONAL_DATE_OF_BIRTH:
                final Date newBirthday = (Date) newValue;
                if (newBirthday != null ? !newBirthday.equals(mTemporaryUserProfile.getBirthday()) : mTemporaryUserProfile.getBirthday() != null) {
                    mTemporaryUserProfile.setBirthday(newBirthday);
                }
                break;

            case OPTION_ID_PERSONAL_GENDER:
                Gender newGender;
                if (newValue != null) {
                    // Index 0 maps to FEMALE and any other index to MALE, and a null value becomes
                    // UNKNOWN, mirroring the index order of addGender.
                    newGender = ((Number) newValue).intValue() == 0 ? Gender.FEMALE : Gender.MALE;
                } else {
                    newGender = Gender.UNKNOWN;
                }
                if (mTemporaryUserProfile.getGender() != newGender) {
                    mTemporaryUserProfile.setGender(newGender);
                }
                break;

            case OPTION_ID_PERSONAL_BODY_TYPE:
                BodyType newBodyType;
                if (newValue != null) {
                    // Index 0 is REGULAR and any other is ATHLETIC; null becomes UNKNOWN, which
                    // addBodyType then shows with nothing selected.
                    newBodyType = ((Number) newValue).intValue() == 0 ? BodyType.REGULAR : BodyType.ATHLETIC;
                } else {
                    newBodyType = BodyType.UNKNOWN;
                }
                if (newBodyType != mTemporaryUserProfile.getBodyType()) {
                    mTemporaryUserProfile.setBodyType(newBodyType);
                }
                break;

            case OPTION_ID_PERSONAL_ABOUT:
                mTemporaryUserProfile.setAbout(newValue != null ? newValue.toString().trim() : "");
                break;

            case OPTION_ID_UNITS:
                UnitsType newUnits = null;
                if (newValue != null) {
                    // Index 0 is IMPERIAL and any other is METRIC; a null value stores null units,
                    // which getUnitsOrDefault later treats as the default.
                    newUnits = ((Number) newValue).intValue() == 0 ? UnitsType.IMPERIAL : UnitsType.METRIC;
                }
                if (newUnits != mTemporaryUserProfile.getUnits()) {
                    mTemporaryUserProfile.setUnits(newUnits);
                }
                break;

            case OPTION_ID_GB_UNITS:
                // Expects a non-null Number, unlike the other choice cases, which map null to a
                // default; 0 stores "mg/dL" and anything else "mmol/L".
                String newGBUnits = ((Number) newValue).intValue() == 0 ? "mg/dL" : "mmol/L";
                if (!mTemporaryUserProfile.getGlucoseUnitsOrDefault().equals(newGBUnits)) {
                    mTemporaryUserProfile.setGlucoseUnits(newGBUnits);
                }
                break;

            case OPTION_ID_STRIDE_LENGTH_AUTOMATIC:
                // Switching this only updates the flag; updateStridesLength is what recomputes the
                // lengths and enables or disables the rows.
                Boolean newStrideAutomatic = ((Boolean) newValue);
                if (newStrideAutomatic != null ? !newStrideAutomatic.equals(mTemporaryUserProfile.isAutomaticStrideCalculationEnabled()) : mTemporaryUserProfile.isAutomaticStrideCalculationEnabled() != null) {
                    mTemporaryUserProfile.setAutomaticStrideCalculationEnabled(newStrideAutomatic);
                }
                break;

            case OPTION_ID_STRIDE_LENGTH_WALK:
                Double newWalkStrideLength = (Double) newValue;
                if (newWalkStrideLength != null ? !newWalkStrideLength.equals(mTemporaryUserProfile.getWalkingStrideLength()) : mTemporaryUserProfile.getWalkingStrideLength() != null) {
                    mTemporaryUserProfile.setWalkingStrideLength(newWalkStrideLength);
                }
                break;

            case OPTION_ID_STRIDE_LENGTH_RUN:
                Double newRunStrideLength = (Double) newValue;
                if (newRunStrideLength != null ? !newRunStrideLength.equals(mTemporaryUserProfile.getRunningStrideLength()) : mTemporaryUserProfile.getRunningStrideLength() != null) {
                    mTemporaryUserProfile.setRunningStrideLength(newRunStrideLength);
                }
                break;
            case OPTION_ID_LOCATION_CLIENT_TYPE:
                LocationClientType newLocationClientType;
                if (newValue != null) {
                    // Index 0 and null both give NATIVE, and any other index gives GOOGLE,
                    // matching the order of addLocationClientType.
                    newLocationClientType = ((Number) newValue).intValue() == 0 ? LocationClientType.NATIVE : LocationClientType.GOOGLE;
                } else {
                    newLocationClientType = LocationClientType.NATIVE;
                }
                if (newLocationClientType != mTemporaryUserProfile.getLocationClientType()) {
                    mTemporaryUserProfile.setLocationClientType(newLocationClientType);
                }
                break;
            case OPTION_ID_SAVE_PHOTO_TO_GALLERY:
                Boolean newSavePhotoToGalleryEnabled = ((Boolean) newValue);
                if (newSavePhotoToGalleryEnabled != null ? !newSavePhotoToGalleryEnabled.equals(mTemporaryUserProfile.isSavePhotosToGalleryEnabled()) : mTemporaryUserProfile.isSavePhotosToGalleryEnabled() != null) {
                    mTemporaryUserProfile.setSavePhotosToGalleryEnabled(newSavePhotoToGalleryEnabled);
                }
                break;
            case OPTION_ID_SLEEP_TIME_WAKEUP_PHASE:
                Integer newWakupPhase = null;
                if (newValue != null) {
                    // The picker works in tenths of the stored value, so this multiplies by 10: a
                    // pick of 2 stores 20, and the stored 30 default shows as 3.
                    newWakupPhase = ((Number) newValue).intValue() * 10;
                }
                if (newWakupPhase != null ? !newWakupPhase.equals(mTemporaryUserProfile.getWakeUpPhase()) : mTemporaryUserProfile.getWakeUpPhase() != null) {
                    mTemporaryUserProfile.setWakeUpPhase(newWakupPhase);
                }
                break;
            case OPTION_ID_SLEEP_TIME_RINGTONE: {
                // A null value picks the first title; the chosen index must be within TITLES_LIST,
                // since get throws for an index outside it.
                int selectedRingtone = 0;
                if (newValue != null) {
                    selectedRingtone = ((Number) newValue).intValue();
                }
                String ringtone = SleepTimeAlarmReferences.TITLES_LIST.get(selectedRingtone);
                // Also writes when the looked-up title is null, so a null entry always replaces
                // the stored ringtone.
                if (ringtone == null || !ringtone.equals(mTemporaryUserProfile.getRingtone())) {
                    mTemporaryUserProfile.setRingtone(ringtone);
                }
                break;
            }
            case OPTION_ID_SLEEP_TIME_SNOOZE_ENABLED: {
                Boolean newSnoozeValue = ((Boolean) newValue);
                if (newSnoozeValue != null ? !newSnoozeValue.equals(mTemporaryUserProfile.isSnoozeEnabled()) : mTemporaryUserProfile.isSnoozeEnabled() != null) {
                    mTemporaryUserProfile.setSnoozeEnabled(newSnoozeValue);
                }
                break;
            }
            case OPTION_ID_SLEEP_TIME_SNOOZE_DURATION: {
                Integer durationValue = null;
                if (newValue != null) {
                    // The number arrives as is and is stored as an int, so a picked 15.0 stores
                    // 15.
                    durationValue = ((Number) newValue).intValue();
                }
                if (durationValue != null ? !durationValue.equals(mTemporaryUserProfile.getSnoozeDuration()) : mTemporaryUserProfile.getSnoozeDuration() != null) {
                    mTemporaryUserProfile.setSnoozeDuration(durationValue);
                }
                break;
            }
            case OPTION_ID_SLEEP_TIME_VIBRATE_ENABLED: {
                Boolean newVibrateValue = ((Boolean) newValue);
                if (newVibrateValue != null ? !newVibrateValue.equals(mTemporaryUserProfile.isVibrateEnabled()) : mTemporaryUserProfile.isVibrateEnabled() != null) {
                    mTemporaryUserProfile.setVibrateEnabled(newVibrateValue);
                }
                break;
            }
            case OPTION_ID_HEARTHEALTH_CIRCLES: {
                Boolean circlesValue = ((Boolean) newValue);
                // The value is written whenever it is null or differs from isHeartHealthProgram,
                // which is the getter of the circles setting.
                if (null != circlesValue && circlesValue.equals(mTemporaryUserProfile.isHeartHealthProgram())) {
                    break;
                } else {
                    mTemporaryUserProfile.setHeartHealthCircle(circlesValue);
                    break;
                }
            }
        }
    }

    @Override
    public boolean onOptionValueLaunchUri(OptionsFragment f, int optionId, Uri uri) {
        boolean handled = false;
        switch (optionId) {
            case OPTION_ID_PERSONAL_WEIGHT:
                Activity activity = f.getActivity();
                ActivityDefinition activityDefinition = ActivityDefinitionsProvider.getInstance().getActivityForType("weight", null);
                if (activity != null && activityDefinition != null) {
                    UserActivityResolverActivity.start(activity, activityDefinition, f, mTemporaryUserProfile);
                    handled = true;
                }
                break;
        }
        return handled;
    }

    /**
     * Call after the automatic-stride switch changes. It enables the two stride rows only in
     * manual mode; in automatic mode it also recomputes both lengths and pushes them into the
     * rows, so the disabled rows show the computed numbers.
     */
    public void updateStridesLength(SettingsFragment fragment) {
        if (fragment != null) {
            boolean manual = !mTemporaryUserProfile.isAutomaticStrideCalculationEnabled(true);
            fragment.setOptionEnabled(OPTION_ID_STRIDE_LENGTH_RUN, manual);
            fragment.setOptionEnabled(OPTION_ID_STRIDE_LENGTH_WALK, manual);
            if (!manual) {
                mTemporaryUserProfile.setRunningStrideLength(mTemporaryUserProfile.computeApproximateRunningStrideLength());
                mTemporaryUserProfile.setWalkingStrideLength(mTemporaryUserProfile.computeApproximateWalkingStrideLength());
                fragment.setOptionValue(OPTION_ID_STRIDE_LENGTH_RUN, mTemporaryUserProfile.getRunningStrideLength());
                fragment.setOptionValue(OPTION_ID_STRIDE_LENGTH_WALK, mTemporaryUserProfile.getWalkingStrideLength());
            }
        }
    }

    /**
     * Index 1 means Google Fit and 0 the pedometer; the row can be used only while step counting
     * is turned on in the shared preferences.
     */
    public void addStepCounterOption(final SettingsFragment settingsFragment, boolean googleFitEnabled) {
        final CharSequence[] value = new CharSequence[]{
                mContext.getText(R.string.activity_settings_sensor_option_pedometer),
                mContext.getText(R.string.activity_settings_sensor_option_google_fit)
        };

        Integer indexChoosed = googleFitEnabled ? 1 : 0;
        boolean stepCountingEnabled = SharedPreferencesHelper.isStepCountingEnabled();
        settingsFragment.addOptionWithChoiceValue(
                OPTION_ID_STEP_COUNTER_CLIENT_TYPE, stepCountingEnabled,
                mContext.getText(R.string.activity_settings_step_counting_option_title), indexChoosed, value);
    }

    /**
     * Passes the picker result to the picture provider and stores the returned uri as either the
     * profile picture or the background. Any other type in the low bits only returns the uri. The
     * uri is stored even when it is null.
     */
    public Uri onActivityResult(@NonNull Activity activity, int requestCode, int resultCode, Intent data) {
        // the low four bits of the request code carry the picture type: 1 = profile picture, 2 = background
        int pictureType = requestCode & 0x0000000F;
        Uri uri = pictureProvider.getUriFromActivityResult(activity, requestCode, resultCode, data);
        if (pictureType == 1) {
            mTemporaryUserProfile.setPictureUri(uri);
        } else if (pictureType == 2) {
            mTemporaryUserProfile.setBackgroundUri(uri);
        }
        return uri;
    }

    public void showTakePhotoDialog(Activity activity, CharSequence title, int type) {
        pictureProvider.showTakePhotoDialog(activity, title, type, null);
    }

    /**
     * Replaces the working profile with the saved one, or with null when there is no bundle, so a
     * fresh screen must call setUserProfile after this and before any add method.
     */
    public void loadFromBundle(Bundle savedInstanceState) {
        pictureProvider.loadFromBundle(savedInstanceState);
        mTemporaryUserProfile = savedInstanceState != null ? savedInstanceState.<UserProfile>getParcelable(SAVED_INSTANCE_USER_PROFILE) : null;
    }

    /**
     * Skips the profile when none is set, so a later loadFromBundle on this bundle yields null;
     * the picture provider's state is always saved.
     */
    public void saveToBundle(Bundle outState) {
        if (mTemporaryUserProfile != null) {
            outState.putParcelable(SAVED_INSTANCE_USER_PROFILE, mTemporaryUserProfile);
        }
        pictureProvider.saveState(outState);
    }

    @Override
    public void onRetrieved(UserProfile userProfile) {
        mDefaultUserProfile = userProfile;
    }


    /**
     * Lists every alarm title and selects the one matching the stored ringtone, ignoring case. If
     * none matches, or no ringtone is stored, index 0 is selected; if several match, the last one
     * wins.
     */
    public void addRingtone(SettingsFragment settingsFragment) {
        String selectedRingtone = mTemporaryUserProfile.getRingtone() == null ? "" : mTemporaryUserProfile.getRingtone();
        List<String> references = SleepTimeAlarmReferences.TITLES_LIST;
        List<CharSequence> value = new ArrayList<>(references.size());
        int indexChosed = 0;
        int index = 0;
        for (String string : references) {
            value.add(string);
            if (string.equalsIgnoreCase(selectedRingtone)) {
                indexChosed = index;
            }
            index++;
        }

        settingsFragment.addOptionWithChoiceValue(OPTION_ID_SLEEP_TIME_RINGTONE, true, mContext.getText(R.string.activity_settings_option_ringtone_title), indexChosed, value);
    }

    /**
     * The stored phase defaults to 30 and is divided by 10 for the picker, so 30 shows as 3.0 and
     * WakeUpPhaseFormatter labels it "30". onOptionValueChanged multiplies the pick by 10 to store
     * it again.
     */
    public void addWakeUpPhase(final SettingsFragment settingsFragment) {
        final Double value = mTemporaryUserProfile.getWakeUpPhase() == null ? 30d : mTemporaryUserProfile.getWakeUpPhase().doubleValue();
        double hours = value / 10;
        UnitsType units = mTemporaryUserProfile.getUnitsOrDefault();

        int maxFractionDigitsCount = 0;
        CharSequence minorUnitName = "";
        NumberPicker.Formatter majorFormatter = new WakeUpPhaseFormatter();

        settingsFragment.addOptionWithNumberValue(
                OPTION_ID_SLEEP_TIME_WAKEUP_PHASE,
                true,
                mContext.getText(R.string.settings_wakePhase_title),
                hours, 0.0, 0.0, 3.0, maxFractionDigitsCount, minorUnitName,
                ConvertersUtils.getSleepTimeConverter(units),
                majorFormatter, null);
    }

    /**
     * The snooze duration defaults to 10 when unset; 1.0, 1.0 and 60.0 are passed unchanged to the
     * fragment with the sleep-time converter.
     */
    public void addDurationPhase(final SettingsFragment settingsFragment) {
        final int value = mTemporaryUserProfile.getSnoozeDuration(10);
        UnitsType units = mTemporaryUserProfile.getUnitsOrDefault();

        int maxFractionDigitsCount = 0;
        CharSequence minorUnitName = "";

        settingsFragment.addOptionWithNumberValue(
                OPTION_ID_SLEEP_TIME_SNOOZE_DURATION,
                true,
                mContext.getText(R.string.settings_alarmSnooze_duration),
                (double) value, 1.0, 1.0, 60.0, maxFractionDigitsCount, minorUnitName,
                ConvertersUtils.getSleepTimeConverter(units),
                null, null);
    }


    public void addVibrateValue(SettingsFragment settingsFragment) {
        // An unset vibrate flag shows as off.
        settingsFragment.addOptionWithSwitchValue(OPTION_ID_SLEEP_TIME_VIBRATE_ENABLED, true, mContext.getText(R.string.activity_settings_option_vibration_title), mTemporaryUserProfile.isVibrateEnabled() == null ? false : mTemporaryUserProfile.isVibrateEnabled().booleanValue());

    }


    public void addSnoozeValue(SettingsFragment settingsFragment) {
        // An unset snooze flag shows as on, unlike vibrate.
        settingsFragment.addOptionWithSwitchValue(OPTION_ID_SLEEP_TIME_SNOOZE_ENABLED, true, mContext.getText(R.string.activity_settings_option_snooze_enabled_title), mTemporaryUserProfile.isSnoozeEnabled() == null ? true : mTemporaryUserProfile.isSnoozeEnabled().booleanValue());

    }

    /**
     * The switch shows the "mShowHeartHealthCircles" preference, default true, but only when the
     * profile's isHeartHealthProgram is non-null; a null there always shows off.
     */
    public void addHeartHealthCircles(SettingsFragment settingsFragment) {
        boolean circlesState = prefs.getBoolean("mShowHeartHealthCircles", true);
        settingsFragment.addOptionWithSwitchValue(
                OPTION_ID_HEARTHEALTH_CIRCLES,
                true,
                mContext.getText(R.string.activity_settings_option_hearthealth_cirlces_title),
                (null == mTemporaryUserProfile.isHeartHealthProgram() ? false : circlesState));
    }

    /**
     * The switch mirrors the step-counting preference, and the optional listener is passed to the
     * fragment to be called before the switch changes.
     */
    public void addStepCounting(final SettingsFragment settingsFragment, @Nullable final BeforeOptionCheckedListener beforeOptionCheckedListener) {
        boolean stepCountingEnabled = SharedPreferencesHelper.isStepCountingEnabled();
        settingsFragment.addOptionWithSwitchValue(
                OPTION_ID_STEP_COUNTING, true,
                mContext.getString(R.string.activity_settings_step_counting), stepCountingEnabled, beforeOptionCheckedListener);
    }

    /**
     * Same as addStepCounting, for the step-counting notification preference.
     */
    public void addShowStepCountingNotification(final SettingsFragment settingsFragment, @Nullable final BeforeOptionCheckedListener beforeOptionCheckedListener) {
        boolean stepCountingNotificaitonVisible = SharedPreferencesHelper.isStepCountingNotificationEnabled();
        settingsFragment.addOptionWithSwitchValue(
                OPTION_ID_STEP_COUNTING_NOTIFICATION, true,
                mContext.getString(R.string.activity_settings_step_counting_notification), stepCountingNotificaitonVisible, beforeOptionCheckedListener);
    }

    /**
     * Uploads a profile with a changed email off the main thread and applies the outcome to the
     * working profile and the email row. It is an inner class, so onPostExecute can read and
     * update the helper's profiles.
     */
    private final class ForcedUpdateUserProfileTask extends AsyncTask<Void, Void, Object> {
        /**
         * Held weakly, so a task that outlives its screen does not keep the activity alive; the
         * toast checks for null.
         */
        private final WeakReference<Activity> mWeakActivity;
        private final Session mSession;
        private final UserProfile mUserProfile;
        private final ProgressDialog mProgressDialog;
        private final OptionsFragment mFragment;
        private final int mOptionId;

        private ForcedUpdateUserProfileTask(Activity activity, Session session, UserProfile userProfile, ProgressDialog progressDialog, OptionsFragment fragment, int optionId) {
            super();

            mWeakActivity = new WeakReference<Activity>(activity);
            mSession = session;
            mUserProfile = userProfile;
            mProgressDialog = progressDialog;
            mFragment = fragment;
            mOptionId = optionId;
        }

        @Override
        protected Object doInBackground(Void... params) {
            Object rv = null;

            if (mSession != null) {
                try {
                    UserProfile newUserProfile = UserProfileSyncService.forcedUploadOfUserProfile(mUserProfile);
                    if (newUserProfile != null) {
                        UserProfileManager.setLoggedUserProfile(newUserProfile);
                        rv = newUserProfile;
                    }
                } catch (Throwable t) {
                    rv = t;
                }
            }

            return rv;
        }

        @Override
        protected void onPostExecute(Object result) {
            if (mProgressDialog != null) {
                try {
                    mProgressDialog.dismiss();
                } catch (Throwable e) {
                }
            }

            // On success the working profile and the row take the email the server returned, which
            // may differ from what was typed.
            if (result instanceof UserProfile) {
                final UserProfile userProfile = (UserProfile) result;
                mTemporaryUserProfile.setEmail(userProfile.getEmail());
                mFragment.setOptionValue(mOptionId, userProfile.getEmail());
            } else {
                // On any other result the row and working profile go back to the retrieved email,
                // and a long error toast shows the Throwable's message, or "Unknown error" for a
                // null result.
                if (mDefaultUserProfile != null) {
                    mTemporaryUserProfile.setEmail(mDefaultUserProfile.getEmail());
                    mFragment.setOptionValue(mOptionId, mDefaultUserProfile.getEmail());
                }
                final Activity activity = mWeakActivity.get();

                if (activity != null) {
                    String message = result instanceof Throwable ? ((Throwable) result).getMessage() : "Unknown error";
                    ToastUtils.makeErrorToast(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                }

            }
        }
    }

    /**
     * Labels each picker step by ten times its value, so step 3 reads "30", matching the factor of
     * 10 used when the wake-up phase is stored.
     */
    private static class WakeUpPhaseFormatter implements NumberPicker.Formatter {

        @Override
        public String format(int value) {
            return String.format("%d", value * 10);
        }
    }

    /**
     * Labels the minor picker steps with their plain number, so 7 reads "7"; addHeight uses it for
     * the imperial minor part.
     */
    private static class SingleDigitNumberFormatter implements NumberPicker.Formatter {
        @Override
        public String format(int value) {
            return String.format("%d", value);
        }
    }
}
