/*
 * Fills an option's text view with a weekly gain-or-lose calorie label, or with a dash placeholder
 * when the option has no value. fillOptionView starts a profile retrieval. Its callback,
 * onRetrieved, stores the profile that later fills read for units and weight. The static formatter
 * turns a number into locale text with an optional unit suffix. The stored weight-goal preference
 * is read once, when the instance is created.
 */
package com.tellalio.android.argus.calories.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.fragments.option_value_fillers.NumberOptionValueViewFiller;
import com.tellalio.android.argus.fragments.option_value_types.NumberOptionValue;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.units_converts.UnitsConverter;

import java.text.NumberFormat;

public class NumberOptionFilter extends NumberOptionValueViewFiller implements UserProfileRetriever.UserRetrieveListener  {
    SharedPreferences sharedPreferences = ApplicationContextProvider.getApplicationContext().
            getSharedPreferences("Calories_Weight", Context.MODE_PRIVATE);

    /**
     * Read once at construction, so preference changes written afterwards are not seen by this
     * instance; 0 when nothing has been stored.
     */
    Float gainLoseWeight = sharedPreferences.getFloat("calorie_gain_lose_weight", 0);

    private UserProfileRetriever mUserProfileRetriever;
    UserProfile mUserProfile;

    @Override
    public void fillOptionView(@NonNull TextView optionView, @NonNull NumberOptionValue optionValue) {
        Double valueToBePlaced = (double) gainLoseWeight;
        Double caloriesGainPerWeek = optionValue.getValue();

        // A new retriever is created on every fill and registered with this object as its
        // listener. The profile used below is whatever onRetrieved stored before the null check;
        // until one arrives, the defaults of 80 and UnitsType.DEFAULT apply.
        mUserProfileRetriever = new UserProfileRetriever();
        mUserProfileRetriever.setRetrieveListener(this);
        mUserProfileRetriever.retrieveCurrentProfile();

        if (caloriesGainPerWeek != null) {
            Context context = ApplicationContextProvider.getApplicationContext();
            double caloriesPerKilogram = 80;
            UnitsType unitsType = UnitsType.DEFAULT;
            if(mUserProfile != null) {
                unitsType = mUserProfile.getUnitsOrDefault();
                caloriesPerKilogram = mUserProfile.getWeightOrDefault();
            }

            // The value is scaled by 0.5 for imperial units and by 0.25 otherwise before unit
            // conversion, e.g. an option value of 2 becomes 1.0 or 0.5.
            CharSequence caloriesGainPerWeekText = caloriesFormatNumberValue(caloriesGainPerWeek * ((unitsType == UnitsType.IMPERIAL) ? 0.5 : 0.25),
                    2, optionValue.getUnitsConverter());
            // Comparing the stored goal with the profile weight picks the label: a goal of 85
            // against a weight of 80 shows the gain string, and a goal of 80 or less shows the
            // lose string, including the unset goal of 0.
            if(valueToBePlaced > caloriesPerKilogram){
                optionView.setText(String.format(context.getString(R.string.gain_calories), caloriesGainPerWeekText));
            } else {
                optionView.setText(String.format(context.getString(R.string.lose_calories), caloriesGainPerWeekText));
            }
        } else {
            // With no value, the view shows "---", followed by a space and the unit abbreviation
            // when the converter has one.
            StringBuilder unitAbbreviationBuilder = new StringBuilder();
            unitAbbreviationBuilder.append("---");
            CharSequence unitsAbbreviation = optionValue.getUnitsConverter().unitAbbreviation();
            if (unitsAbbreviation != null) {
                unitAbbreviationBuilder.append(" ").append(unitsAbbreviation);
            }
            optionView.setText(unitAbbreviationBuilder.toString());
        }
    }

    /**
     * Converts from SI units with the given converter, then formats with the default-locale
     * NumberFormat, keeping one to maxFractionDigits fraction digits: with 2, a converted 1
     * becomes "1.0" and 1.234 becomes "1.23". A null value yields "---". A non-null unit
     * abbreviation is appended after a space, and the result is then a SpannableStringBuilder
     * rather than a String.
     */
    public static final CharSequence caloriesFormatNumberValue(Double objectValue, int maxFractionDigits, @NonNull UnitsConverter typicalUnitsConverter) {
        CharSequence rv = "---";
        if (objectValue != null) {
            Double caloriesPerWeek = typicalUnitsConverter.convertFromSIUnits(objectValue);
            NumberFormat numberFormat = NumberFormat.getInstance();
            numberFormat.setMaximumFractionDigits(maxFractionDigits);
            numberFormat.setMinimumFractionDigits(1);
            numberFormat.setMinimumIntegerDigits(1);
            rv = numberFormat.format(caloriesPerWeek);
            CharSequence unitsAbbreviation = typicalUnitsConverter.unitAbbreviation();
            if(unitsAbbreviation != null) {
                SpannableStringBuilder rvSpannableBuilder = new SpannableStringBuilder();
                rvSpannableBuilder.append(rv).append(" ").append(unitsAbbreviation);
                rv = rvSpannableBuilder;
            }
        }
        return rv;
    }

    @Override
    public void onRetrieved(UserProfile retrievedUserProfile) {
        mUserProfile = retrievedUserProfile;
    }
}
