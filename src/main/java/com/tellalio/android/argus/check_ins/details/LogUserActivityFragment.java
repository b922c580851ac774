/*
 * Builds a check-in form from an activity definition: each value definition becomes an input row,
 * with units taken from the current user profile, and a log button is enabled only once every
 * mandatory row has a value. newInstance stores the definition in the arguments, and onCreate
 * copies its value definitions into an array whose indexes match the row indexes. On a fresh
 * start, onCreate also requests the profile, and onRetrieved then adds one row per definition.
 * Every value-change callback re-checks the button, and a click goes to a host that implements
 * OnLogClickListener. A CompletionBodyWeightActivity host instead hides the button and seeds the
 * rows from its check-in.
 */
package com.tellalio.android.argus.check_ins.details;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.model.ValueDefinition;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.fragments.OptionsFragment;
import com.tellalio.android.argus.fragments.option_value_types.OptionValue;
import com.tellalio.android.argus.utils.ConvertersUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ViewUtils;
import com.tellalio.android.argus.utils.units_converts.CelsiusUnitsConverter;
import com.tellalio.android.argus.utils.units_converts.FahrenheitUnitsConverter;
import com.tellalio.android.argus.utils.units_converts.KilometerUnitsConverter;
import com.tellalio.android.argus.utils.units_converts.MileUnitsConverter;
import com.tellalio.android.argus.utils.units_converts.SIUnitPassThroughConverter;
import com.tellalio.android.argus.utils.units_converts.UnitsConverter;

import java.util.Date;
import java.util.List;

public class LogUserActivityFragment
        extends OptionsFragment implements UserProfileRetriever.UserRetrieveListener
{

    /**
     * Callback the host activity implements to receive log-button clicks, with the fragment passed
     * so the host can read its values.
     */
    public interface OnLogClickListener
    {
        void onLogClick(LogUserActivityFragment sender, View logButton);
    }

    /**
     * Set only while attached to a host that implements the interface; onDetach clears it.
     */
    private OnLogClickListener mOnLogClickListener;


    private static final String LOG_TAG = "LogUserActivityFragment";

    /**
     * Both keys serve the creation arguments and the saved state, so onCreate can read either
     * bundle the same way.
     */
    public static final String ARGUMENT_ACTIVITY_DEFINITION_KEY = "ACTIVITY DEFINITION";
    public static final String ARGUMENT_USER_PROFILE_KEY = "USER PROFILE";

    /**
     * The log button; null before onCreateView and after onDestroyView, which is why
     * resolveActionButtonState checks it.
     */
    protected View mActionView;

    private ActivityDefinition mActivityDefinition;
    
    /**
     * Never null after onCreate (empty when there are no definitions); index i here is the same
     * index used for option row i and for mOptionsValues.
     */
    private ValueDefinition[] mValueDefinitions;
    
    private UserProfile mUserProfile;

    /**
     * True when the host is a CompletionBodyWeightActivity; onCreateView then hides the log
     * button.
     */
    private boolean mBWCompletion = false;

    /**
     * Check-in supplied by a CompletionBodyWeightActivity host; onRetrieved uses its timestamp and
     * its weight property as starting row values.
     */
    private ICheckIn mEditedCheckIn;
    
    /**
     * A null definition leaves the key out, so onCreate reads null and the fragment ends up with
     * zero value definitions.
     */
    public static final LogUserActivityFragment newInstance(ActivityDefinition activityDefinition)
    {
        Bundle arguments = new Bundle();
        if(activityDefinition != null)
        {
            arguments.putParcelable(ARGUMENT_ACTIVITY_DEFINITION_KEY, activityDefinition);
        }
        LogUserActivityFragment fragmentInstance = new LogUserActivityFragment();
        fragmentInstance.setArguments(arguments);

        return fragmentInstance;
    }

    @Override
    protected int getViewLayoutResourceId()
    {
        return R.layout.fragment_log_user_activity;
    }

    /**
     * The two host kinds are exclusive: a host implementing OnLogClickListener is never treated as
     * a body-weight completion, even if it is also a CompletionBodyWeightActivity.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        if(activity instanceof OnLogClickListener)
        {
            mOnLogClickListener = (OnLogClickListener)activity;
        }else if(activity instanceof CompletionBodyWeightActivity)
        {
            mBWCompletion = true;
            mEditedCheckIn = ((CompletionBodyWeightActivity) activity).getCheckIn();
            Log.i("TAG","HELO ");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Dropping the reference keeps the fragment from holding the detached activity.
        mOnLogClickListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle argumentsOrSavedState;
        // Saved state takes precedence because onSaveInstanceState writes the same keys, including
        // any profile that was held.
        if(savedInstanceState != null)
        {
            argumentsOrSavedState = savedInstanceState;
        }else
        {
            argumentsOrSavedState = getArguments();
        }

        mActivityDefinition = argumentsOrSavedState.getParcelable(ARGUMENT_ACTIVITY_DEFINITION_KEY);
        mUserProfile = (UserProfile)argumentsOrSavedState.getParcelable(ARGUMENT_USER_PROFILE_KEY);


        ValueDefinition[] valueDefinitions = null;
        if(mActivityDefinition != null)
        {
            List<ValueDefinition> originalValueDefinitions = mActivityDefinition.getValueDefinitions();
            // A null or empty list falls through to the zero-length array below, so later loops
            // need no null checks.
            if(originalValueDefinitions != null && !originalValueDefinitions.isEmpty())
            {
                valueDefinitions = new ValueDefinition[originalValueDefinitions.size()];
                originalValueDefinitions.toArray(valueDefinitions);
            }
        }

        if(valueDefinitions == null)
        {
            valueDefinitions = new ValueDefinition[0];
        }
        mValueDefinitions = valueDefinitions;


        // After re-creation no new profile request is made, so onRetrieved does not add rows again
        // on that path.
        boolean justCreated = savedInstanceState == null;
        if (justCreated) {
            // Set up requests for profile
            UserProfileRetriever profileRetriever = new UserProfileRetriever();
            profileRetriever.setRetrieveListener(this);
            profileRetriever.retrieveCurrentProfile();
        }
    }

    /**
     * Converts a digit count into the fraction range for a number picker: 2 gives 100, 1 gives 10,
     * and 0 or a negative count gives 0.
     */
    private static int fractionDigitsToFractionRange(int fractionDigits)
    {
        int result = 0;
        if(fractionDigits > 0)
        {
            result = (int)Math.pow(10.0d, fractionDigits);
        }
        return result;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // save arguments
        if(mActivityDefinition != null)
        {
            outState.putParcelable(ARGUMENT_ACTIVITY_DEFINITION_KEY, mActivityDefinition);
        }

        if(mUserProfile != null)
        {
            outState.putParcelable(ARGUMENT_USER_PROFILE_KEY, mUserProfile);
        }
    }


    public ValueDefinition[] getValueDefinitions()
    {
        return mValueDefinitions;
    }
    
    /**
     * Relies on onCreate having run: the background tint reads mActivityDefinition, using the
     * navigation color for both normal and active states and the icon color as the third value.
     */
    @Override
    public View onCreateView(LayoutInflater inflater , @Nullable ViewGroup container , @Nullable Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mActionView = view.findViewById(R.id.action_log);

        if(mActionView != null && mActivityDefinition != null)
        {
            Drawable drawable = mTintDrawableHelper.getControlDrawable(mActivityDefinition.getNavigationColor(),mActivityDefinition.getNavigationColor(),mActivityDefinition.getIconColor(), R.drawable.button_mask_with_shadows, PorterDuff.Mode.MULTIPLY);
            ViewUtils.setBackground(mActionView, drawable);
        }

        // The body-weight host only hides the button; its enabled state is still resolved below.
        if(mBWCompletion)
        {
            mActionView.setVisibility(View.GONE);
        }
        // Runs before onRetrieved has added rows, so at this point it reflects whatever entries
        // mOptionsValues holds.
        resolveActionButtonState();


        // Without a listener no click handler is set, so tapping the button does nothing.
        if(mActionView != null && mOnLogClickListener != null)
        {
            mActionView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mOnLogClickListener.onLogClick(LogUserActivityFragment.this, v);
                }
            });
        }
        
        
        return view;
    }
    

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        mActionView = null;
    }

    /**
     * Used for option rows with choice buttons: each button keeps its own default text color as
     * both its normal and active color, while the activity's icon color supplies the third value
     * for the text colors and the spinner background.
     */
    @Override
    protected void setupTitleAndValueAppearance(Context context, TextView titleTextView, Button... valueButtons)
    {

        titleTextView.setTextAppearance(context, R.attr.textAppearanceTitle);
        if(valueButtons != null && valueButtons.length > 0)
        {
            for(Button valueButton : valueButtons)
            {

                valueButton.setTextAppearance(context, R.attr.textAppearanceSubtitle);

                ColorStateList colorStateList = valueButton.getTextColors();
                Integer specifiedTitleColor = null;
                if(colorStateList != null)
                {
                    specifiedTitleColor = colorStateList.getDefaultColor();
                }

                // Active color is the same as the normal color, so only the icon color varies the
                // look.
                Integer activeColor = specifiedTitleColor;

                colorStateList = mTintDrawableHelper.getDefaultColorStateList(specifiedTitleColor, activeColor, mActivityDefinition.getIconColor());
                valueButton.setTextColor(colorStateList);


                final Drawable drawable = mTintDrawableHelper.getControlDrawable(specifiedTitleColor, activeColor, mActivityDefinition.getIconColor(), R.drawable.button_spinner_mtrl_am_alpha);
                    ViewUtils.setBackground(valueButton, drawable);
            }
        }
    }

    /**
     * Variant for a text value with a go-to button; only the go-to image is tinted, with the
     * activity's icon color.
     */
    @Override
    protected void setupTitleAndValueAppearance(Context context, TextView titleTextView, TextView valueTextView, ImageButton goToUriButton)
    {

        titleTextView.setTextAppearance(context, R.attr.textAppearanceTitle);
        valueTextView.setTextAppearance(context, R.attr.textAppearanceSubtitle);

        final Drawable drawable = mTintDrawableHelper.getControlDrawable(null, null, mActivityDefinition.getIconColor(), R.drawable.button_go_to_mtrl_am_alpha);
        goToUriButton.setImageDrawable(drawable);
    }

    /**
     * Switch thumb and track are both tinted with the activity's icon color as the active color,
     * leaving the other two colors unset.
     */
    @Override
    protected void setupTitleAndValueAppearance(Context context, TextView titleTextView, SwitchCompat booleanSwitch)
    {
        titleTextView.setTextAppearance(context, R.attr.textAppearanceTitle);
        booleanSwitch.setTextAppearance(context, R.attr.textAppearanceSubtitle);

        Integer activeColor = mActivityDefinition.getIconColor();

        final Drawable thumb = mTintDrawableHelper.getSwitchThumbDrawable(null, null, activeColor);
        booleanSwitch.setThumbDrawable(thumb);

        final Drawable track = mTintDrawableHelper.getSwitchTrackDrawable(null, null, activeColor);
        booleanSwitch.setTrackDrawable(track);

    }

    /**
     * Each value-change override below lets the base class record the value first, then re-checks
     * whether the log button may be enabled.
     */
    @Override
    protected void onSwitchValueChanged(int index, boolean value)
    {
        super.onSwitchValueChanged(index, value);
        resolveActionButtonState();
    }

    @Override
    protected void onDateTimeValueChanged(int index, Date value)
    {
        super.onDateTimeValueChanged(index, value);
        resolveActionButtonState();
    }

    @Override
    protected void onNumberValueChanged(int index, Double value)
    {
        super.onNumberValueChanged(index, value);
        resolveActionButtonState();
    }

    /**
     * When a "duration" row changes and the "start" row is still empty, the start is back-dated
     * from now. Example: a 1,800,000 ms (30 minute) duration entered at 10:00 sets the start to
     * 9:30.
     */
    @Override
    protected void onDurationValueChanged(int index, long milliseconds)
    {
        super.onDurationValueChanged(index, milliseconds);
        ValueDefinition valueDefinition = mValueDefinitions[index];

        if("duration".equals(valueDefinition.getTag()))
        {
            // Stays -1 when no definition carries the "start" tag.
            int startTimeOptionIndex = -1;
            // Look for 'start' tag
            for(int i = 0; i < mValueDefinitions.length; i++)
            {
                valueDefinition = mValueDefinitions[i];
                if("start".equals(valueDefinition.getTag()))
                {
                    startTimeOptionIndex = i;
                    break;
                }
            }

            // handle duration without start option
            OptionValue startTimeOptionValue = mOptionsValues.get(startTimeOptionIndex);
            // An already chosen start time is never overwritten; only an empty one is filled.
            if(startTimeOptionValue != null && startTimeOptionValue.getValue() == null)
            {
                Date startDate = new Date(System.currentTimeMillis() - milliseconds);
                // Goes through the override, which stores the date and re-resolves the button
                // before the final check below.
                onDateTimeValueChanged(startTimeOptionIndex, startDate);
            }
        }

        resolveActionButtonState();
    }

    /**
     * Enabled only when there is at least one definition and no mandatory row has a null value, so
     * zero definitions leave it disabled. An index with no entry in mOptionsValues does not
     * disable the button; only an entry whose value is null does.
     */
    protected void resolveActionButtonState()
    {
        if(mActionView != null)
        {
            boolean enabled = false;
            if(mValueDefinitions != null && mValueDefinitions.length > 0)
            {
                enabled = true;
                for(int i = 0; i < mValueDefinitions.length; i++)
                {
                    ValueDefinition valueDef = mValueDefinitions[i];
                    // Optional rows never affect the result, whether set or not.
                    if(valueDef.isOptional())
                    {
                        continue;
                    }
                    OptionValue optionValue = mOptionsValues.get(i);
                    if(optionValue != null && optionValue.getValue() == null)
                    {
                        // mandatory value is not set
                        enabled = false;
                        break;
                    }
                }
            }
            mActionView.setEnabled(enabled);
        }
    }
    
    
    /**
     * Adds one row per value definition, in array order, with the row index equal to the
     * definition index; the type-specific cases choose the converter, precision and starting
     * value.
     */
    @Override
    public void onRetrieved(UserProfile retrievedProfile)
    {
        for(int i = 0; i < mValueDefinitions.length; i++)
        {
            ValueDefinition valueDefinition = mValueDefinitions[i];
            
            UnitsType unitsType = retrievedProfile.getUnitsOrDefault();
            
            double minValue = valueDefinition.getMinimumValue();
            // The upper bound is one below the definition's maximum, but never at or below the
            // minimum. Example: min 0, max 300 gives 299; min 0, max 1 gives 0, which is raised to
            // 1.
            double maxValue = valueDefinition.getMaximumValue() - 1;
            if(maxValue <= minValue)
            {
                maxValue = minValue + 1;
            }
            double defaultValue = valueDefinition.getDefaultValue();
            // clamp defaultValue to the allowed range
            if(defaultValue < minValue)
            {
                defaultValue = minValue;
            }
            if(defaultValue > maxValue)
            {
                defaultValue = maxValue;
            }
            
            switch(valueDefinition.getValueType())
            {
                case DATETIME:
                {
                    String tag = valueDefinition.getTag();
                    // Only a "timestamp" tagged date starts at the current time (an edited
                    // check-in's own time); any other date field starts empty and must be filled
                    // if it is mandatory.
                    if("timestamp".equalsIgnoreCase(tag))
                    {
                        Date now = mEditedCheckIn != null ? new Date(mEditedCheckIn.getTimeStamp()) : new Date();
                        addOptionWithDateTimeValue(i , true, valueDefinition.isOptional(), valueDefinition.getTitle(), now, null , null , null , null , 3);
                        
                    } else
                    {
                        Date now = null;
                        addOptionWithDateTimeValue(i , true, valueDefinition.isOptional(), valueDefinition.getTitle(), now, null , null , null , null , 3);
                    }
                    break;
                }
                case DURATION:
                {
                    // Duration rows always start empty; a value entered later can fill the start
                    // row through onDurationValueChanged.
                    addOptionWithDurationValue(i , true, valueDefinition.isOptional(), valueDefinition.getTitle(), null);
                    break;
                }
                case DISTANCE:
                {
                    
                    UnitsConverter unitsConverter;
                    // The imperial setting selects miles; any other units value selects
                    // kilometers.
                    if(unitsType == UnitsType.IMPERIAL)
                    {
                        unitsConverter = new MileUnitsConverter();
                    }else{
                        unitsConverter = new KilometerUnitsConverter();
                    }
                    // Distance ignores the definition's fraction digits and always uses 2, giving
                    // a fraction range of 100.
                    int fractionDigitsCount = 2;
                    NumberPicker.Formatter fractionFormatter = null;
                    // With 2 digits the format becomes "%02d0", so a fraction value of 5 is shown
                    // as "050"; the ternary keeps the width at least 1.
                    fractionFormatter = new StringFormatBasedFormatter("%0" + (fractionDigitsCount < 1 ? 1 : fractionDigitsCount) + "d0");
                    addOptionWithNumberValue(i , true, valueDefinition.isOptional(), valueDefinition.getTitle(), null, defaultValue, minValue, maxValue, fractionDigitsToFractionRange(fractionDigitsCount), null, unitsConverter, null, fractionFormatter);
                    
                    break;
                }
                case TEMPERATURE:
                {
                    UnitsConverter unitsConverter;
                    // The imperial setting selects Fahrenheit; any other units value selects
                    // Celsius.
                    if(unitsType == UnitsType.IMPERIAL)
                    {
                        unitsConverter = new FahrenheitUnitsConverter();
                    }else{
                        unitsConverter = new CelsiusUnitsConverter();
                    }
                    int fractionDigitsCount = valueDefinition.getFractionDigitsCount();
                    addOptionWithNumberValue(i , true, valueDefinition.isOptional(), valueDefinition.getTitle(), null, defaultValue, minValue, maxValue, fractionDigitsToFractionRange(fractionDigitsCount), null, unitsConverter, null, null);
                    break;
                }
                case WEIGHT:
                {
                    // The converter is chosen by ConvertersUtils from the profile's units, unlike
                    // distance and temperature, which choose theirs here.
                    UnitsConverter unitsConverter = ConvertersUtils.getWeightConverter(unitsType);
                    int fractionDigitsCount = valueDefinition.getFractionDigitsCount();
                    // an edited weighing shows the weight stored under its definition's tag
                    Double weight = mEditedCheckIn != null ? mEditedCheckIn.getPropertyAsDouble(valueDefinition.getTag()) : null;
                    // The edited weight is the row's current value; without an edited check-in the
                    // row starts with no value and only the default.
                    addOptionWithNumberValue(i , true, valueDefinition.isOptional(), valueDefinition.getTitle(), weight, defaultValue, minValue, maxValue, fractionDigitsToFractionRange(fractionDigitsCount), null, unitsConverter, null, null);
                    break;
                }
                case PERCENTAGE:
                {
                    int fractionDigitsCount = valueDefinition.getFractionDigitsCount();
                    String originUnitSymbol = "%";
                    // No unit conversion is applied; the pass-through converter only carries the
                    // "%" symbol.
                    addOptionWithNumberValue(i , true, valueDefinition.isOptional(), valueDefinition.getTitle(), null, defaultValue, minValue, maxValue, fractionDigitsToFractionRange(fractionDigitsCount), null, new SIUnitPassThroughConverter(originUnitSymbol), null, null);
                    break;
                }
                case NUMBER:
                {
                    // Generic numbers take their unit symbol from the definition and are passed
                    // through unconverted.
                    CharSequence unitSymbol = valueDefinition.getUnit();
                    int fractionDigitsCount = valueDefinition.getFractionDigitsCount();
                    addOptionWithNumberValue(i , true, valueDefinition.isOptional(), valueDefinition.getTitle(), null, defaultValue, minValue, maxValue, fractionDigitsToFractionRange(fractionDigitsCount), null, new SIUnitPassThroughConverter(unitSymbol), null, null);
                    break;
                }
                // Unknown value types get no row, so that index has no entry in mOptionsValues.
                default:
                {
                    Log.e(LOG_TAG,"Could not generate log option row for ValueDefinition! " + valueDefinition);
                    break;
                }
            }
            
        }
        // The rows arrive after the view was made, so the button takes their (empty) values now.
        resolveActionButtonState();
    }
    
    
    /**
     * Formats picker values with a String.format pattern, for example "%02d0" turns 7 into "070";
     * it is used only for distance fractions.
     */
    private static class StringFormatBasedFormatter implements NumberPicker.Formatter {
        
        private String mFormat;
        
        public StringFormatBasedFormatter(@NonNull String format)
        {
            mFormat = format;
        }
        
        @Override
        public String format(int value) {
            return String.format(mFormat, value);
        }
    }
}
