/*
 * Drives the weight step of a calorie goal setup: it collects the current body weight and a goal
 * weight, then opens the next setup screen. onCreate reads launch extras to pick the theme, title
 * and colours, and asks a UserProfileRetriever for the profile. onRetrieved stores that profile,
 * fills in missing values and populates two weight options in onboarding fragments. It then binds
 * CheckInsSyncService, whose connection callback refreshes the profile weight and populates again.
 * The goal weight is shared through the "Calories_Weight" preferences under
 * "calorie_gain_lose_weight": option edits write it and the Next button reads it.
 */
package com.tellalio.android.argus.calories.activity;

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
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.UserProfileRequest;
import com.tellalio.android.argus.authentication.UserProfileManager;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.authentication.UserProfileSources;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.calories.fragment.OnBoardingFragment;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncServiceBinder;
import com.tellalio.android.argus.fragments.OptionsFragment;
import com.tellalio.android.argus.goals.GoalSettingFragment;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.settings.SettingsHelper;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.ConvertersUtils;
import com.tellalio.android.argus.utils.DialogUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.NumberFormatUtils;
import com.tellalio.android.argus.utils.ToastUtils;
import com.tellalio.android.argus.utils.ViewUtils;
import com.tellalio.android.argus.utils.datetime.DateUtils;
import com.tellalio.android.argus.utils.exceptions.ExceptionHandlerResolver;
import com.tellalio.android.argus.utils.units_converts.UnitsConverter;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.FillingView;

import java.text.NumberFormat;

/**
 * Listens both for option edits in the two weight fragments and for the profile retrieval result;
 * the UI stays inert until onRetrieved supplies mUserProfile.
 */
public class GoalWeightSetupActivity extends AppCompatActivity implements
        OptionsFragment.OnOptionValueChangeListener,
        UserProfileRetriever.UserRetrieveListener {
    //constants
    private final static String LOG_TAG = GoalWeightSetupActivity.class.getSimpleName();

    /**
     * Option ids tell onOptionValueChanged which row changed: 513 is the current-weight row and
     * 257 is the goal-weight row.
     */
    public static final int OPTION_ID_PERSONAL_WEIGHT_CALORIES = 513;
    public static final int OPTION_ID_CHANGE_CALORIES_WEIGHT = 257;
    //private fields
    private SharedPreferences mSharedPreferences;
    /**
     * On connect, the profile weight is updated from the sync service when the helper already
     * holds a profile; otherwise the profile is first fetched from the API, and the screen closes
     * if none arrives.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //Initiate entries
            mCheckInsSyncServiceBinder = (CheckInsSyncServiceBinder) service;
            // The helper may have been set to null in onDestroy, so it is rebuilt before use.
            if (mSettingsHelper == null) {
                mSettingsHelper = new SettingsHelper(GoalWeightSetupActivity.this);
            }
            if (mSettingsHelper.getUserProfile() != null) {
                mSettingsHelper.updateProfileWeight(mCheckInsSyncServiceBinder.getService());
                populateValues();
                DialogUtils.clearDialog();
            } else {
                // Fallback fetch: a fetched profile is stored both as the logged-in profile and in
                // the helper, so later reads from either see the same object.
                API.getInstance().asyncCallRequest(new UserProfileRequest(),
                        new API.OnAPIAsyncResponse<UserProfile>() {
                            @Override
                            public void onAPIRequestSuccess(APIRequest<UserProfile> request, UserProfile result) {
                                // Callbacks can arrive after the screen is closing; returning
                                // early keeps them from repopulating or finishing a dead activity.
                                if (!ContextUtils.isNotFinishing(GoalWeightSetupActivity.this)) {
                                    return;
                                }
                                //Update the settings helper with user profile
                                if (result != null) {
                                    UserProfileManager.setLoggedUserProfile(result);
                                    mSettingsHelper.setUserProfile(result);
                                    // The binder is checked again because onDestroy may have
                                    // cleared it while the request was in flight.
                                    CheckInsSyncService syncService =
                                            mCheckInsSyncServiceBinder != null ?
                                                    mCheckInsSyncServiceBinder.getService() : null;
                                    if (syncService != null) {
                                        mSettingsHelper.updateProfileWeight(syncService);
                                    }
                                    populateValues();
                                    DialogUtils.clearDialog();
                                } else {
                                    // A successful call with a null profile is treated as a
                                    // failure: the user is told and the screen closes, since every
                                    // option needs the profile.
                                    ToastUtils.makeInfoToast(GoalWeightSetupActivity.this,
                                            "Could not load user profile!", Toast.LENGTH_LONG).show();
                                    GoalWeightSetupActivity.this.finish();
                                }
                            }

                            @Override
                            public void onAPIRequestFailure(APIRequest<UserProfile> request, APIException exception) {
                                if (!ContextUtils.isNotFinishing(GoalWeightSetupActivity.this)) {
                                    return;
                                }
                                //Could not retrieve user profile
                                Log.w(LOG_TAG, "Error occurred while trying to " +
                                        "obtain user profile from the API", exception);

                                // The failure is routed to the shared resolver before finishing,
                                // and the progress dialog opened in onCreate is cleared last.
                                ExceptionHandlerResolver.resolveApiFailure(GoalWeightSetupActivity.this,  request,exception,null);
                                GoalWeightSetupActivity.this.finish();
                                DialogUtils.clearDialog();
                            }

                        });

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    /**
     * Set on service connect; its service supplies the weight that updateProfileWeight writes into
     * the profile.
     */
    private CheckInsSyncServiceBinder mCheckInsSyncServiceBinder;
    /**
     * Holds bindService's return value; onDestroy unbinds only when this is true.
     */
    private boolean mServiceBound;
    private SettingsHelper mSettingsHelper;
    private FillingView mToolbar;
    private boolean isEditMode = false;
    private boolean openedFromGoals = false;
    private boolean openedFromIHR = false;

    /**
     * The profile being edited; the current-weight option writes straight into it and the Next
     * button reads its weight.
     */
    private UserProfile mUserProfile;
    private UserProfile mTemporaryUserProfile;
    private UnitsType unitsType;
    /**
     * Goal weight in memory, where 0 means no goal yet; it is seeded from preferences in onCreate
     * and from the profile in onRetrieved.
     */
    private Float weightValue;

    private UserProfileRetriever mUserProfileRetriever;
    private boolean showCholestrolView = false;
    private boolean showSodiumView = false;

    /**
     * Every start overload adds FLAG_ACTIVITY_NEW_TASK, so it can be called from a non-activity
     * context; any extra not passed reads as false later.
     */
    public static void start(Context context, Boolean isInEditMode, Boolean openedFromGoals) {
        Intent intent = new Intent(context, GoalWeightSetupActivity.class);
        intent.putExtra(CaloriesManager.OPENED_FROM_GOALS_KEY, openedFromGoals);
        intent.putExtra(CaloriesManager.EDIT_MODE_KEY, isInEditMode);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Passes only the IHR flag, so onRetrieved reads edit mode and opened-from-goals as false.
     */
    public static void start(Context context, Boolean openedFromIHR) {
        Intent intent = new Intent(context, GoalWeightSetupActivity.class);
        intent.putExtra(CaloriesManager.OPENED_FROM_IHR, openedFromIHR);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The cholesterol and sodium flags are only carried forward to the next setup screen and do
     * not change this one.
     */
    public static void start(Context context, Boolean openedFromIHR, Boolean showCholestrolView, Boolean showSodiumView) {
        Intent intent = new Intent(context, GoalWeightSetupActivity.class);
        intent.putExtra(CaloriesManager.OPENED_FROM_IHR, openedFromIHR);
        intent.putExtra(CaloriesManager.SHOW_CHOLESTROL_VIEW, showCholestrolView);
        intent.putExtra(CaloriesManager.SHOW_SODIUM_VIEW, showSodiumView);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Extras are read before any view work because the IHR flag picks the theme, title,
        // colours and button style below.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            if (b.containsKey(CaloriesManager.OPENED_FROM_IHR)) {
                openedFromIHR = b.getBoolean(CaloriesManager.OPENED_FROM_IHR);
            }
            if (b.containsKey(CaloriesManager.SHOW_CHOLESTROL_VIEW)) {
                showCholestrolView = b.getBoolean(CaloriesManager.SHOW_CHOLESTROL_VIEW);
            }
            if (b.containsKey(CaloriesManager.SHOW_SODIUM_VIEW)) {
                showSodiumView = b.getBoolean(CaloriesManager.SHOW_SODIUM_VIEW);
            }

        }
        super.onCreate(savedInstanceState);
        // The Calories theme is the default; the InstantHeartRate theme applies only when the IHR
        // flag is true.
        if (!openedFromIHR) {
            setTheme(R.style.Calories);
        } else if (openedFromIHR) {
            setTheme(R.style.InstantHeartRate);
        }
        setContentView(R.layout.fragment_goal_setup1);
        // The progress dialog stays up until a profile is available and is cleared in onRetrieved
        // or in the service callbacks.
        DialogUtils.showDialog(this);
        mSharedPreferences = getSharedPreferences("Calories_Weight", MODE_PRIVATE);

        TextView txtViewTitle = (TextView) findViewById(R.id.activity_with_fragment_toolbar_textview);
        TextView textView = (TextView) findViewById(R.id.message);
        textView.setText(String.format(getString(R.string.calories_nutrition_plan), getString(R.string.app_name)));
        Button nextSetUp = (Button) findViewById(R.id.setup_next);
        initBackArrow();
        mToolbar = (FillingView) findViewById(R.id.main_menu_toolbars);
        mToolbar.setVisibility(View.VISIBLE);

        if (!openedFromIHR) {
            txtViewTitle.setText(getResources().getString(R.string.goal_setup));
            ColorUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.calories_statusbar_color),
                    ContextCompat.getColor(this, R.color.calories_color));

        } else if (openedFromIHR) {
            txtViewTitle.setText(getResources().getString(R.string.ihr_goal_setup));
            ColorUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.black),
                    ContextCompat.getColor(this, R.color.activity_main_background));
            // In the IHR flow the Next button uses the blue rounded background instead of the
            // layout default.
            nextSetUp.setBackgroundResource(R.drawable.rounded_blue);
        }

        mSettingsHelper = new SettingsHelper(this);

        mUserProfileRetriever = new UserProfileRetriever(mSettingsHelper);
        mUserProfileRetriever.setRetrieveListener(this);
        // The retriever gets, in this order, saved state and the intent under the same key, then
        // the logged and not-logged sources; its result comes back through onRetrieved.
        mUserProfileRetriever.retrieve(UserProfileSources.from(savedInstanceState, "SubSettingsActivity:UserProfile"),
                UserProfileSources.from(getIntent(), "SubSettingsActivity:UserProfile"),
                UserProfileSources.LOGGED,
                UserProfileSources.NOT_LOGGED);

        // The default of 0 marks a goal that has never been saved.
        weightValue = mSharedPreferences.getFloat("calorie_gain_lose_weight", 0);

        // Clicks do nothing until onRetrieved has set mUserProfile.
        nextSetUp.setOnClickListener(v -> {
            if (mUserProfile != null) {
                // A missing or zero current weight blocks going on and shows the
                // confirm-body-weight alert.
                if (mUserProfile.getWeight() != null && mUserProfile.getWeight() != 0) {
                    // If memory holds a goal but preferences still hold 0, the memory value is
                    // saved; otherwise preferences win, since option edits write there. Example:
                    // memory 70 and preferences 0 stores 70; preferences 72 makes weightValue 72.
                    if (weightValue > 0 && mSharedPreferences.getFloat("calorie_gain_lose_weight", 0) == 0) {
                        mSharedPreferences.edit().putFloat("calorie_gain_lose_weight", weightValue).apply();
                    } else {
                        weightValue = mSharedPreferences.getFloat("calorie_gain_lose_weight", 0);
                    }

                    // Goal and current weight are both formatted to one fraction digit and parsed
                    // back, so they are compared at the precision the options show. For example,
                    // 70.04 becomes 70.0 and then equals a current weight of 70.0.
                    NumberFormat format = NumberFormatUtils.newInstance();
                    format.setMaximumFractionDigits(1);
                    weightValue = DateUtils.tryParseFloat(format.format(weightValue));

                    // An equal goal means keeping the weight, so the time step is skipped: the IHR
                    // flow goes straight to level setup and passes its flags on.
                    if (Float.compare(weightValue, DateUtils.tryParseFloat(format.format(mUserProfile.getWeight()))) == 0 && openedFromIHR) {
                        GoalLevelSetupActivity.start(this, openedFromIHR, showCholestrolView, showSodiumView);
                    } else if (Float.compare(weightValue, DateUtils.tryParseFloat(format.format(mUserProfile.getWeight()))) == 0 && !openedFromIHR) {
                        // In the calories flow, keeping the weight also stores 0 calories per week
                        // before opening level setup.
                        mSharedPreferences.edit().putFloat("calories_per_week", 0).apply();
                        GoalLevelSetupActivity.start(this, isEditMode, openedFromGoals);
                    } else {
                        if (openedFromIHR) {
                            GoalTimeSetupActivity.start(this, mUserProfile.getWeight().toString(), openedFromIHR, showCholestrolView, showSodiumView);
                        } else {
                            GoalTimeSetupActivity.start(this, isEditMode, mUserProfile.getWeight().toString(), openedFromGoals);
                        }
                    }
                    // The rounded goal is saved as the weight activity's goal whichever screen
                    // opens next.
                    ActivityDefinition activityDefinition = ActivityDefinitionsProvider.getInstance().getActivityForType("weight", null);
                    GoalSettingFragment.save(weightValue.doubleValue(), activityDefinition, false, mUserProfile);
                } else {
                    DialogUtils.showAlertDialog(getString(R.string.confirm_body_weight), this);
                }

            }
        });

    }


    @Override
    protected void onResume() {
        super.onResume();
        // The listener is attached again on every resume and cleared in onDestroy.
        setOnOptionValueChangeListenerToFragments(this);
    }

    private void initBackArrow() {
        CenteredCustomFontView arrow = (CenteredCustomFontView) findViewById(R.id.toolbar_back_arrow);
        arrow.setText(MaterialDesignIconMap.getInstance().get("arrow_left").toString());
        arrow.setOnClickListener(v -> finish());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This switches on the result code, not the request code: a child returning 10001 has that
        // code passed to this activity's caller, and this screen closes as well.
        switch (resultCode) {
            case 10001:
                setResult(10001);
                finish();
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Listeners are cleared first so the fragments stop calling back into a destroyed
        // activity.
        setOnOptionValueChangeListenerToFragments(null);
        // A bound flag decides the unbind, so a binding whose connection never completed is
        // released too.
        if (mServiceConnection != null && mServiceBound) {
            unbindService(mServiceConnection);
        }
        // Clearing these fields releases the binder, retriever and helper along with the activity.
        mServiceConnection = null;
        mCheckInsSyncServiceBinder = null;
        mUserProfileRetriever = null;
        mSettingsHelper = null;
        super.onDestroy();
    }

    /**
     * Each weight fragment found in the layout gets its option; this runs from onRetrieved and
     * again from the service callbacks.
     */
    private void populateValues() {
        OnBoardingFragment settingsFragment =
                (OnBoardingFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_setup_weight);
        OnBoardingFragment settingsFragment1 =
                (OnBoardingFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_setup_new_weight);
        if (settingsFragment != null) {
            addWeightCalories(settingsFragment);
        }

        if (settingsFragment1 != null) {
            addWeight(settingsFragment1);
        }


    }

    /**
     * Sets value change listener to fragment
     *
     * @param optionFragmentId id of the option fragment
     * @param onOptionValueChangeListener value change listener
     */
    private void setOnOptionValueChangeListenerToFragmentWithId(int optionFragmentId,
                                                                OptionsFragment.OnOptionValueChangeListener onOptionValueChangeListener) {
        OptionsFragment optionsFragment =
                (OptionsFragment) getSupportFragmentManager().findFragmentById(optionFragmentId);
        if (optionsFragment != null) {
            optionsFragment.setOnOptionValueChangeListener(onOptionValueChangeListener);
        }
    }

    /**
     * Sets value change listener to all option fragments
     *
     * @param onOptionValueChangeListener - value change listener
     */
    private void setOnOptionValueChangeListenerToFragments(OptionsFragment.OnOptionValueChangeListener onOptionValueChangeListener) {
        setOnOptionValueChangeListenerToFragmentWithId(R.id.fragment_setup_weight,
                onOptionValueChangeListener);
        setOnOptionValueChangeListenerToFragmentWithId(R.id.fragment_setup_new_weight,
                onOptionValueChangeListener);

    }

    /**
     * Builds the current-weight row from the profile's weight, with one fraction digit, a range of
     * 0 to 398 and a default of 40.
     */
    private void addWeightCalories(OnBoardingFragment settingsFragment) {

        Double weight = mUserProfile.getWeight();

        // With no profile weight, 68.05 is shown and the stored goal is reset to 0, so addWeight
        // then seeds the goal from the current weight.
        if (weight == null) {
            weight = 68.05;
            mSharedPreferences.edit().putFloat("calorie_gain_lose_weight", 0).apply();
        }

        double defaultValue = 40d;
        double minValue = 0d;
        double maxValue = 398;
        int fractionDigitsCount = 1;

        // The converter comes from unitsType, which onRetrieved sets just before it calls
        // populateValues.
        UnitsConverter<Double> converter = ConvertersUtils.getWeightConverter(unitsType);

        settingsFragment.addOptionWithNumberValueCalories(OPTION_ID_PERSONAL_WEIGHT_CALORIES,
                true, true, getString(R.string.goal_setup_current_weight_title), weight, defaultValue, minValue, maxValue, ViewUtils.fractionDigitsToFractionRange(fractionDigitsCount),
                null, converter, null, null, false);
    }

    /**
     * Builds the goal-weight row from the stored goal, with the same bounds as the current-weight
     * row.
     */
    private void addWeight(OnBoardingFragment settingsFragment) {
        Float weight = mSharedPreferences.getFloat("calorie_gain_lose_weight", 0);

        // A stored goal of 0 means unset: it falls back to the profile weight, or 68.05, and is
        // saved at once. For example, a profile weight of 80 stores 80, so Next sees equal weights
        // and opens level setup.
        if (weight == 0) {
            weight = (mUserProfile.getWeight() != null) ?
                    mUserProfile.getWeight().floatValue() :
                    68.05F;
            mSharedPreferences.edit().putFloat("calorie_gain_lose_weight", weight).apply();
        }

        UnitsConverter<Double> converter = ConvertersUtils.getWeightConverter(unitsType);
        double defaultValue = 40d;
        double minValue = 0d;
        double maxValue = 398;
        int fractionDigitsCount = 1;
        settingsFragment.addOptionWithNumberValueCalories(OPTION_ID_CHANGE_CALORIES_WEIGHT, true, true,
                getString(R.string.goal_setup_goal_weight_title), weight.doubleValue(), defaultValue,
                minValue, maxValue, ViewUtils.fractionDigitsToFractionRange(fractionDigitsCount), null, converter, null, null, false);
    }

    @Override
    public void onOptionValueChanged(OptionsFragment optionsFragment, int optionId, Object fromValue,
                                     Object toValue) {
        // Rows are told apart only by option id; other ids are ignored.
        switch (optionId) {
            case OPTION_ID_CHANGE_CALORIES_WEIGHT:
                // Goal edits go straight to preferences, where the Next button reads them; the
                // value is cast to Double as the option reports it.
                Double newWeightFloat = (Double) toValue;
                mSharedPreferences.edit().putFloat("calorie_gain_lose_weight", newWeightFloat.floatValue()).apply();
                break;

            case OPTION_ID_PERSONAL_WEIGHT_CALORIES:

                Double newWeight = (Double) toValue;

                // The profile is updated only when the weight really changed, including a change
                // between null and a value. The logged-in profile is refreshed too.
                if (newWeight != null ?
                        !newWeight.equals(mUserProfile.getWeight()) : mUserProfile.getWeight() != null) {
                    mUserProfile.setWeight(newWeight);
                    UserProfileManager.setLoggedUserProfile(mUserProfile);

                }
                break;
        }

    }

    @Override
    public boolean onOptionValueLaunchUri(OptionsFragment optionsFragment, int optionId,
                                          Uri launchUri) {
        // Launch-URI handling is delegated entirely to the settings helper.
        return mSettingsHelper.onOptionValueLaunchUri(optionsFragment, optionId, launchUri);
    }

    //region UserProfileRetrieveListener implementation
    @Override
    public void onRetrieved(@NonNull UserProfile userProfile) {
        // The result is ignored once the activity is gone or finishing.
        if (ContextUtils.isGoneOrFinishing(this)) {
            return;
        }
        mUserProfile = userProfile;

        // A profile without a weight gets 68.05, and the stored goal is reset to 0 so the goal row
        // starts from this value.
        if (mUserProfile.getWeight() == null) {
            mUserProfile.setWeight(68.05);
            mSharedPreferences.edit().putFloat("calorie_gain_lose_weight", 0).apply();
        }

        mSettingsHelper.setUserProfile(mUserProfile);

        // With no saved goal, the in-memory goal starts equal to the current weight.
        if (weightValue ==0) {
            weightValue = (mUserProfile.getWeight() != null) ? mUserProfile.getWeight().floatValue() : 68.05F;
        }

        // Edit mode and opened-from-goals are read here rather than in onCreate; absent keys give
        // false.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            isEditMode = b.getBoolean(CaloriesManager.EDIT_MODE_KEY);
            openedFromGoals = b.getBoolean(CaloriesManager.OPENED_FROM_GOALS_KEY);
        }


        // Units fall back to UnitsType.DEFAULT when the profile has none, which decides the weight
        // converter for both rows.
        unitsType = (mUserProfile != null) ? mUserProfile.getUnits() != null ? mUserProfile.getUnits() : UnitsType.DEFAULT : UnitsType.DEFAULT;

        populateValues();
        DialogUtils.clearDialog();
        Intent syncServiceIntent = new Intent(this, CheckInsSyncService.class);
        // The sync service is bound only after the profile is ready and is created on demand; the
        // return value is kept so onDestroy knows whether to unbind.
        mServiceBound = bindService(syncServiceIntent, mServiceConnection, Context.BIND_ABOVE_CLIENT | Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

    }
    //endregion
}
