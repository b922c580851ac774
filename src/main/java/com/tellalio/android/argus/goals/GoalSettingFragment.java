/*
 * Lets the user view and change one activity's goal, stores it in the logged-in user profile and
 * starts a background service to sync it. The activity definition is resolved from the type and
 * subtype arguments in onCreate. The profile is fetched again on every resume, and onRetrieved
 * then builds the UI: a dotted seek bar of preset values for most goals, or a tappable text value
 * for weight and consumed-calories goals. Seek bar moves only update mCurrentValue, which onPause
 * saves if it differs from the stored goal, while number picker and default values are saved at
 * once.
 */
package com.tellalio.android.argus.goals;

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
import com.tellalio.android.argus.settings.UserProfileSyncService;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.ConvertersUtils;
import com.tellalio.android.argus.utils.units_converts.UnitsConverter;
import com.tellalio.android.argus.view.customseekbar.DottedSeekBar;

import java.util.List;

public class GoalSettingFragment extends Fragment implements NumberPickerDialogFragment.OnValueSetListener,
        UserProfileRetriever.UserRetrieveListener {

    /**
     * Argument keys for the activity type and subtype that onCreate passes to the activity
     * definitions lookup.
     */
    private static final String ACTIVITY_TYPE_EXTRA_KEY = "ACTIVITY_TYPE_EXTRA_KEY";
    private static final String ACTIVITY_SUBTYPE_EXTRA_KEY = "ACTIVITY_SUBTYPE_EXTRA_KEY";

    private UserProfile mUserProfile;
    /**
     * Goal value being edited, kept in the goal's stored units (SI for weight; onValueSet converts
     * imperial input back before storing it), and saved from onPause.
     */
    public double mCurrentValue;
    private ActivityDefinition mActivityDefinition;
    private DottedSeekBar mDottedSeekBar;
    private TextView mWeight;
    /**
     * Preset values, dot positions and captions for this goal type; null when no descriptor is
     * registered for the type, in which case the seek bar gets only its touch listener.
     */
    private GoalDescriptor mGoalDescriptor;
    /**
     * Chooses the alternate seek bar, caption and text colour styling; set in onCreate before
     * onCreateView uses it.
     */
    private boolean mOpenedFromIHR = false;


    public static GoalSettingFragment newInstance(String activityType, String activitySubtype) {
        final Bundle args = new Bundle();
        args.putString(ACTIVITY_TYPE_EXTRA_KEY, activityType);
        args.putString(ACTIVITY_SUBTYPE_EXTRA_KEY, activitySubtype);

        GoalSettingFragment fragment = new GoalSettingFragment();

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Also stores the flag in the fragment arguments, although onCreate reads it from the host
     * activity's intent extras.
     */
    public static GoalSettingFragment newInstance(String activityType, String activitySubtype, boolean openedFromIHR) {
        final Bundle args = new Bundle();
        args.putString(ACTIVITY_TYPE_EXTRA_KEY, activityType);
        args.putString(ACTIVITY_SUBTYPE_EXTRA_KEY, activitySubtype);
        args.putBoolean(CaloriesManager.OPENED_FROM_IHR, openedFromIHR);

        GoalSettingFragment fragment = new GoalSettingFragment();

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Turns a digit count into the picker's fraction range: 2 gives 100, 1 gives 10, and 0 or a
     * negative count gives 0.
     */
    private static int fractionDigitsToFractionRange(int valueDefinitionFractionDigits) {
        return valueDefinitionFractionDigits > 0 ? (int) Math.pow(10, valueDefinitionFractionDigits) : 0;
    }

    /**
     * Stores value as the goal for the activity's key, replaces the logged-in profile, starts a
     * sync and clears the goal's animation flag so the animation can play again; values the user
     * picked are always stored.
     */
    public static void save(Double value, ActivityDefinition activityDefinition, boolean valueSelectedByUser, UserProfile userProfile) {
        // Automatic saves (such as from onPause) skip zero, so an unset value does not create a
        // goal.
        if (!valueSelectedByUser && value == 0d)
            return;

        // values not chosen by the user are stored only when they differ from the current goal
        if (!valueSelectedByUser && value.doubleValue() == GoalsFactory.getValue(activityDefinition, userProfile))
            return;

        final String goalKey = GoalsFactory.buildGoalKey(activityDefinition);

        userProfile.setGoal(goalKey, GoalsFactory.createGoal(goalKey, value));

        updateUserProfile(userProfile);

        GoalsDatabase.getInstance().setAnimation(goalKey, false);
    }

    /**
     * The in-memory logged-in profile is replaced first, then UserProfileSyncService gets an
     * "Update" action to push it.
     */
    private static void updateUserProfile(UserProfile userProfile) {
        UserProfileManager.setLoggedUserProfile(userProfile);

        final Intent service = new Intent(ApplicationContextProvider.getApplicationContext(),
                UserProfileSyncService.class);
        service.putExtra("Action", "Update");

        ApplicationContextProvider.getApplicationContext().startService(service);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The flag comes from the host activity's intent, so it is known before onCreateView
        // passes it to the seek bar.
        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle != null && bundle.containsKey(CaloriesManager.OPENED_FROM_IHR)) {
            mOpenedFromIHR = bundle.getBoolean(CaloriesManager.OPENED_FROM_IHR);
        }
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();

        final String activityType = args.getString(ACTIVITY_TYPE_EXTRA_KEY);
        final String activitySubtype = args.getString(ACTIVITY_SUBTYPE_EXTRA_KEY);

        // Resolved once here; every later method relies on mActivityDefinition.
        mActivityDefinition = ActivityDefinitionsProvider.getInstance().getActivityForType(activityType,
                activitySubtype);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_goal_setting, container, false);

        mDottedSeekBar = (DottedSeekBar) view.findViewById(R.id.fragment_goal_setting_dottedseekbar);
        mDottedSeekBar.openedFrom(mOpenedFromIHR);
        mWeight = (TextView) view.findViewById(R.id.fragment_goal_setting_weigth_value);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The profile is re-read on each resume, and the UI is built in onRetrieved, so changes
        // made on other screens, such as GoalWeightSetupActivity, are shown when returning.
        UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
        userProfileRetriever.setRetrieveListener(this);
        userProfileRetriever.retrieveCurrentProfile();
    }

    @Override
    public void onPause() {
        // Passes false, so a seek bar value is stored only when it differs from the current goal
        // and is not zero.
        save(mCurrentValue, mActivityDefinition, false, mUserProfile);
        super.onPause();
    }

    private void initSeekbar() {

        if (mGoalDescriptor != null) {
            // Max is length minus one, so each progress step is an index into getRawValues().
            mDottedSeekBar.setMax(mGoalDescriptor.getRawValues().length - 1);
            mDottedSeekBar.setDotsPosition(mGoalDescriptor.getDotsPositions());
            if (mOpenedFromIHR) {
                mDottedSeekBar.setCaptions(mGoalDescriptor.getCaptions(getResources()), mOpenedFromIHR);
                mDottedSeekBar.setNumbers(mGoalDescriptor.getNumbers(), mOpenedFromIHR);
            } else {
                mDottedSeekBar.setCaptions(mGoalDescriptor.getCaptions(getResources()));
                mDottedSeekBar.setNumbers(mGoalDescriptor.getNumbers());
            }

            // With a stored goal the knob is hidden first and shown only if setKnobDefaultPosition
            // finds the value among the presets.
            if (GoalsFactory.isGoalSet(mActivityDefinition, mUserProfile)) {
                Double currentValue = GoalsFactory.getValue(mActivityDefinition, mUserProfile);
                mDottedSeekBar.hideKnob();
                setKnobDefaultPosition(currentValue);
            } else if (mActivityDefinition.getType().equalsIgnoreCase("drink") && mActivityDefinition.getSubtype().equalsIgnoreCase("water")) {
                Double currentValue = 8d;
                mUserProfile.setGoal("drink-water", GoalsFactory.createGoal("drink-water", currentValue));
                updateUserProfile(mUserProfile);
                setKnobDefaultPosition(currentValue);
            } else if (mActivityDefinition.getType().equalsIgnoreCase("sleepreport")) {
                Double currentValue = 8d;
                mUserProfile.setGoal("sleepreport", GoalsFactory.createGoal("sleepreport", currentValue));
                updateUserProfile(mUserProfile);
                setKnobDefaultPosition(currentValue);
            } else if (mActivityDefinition.getType().equalsIgnoreCase("steps")) {
                Double currentValue = 10000d;
                mUserProfile.setGoal("steps", GoalsFactory.createGoal("steps", currentValue));
                updateUserProfile(mUserProfile);
                setKnobDefaultPosition(currentValue);
            } else {
                // Other unset goals show no knob until the user touches the bar.
                mDottedSeekBar.hideKnob();
            }
        }

        mDottedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mDottedSeekBar.showKnob();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The descriptor is fetched again from the provider rather than taken from
                // mGoalDescriptor; progress indexes its raw values, so a bar at progress 3 sets
                // mCurrentValue to getRawValues()[3].
                GoalDescriptor goalDescriptor = GoalsDescriptorProvider.getInstance(mUserProfile).getDescriptor(mActivityDefinition.getType());
                if (goalDescriptor != null && goalDescriptor.getRawValues() != null) {
                    mCurrentValue = goalDescriptor.getRawValues()[seekBar.getProgress()];
                }
            }
        });
    }

    /**
     * Moves the knob to the first preset equal to currentValue; if none matches, progress and knob
     * visibility stay as they were.
     */
    private void setKnobDefaultPosition(Double currentValue) {
        for (int i = 0; i < mGoalDescriptor.getRawValues().length; i++) {
            if (mGoalDescriptor.getRawValues()[i] == currentValue) {
                mDottedSeekBar.showKnob();
                mDottedSeekBar.setProgress(i);
                break;
            }
        }
    }

    /**
     * The button is set to GONE, yet its listener is still attached. A click removes the goal,
     * resets the bar, sets mCurrentValue to the default goal value, syncs and refreshes the weight
     * or calories text.
     */
    private void initRemoveButton(View view) {
        final View removeButton = view.findViewById(R.id.fragment_goal_setting_remove_goal);

        removeButton.setVisibility(View.GONE);

        removeButton.setOnClickListener(v -> {

            mDottedSeekBar.hideKnob();
            mDottedSeekBar.setProgress(0);

            String goalKey = GoalsFactory.buildGoalKey(mActivityDefinition);
            mUserProfile.removeGoal(goalKey);
            mCurrentValue = GoalsFactory.getDefaultGoalValue(mActivityDefinition, mUserProfile);
            updateUserProfile(mUserProfile);
            if (isWeightGoal()) {
                UnitsConverter weightConverter = getUnitConverter();
                GoalDescriptor descriptor = GoalsDescriptorProvider.getInstance(mUserProfile).getDescriptor(mActivityDefinition.getType());
                mWeight.setText("" + descriptor.getFormattedValue(mCurrentValue) + weightConverter.unitAbbreviation());
            }
            if (isCaloriesGoal()) {
                setCurrentValueToCenterTextview();
            }
        });


    }

    /**
     * Weight and calories goals hide the seek bar and open an editor when the value is tapped: the
     * number picker for weight, GoalWeightSetupActivity for calories. All other goals use the seek
     * bar and hide the value view.
     */
    private void initCenterView(View rootView) {
        if (usesCustomSettingView()) {
            mDottedSeekBar.setVisibility(View.GONE);
            TextView textview = (TextView) rootView.findViewById(R.id.fragment_goal_setting_information_textview);
            textview.setText(getString(isCaloriesGoal() ? R.string.consumed_calories_goal_caption : R.string.weight_goal_caption));
            rootView.findViewById(R.id.fragment_goal_setting_weight).setOnClickListener(v -> {
                if (isWeightGoal()) {
                    showDialog();
                } else if (isCaloriesGoal()) {
                    GoalWeightSetupActivity.start(v.getContext(), false, true);
                }
            });

        } else {
            initSeekbar();
            rootView.findViewById(R.id.fragment_goal_setting_weight).setVisibility(View.GONE);

        }
    }

    /**
     * Title and long description come from the activity's goal definition and are left untouched
     * when it has none.
     */
    private void initDescriptions(View view) {
        final GoalDefinition goal = mActivityDefinition.getGoal();

        if (null != goal) {

            final TextView title = (TextView) view.findViewById(R.id.fragment_goal_setting_title);
            final TextView descriptionLong = (TextView) view.findViewById(R.id.fragment_goal_setting_description_long);

            title.setText(goal.getCallToAction());
            descriptionLong.setText(goal.getLongDescription());
            if (mOpenedFromIHR) {
                title.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                descriptionLong.setTextColor(ContextCompat.getColor(getActivity(), R.color.user_details_gray));
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * True when any value definition of the activity has the WEIGHT value type; false when the
     * list is null or empty.
     */
    private boolean isWeightGoal() {
        List<ValueDefinition> valueDefinitionList = mActivityDefinition.getValueDefinitions();
        if (valueDefinitionList != null) {
            for (ValueDefinition valueDefinition : valueDefinitionList) {
                if (ValueDefinition.ValueType.WEIGHT == valueDefinition.getValueType()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Opens a number picker for each WEIGHT value definition, with the range and current value
     * shown in the user's units. The chosen value comes back through onValueSet.
     */
    private void showDialog() {
        final List<ValueDefinition> valueDefinitionList = mActivityDefinition.getValueDefinitions();
        // Falls back to UnitsType.DEFAULT when the profile has not been retrieved yet.
        UnitsType units;
        if (mUserProfile != null) {
            units = mUserProfile.getUnitsOrDefault();
        } else {
            units = UnitsType.DEFAULT;
        }
        if (valueDefinitionList != null) {
            for (ValueDefinition valueDefinition : valueDefinitionList) {
                if (ValueDefinition.ValueType.WEIGHT == valueDefinition.getValueType()) {

                    double minValue = valueDefinition.getMinimumValue();
                    // The upper bound is reduced by one and then kept above the minimum: min 30
                    // and max 31 give 30, which is not above 30, so it becomes 31.
                    double maxValue =  valueDefinition.getMaximumValue() - 1;

                    if (maxValue <= minValue) {
                        maxValue = minValue + 1;
                    }

                    UnitsConverter weightConverter = ConvertersUtils.getWeightConverter(units);

                    Double value = mCurrentValue;

                    // Imperial users see pounds-style values, so the current value and both bounds
                    // are converted out of SI; onValueSet converts the choice back.
                    if (getCurrentUnitType().equals(UnitsType.IMPERIAL)) {
                        value = weightConverter.convertFromSIUnits(mCurrentValue);
                        minValue = weightConverter.convertFromSIUnits(minValue);
                        maxValue = weightConverter.convertFromSIUnits(maxValue);
                    }

                    final NumberPickerDialogFragment numberPickerDialogFragment =
                            NumberPickerDialogFragment.newInstance(this, false, value,
                                    minValue, maxValue,
                                    weightConverter.unitAbbreviation(),
                                    fractionDigitsToFractionRange(valueDefinition.getFractionDigitsCount()), ",");

                    // Makes sure the dialog has an arguments bundle, creating an empty one when
                    // newInstance left none.
                    Bundle args = numberPickerDialogFragment.getArguments();

                    if (args == null) {
                        args = new Bundle();
                    }
                    numberPickerDialogFragment.setArguments(args);
                    numberPickerDialogFragment.show(getChildFragmentManager(), numberPickerDialogFragment.getClass().getSimpleName());
                }
            }
        }

    }


    private boolean isCaloriesGoal() {
        // Matched on the activity type alone, ignoring case.
        return mActivityDefinition.getType().equalsIgnoreCase("consumedcalories");
    }

    private boolean usesCustomSettingView() {
        return isCaloriesGoal() || isWeightGoal();
    }

    @Override
    public void onValueSet(NumberPickerDialogFragment dialog, Double value) {
        // A null choice falls back to the default goal value, and an imperial choice is converted
        // back to SI before display and saving, so the stored goal is always in SI.
        mCurrentValue = value != null ? value :
                GoalsFactory.getDefaultGoalValue(mActivityDefinition, mUserProfile);

        final UnitsConverter weightConverter = getUnitConverter();

        if (UnitsType.IMPERIAL == getCurrentUnitType()) {
            mCurrentValue = weightConverter.convertToSIUnits(mCurrentValue);
        }

        setCurrentValueToCenterTextview();

        save(mCurrentValue, mActivityDefinition, true, mUserProfile);
    }

    /**
     * Shows mCurrentValue formatted by the type's descriptor: with the weight unit abbreviation
     * for weight goals, or in the calories format string for calories goals; other goals leave the
     * text unchanged.
     */
    private void setCurrentValueToCenterTextview() {
        UnitsConverter weightConverter = getUnitConverter();
        GoalDescriptor descriptor = GoalsDescriptorProvider.getInstance(mUserProfile).getDescriptor(mActivityDefinition.getType());
        if (isWeightGoal()) {
            mWeight.setText("" + descriptor.getFormattedValue(mCurrentValue) + weightConverter.unitAbbreviation());
        }else if (isCaloriesGoal()){
            mWeight.setText(getString(R.string.consumed_calories_goal_format, descriptor.getFormattedValue(mCurrentValue)));
        }
    }

    private UnitsConverter getUnitConverter() {
        return ConvertersUtils.getWeightConverter(getCurrentUnitType());
    }

    /**
     * Reads the profile's units directly, unlike showDialog, which uses getUnitsOrDefault, so it
     * needs mUserProfile to be set.
     */
    private UnitsType getCurrentUnitType() {
        return mUserProfile.getUnits();
    }

    @Override
    public void onRetrieved(UserProfile profile) {
        // Skips a result that arrives after the view is gone, because all the setup below needs
        // the view.
        if (getView() == null) {
            return;
        }
        mUserProfile = profile;
        // mCurrentValue and the descriptor must be set before the init calls, which read both.
        mCurrentValue = GoalsFactory.getValue(mActivityDefinition, mUserProfile);

        mGoalDescriptor = GoalsDescriptorProvider.getInstance(mUserProfile).getDescriptor(mActivityDefinition.getType());

        setCurrentValueToCenterTextview();
        initRemoveButton(getView());
        initDescriptions(getView());
        initCenterView(getView());
    }


}
