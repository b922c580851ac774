/*
 * Renders a date-time option into a container holding separate date and time text views,
 * formatting with the two formatters given at construction. fillOptionView writes the text and
 * switches both formatters to the option's time zone before each use, so the formatters stay in
 * that zone afterwards. setViewState chooses which of the two views appear from the option's mode
 * bits and sets their enabled state.
 */
package com.tellalio.android.argus.fragments.option_value_fillers;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.fragments.option_value_types.DateTimeOptionValue;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeOptionValueViewFiller implements OptionValueViewFiller<ViewGroup,DateTimeOptionValue> {
    private static String DATE_FORMAT = "DD/MM/YYYY";
    private SimpleDateFormat mTimeFormatter;
    private SimpleDateFormat mDateFormatter;
    private String mNoTimePlaceholder;
    private String mNoDatePlaceholder;

    public DateTimeOptionValueViewFiller(@NonNull SimpleDateFormat timeFormatter, @NonNull String noTimePlaceholder,
                                         @NonNull SimpleDateFormat dateFormatter, @NonNull String noDatePlaceholder) {
        if (timeFormatter == null) {
            throw new NullPointerException("Time formatter cannot be null!");
        }
        if (dateFormatter == null) {
            throw new NullPointerException("Date formatter cannot be null!");
        }
        if (noTimePlaceholder == null) {
            throw new NullPointerException("Time placeholder cannot be null!");
        }
        if (noDatePlaceholder == null) {
            throw new NullPointerException("Date placeholder cannot be null!");
        }
        mTimeFormatter = timeFormatter;
        mDateFormatter = dateFormatter;
        mNoTimePlaceholder = noTimePlaceholder;
        mNoDatePlaceholder = noDatePlaceholder;
    }

    @Override
    public void fillOptionView(ViewGroup optionView, DateTimeOptionValue optionValue) {
        TextView dateView = (TextView) optionView.findViewById(R.id.action_date);
        TextView timeView = (TextView) optionView.findViewById(R.id.action_time);

        Date date = optionValue.getValue();
        if (date != null) {
            // The time zone comes from the option, so the instant is shown in the option's zone
            // rather than in whatever zone the formatter last had.
            mTimeFormatter.setTimeZone(optionValue.getTimeZone());
            mDateFormatter.setTimeZone(optionValue.getTimeZone());
            dateView.setText(mDateFormatter.format(date));
            timeView.setText(mTimeFormatter.format(date));
        } else {
            // With no date, the date view shows the formatter's pattern string as a hint of the
            // expected format, and the time view shows the shared placeholder.
            if (mDateFormatter != null)
                dateView.setText(mDateFormatter.toPattern());
            else
                dateView.setText(DATE_FORMAT);
            timeView.setText(NO_VALUE_PLACEHOLDER);
        }
    }

    @Override
    public void setViewState(View optionContainer, ViewGroup optionView, DateTimeOptionValue optionValue) {
        optionContainer.setClickable(optionValue.isEnabled());
        optionContainer.setEnabled(optionValue.isEnabled());
        TextView dateView = (TextView) optionView.findViewById(R.id.action_date);
        TextView timeView = (TextView) optionView.findViewById(R.id.action_time);
        // Mode 3 shows both views, 2 only the date, 1 only the time, and 0 hides both.
        int mode = optionValue.getMode();
        // mode bit 2 shows the date, bit 1 shows the time
        dateView.setVisibility(((mode & 2) == 2) ? View.VISIBLE : View.GONE);
        timeView.setVisibility(((mode & 1) == 1) ? View.VISIBLE : View.GONE);
        dateView.setEnabled(optionValue.isEnabled());
        timeView.setEnabled(optionValue.isEnabled());
    }
}
