/*
 * Lets the user choose a weekly weight-change rate for a calorie goal, then hands off to
 * GoalLevelSetupActivity. Launch flags arrive as intent extras. The user profile is then fetched
 * asynchronously, and a progress dialog stays up until onRetrieved sets the unit type and
 * reference weights and adds the rate picker. The picker counts steps of 0.25 kg or 0.5 lb. The
 * chosen rate is kept in the "Calories_Weight" preferences under "calories_per_week": positive for
 * gaining and negative for losing, depending on whether "calorie_gain_lose_weight" exceeds the
 * passed-in weight. A result of 10001 from the next screen is passed back and this screen closes.
 */
package com.tellalio.android.argus.calories.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileManager;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.authentication.UserProfileSources;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.calories.fragment.OnBoardingFragment;
import com.tellalio.android.argus.check_ins.timeline.formatters.WeightFormatter;
import com.tellalio.android.argus.fragments.OptionsFragment;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.settings.SettingsHelper;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.DialogUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.units_converts.UnitsConverter;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.FillingView;

import java.text.DecimalFormat;

public class GoalTimeSetupActivity extends AppCompatActivity implements
        OptionsFragment.OnOptionValueChangeListener, UserProfileRetriever.UserRetrieveListener {

    private static final String LOG_TAG = GoalTimeSetupActivity.class.getSimpleName();
    /**
     * Option id given to the onboarding fragment and matched in onOptionValueChanged to recognise
     * rate changes.
     */
    public static final int OPTION_ID_CALORIES_WEIGHT = 2;
    private static final String WEIGHT_KEY = "weight_value";
    public UnitsType mUnitsType;
    /**
     * Current weight parsed from the launch extra; it stays null when the extra is absent, and
     * then onOptionValueChanged neither stores nor labels the rate.
     */
    private Double mWeightValue;
    private boolean isEditMode = false;
    private boolean isOpenedFromGoals = false;
    private boolean openedFromIHR = false;
    private boolean showCholestrolView = false, showSodiumView = false;
    private SharedPreferences mSharedPreferences;
    /**
     * Target weight read from preferences in addWeight; comparing it with mWeightValue picks the
     * gain or lose wording and the sign of the stored rate.
     */
    private Float mGainLoseWeight;
    /**
     * Filled in onRetrieved before populateValues runs, because getIncrement takes its sign from
     * comparing these two.
     */
    private double goalWeightKG, currentWeightKG;
    private UserProfile mUserProfile;
    private UserProfileRetriever mUserProfileRetriever;
    private SettingsHelper mSettingsHelper;
    private UserProfileManager mUserProfileManager;
    private static final String SAVED_INSTANCE_USES_DEFAULT_PROFILE = "DefaultUserProfileUsed";


    /**
     * @param isInEditMode
     * opens setup weight screen, expects result
     */
    public static void start( Context context, Boolean isInEditMode, String weight, Boolean openedFromGoals ) {
        // The cast below requires the context to be an Activity; request code 0 is not checked in
        // onActivityResult, which reacts to result codes only.
        Intent intent = new Intent(context, GoalTimeSetupActivity.class);
        intent.putExtra(WEIGHT_KEY, weight);
        intent.putExtra(CaloriesManager.OPENED_FROM_GOALS_KEY, openedFromGoals);
        intent.putExtra(CaloriesManager.EDIT_MODE_KEY, isInEditMode);
        ((Activity) context).startActivityForResult(intent, 0);
    }

    /**
     * opens setup weight screen from IHR, expects result
     */
    public static void start( Context context, String weight, Boolean openedFromIHR ,Boolean showCholestrolView,Boolean showSodiumView)
    {
        // The IHR and sodium and cholesterol flags set by this launcher select the IHR theme and
        // the IHR branch of the continue button; edit mode and opened-from-goals keep their false
        // defaults.
        Intent intent = new Intent(context, GoalTimeSetupActivity.class);
        intent.putExtra(WEIGHT_KEY, weight);
        intent.putExtra(CaloriesManager.OPENED_FROM_IHR,openedFromIHR);
        intent.putExtra(CaloriesManager.SHOW_CHOLESTROL_VIEW,showCholestrolView);
        intent.putExtra(CaloriesManager.SHOW_SODIUM_VIEW,showSodiumView);
        ((Activity) context).startActivityForResult(intent, 0);
    }


    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        Bundle bundle = getIntent().getExtras();
        if ( bundle != null ) {
            if ( bundle.containsKey(WEIGHT_KEY) )
                mWeightValue = Double.valueOf(bundle.getString(WEIGHT_KEY));
            if ( bundle.containsKey(CaloriesManager.EDIT_MODE_KEY) )
                isEditMode = bundle.getBoolean(CaloriesManager.EDIT_MODE_KEY);
            if ( bundle.containsKey(CaloriesManager.OPENED_FROM_GOALS_KEY) )
                isOpenedFromGoals = bundle.getBoolean(CaloriesManager.OPENED_FROM_GOALS_KEY);
            // Each flag is read only if present, so a missing key keeps the field's false default.
            if (bundle.containsKey(CaloriesManager.OPENED_FROM_IHR)) {
                openedFromIHR = bundle.getBoolean(CaloriesManager.OPENED_FROM_IHR);
            }
            if (bundle.containsKey(CaloriesManager.SHOW_CHOLESTROL_VIEW)) {
                showCholestrolView = bundle.getBoolean(CaloriesManager.SHOW_CHOLESTROL_VIEW);
            }
            if (bundle.containsKey(CaloriesManager.SHOW_SODIUM_VIEW)) {
                showSodiumView = bundle.getBoolean(CaloriesManager.SHOW_SODIUM_VIEW);
            }
        }

        super.onCreate(savedInstanceState);

        // The theme depends on openedFromIHR, so the extras must be read first; it is set before
        // setContentView so the layout inflates with it.
        if (!openedFromIHR)
            setTheme(R.style.Calories);
        else if (openedFromIHR)
            setTheme(R.style.InstantHeartRate);

        setContentView(R.layout.fragment_goal_setup2);

        // The dialog stays up until onRetrieved clears it after the profile has loaded.
        DialogUtils.showDialog(this);

        TextView tvProfileTitle = (TextView) findViewById(R.id.activity_with_fragment_toolbar_textview);
        Button continueButton = (Button) findViewById(R.id.setup_next);

        initBackArrow();
        FillingView fillingView = (FillingView) findViewById(R.id.main_menu_toolbars);
        fillingView.setVisibility(View.VISIBLE);

        if (!openedFromIHR) {
            tvProfileTitle.setText(getResources().getString(R.string.goal_setup));
            ColorUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.calories_statusbar_color), ContextCompat.getColor(this, R.color.calories_color));
        } else if (openedFromIHR) {
            tvProfileTitle.setText(getResources().getString(R.string.ihr_goal_setup));
            ColorUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.black), ContextCompat.getColor(this, R.color.activity_main_background));
            continueButton.setBackgroundResource(R.drawable.rounded_blue);
        }

        mSharedPreferences = getSharedPreferences("Calories_Weight", MODE_PRIVATE);
        mSettingsHelper = new SettingsHelper(this);
        mUserProfileRetriever = new UserProfileRetriever(mSettingsHelper);
        mUserProfileRetriever.setRetrieveListener(this);
        // Profile sources are passed in this order: saved instance state, then the launching
        // intent, then the logged-in profile, then the not-logged-in one. The result arrives
        // through onRetrieved.
        mUserProfileRetriever.retrieve(
                UserProfileSources.from(savedInstanceState, "SubSettingsActivity:UserProfile"),
                UserProfileSources.from(getIntent(), "SubSettingsActivity:UserProfile"),
                UserProfileSources.LOGGED, UserProfileSources.NOT_LOGGED);

        //click listener set on continue button that opens GoalLevelSetup activity
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                Float calories = 0.0f;
                // Fallback rate of one step, used when nothing is stored yet: 0.25 for metric, 0.5
                // for imperial.
                Float goal = mUnitsType == UnitsType.METRIC ? 0.25F : 0.5F;

                // The stored magnitude is re-signed here. For example, a stored -0.75 with a
                // target above the current weight is written back as 0.75.
                calories = Math.abs(mSharedPreferences.getFloat("calories_per_week", goal));

                if (mGainLoseWeight > mWeightValue.floatValue()) {
                    mSharedPreferences.edit().putFloat("calories_per_week", calories).apply();
                } else {
                    mSharedPreferences.edit().putFloat("calories_per_week", -calories).apply();
                }

                // The IHR path forwards the sodium and cholesterol flags; the other path forwards
                // edit mode and the opened-from-goals flag.
                if(openedFromIHR)
                    GoalLevelSetupActivity.start(GoalTimeSetupActivity.this, openedFromIHR,showCholestrolView,showSodiumView);
                else GoalLevelSetupActivity.start(GoalTimeSetupActivity.this, isEditMode, isOpenedFromGoals);
            }
        });
    }

    private void initBackArrow() {
        CenteredCustomFontView backArrow = (CenteredCustomFontView) findViewById(R.id.toolbar_back_arrow);
        backArrow.setText(MaterialDesignIconMap.getInstance().get("arrow_left").toString());
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        setOnOptionValueChangeListenerToFragments(this);
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        switch ( resultCode ) {
            case 10001:
                // Passes the same result code up to the caller, so a finish requested further down
                // the chain also closes this screen.
                setResult(10001);
                finish();
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Detaches the activity from the fragment so option changes no longer call back into a
        // destroyed screen.
        setOnOptionValueChangeListenerToFragments(null);
        mUserProfileRetriever = null;
        mSettingsHelper = null;
        super.onDestroy();
    }

    private void populateValues() {
        OnBoardingFragment obFragment;
        obFragment = (OnBoardingFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_setup_weight2);
        // Nothing is added when the fragment is absent; otherwise the options container is resized
        // to one calorie-cell height after the row is added.
        if (obFragment != null) {
            addWeight(obFragment);
            int dimensionPixelSize = getResources().getDimensionPixelOffset(R.dimen.calorie_cell_height);
            View optionsContainer = findViewById(R.id.options_container_id);
            optionsContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dimensionPixelSize));
        }
    }

    void addWeight( OnBoardingFragment onBoardingFragment ) {
        Float defaultWeight = 0.25f;
        if (mUnitsType == UnitsType.IMPERIAL)
            defaultWeight = 0.5f;


        Log.i(LOG_TAG, getIncrement() + ">> INCREMENT value");

        // Defaulting to getIncrement means a missing value becomes exactly one signed step.
        float savedWeight = mSharedPreferences.getFloat("calories_per_week", getIncrement());

        // Snaps the stored rate to whole steps, truncating toward zero. Metric and gaining: 0.6 /
        // 0.25 = 2.4, which becomes 2, so the rate is 0.5. Losing: -0.6 / -0.25 also gives 2, so
        // the rate is -0.5.
        int numberOfIncrements = (int) (savedWeight / getIncrement());

        Float actualValue = numberOfIncrements * getIncrement();

        // A stored magnitude below one step truncates to 0, for example 0.1 with a 0.25 step. It
        // is replaced by the positive default for the unit type.
        if( actualValue == 0) {// if value is 0 (not set) use the default weight
            actualValue = defaultWeight;
        }

        // Writes back the snapped value, so the continue button and later reads see a whole
        // multiple of the step.
        mSharedPreferences.edit().putFloat("calories_per_week", actualValue).apply();

        mGainLoseWeight = mSharedPreferences.getFloat("calorie_gain_lose_weight", 0);
        double initialValue = 1; // default value
        double maxVal = 4;

        // Step count handed to the picker. It is negative when the stored sign disagrees with the
        // current direction, for example 0.5 / -0.25 = -2, so Math.abs is applied below.
        final Float[] actual = new Float[]{(actualValue / getIncrement())};
        // The formatter turns picker steps into rates, and the identity converter leaves values
        // unscaled, so the picker works in steps throughout.
        weightFormatter customWeightFormatter = new weightFormatter();
        customWeightFormatter.setUnitsType(mUnitsType);
        unitConvertor unitsConvertor = new unitConvertor();
        onBoardingFragment.addOptionWithNumberValueCalories(OPTION_ID_CALORIES_WEIGHT, true, true,
                getString(R.string.activity_settings_option_weight_title), null, Math.abs(actual[0]), initialValue, maxVal,
                0, null, unitsConvertor, customWeightFormatter, null, true);

        Button button = (Button) findViewById(R.id.action_option);

        WeightFormatter formatter = new WeightFormatter();
        formatter.setUnitsType(mUnitsType);

        CharSequence unit = formatter.getUnit();

        // Pattern "0.00" with a minimum of one fraction digit prints 0.5 as "0.5" and 0.25 as
        // "0.25".
        DecimalFormat mDecimalFormat = new DecimalFormat("0.00");
        mDecimalFormat.setMinimumFractionDigits(1);

        // The rate row's value button comes from the options rows; without it the value text stays.
        if (mWeightValue != null && button != null) {
            // Math.abs hides the stored sign; the gain or lose word carries the direction instead.
            if (mGainLoseWeight > mWeightValue.floatValue()) {
                button.setText(getString(R.string.gain) + " " + mDecimalFormat.format(Math.abs(actualValue)) + " " + unit + " " + getString(R.string.per_week));
            } else {
                button.setText(getString(R.string.lose) + " " + mDecimalFormat.format(Math.abs(actualValue)) + " " + unit + " " + getString(R.string.per_week));
            }
        }

    }

    /**
     * Passes values through unchanged because picker values are already step counts in display
     * units; only the unit label depends on mUnitsType.
     */
    private class unitConvertor implements UnitsConverter {

        @Override
        public double convertFromSIUnits( double v ) {
            return v;
        }

        @Override
        public double convertToSIUnits( double v ) {
            return v;
        }

        @Override
        public CharSequence unitAbbreviation() {
            return mUnitsType == UnitsType.IMPERIAL ? "lb" : "kg";
        }
    }


    /**
     * Renders a picker step count as a weekly rate. Imperial 3 gives 1.5, metric 3 gives 0.75,
     * with one or two decimals as in addWeight.
     */
    private class weightFormatter implements NumberPicker.Formatter {
        DecimalFormat mDecimalFormat = new DecimalFormat("0.00");
        public UnitsType unitsType;

        public void setUnitsType( UnitsType type ) {
            unitsType = type;
        }

        @Override
        public String format( int value ) {
            // Lowering the minimum from two to one fraction digit keeps the two-digit maximum, so
            // 1.50 prints as "1.5".
            mDecimalFormat.setMinimumFractionDigits(1);

            double goal = unitsType == UnitsType.IMPERIAL ? 0.5 : 0.25;
            return mDecimalFormat.format(goal * value);
        }
    }

    private void setOnOptionValueChangeListenerToFragmentWithId(int fragmentId, OptionsFragment.OnOptionValueChangeListener listener) {
        OptionsFragment optionsFragment = (OptionsFragment) getSupportFragmentManager()
                .findFragmentById(fragmentId);
        if (optionsFragment != null) {
            optionsFragment.setOnOptionValueChangeListener(listener);
        }
    }

    private void setOnOptionValueChangeListenerToFragments(OptionsFragment.OnOptionValueChangeListener listener) {
        // Only the weight setup fragment receives the listener; passing null detaches it.
        setOnOptionValueChangeListenerToFragmentWithId(R.id.fragment_setup_weight2, listener);
    }

    @Override
    public void onOptionValueChanged( OptionsFragment fragment, int optionId, Object fromValue, Object toValue ) {

        switch ( optionId ) {
            default:
                break;
            case OPTION_ID_CALORIES_WEIGHT:
                // The picker reports a step count. For example, imperial 3 steps gives 3 × 0.5 =
                // 1.5 lb, which is stored as 1.5 or -1.5 by direction.
                Double floatVal = ((Number) toValue).intValue() * 1.0d;
                if (mUnitsType == UnitsType.IMPERIAL)
                    floatVal *= 0.5d;
                else floatVal *= 0.25d;

                if (mWeightValue != null) {
                    if (mGainLoseWeight > mWeightValue.floatValue()) {
                        mSharedPreferences.edit().putFloat("calories_per_week", floatVal.floatValue()).apply();
                    } else {
                        mSharedPreferences.edit().putFloat("calories_per_week", -floatVal.floatValue()).apply();
                    }
                    // The rate row shows the picked rate as addWeight words it, not the step count.
                    ((Button) findViewById(R.id.action_option)).setText(getString(mGainLoseWeight > mWeightValue.floatValue() ? R.string.gain : R.string.lose)
                            + " " + new DecimalFormat("0.0#").format(floatVal) + " " + new WeightFormatter(mUnitsType).getUnit() + " " + getString(R.string.per_week));
                }

                break;
        }
        // After any option change, the loaded profile is set again as the logged-in profile.
        if (mUserProfile != null) {
            UserProfileManager.setLoggedUserProfile(mUserProfile);
        }
    }

    @Override
    public boolean onOptionValueLaunchUri( OptionsFragment fragment, int optionId, Uri uri ) {
        // Returning false declines to handle any URI launched from an option.
        return false;
    }

    @Override
    public void onRetrieved( @NonNull UserProfile userProfile ) {
        // If activity is gone or finishing, don't perform anything.
        if (ContextUtils.isGoneOrFinishing(this)) {
            return;
        }

        mUserProfile = userProfile;

        mSettingsHelper.setUserProfile(mUserProfile);
        // Falls back to UnitsType.DEFAULT when the profile or its units are null. The unit type
        // must be set before populateValues, because steps, labels and defaults all depend on it.
        mUnitsType = mUserProfile != null ? (mUserProfile.getUnits() != null ? mUserProfile.getUnits() : UnitsType.DEFAULT) : UnitsType.DEFAULT;
        // Reads the same preference as mGainLoseWeight, but here it is compared with the profile
        // weight rather than the launch weight.
        goalWeightKG = mSharedPreferences.getFloat("calorie_gain_lose_weight", 0);
        currentWeightKG = mUserProfile.getWeightOrDefault();
        populateValues();

        // Closes the dialog opened in onCreate once the rate row is in place.
        DialogUtils.clearDialog();
    }

    private float getIncrement() {
        float increment;
        if (mUnitsType == UnitsType.IMPERIAL)
            increment = !gainWeight() ? -0.5f : 0.5f;
        else
            increment = !gainWeight() ? -0.25f : 0.25f;

        return increment;
    }

    // calculates if the difference between goal weight and current weight is negative or positive -> true or false
    private boolean gainWeight() {
        // Equal weights count as losing, so the step becomes negative.
        return goalWeightKG > currentWeightKG;
    }
}
