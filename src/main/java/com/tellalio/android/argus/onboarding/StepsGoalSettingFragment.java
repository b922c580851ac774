/*
 * Lets the user pick a goal value for one activity definition, resolved from the type and subtype
 * arguments. On each resume the user profile is fetched asynchronously, and onRetrieved stores it,
 * the current goal value and the goal descriptor before wiring the views that depend on them.
 * Weight and consumed-calories goals use a text view that opens a number picker dialog or a
 * separate setup activity; every other goal uses a dotted seek bar whose progress indexes the
 * descriptor's raw values. The chosen value is saved on pause, or at once when the picker returns,
 * by writing it into the profile and starting the sync service.
 */
package com.tellalio.android.argus.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.GoalDefinition;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.model.ValueDefinition;
import com.tellalio.android.argus.authentication.UserProfileManager;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.calories.activity.GoalWeightSetupActivity;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.fragments.NumberPickerDialogFragment;
import com.tellalio.android.argus.goals.GoalDescriptor;
import com.tellalio.android.argus.goals.GoalsDatabase;
import com.tellalio.android.argus.goals.GoalsDescriptorProvider;
import com.tellalio.android.argus.goals.GoalsFactory;
import com.tellalio.android.argus.settings.UserProfileSyncService;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.ConvertersUtils;
import com.tellalio.android.argus.utils.units_converts.UnitsConverter;
import com.tellalio.android.argus.view.customseekbar.DottedSeekBar;
import com.facebook.appevents.AppEventsLogger;

import java.util.List;

public class StepsGoalSettingFragment extends Fragment implements NumberPickerDialogFragment.OnValueSetListener, UserProfileRetriever.UserRetrieveListener {

    private static final String ACTIVITY_TYPE_EXTRA_KEY = "ACTIVITY_TYPE_EXTRA_KEY";
    private static final String ACTIVITY_SUBTYPE_EXTRA_KEY = "ACTIVITY_SUBTYPE_EXTRA_KEY";
    private DottedSeekBar mDottedSeekBar;
    private ActivityDefinition mActivityDefinition;
    /**
     * Current goal value; weight values are kept in SI units because onValueSet converts imperial
     * input back before storing.
     */
    public double mCurrentValue;
    private UserProfile mUserProfile;
    /**
     * Set in onCreate from the host activity's intent extras; it switches seek bar styling and
     * description text colours.
     */
    private boolean mOpenedFromIHR = false;
    private TextView mWeight;
    private GoalDescriptor mGoalDescriptor;

    public StepsGoalSettingFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param type
     * @param subtype
     * @return A new instance of fragment GoalSetting.
     */
    public static StepsGoalSettingFragment newInstance( String type, String subtype) {
        Bundle extras = new Bundle();
        extras.putString(ACTIVITY_TYPE_EXTRA_KEY, type);
        extras.putString(ACTIVITY_SUBTYPE_EXTRA_KEY, subtype);
        StepsGoalSettingFragment fragment = new StepsGoalSettingFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    /**
     * Same as the two-argument factory but also stores the flag under
     * CaloriesManager.OPENED_FROM_IHR.
     */
    public static StepsGoalSettingFragment newInstance(String type, String subtype , boolean openedFromIHR) {
        Bundle extras = new Bundle();
        extras.putString(ACTIVITY_TYPE_EXTRA_KEY, type);
        extras.putString(ACTIVITY_SUBTYPE_EXTRA_KEY, subtype);
        extras.putBoolean(CaloriesManager.OPENED_FROM_IHR, openedFromIHR);
        StepsGoalSettingFragment fragment = new StepsGoalSettingFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    /**
     * Turns a fraction-digit count into a power of ten for the number picker: 1 gives 10, 2 gives
     * 100, and zero or a negative count gives 0.
     */
    private static int fractionDigitsToFractionRange(int count) {
        if (count > 0) {
            return (int) Math.pow(10, count);
        }
        return 0;
    }

    /**
     * Writes the goal when saveForzen is true, or when the goal is nonzero and differs from the
     * value already stored; for example, 10000 with 10000 already stored does nothing. After
     * writing, the profile is synced and the goal's animation flag is cleared.
     */
    public static void save(Double goal, ActivityDefinition activityDefinition, boolean saveForzen, UserProfile profile) {
        if (saveForzen || !(goal == 0 || (goal.doubleValue() == GoalsFactory.getValue(activityDefinition, profile)))) {
            String goalKey = GoalsFactory.buildGoalKey(activityDefinition);
            profile.setGoal(goalKey, GoalsFactory.createGoal(goalKey, goal));
            updateUserProfile(profile);
            GoalsDatabase.getInstance().setAnimation(goalKey, false);
        }
    }

    /**
     * Replaces the in-memory logged profile first, then asks UserProfileSyncService to push it
     * with the "Update" action.
     */
    private static void updateUserProfile(UserProfile profile) {
        UserProfileManager.setLoggedUserProfile(profile);
        Intent intent = new Intent(ApplicationContextProvider.getApplicationContext(), UserProfileSyncService.class);
        intent.putExtra("Action", "Update");
        ApplicationContextProvider.getApplicationContext().startService(intent);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The flag comes from the activity's intent, not from this fragment's arguments.
        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey(CaloriesManager.OPENED_FROM_IHR)) {
                mOpenedFromIHR = extras.getBoolean(CaloriesManager.OPENED_FROM_IHR);
            }
        }
        super.onCreate(savedInstanceState);
        String type = getArguments().getString(ACTIVITY_TYPE_EXTRA_KEY);
        String subtype = getArguments().getString(ACTIVITY_SUBTYPE_EXTRA_KEY);
        // Every later method dereferences this definition without a null check.
        mActivityDefinition = ActivityDefinitionsProvider.getInstance().getActivityForType(type, subtype);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_goal_setting, container, false);
        mDottedSeekBar = (DottedSeekBar) rootView.findViewById(R.id.fragment_goal_setting_dottedseekbar);
        // Passed before captions and numbers are set, which happens later in initSeekbar.
        mDottedSeekBar.openedFrom(mOpenedFromIHR);
        mWeight = (TextView) rootView.findViewById(R.id.fragment_goal_setting_weigth_value);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new retriever is created on every resume, so onRetrieved and all the view wiring it
        // triggers run again each time the fragment resumes.
        UserProfileRetriever retriever = new UserProfileRetriever();
        retriever.setRetrieveListener(this);
        retriever.retrieveCurrentProfile();

    }

    @Override
    public void onPause() {
        // Non-forced save: a zero value or an unchanged goal is not written.
        save(mCurrentValue, mActivityDefinition, false, mUserProfile);
        super.onPause();
    }

    private void initSeekbar() {
        if (mGoalDescriptor != null) {
            // Max is length minus one, so each progress step is a valid index into the raw values.
            mDottedSeekBar.setMax(mGoalDescriptor.getRawValues().length - 1);
            mDottedSeekBar.setDotsPosition(mGoalDescriptor.getDotsPositions());
            if (mOpenedFromIHR) {
                mDottedSeekBar.setCaptions(mGoalDescriptor.getCaptions(getResources()), mOpenedFromIHR);
                mDottedSeekBar.setNumbers(mGoalDescriptor.getNumbers(), mOpenedFromIHR);
            } else {
                mDottedSeekBar.setCaptions(mGoalDescriptor.getCaptions(getResources()));
                mDottedSeekBar.setNumbers(mGoalDescriptor.getNumbers());
            }
            // With an existing goal the knob is hidden first and only shown again if the stored
            // value matches a raw value exactly.
            if (GoalsFactory.isGoalSet(mActivityDefinition, mUserProfile)) {
                Double goal = GoalsFactory.getValue(mActivityDefinition, mUserProfile);
                mDottedSeekBar.hideKnob();
                setKnobDefaultPosition(goal);
            } else if (mActivityDefinition.getType().equalsIgnoreCase("drink") && mActivityDefinition.getSubtype().equalsIgnoreCase("water")) {
                Double goal = 8.0;
                mUserProfile.setGoal("drink-water", GoalsFactory.createGoal("drink-water", goal));
                updateUserProfile(mUserProfile);
                setKnobDefaultPosition(goal);
            } else if (mActivityDefinition.getType().equalsIgnoreCase("sleepreport")) {
                Double goal = 8.0;
                mUserProfile.setGoal("sleepreport", GoalsFactory.createGoal("sleepreport", goal));
                updateUserProfile(mUserProfile);
                setKnobDefaultPosition(goal);
            } else if (mActivityDefinition.getType().equalsIgnoreCase("steps")) {
                Double goal = 10000.0;
                mUserProfile.setGoal("steps", GoalsFactory.createGoal("steps", goal));
                updateUserProfile(mUserProfile);
                setKnobDefaultPosition(goal);
            } else
                mDottedSeekBar.hideKnob();
        }

        // Only the end of a drag updates the value; intermediate progress changes are ignored.
        mDottedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                //Intentionally left blank
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mDottedSeekBar.showKnob();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // The descriptor is looked up again here rather than reusing mGoalDescriptor;
                // without raw values the drag is ignored and mCurrentValue keeps its previous
                // value.
                GoalDescriptor descriptor = GoalsDescriptorProvider.getInstance(mUserProfile).getDescriptor(mActivityDefinition.getType());
                if (descriptor == null || descriptor.getRawValues() == null)
                    return;
                // Progress is an index, so position 3 stores the fourth raw value, which onPause
                // later saves.
                mCurrentValue = descriptor.getRawValues()[seekBar.getProgress()];
                AppEventsLogger mEventsLogger = AppEventsLogger.newLogger(getActivity());
                Bundle eventParameters = new Bundle();
                eventParameters.putString("Goal Selected", String.valueOf(mCurrentValue));
                mEventsLogger.logEvent("AA_onboarding_stepsgoal",
                        eventParameters);
            }
        });
    }

    /**
     * Shows the knob at the first index whose raw value equals the goal; if none matches, the knob
     * and progress stay as they were.
     */
    private void setKnobDefaultPosition(Double goal) {
        for (int i = 0; i < mGoalDescriptor.getRawValues().length; i++) {
            if (mGoalDescriptor.getRawValues()[i] == goal) {
                mDottedSeekBar.showKnob();
                mDottedSeekBar.setProgress(i);
                break;
            }
        }
    }

    /**
     * The button is made GONE here, but its click handler is still attached.
     */
    private void initRemoveButton(View rootView) {
        View removeButton = rootView.findViewById(R.id.fragment_goal_setting_remove_goal);
        removeButton.setVisibility(View.GONE);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the goal: resets the bar, removes the goal key from the profile, falls
                // back to the default goal value and syncs. The text view is then refreshed for
                // weight or calories goals.
                mDottedSeekBar.hideKnob();
                mDottedSeekBar.setProgress(0);
                String goalKey = GoalsFactory.buildGoalKey(mActivityDefinition);
                mUserProfile.removeGoal(goalKey);
                mCurrentValue = GoalsFactory.getDefaultGoalValue(mActivityDefinition, mUserProfile);
                updateUserProfile(mUserProfile);

                if (isWeightGoal()) {
                    UnitsConverter converter = getUnitConverter();
                    GoalDescriptor descriptor = GoalsDescriptorProvider.getInstance(mUserProfile).getDescriptor(mActivityDefinition.getType());
                    mWeight.setText("" + descriptor.getFormattedValue(mCurrentValue) + converter.unitAbbreviation());
                }
                if (isCaloriesGoal()) {
                    setCurrentValueToCenterTextview();
                }
            }
        });
    }

    /**
     * Weight and calories goals hide the seek bar and instead make the weight container clickable.
     * A weight goal opens the number picker, while a calories goal starts GoalWeightSetupActivity.
     * Other goals set up the seek bar and hide the weight container.
     */
    private void initCenterView(View rootView) {

        if (usesCustomSettingView()) {
            mDottedSeekBar.setVisibility(View.GONE);
            TextView textView = (TextView) rootView.findViewById(R.id.fragment_goal_setting_information_textview);
            textView.setText(getString(isCaloriesGoal() ? R.string.consumed_calories_goal_caption : R.string.weight_goal_caption));
            rootView.findViewById(R.id.fragment_goal_setting_weight).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isWeightGoal()) {
                        showDialog();
                    } else if (isCaloriesGoal()) {
                        GoalWeightSetupActivity.start(v.getContext(), false, true);
                    }
                }
            });

        } else {
            initSeekbar();
            rootView.findViewById(R.id.fragment_goal_setting_weight).setVisibility(View.GONE);
        }
    }

    /**
     * Titles stay untouched when the definition has no goal; the IHR flag only changes their
     * colours.
     */
    private void initDescriptions(View rootView) {
        GoalDefinition goalDefinition = mActivityDefinition.getGoal();
        if (null != goalDefinition) {
            TextView title = (TextView) rootView.findViewById(R.id.fragment_goal_setting_title);
            TextView longDescr = (TextView) rootView.findViewById(R.id.fragment_goal_setting_description_long);
            title.setText(goalDefinition.getCallToAction());
            longDescr.setText(goalDefinition.getLongDescription());

            if(mOpenedFromIHR){
                title.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                longDescr.setTextColor(ContextCompat.getColor(getActivity(), R.color.user_details_gray));
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * True when any value definition of the activity has the WEIGHT type.
     */
    private boolean isWeightGoal() {
        List<ValueDefinition> valueDefinitions = mActivityDefinition.getValueDefinitions();
        if (valueDefinitions != null) {
            for (ValueDefinition definition : valueDefinitions) {
                if (ValueDefinition.ValueType.WEIGHT == definition.getValueType()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Opens one number picker per WEIGHT value definition, and its result returns through
     * onValueSet.
     */
    private void showDialog() {
        List<ValueDefinition> valueDefinitions = mActivityDefinition.getValueDefinitions();
        UnitsType unitsType;
        if (mUserProfile != null) {
            unitsType = mUserProfile.getUnitsOrDefault();
        } else {
            unitsType = UnitsType.DEFAULT;
        }
        if (valueDefinitions != null) {
            for (ValueDefinition definition : valueDefinitions) {
                if (ValueDefinition.ValueType.WEIGHT == definition.getValueType()) {


                    double minRange = definition.getMinimumValue();
                    // The upper bound is one below the definition maximum but never at or below
                    // the minimum; with min 30 and max 31, maxRange becomes 30 and is then raised
                    // to 31.
                    double maxRange = definition.getMaximumValue() - 1;
                    if (maxRange <= minRange) {
                        maxRange = minRange + 1;
                    }
                    UnitsConverter converter = ConvertersUtils.getWeightConverter(unitsType);
                    Double currentCaloriesWeight = mCurrentValue;
                    // mCurrentValue is in SI units, so it is converted for display when the
                    // profile uses imperial units.
                    if (getCurrentUnitType().equals(UnitsType.IMPERIAL)) {
                        currentCaloriesWeight = converter.convertFromSIUnits(mCurrentValue);
                    }
                    NumberPickerDialogFragment dialog = NumberPickerDialogFragment
                            .newInstance(this, false, currentCaloriesWeight, minRange, maxRange, converter.unitAbbreviation(),
                                    fractionDigitsToFractionRange(definition.getFractionDigitsCount()), ",");


                    Bundle dialogArgs = dialog.getArguments();
                    if (dialogArgs == null) {
                        dialogArgs = new Bundle();
                    }

                    dialog.setArguments(dialogArgs);

                    dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());
                }
            }
        }
    }

    /**
     * Case-insensitive match on the "consumedcalories" type.
     */
    private boolean isCaloriesGoal() {
        return mActivityDefinition.getType().equalsIgnoreCase("consumedcalories");
    }

    private boolean usesCustomSettingView() {
        return isCaloriesGoal() || isWeightGoal();
    }


    /**
     * A null picker value falls back to the default goal. Imperial input is converted to SI before
     * display and a forced save, so even an unchanged value is written.
     */
    @Override
    public void onValueSet(NumberPickerDialogFragment fragment, Double value) {
        mCurrentValue = (value != null ? value : GoalsFactory.getDefaultGoalValue(mActivityDefinition, mUserProfile));
        UnitsConverter converter = getUnitConverter();
        if (UnitsType.IMPERIAL == getCurrentUnitType()) {
            mCurrentValue = converter.convertToSIUnits(mCurrentValue);
        }
        setCurrentValueToCenterTextview();
        save(mCurrentValue, mActivityDefinition, true, mUserProfile);
    }


    /**
     * Weight shows the formatted value with the unit abbreviation appended; calories use the
     * consumed-calories format string; other goal types leave the text unchanged.
     */
    private void setCurrentValueToCenterTextview() {
        UnitsConverter converter = getUnitConverter();
        GoalDescriptor descriptor = GoalsDescriptorProvider.getInstance(mUserProfile)
                .getDescriptor(mActivityDefinition.getType());
        if (isWeightGoal()) {
            mWeight.setText("" + descriptor.getFormattedValue(mCurrentValue) + converter.unitAbbreviation());
        } else if (isCaloriesGoal()) {
            mWeight.setText(getString(R.string.consumed_calories_goal_format, descriptor.getFormattedValue(mCurrentValue)));
        }
    }

    /**
     * The converter follows the profile's unit setting, so mUserProfile must already be retrieved.
     */
    private UnitsConverter getUnitConverter() {
        return ConvertersUtils.getWeightConverter(getCurrentUnitType());
    }


    private UnitsType getCurrentUnitType() {
        return mUserProfile.getUnitsOrDefault();
    }

    /**
     * The profile, value and descriptor are assigned before the init calls because initSeekbar and
     * the text formatting read them. getView() must already exist at that point.
     */
    @Override
    public void onRetrieved(UserProfile userProfile) {
        this.mUserProfile = userProfile;
        mCurrentValue = GoalsFactory.getValue(mActivityDefinition, mUserProfile);
        mGoalDescriptor = GoalsDescriptorProvider.getInstance(mUserProfile).getDescriptor(mActivityDefinition.getType());
        setCurrentValueToCenterTextview();
        initRemoveButton(getView());
        initDescriptions(getView());
        initCenterView(getView());
    }
}
