/*
 * Shows a goal setup screen where the user checks height, gender and birthday, sees a preview of
 * the target weight and the date it should be reached, and gets a daily calorie budget from the
 * calculate button. onCreate reads the launch flags, applies the calories or heart-rate styling,
 * starts a profile lookup and binds CheckInsSyncService while a dialog is shown. When the service
 * connects, the option rows are filled straight away if the settings helper already has a profile;
 * otherwise the profile is fetched from the API and handed to onRetrieved2, which is also the
 * retriever's path. The goal weight, weekly rate and activity level come from the
 * "Calories_Weight" shared preferences.
 */
package com.tellalio.android.argus.calories.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Gender;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.UserProfileRequest;
import com.tellalio.android.argus.authentication.UserProfileManager;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.authentication.UserProfileSources;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncServiceBinder;
import com.tellalio.android.argus.fragments.OptionsFragment;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.settings.SettingsFragment;
import com.tellalio.android.argus.settings.SettingsHelper;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.DialogUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.TintDrawableHelper;
import com.tellalio.android.argus.utils.ToastUtils;
import com.tellalio.android.argus.utils.UnitsConversionUtils;
import com.tellalio.android.argus.utils.datetime.DateUtils;
import com.tellalio.android.argus.utils.exceptions.ExceptionHandlerResolver;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.FillingView;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Listens to value changes from the detail options fragment and to the profile retriever started
 * in onCreate. The fragment listener is set in onResume and cleared in onDestroy.
 */
public class GoalBodyDetailSetupActivity extends AppCompatActivity implements OptionsFragment.OnOptionValueChangeListener, UserProfileRetriever.UserRetrieveListener {
    private static final String SAVED_INSTANCE_USES_DEFAULT_PROFILE = "DefaultUserProfileUsed";
    private static final String LOG_TAG = GoalBodyDetailSetupActivity.class.getSimpleName();
    private static int DEFAULT_DATE = 0;
    /**
     * Copied from the launch extras in onCreate. It is passed on to GetStartedActivity only when
     * the screen was opened from neither goals nor IHR.
     */
    private boolean mIsEditMode = false;
    private boolean mOpenedFromGoals = false;
    /**
     * True only through the four-argument start. It switches the theme, title, colours and the
     * screen the calculate button opens.
     */
    private boolean mOpenedFromIHR = false;
    /**
     * This flag and the one below are only passed on to GetStartedActivity on the IHR path.
     */
    private boolean showCholestrolView = false;
    private boolean showSodiumView = false;
    private FillingView mToolbar;
    private Button calculate;
    /**
     * Set from the profile each time getDailyCalories runs. It decides whether the weekly rate is
     * converted from kilograms.
     */
    public UnitsType mUnitsType;
    private SettingsHelper mSettingsHelper;
    private SharedPreferences mSharedPreferences;
    /**
     * Stays null until onRetrieved2 runs. getDailyCalories dereferences it, and the calculate
     * button only gets its listener after this field is set.
     */
    private UserProfile mUserProfile;
    private TintDrawableHelper mTintDrawableHelper;
    private UserProfileRetriever mUserProfileRetriever;
    /**
     * Set when the sync service connects. The API success callback reads it and checks it for null
     * before use.
     */
    private CheckInsSyncServiceBinder mCheckInsSyncServiceBinder;

    /**
     * launches the activity.
     */
    public static void start(Context context, Boolean isInEditMode, Boolean openedFromGoals) {
        // The cast requires the caller to be an Activity. Starting for a result lets the caller
        // receive the 10001 code this screen sets when it was opened from goals.
        Intent intent = new Intent(context, GoalBodyDetailSetupActivity.class);
        intent.putExtra(CaloriesManager.OPENED_FROM_GOALS_KEY, openedFromGoals);
        intent.putExtra(CaloriesManager.EDIT_MODE_KEY, isInEditMode);
        ((Activity) context).startActivityForResult(intent, 0);
    }

    /**
     * The IHR variant leaves the edit and goals extras unset, so onCreate reads them as false
     * through getBoolean's default.
     */
    public static void start(Context context, Boolean openedFromIHR, Boolean showCholestrolView, Boolean showSodiumView) {
        Intent intent = new Intent(context, GoalBodyDetailSetupActivity.class);
        intent.putExtra(CaloriesManager.OPENED_FROM_IHR, openedFromIHR);
        intent.putExtra(CaloriesManager.SHOW_CHOLESTROL_VIEW, showCholestrolView);
        intent.putExtra(CaloriesManager.SHOW_SODIUM_VIEW, showSodiumView);
        ((Activity) context).startActivityForResult(intent, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The flags are read first because the theme, title and colours below all depend on
        // mOpenedFromIHR.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mIsEditMode = extras.getBoolean(CaloriesManager.EDIT_MODE_KEY);
            mOpenedFromGoals = extras.getBoolean(CaloriesManager.OPENED_FROM_GOALS_KEY);
            // The containsKey guards keep each field's default of false when a launch path does
            // not supply the extra.
            if (extras.containsKey(CaloriesManager.OPENED_FROM_IHR)) {
                this.mOpenedFromIHR = extras.getBoolean(CaloriesManager.OPENED_FROM_IHR);
            }
            if (extras.containsKey(CaloriesManager.SHOW_CHOLESTROL_VIEW)) {
                this.showCholestrolView = extras.getBoolean(CaloriesManager.SHOW_CHOLESTROL_VIEW);
            }
            if (extras.containsKey(CaloriesManager.SHOW_SODIUM_VIEW)) {
                this.showSodiumView = extras.getBoolean(CaloriesManager.SHOW_SODIUM_VIEW);
            }
        }
        super.onCreate(savedInstanceState);
        if (!mOpenedFromIHR) {
            setTheme(R.style.Calories);
        } else if (mOpenedFromIHR) {
            setTheme(R.style.InstantHeartRate);
        }
        setContentView(R.layout.fragment_goal_setup4);
        TextView name = (TextView) findViewById(R.id.activity_with_fragment_toolbar_textview);
        calculate = (Button) findViewById(R.id.calculate);
        initBackArrow();
        mToolbar = (FillingView) findViewById(R.id.main_menu_toolbars);
        mToolbar.setVisibility(View.VISIBLE);
        if (!mOpenedFromIHR) {
            name.setText(getResources().getString(R.string.goal_setup));
            ColorUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.calories_statusbar_color), ContextCompat.getColor(this, R.color.calories_color));
        } else if (mOpenedFromIHR) {
            name.setText(getResources().getString(R.string.ihr_goal_setup));
            ColorUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.black), ContextCompat.getColor(this, R.color.activity_main_background));
            // Only the IHR path restyles the calculate button; on the calories path the layout's
            // own background stays.
            calculate.setBackgroundResource(R.drawable.rounded_blue);
        }

        mSettingsHelper = new SettingsHelper(this);
        mTintDrawableHelper = new TintDrawableHelper(this);
        mUserProfileRetriever = new UserProfileRetriever();
        mUserProfileRetriever.setRetrieveListener(this);
        // The profile comes back through onRetrieved. The saved state and the launching intent are
        // both passed under the same key, along with the logged and not-logged sources.
        mUserProfileRetriever.retrieve(UserProfileSources.from(savedInstanceState, "SubSettingsActivity:UserProfile"),
                UserProfileSources.from(getIntent(), "SubSettingsActivity:UserProfile"), UserProfileSources.LOGGED, UserProfileSources.NOT_LOGGED);
        Intent intent = new Intent(this, CheckInsSyncService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. onServiceConnected then
        // provides the binder that is used for weight updates.
        int flags = Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT | Context.BIND_IMPORTANT;
        bindService(intent, mServiceConnection, flags);
        // The dialog is cleared by DialogUtils.clearDialog, either in the service connection or at
        // the end of onRetrieved2.
        DialogUtils.showDialog(this);
        // onRetrieved2 reads the goal weight and the weekly rate from this store.
        mSharedPreferences = this.getSharedPreferences("Calories_Weight", 0);

    }


    /**
     * Puts the left-arrow glyph from the icon map into the toolbar view. Tapping it finishes the
     * screen without setting a result.
     */
    private void initBackArrow() {
        CenteredCustomFontView arrow = (CenteredCustomFontView) findViewById(R.id.toolbar_back_arrow);
        arrow.setText(MaterialDesignIconMap.getInstance().get("arrow_left").toString());
        arrow.setOnClickListener(v -> {
            finish();
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A 10001 result from a screen started here is passed back to this screen's own caller,
        // and this screen closes, so the whole setup chain unwinds.
        switch (resultCode) {
            case 10001:
                setResult(10001);
                finish();
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCheckInsSyncServiceBinder = (CheckInsSyncServiceBinder) service;
            // If the settings helper already holds a profile, the weight is refreshed from the
            // sync service and the rows are filled at once. onRetrieved2 is not called on this
            // path.
            if (mSettingsHelper.getUserProfile() != null) {
                mSettingsHelper.updateProfileWeight(mCheckInsSyncServiceBinder.getService());
                populateValues();
                DialogUtils.clearDialog();
            } else {
                // Otherwise the profile is fetched from the API without blocking. Both callbacks
                // do nothing once the activity is gone or finishing.
                API.getInstance().asyncCallRequest(new UserProfileRequest(), new API.OnAPIAsyncResponse<UserProfile>() {
                    @Override
                    public void onAPIRequestSuccess(APIRequest<UserProfile> request, UserProfile response) {
                        if (!ContextUtils.isGoneOrFinishing(GoalBodyDetailSetupActivity.this)) {
                            if (response != null) {
                                // The fetched profile is made the logged-in profile before
                                // onRetrieved2 stores it and fills the screen.
                                UserProfileManager.setLoggedUserProfile(response);
                                GoalBodyDetailSetupActivity.this.onRetrieved2(response);
                                CheckInsSyncService service = null;
                                if (mCheckInsSyncServiceBinder != null) {
                                    service = mCheckInsSyncServiceBinder.getService();
                                }
                                if (service != null) {
                                    mSettingsHelper.updateProfileWeight(service);
                                }
                                DialogUtils.clearDialog();
                            } else {
                                // With a null profile there is nothing to show, so the screen
                                // closes after a toast.
                                ToastUtils.makeInfoToast(GoalBodyDetailSetupActivity.this, "Could not load user profile!", Toast.LENGTH_LONG).show();
                                finish();
                            }
                        }
                    }

                    @Override
                    public void onAPIRequestFailure(APIRequest<UserProfile> request, APIException exception) {
                        Log.w(LOG_TAG, "Error occurred while attempting to obtain user profile from the API", exception);
                        if (ContextUtils.isNotFinishing(GoalBodyDetailSetupActivity.this)) {
                            // Error handling is left to the resolver, and then the screen closes.
                            ExceptionHandlerResolver.resolveApiFailure(GoalBodyDetailSetupActivity.this, request, exception, null);
                            finish();
                        }
                    }
                });
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Picks the English ordinal suffix for the day of the month. Days 11 to 13 are checked before
     * the last-digit rules, so 11 gives "11th" while 21 gives "21st", 22 gives "22nd" and 23 gives
     * "23rd".
     */
    private String suffixForDayInDate(Date date) {
        Calendar bCal = new GregorianCalendar();
        bCal.setTime(date);
        int day = bCal.get(Calendar.DAY_OF_MONTH);
        if (day >= 11 && day <= 13) {
            return "th";
        } else if (day % 10 == 1) {
            return "st";
        } else if (day % 10 == 2) {
            return "nd";
        } else if (day % 10 == 3) {
            return "rd";
        } else {
            return "th";
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches this activity from the options fragment, then unbinds the service that onCreate
        // bound.
        setOnOptionValueChangeListenerToFragments(null);
        unbindService(mServiceConnection);
        mServiceConnection = null;
        mUserProfileRetriever = null;
        mSettingsHelper = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is set again on every resume and is cleared only in onDestroy.
        setOnOptionValueChangeListenerToFragments(this);
    }

    /**
     * Does nothing when the fragment manager holds no fragment with that id.
     */
    private void setOnOptionValueChangeListenerToFragmentWithId(int optionFragmentId, OptionsFragment.OnOptionValueChangeListener listener) {
        OptionsFragment optionsFragment = (OptionsFragment) getSupportFragmentManager().findFragmentById(optionFragmentId);
        if (optionsFragment != null) {
            optionsFragment.setOnOptionValueChangeListener(listener);
        }
    }

    private void setOnOptionValueChangeListenerToFragments(OptionsFragment.OnOptionValueChangeListener listener) {
        setOnOptionValueChangeListenerToFragmentWithId(R.id.fragment_setup_detail, listener);
    }

    /**
     * Adds the height, gender and birthday rows to the detail fragment in that order. Each
     * setLayoutPlacement call comes right after the add call that creates the container it looks
     * up. In IHR mode the name label is looked up again and turned white after each row is added.
     */
    private void populateValues() {
        SettingsFragment setupDetail = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_setup_detail);
        if (setupDetail != null) {
            mSettingsHelper.addHeight(setupDetail);
            int heightValue = getResources().getDimensionPixelOffset(R.dimen.calorie_cell_height);
            setLayoutPlacement(R.id.options_container_id, heightValue);
            Button spinnerText = (Button) findViewById(R.id.action_option);
            // The height row's value button is tinted only where the options row has one.
            if (mOpenedFromIHR) {
                TextView name = (TextView) findViewById(R.id.text_view_name);
                name.setTextColor(ContextCompat.getColor(this, R.color.white));
                if (spinnerText != null) spinnerText.setTextColor(ContextCompat.getColor(this, R.color.setup_grey_color));
            } else if (spinnerText != null) {
                spinnerText.setTextColor(ContextCompat.getColor(this, R.color.calories_color));
            }
            mSettingsHelper.addGender(setupDetail);
            setLayoutPlacement(R.id.option_radio_container_id, heightValue);
            if (mOpenedFromIHR) {
                TextView name = (TextView) findViewById(R.id.text_view_name);
                name.setTextColor(ContextCompat.getColor(this, R.color.white));
            }
            mSettingsHelper.addBirthDay(setupDetail);
            setLayoutPlacement(R.id.option_datetime_container_id, heightValue);
            if (mOpenedFromIHR) {
                TextView name = (TextView) findViewById(R.id.text_view_name);
                name.setTextColor(ContextCompat.getColor(this, R.color.white));
            }
        }
    }

    /**
     * Replaces the view's layout params with full width and the given fixed height. It sets equal
     * left and right padding and no vertical padding. The view must already exist, because it is
     * used without a null check.
     */
    private void setLayoutPlacement(int id, int heightValue) {
        //set height and padding
        View view = findViewById(id);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightValue));
        view.setPadding(getResources().getDimensionPixelOffset(R.dimen.calories_goal_setup_span_dimen), 0,
                getResources().getDimensionPixelOffset(R.dimen.calories_goal_setup_span_dimen),
                0);
    }

    @Override
    public void onOptionValueChanged(OptionsFragment fragment, int optionId, Object from, Object to) {
        // The settings helper applies the change first. Option id 3 also recomputes stride
        // lengths, and then the current profile is stored as the logged-in profile.
        mSettingsHelper.onOptionValueChanged(fragment, optionId, from, to);
        switch (optionId) {
            case 3:
                updateStrideLengths();
                break;
        }
        UserProfileManager.setLoggedUserProfile(mUserProfile);
    }

    @Override
    public boolean onOptionValueLaunchUri(OptionsFragment fragment, int optionId, Uri launchUri) {
        // Whether a launch URI is handled is decided entirely by the settings helper.
        return mSettingsHelper.onOptionValueLaunchUri(fragment, optionId, launchUri);
    }

    private void updateStrideLengths() {
        SettingsFragment strideLength = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_setup_detail);
        if (strideLength != null) {
            mSettingsHelper.updateStridesLength(strideLength);
        }
    }

    /**
     * Computes 10×weight(kg) + 6.25×height(cm) − 5×age, subtracts 161.5 for female profiles,
     * multiplies by the activity factor, then subtracts the rounded daily share of the weekly
     * change. Example: a male, 80 kg, 1.75 m, age 30 gives 800 + 1093.75 − 150 = 1743.75.
     * Sedentary ×1.2 gives 2092.5. An imperial rate of 0.5 adds 250, giving 2342.5, which is
     * returned as 2342.
     */
    private int getDailyCalories() {
        mUnitsType = mUserProfile.getUnitsOrDefault();
        //step:1 Get information in user profile
        double weightKg = mUserProfile.getWeightOrDefault();
        // Weights below 1 fall back to 80, and heights below 0.5 fall back to 1.75. Height is
        // treated as metres because the formula multiplies it by 100.
        if (weightKg < 1) {
            weightKg = 80;
        }
        double heightM = mUserProfile.getHeightOrDefault();
        if (heightM < 0.5) {
            heightM = 1.75;
        }
        int ageY = mUserProfile.getAgeOrDefault();
        boolean female = mUserProfile.getGenderOrDefault() == Gender.FEMALE;
        // Female profiles subtract 161.5; all other genders add nothing.
        double s = female ? -161.5 : 0;
        //step2: calculate kcal per day
        double kcalperday = 10 * weightKg + 6.25 * heightM * 100 - 5 * ageY +
                +s;
        SharedPreferences sharedPreferences = this.getSharedPreferences(
                "Calories_Weight", 0);

        //step3:calculate kcal per day based on the number of calories to gain/lose per week
        double delta = sharedPreferences.getFloat("calories_per_week",
                0.5f);
        // A stored rate of zero (within 0.001) keeps the weight, so nothing is added or removed;
        // any other rate is negated before it is subtracted below.
        if (Math.abs(delta) <= 0.001) {
            delta = 0;
        } else {
            delta *= -1;
            // Only metric rates are converted: kilograms become pounds for the 3500-per-pound step
            // below. Imperial rates are already taken as pounds.
            if (mUnitsType == UnitsType.METRIC) {
                delta = UnitsConversionUtils.kilogramsToPounds(delta);
            }
        }

        String str = sharedPreferences.getString("calorie_goal_active",
                "");
        // Enum.valueOf needs the upper-cased stored name to match a NormalLevel constant exactly.
        // Any other value, including an empty one, throws IllegalArgumentException.
        GoalLevelSetupActivity.NormalLevel value = GoalLevelSetupActivity.NormalLevel
                .valueOf(str.toUpperCase());
        // Each level is mapped to its localized label, and the chain below compares the label back
        // to choose the factor: 1.2, 1.375, 1.55, 1.7 or 1.9.
        switch (value) {
            case SEDENTARY:
                str = getString(R.string.sedentary);
                break;
            case LIGHTLY_ACTIVE:
                str = getString(R.string.lightly_active);
                break;
            case ACTIVE:
                str = getString(R.string.active);
                break;
            case VERY_ACTIVE:
                str = getString(R.string.very_active);
                break;
            case EXTREME:
                str = getString(R.string.extreme);
                break;
        }
        // The factor stays 1 when the label matches none of the five levels.
        double active = 1;
        if (str.equalsIgnoreCase(getString(R.string.sedentary))) {
            active = 1.2;
        } else if (str.equalsIgnoreCase(getString(R.string.lightly_active))) {
            active = 1.375;
        } else if (str.equalsIgnoreCase(getString(R.string.active))) {
            active = 1.55;
        } else if (str.equalsIgnoreCase(getString(R.string.very_active))) {
            active = 1.7;
        } else if (str.equalsIgnoreCase(getString(R.string.extreme))) {
            active = 1.9;
        }
        kcalperday *= active;

        // The weekly change is spread over 7 days at 3500 kcal per pound and rounded before it is
        // subtracted. A negated rate of −0.5 lb gives round(−250) = −250, so 250 kcal is added.
        Double calPerday = kcalperday - Math.round(3500 * delta
                / 7);
        // intValue truncates toward zero, so 2342.5 becomes 2342.
        int caloriePerDay = calPerday.intValue();

        return caloriePerDay;
    }

    @Override
    public void onRetrieved(@NonNull UserProfile profile) {
        // Results that arrive after the activity is gone or finishing, or whose source is LOGGED,
        // are ignored. Any other result is shown through onRetrieved2.
        if (!ContextUtils.isGoneOrFinishing(this) && !mUserProfileRetriever.sourceIs(UserProfileSources.LOGGED.getClass())) {
            onRetrieved2(profile);
        }
    }

    /**
     * Also called from the API success callback in the service connection. Both paths end by
     * filling the rows and clearing the dialog.
     */
    public void onRetrieved2(@NonNull UserProfile profile) {
        mUserProfile = profile;
        mSettingsHelper.setUserProfile(mUserProfile);
        TextView goalplan = (TextView) findViewById(R.id.goalPlan);
        // Both weights go through the same one-decimal formatter before they are compared. For
        // example, 70.04 and 70.0 both format to "70", so they count as equal and the goal line is
        // hidden.
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(1);
        nf.setGroupingUsed(false);
        Float userWeight = DateUtils.tryParseFloat(nf.format(mUserProfile.getWeightOrDefault()));
        // The goal is taken as kilograms; it is converted to pounds only for imperial display
        // below.
        Float goalWeightKG = mSharedPreferences.getFloat("calorie_gain_lose_weight", 0.0f);
        goalWeightKG = DateUtils.tryParseFloat(nf.format(goalWeightKG));
        if (Float.compare(goalWeightKG, userWeight) == 0) {
            goalplan.setVisibility(View.GONE);
        }

        TextView goalPlanDetail = (TextView) findViewById(R.id.goalPlanDetail);
        goalPlanDetail.setText(String.format(getString(R.string.calories_provide_info), getString(R.string.app_name)));

        double delta = mSharedPreferences.getFloat("calories_per_week",
                0.5f);
        // An imperial rate is converted to kilograms so that it matches the kilogram weights in
        // the day count.
        if (mUserProfile.getUnits() == UnitsType.IMPERIAL) {
            delta = UnitsConversionUtils.poundsToKilograms(delta);
        }
        double weightDifference = Math.abs(goalWeightKG - mUserProfile.getWeightOrDefault());

        // Days to the goal are the weight difference divided by the weekly rate, times 7, rounded.
        // For example, 5 kg at 0.5 kg per week gives 70 days.
        long days = Math.abs(Math.round(weightDifference / delta * 7));

        String weightText = String.format(getString(R.string.goal_body_kilogram_format), goalWeightKG);
        if (mUserProfile.getUnits() == UnitsType.IMPERIAL) {
            weightText = String.format(getString(R.string.goal_body_detail_pounds_format), UnitsConversionUtils.kilogramsToPounds(goalWeightKG));
        }

        // days is a long, so the millisecond product is computed in long arithmetic. For example,
        // 70 days adds 6,048,000,000 ms, which is more than an int can hold.
        Date date = new Date((new Date()).getTime() + (days * 60 * 60 * 24 * 1000));
        String dayOfMonth = DateUtils.getFormatedDateString(date, "dd");
        String monthOfYear = DateUtils.getFormatedDateString(date, "MMM");
        // Builds the date text from the two-digit day, its ordinal suffix and the short month
        // name.
        String dateText = String.format(getString(R.string.goal_body_detail_date_format), dayOfMonth, suffixForDayInDate(date), monthOfYear);

        String value = String.format(getString(R.string.goal_body_detail_goal_format), weightText, dateText);
        SpannableString spannableString = new SpannableString(value);

        // The weight and date parts are found with indexOf in the final string and coloured white
        // in IHR mode, blue otherwise. indexOf marks the first occurrence of each part.
        if (mOpenedFromIHR) {
            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.white)), value.indexOf(weightText), value.indexOf(weightText) + weightText.length(), 0);
            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.white)), value.indexOf(dateText), value.indexOf(dateText) + dateText.length(), 0);
        } else {
            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.blue_color)), value.indexOf(weightText), value.indexOf(weightText) + weightText.length(), 0);
            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.blue_color)), value.indexOf(dateText), value.indexOf(dateText) + dateText.length(), 0);
        }
        goalplan.setText(spannableString);

        // The listener is attached only here, so the button does nothing until a profile has been
        // shown. The budget is recomputed on every tap and stored through CaloriesManager before
        // the screen moves on.
        calculate.setOnClickListener(view -> {
            int cal = getDailyCalories();
            CaloriesManager.setBudgetCalorie(cal);
            if (mOpenedFromIHR) {
                GetStartedActivity.start(this, Boolean.valueOf(false), Boolean.valueOf(mOpenedFromIHR), showCholestrolView, showSodiumView);
            } else if (!mOpenedFromGoals && !mOpenedFromIHR) {
                GetStartedActivity.start(this, Boolean.valueOf(mIsEditMode));
            } else {
                // Opened from goals: 10001 closes the whole setup chain and returns to goals.
                setResult(10001);
                finish();
            }
        });
        // The rows are filled after the profile is set on the settings helper, and then the
        // loading dialog is cleared.
        populateValues();
        DialogUtils.clearDialog();
    }
}
