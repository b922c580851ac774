/*
 * Keeps option values in an ordered map keyed by option id and builds one row per option inside
 * the options container, choosing the layout, filler and listeners by the value's type. The add
 * methods store a value and, if a view exists, build its row at once; onCreateView rebuilds every
 * row from the map after the view is recreated. User edits from rows and picker dialogs go through
 * the typed on...ValueChanged hooks into onOptionValueChanged. That method stores the value,
 * refills the row and tells the listener only when the value really changed. Filling a row sets
 * mFillingViews, so the row's own change listeners ignore programmatic updates.
 */
package com.tellalio.android.argus.fragments;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.check_ins.timeline.formatters.DurationFormatter;
import com.tellalio.android.argus.fragments.option_value_fillers.CheckableChoiceOptionValueViewFiller;
import com.tellalio.android.argus.fragments.option_value_fillers.ChoiceOptionValueViewFiller;
import com.tellalio.android.argus.fragments.option_value_fillers.DateTimeOptionValueViewFiller;
import com.tellalio.android.argus.fragments.option_value_fillers.DurationOptionValueViewFiller;
import com.tellalio.android.argus.fragments.option_value_fillers.EditableTextOptionValueViewFiller;
import com.tellalio.android.argus.fragments.option_value_fillers.NumberOptionValueViewFiller;
import com.tellalio.android.argus.fragments.option_value_fillers.OptionValueViewFiller;
import com.tellalio.android.argus.fragments.option_value_fillers.SwitchOptionValueViewFiller;
import com.tellalio.android.argus.fragments.option_value_fillers.TextOptionValueViewFiller;
import com.tellalio.android.argus.fragments.option_value_types.ChoiceOptionValue;
import com.tellalio.android.argus.fragments.option_value_types.DateTimeOptionValue;
import com.tellalio.android.argus.fragments.option_value_types.EditableTextOptionValue;
import com.tellalio.android.argus.fragments.option_value_types.NumberOptionValue;
import com.tellalio.android.argus.fragments.option_value_types.OptionValue;
import com.tellalio.android.argus.settings.stepcounting.BeforeOptionCheckedListener;
import com.tellalio.android.argus.utils.TintDrawableHelper;
import com.tellalio.android.argus.utils.units_converts.UnitsConverter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

/**
 * A list of options (rows): each has an id, a name and a value of one kind (text that may launch a
 * URI, switch, number, choice as spinner or radio buttons, date/time, duration, editable text).
 * The values live in the fragment and outlast its views; the rows are (re)built from them in
 * onCreateView. When the user changes a value the listener hears of it.
 */
public class OptionsFragment extends Fragment {

    /**
     * Told when the user changes an option's value, or taps an option that launches a URI.
     */
    public interface OnOptionValueChangeListener {
        /**
         * fromValue is the stored value before the change and toValue the one after. They are
         * never equal, since onOptionValueChanged skips values that did not change.
         */
        void onOptionValueChanged(OptionsFragment fragment, int optionId, Object fromValue, Object toValue);

        /**
         * @return true if the URI was handled.
         */
        boolean onOptionValueLaunchUri(OptionsFragment fragment, int optionId, Uri launchUri);
    }

    /**
     * The views of one option row; the row's root view holds it as its tag.
     */
    public static class OptionViewHolder {
        public final int optionId;
        public final View optionView;
        public final TextView optionNameView;
        /**
         * The view the filler writes the value into: a text view, switch, spinner, radio group,
         * date/time container or edit text, depending on the row.
         */
        public final View optionValueView;
        public final OptionValueViewFiller optionFiller;

        public OptionViewHolder(int optionId, View optionView, TextView optionNameView, View optionValueView,
                                OptionValueViewFiller optionFiller) {
            this.optionId = optionId;
            this.optionView = optionView;
            this.optionNameView = optionNameView;
            this.optionValueView = optionValueView;
            this.optionFiller = optionFiller;
        }
    }

    // Kinds of option rows (OptionValue.getValueType()).
    protected static final int OPTION_CELL_TYPE_TEXT_VALUE = 1;
    protected static final int OPTION_CELL_TYPE_SWITCH_VALUE = 2;
    protected static final int OPTION_CELL_TYPE_NUMBER_VALUE = 3;
    protected static final int OPTION_CELL_TYPE_CHOICE_VALUE = 4;
    protected static final int OPTION_CELL_TYPE_RADIO_CHOICE_VALUE = 5;
    protected static final int OPTION_CELL_TYPE_DATETIME_VALUE = 6;
    protected static final int OPTION_CELL_TYPE_DURATION_VALUE = 7;
    protected static final int OPTION_CELL_TYPE_EDITABLE_TEXT_VALUE = 8;
    /**
     * The calories kind is built exactly like the number kind, with the same layout, filler and
     * picker. Each constant selects a case in restoreInstanceOptionValueView, and a value of any
     * other type gets no row.
     */
    protected static final int OPTION_CELL_TYPE_NUMBER_CALORIES_VALUE = 9;

    /**
     * All picker dialogs share this one tag in the child fragment manager.
     */
    private static final String DIALOG_TAG = "OptionsFragment.dialog";

    /**
     * Option values by option id, in the order the options were added (which is the rows' order).
     */
    protected final Map<Integer, OptionValue> mOptionsValues = new LinkedHashMap<>();

    /**
     * The rows' parent while the fragment has a view.
     */
    protected ViewGroup mOptionsContainer;

    /**
     * Created in onAttach with the attaching context, so it is null before the fragment is first
     * attached.
     */
    protected TintDrawableHelper mTintDrawableHelper;

    /**
     * There is a single listener, and setting another replaces it. With none set, changes are
     * still stored but reported to no one.
     */
    private OnOptionValueChangeListener mOnOptionValueChangeListener;

    /**
     * Holds null for switches added without a veto listener; a null entry lets the switch take
     * whatever state the user picks.
     */
    private final Map<Integer, BeforeOptionCheckedListener> mBeforeOptionCheckedListeners = new HashMap<>();
    /**
     * Per-option date formats. A null entry makes the row use the device's medium date format.
     */
    private final Map<Integer, SimpleDateFormat> mDateFormats = new HashMap<>();
    private final Map<Integer, NumberPicker.Formatter[]> mNumberFormatters = new HashMap<>();

    /**
     * While views are being filled from the values, their own change callbacks are ignored.
     */
    private boolean mFillingViews;

    /**
     * An empty public constructor lets the system recreate the fragment.
     */
    public OptionsFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mTintDrawableHelper = new TintDrawableHelper(context);
    }

    /**
     * @return the layout of the fragment; it holds the rows' parent with id options_container.
     */
    protected int getViewLayoutResourceId() {
        return R.layout.fragment_options;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(getViewLayoutResourceId(), container, false);
        final View optionsContainer = view.findViewById(R.id.options_container);
        // Rows go into options_container when the layout has a ViewGroup with that id, otherwise
        // into the root if it is a ViewGroup. With neither, no rows are built and the add methods
        // only store values.
        mOptionsContainer = optionsContainer instanceof ViewGroup ? (ViewGroup) optionsContainer
                : (view instanceof ViewGroup ? (ViewGroup) view : null);

        if (mOptionsContainer != null) {
            // Rows are built in the map's order, which is the order options were first added, so
            // each rebuilt row lands after the ones before it.
            for (Map.Entry<Integer, OptionValue> entry : mOptionsValues.entrySet()) {
                restoreInstanceOptionValueView(entry.getKey(), entry.getValue());
            }
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Values stay in mOptionsValues and only the container is dropped. Add and set calls made
        // without a view just update the values, and onCreateView shows them later.
        mOptionsContainer = null;
    }

    public void setOnOptionValueChangeListener(OnOptionValueChangeListener listener) {
        mOnOptionValueChangeListener = listener;
    }

    //region values

    /**
     * @return the options' values by option id.
     */
    public Map<Integer, Object> getOptions() {
        // Returns a new map in option order, so a caller can add or remove entries without
        // touching the fragment.
        final Map<Integer, Object> options = new LinkedHashMap<>();

        for (Map.Entry<Integer, OptionValue> entry : mOptionsValues.entrySet()) {
            options.put(entry.getKey(), entry.getValue().getValue());
        }
        return options;
    }

    /**
     * Sets an option's value (without telling the listener) and shows it.
     */
    public void setOptionValue(int optionId, Object value) {
        final OptionValue optionValue = mOptionsValues.get(optionId);

        // Unknown ids are ignored and no row is built for them.
        if (optionValue != null) {
            optionValue.setValue(value);
            refreshOptionView(optionId);
        }
    }

    public void setOptionEnabled(int optionId, boolean enabled) {
        final OptionValue optionValue = mOptionsValues.get(optionId);

        if (optionValue != null) {
            optionValue.setEnabled(enabled);
            refreshOptionView(optionId);
        }
    }

    /**
     * Sets a value the user picked, shows it and tells the listener if it changed.
     */
    protected void onOptionValueChanged(int optionId, Object newValue) {
        final OptionValue optionValue = mOptionsValues.get(optionId);

        if (optionValue == null) {
            return;
        }
        // The old value is taken before setValue, and the row is refilled whether or not the value
        // changed.
        final Object oldValue = optionValue.getValue();
        optionValue.setValue(newValue);
        refreshOptionView(optionId);

        // The comparison uses what getValue returns after setValue. With an old value of 3 and a
        // pick of 3 the listener is not called, while 3 then 4 reports (3, 4).
        if (!Objects.equals(oldValue, optionValue.getValue()) && mOnOptionValueChangeListener != null) {
            mOnOptionValueChangeListener.onOptionValueChanged(this, optionId, oldValue, optionValue.getValue());
        }
    }

    protected void onSwitchValueChanged(int index, boolean value) {
        onOptionValueChanged(index, value);
    }

    protected void onDateTimeValueChanged(int index, Date value) {
        onOptionValueChanged(index, value);
    }

    protected void onNumberValueChanged(int index, Double value) {
        onOptionValueChanged(index, value);
    }

    protected void onDurationValueChanged(int index, long milliseconds) {
        onOptionValueChanged(index, milliseconds);
    }

    protected void onChoiceValueChanged(int index, Integer selectedValueIndex) {
        onOptionValueChanged(index, selectedValueIndex);
    }

    protected void onEditableTextValueChanged(int index, CharSequence text) {
        // A String copy is stored, not the Editable. Later typing then cannot change the stored
        // value, and the equality check with the old value compares text.
        onOptionValueChanged(index, text != null ? text.toString() : null);
    }

    protected OptionValue newOptionValueInstance(int valueType, boolean enabled, boolean optional, CharSequence name, Object value) {
        // Subclasses can override this to store their own OptionValue type for the text, switch
        // and duration rows. The choice, date/time, editable text and number rows build their
        // classes directly.
        return new OptionValue(valueType, enabled, optional, name, value);
    }

    //endregion

    //region adding options

    public View addOptionWithTextValue(int optionId, boolean enabled, boolean optional, CharSequence name,
                                       CharSequence value, Uri launchUri) {
        final OptionValue optionValue = newOptionValueInstance(OPTION_CELL_TYPE_TEXT_VALUE, enabled, optional, name, value);
        optionValue.setLaunchUri(launchUri);
        putOption(optionId, optionValue);
        // The returned row is null when the fragment has no view yet.
        return getViewForOptionId(optionId);
    }

    public void addOptionWithSwitchValue(int optionId, boolean enabled, boolean optional, CharSequence name, boolean value) {
        addOptionWithSwitchValue(optionId, enabled, optional, name, value, null);
    }

    /**
     * @param beforeOptionCheckedListener asked before the switch takes the state the user picked.
     */
    public void addOptionWithSwitchValue(int optionId, boolean enabled, boolean optional, CharSequence name, boolean value,
                                         BeforeOptionCheckedListener beforeOptionCheckedListener) {
        // The entry is put even when the listener is null, which clears one left by an earlier
        // option with the same id.
        mBeforeOptionCheckedListeners.put(optionId, beforeOptionCheckedListener);
        putOption(optionId, newOptionValueInstance(OPTION_CELL_TYPE_SWITCH_VALUE, enabled, optional, name, value));
    }

    public void addOptionWithChoiceValue(int optionId, boolean enabled, boolean optional, CharSequence name,
                                         Integer selectedValueIndex, List<CharSequence> values) {
        // Spinner and radio rows share ChoiceOptionValue and differ only in the type constant.
        putOption(optionId, new ChoiceOptionValue(OPTION_CELL_TYPE_CHOICE_VALUE, enabled, optional, name, selectedValueIndex, values));
    }

    public void addOptionWithRadioChoiceValue(int optionId, boolean enabled, boolean optional, CharSequence name,
                                              Integer selectedValueIndex, List<CharSequence> values) {
        putOption(optionId, new ChoiceOptionValue(OPTION_CELL_TYPE_RADIO_CHOICE_VALUE, enabled, optional, name, selectedValueIndex, values));
    }

    /**
     * @param mode DateTimeOptionValue.MODE_TIME, MODE_DATE or MODE_DATETIME.
     */
    public void addOptionWithDateTimeValue(int optionId, boolean enabled, boolean optional, CharSequence name, Date value,
                                           Date defaultDate, Date minDateValue, Date maxDateValue, TimeZone timeZone, int mode) {
        addOptionWithDateTimeValue(optionId, enabled, optional, name, value, defaultDate, minDateValue, maxDateValue, timeZone, mode, null);
    }

    /**
     * @param dateFormat format of the date (null: the device's medium date format).
     */
    public void addOptionWithDateTimeValue(int optionId, boolean enabled, boolean optional, CharSequence name, Date value,
                                           Date defaultDate, Date minDateValue, Date maxDateValue, TimeZone timeZone, int mode,
                                           SimpleDateFormat dateFormat) {
        final DateTimeOptionValue optionValue = new DateTimeOptionValue(OPTION_CELL_TYPE_DATETIME_VALUE, enabled, optional, name,
                value, defaultDate, minDateValue, maxDateValue);
        // A null time zone is replaced by the device zone here, so calendarFor gets a zone from
        // the value.
        optionValue.setTimeZone(timeZone != null ? timeZone : TimeZone.getDefault());
        optionValue.setMode(mode);
        // The format is stored per id even when null, so re-adding an option without a format
        // drops an earlier one.
        mDateFormats.put(optionId, dateFormat);
        putOption(optionId, optionValue);
    }

    /**
     * @param durationMillis the duration in milliseconds, or null.
     */
    public void addOptionWithDurationValue(int optionId, boolean enabled, boolean optional, CharSequence name, Long durationMillis) {
        putOption(optionId, newOptionValueInstance(OPTION_CELL_TYPE_DURATION_VALUE, enabled, optional, name, durationMillis));
    }

    /**
     * @param continuousMode report every edit, not only the finished text.
     */
    public void addOptionWithEditableTextValue(int optionId, boolean enabled, boolean optional, boolean continuousMode,
                                               CharSequence name, CharSequence value, CharSequence hint, int inputType,
                                               int imeOptions) {
        final EditableTextOptionValue optionValue = new EditableTextOptionValue(OPTION_CELL_TYPE_EDITABLE_TEXT_VALUE, enabled,
                optional, continuousMode, name, value);
        optionValue.setHint(hint);
        optionValue.setInputType(inputType);
        optionValue.setImeOptions(imeOptions);
        putOption(optionId, optionValue);
    }

    /**
     * @param value value in SI units (shown through the converter), or null.
     * @param fractionRange steps of the fractional part (e.g. 10 for one digit), 0 for none.
     * @param fractionSeparator shown between the whole and the fractional part; null shows a
     *                          decimal number.
     */
    public void addOptionWithNumberValue(int optionId, boolean enabled, boolean optional, CharSequence name, Double value,
                                         double defaultValue, double minValue, double maxValue, int fractionRange,
                                         CharSequence fractionSeparator, @NonNull UnitsConverter unitsConverter,
                                         NumberPicker.Formatter majorNumbersFormatter, NumberPicker.Formatter minorNumbersFormatter) {
        putOption(optionId, newNumberOptionValue(OPTION_CELL_TYPE_NUMBER_VALUE, enabled, optional, name, value, defaultValue,
                minValue, maxValue, fractionRange, fractionSeparator, unitsConverter, majorNumbersFormatter, minorNumbersFormatter));
    }

    /**
     * A number option of the calorie set-up screens.
     *
     * @param showText not read: the row shows its name and its value.
     */
    public void addOptionWithNumberValueCalories(int optionId, boolean enabled, boolean optional, CharSequence name,
                                                 Double value, double defaultValue, double minValue, double maxValue,
                                                 int fractionRange, CharSequence fractionSeparator,
                                                 @NonNull UnitsConverter unitsConverter,
                                                 NumberPicker.Formatter majorNumbersFormatter,
                                                 NumberPicker.Formatter minorNumbersFormatter, boolean showText) {
        putOption(optionId, newNumberOptionValue(OPTION_CELL_TYPE_NUMBER_CALORIES_VALUE, enabled, optional, name, value,
                defaultValue, minValue, maxValue, fractionRange, fractionSeparator, unitsConverter, majorNumbersFormatter,
                minorNumbersFormatter));
    }

    private NumberOptionValue newNumberOptionValue(int valueType, boolean enabled, boolean optional, CharSequence name, Double value,
                                                   double defaultValue, double minValue, double maxValue, int fractionRange,
                                                   CharSequence fractionSeparator, UnitsConverter unitsConverter,
                                                   NumberPicker.Formatter majorNumbersFormatter,
                                                   NumberPicker.Formatter minorNumbersFormatter) {
        final NumberOptionValue optionValue = new NumberOptionValue(valueType, enabled, optional, name, value, unitsConverter);
        // The default and bounds stay in SI units; showNumberPicker converts them to display units
        // when the dialog opens.
        optionValue.setDefaultValue(defaultValue);
        optionValue.setMinValue(minValue);
        optionValue.setMaxValue(maxValue);
        optionValue.setFractionRange(fractionRange);
        optionValue.setFractionSeparator(fractionSeparator);
        optionValue.setMajorNumbersFormatter(majorNumbersFormatter);
        optionValue.setMinorNumbersFormatter(minorNumbersFormatter);
        return optionValue;
    }

    /**
     * Stores the option (replacing one with the same id) and builds its row if there is a view.
     */
    private void putOption(int optionId, OptionValue optionValue) {
        // LinkedHashMap keeps a replaced key at its first position, so re-adding an option keeps
        // its place in the order.
        mOptionsValues.put(optionId, optionValue);

        if (mOptionsContainer != null) {
            // Builds the row at once when a view exists; without one, onCreateView builds it
            // later.
            restoreInstanceOptionValueView(optionId, optionValue);
        }
    }

    //endregion

    //region rows

    /**
     * Builds the row of an option and adds it to the container.
     *
     * @return false if the option's kind has no row here.
     */
    protected boolean restoreInstanceOptionValueView(int optionId, OptionValue optionValue) {
        if (mOptionsContainer == null) {
            return false;
        }
        // Rows are inflated with the container's context, so they take its theme.
        final LayoutInflater inflater = LayoutInflater.from(mOptionsContainer.getContext());
        final Context context = inflater.getContext();

        switch (optionValue.getValueType()) {
            case OPTION_CELL_TYPE_TEXT_VALUE:
            case OPTION_CELL_TYPE_NUMBER_VALUE:
            case OPTION_CELL_TYPE_NUMBER_CALORIES_VALUE:
            // Text, number, calories and duration rows share the name-and-value layouts and differ
            // only in filler and click action.
            case OPTION_CELL_TYPE_DURATION_VALUE: {
                // a text row shows its value as text, the other rows on a value button
                final boolean textRow = optionValue.getValueType() == OPTION_CELL_TYPE_TEXT_VALUE;
                final View optionView = inflater.inflate(textRow ? R.layout.option_name_and_value : R.layout.option_name_and_button, mOptionsContainer, false);
                final TextView nameView = (TextView) optionView.findViewById(R.id.text_view_name);
                final TextView valueView = (TextView) optionView.findViewById(textRow ? R.id.text_view_value : R.id.action_option);
                final ImageButton goToButton = (ImageButton) optionView.findViewById(R.id.img_go_to);
                setupTitleAndValueAppearance(context, nameView, valueView, goToButton);

                final OptionValueViewFiller filler;
                final View.OnClickListener onClick;

                if (optionValue.getValueType() == OPTION_CELL_TYPE_TEXT_VALUE) {
                    filler = new TextOptionValueViewFiller();
                    // A text row launches its URI from both the row and the go-to button.
                    // launchUri ignores the tap when the option is disabled or has no URI.
                    onClick = v -> launchUri(optionId);
                    goToButton.setOnClickListener(onClick);
                } else if (optionValue.getValueType() == OPTION_CELL_TYPE_DURATION_VALUE) {
                    filler = new DurationOptionValueViewFiller(new DurationFormatter());
                    onClick = v -> showDurationPicker(optionId);
                    // The other kinds hide the go-to button, and a row tap opens the picker.
                    goToButton.setVisibility(View.GONE);
                } else {
                    filler = new NumberOptionValueViewFiller();
                    onClick = v -> showNumberPicker(optionId);
                    goToButton.setVisibility(View.GONE);
                }
                // The holder becomes the row's tag before the row is added, which
                // addOptionViewAtCorrectIndex relies on to read the option id.
                basicViewHolderSetup(new OptionViewHolder(optionId, optionView, nameView, valueView, filler), nameView, optionValue, onClick);
                addOptionViewAtCorrectIndex(optionView);
                return true;
            }
            case OPTION_CELL_TYPE_SWITCH_VALUE: {
                final View optionView = inflater.inflate(R.layout.option_name_and_switch, mOptionsContainer, false);
                final TextView nameView = (TextView) optionView.findViewById(R.id.text_view_name);
                final SwitchCompat switchView = (SwitchCompat) optionView.findViewById(R.id.switch_compat);
                setupTitleAndValueAppearance(context, nameView, switchView);

                // Tapping anywhere on the row toggles the switch, which goes through the same
                // checked-change listener below.
                basicViewHolderSetup(new OptionViewHolder(optionId, optionView, nameView, switchView, new SwitchOptionValueViewFiller()),
                        nameView, optionValue, v -> switchView.toggle());
                switchView.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
                    // Skips the calls made while the filler sets the stored state.
                    if (mFillingViews) {
                        return;
                    }
                    final BeforeOptionCheckedListener before = mBeforeOptionCheckedListeners.get(optionId);

                    // A veto leaves the stored value alone and refills the row, which flips the
                    // switch back. The refill runs with mFillingViews set, so it does not re-enter
                    // this listener.
                    if (before != null && !before.onBeforeOptionChecked(optionId, isChecked)) {
                        refreshOptionView(optionId);
                        return;
                    }
                    onSwitchValueChanged(optionId, isChecked);
                });
                addOptionViewAtCorrectIndex(optionView);
                return true;
            }
            case OPTION_CELL_TYPE_CHOICE_VALUE: {
                final View optionView = inflater.inflate(R.layout.option_name_and_spinner, mOptionsContainer, false);
                final TextView nameView = (TextView) optionView.findViewById(R.id.text_view_name);
                final Spinner spinner = (Spinner) optionView.findViewById(R.id.spinner);

                // A row tap opens the spinner's drop-down.
                basicViewHolderSetup(new OptionViewHolder(optionId, optionView, nameView, spinner, new ChoiceOptionValueViewFiller()),
                        nameView, optionValue, v -> spinner.performClick());
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        final OptionValue current = mOptionsValues.get(optionId);

                        // Ignores fills, positions past the value list, and reselection of the
                        // stored index. A Spinner can report its selection after layout, when
                        // mFillingViews is already false, and the last check keeps a report of the
                        // index already stored from counting as a change.
                        if (!mFillingViews && current instanceof ChoiceOptionValue && ((ChoiceOptionValue) current).getValues() != null
                                && position < ((ChoiceOptionValue) current).getValues().size()
                                && !Integer.valueOf(position).equals(current.getValue())) {
                            onChoiceValueChanged(optionId, position);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                addOptionViewAtCorrectIndex(optionView);
                return true;
            }
            case OPTION_CELL_TYPE_RADIO_CHOICE_VALUE: {
                final View optionView = inflater.inflate(R.layout.option_name_and_radio, mOptionsContainer, false);
                final TextView nameView = (TextView) optionView.findViewById(R.id.text_view_name);
                final hell.layouts.CheckablesGroup group = (hell.layouts.CheckablesGroup) optionView.findViewById(R.id.checkables_group);
                // A null value list gives a row with no buttons.
                final List<CharSequence> values = ((ChoiceOptionValue) optionValue).getValues();
                final Button[] buttons = new Button[values != null ? values.size() : 0];

                for (int i = 0; i < buttons.length; ++i) {
                    final RadioButton button = new RadioButton(context);
                    final int index = i;
                    // The filler finds each button by its id, which is the choice's index.
                    button.setId(i);
                    button.setText(values.get(i));
                    // Clicks can only come after the loop has filled the array. The click clears
                    // every other button itself, leaving only the tapped one checked.
                    button.setOnClickListener(v -> {
                        for (Button other : buttons) {
                            if (other != v && other instanceof RadioButton) {
                                ((RadioButton) other).setChecked(false);
                            }
                        }
                        // The button's index is reported as the choice. A tap on the button
                        // already chosen is dropped by onOptionValueChanged as unchanged.
                        if (!mFillingViews) {
                            onChoiceValueChanged(optionId, index);
                        }
                    });
                    group.addView(button);
                    buttons[i] = button;
                }
                setupTitleAndValueAppearance(context, nameView, buttons);
                // No row click listener is given, so the choice is made only on the buttons.
                basicViewHolderSetup(new OptionViewHolder(optionId, optionView, nameView, group, new CheckableChoiceOptionValueViewFiller()),
                        nameView, optionValue, null);
                addOptionViewAtCorrectIndex(optionView);
                return true;
            }
            case OPTION_CELL_TYPE_DATETIME_VALUE: {
                final View optionView = inflater.inflate(R.layout.option_name_and_datetime, mOptionsContainer, false);
                final TextView nameView = (TextView) optionView.findViewById(R.id.text_view_name);
                final ViewGroup dateTimeView = (ViewGroup) optionView.findViewById(R.id.date_time_container);
                final Button dateButton = (Button) dateTimeView.findViewById(R.id.action_date);
                final Button timeButton = (Button) dateTimeView.findViewById(R.id.action_time);
                setupTitleAndValueAppearance(context, nameView, dateButton, timeButton);

                // Without a stored format, the device's medium date format is used when it is a
                // SimpleDateFormat, which the filler's constructor takes. Otherwise a fixed
                // month-day-year pattern in the default locale is used.
                SimpleDateFormat dateFormat = mDateFormats.get(optionId);
                if (dateFormat == null) {
                    final DateFormat deviceDateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
                    dateFormat = deviceDateFormat instanceof SimpleDateFormat ? (SimpleDateFormat) deviceDateFormat
                            : new SimpleDateFormat("MMM d, yyyy", java.util.Locale.getDefault());
                }
                // The time format follows the device's 12/24-hour setting as it is when the row is
                // built.
                final SimpleDateFormat timeFormat = new SimpleDateFormat(
                        android.text.format.DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a", java.util.Locale.getDefault());
                final DateTimeOptionValueViewFiller filler = new DateTimeOptionValueViewFiller(timeFormat,
                        OptionValueViewFiller.NO_VALUE_PLACEHOLDER, dateFormat, OptionValueViewFiller.NO_VALUE_PLACEHOLDER);

                dateButton.setOnClickListener(v -> showDatePicker(optionId));
                timeButton.setOnClickListener(v -> showTimePicker(optionId));
                // The mode is read once here. A row tap opens the date picker when the mode has
                // the MODE_DATE bit and the time picker otherwise, while each button opens its own
                // picker.
                final int mode = ((DateTimeOptionValue) optionValue).getMode();
                basicViewHolderSetup(new OptionViewHolder(optionId, optionView, nameView, dateTimeView, filler), nameView, optionValue,
                        v -> {
                            if ((mode & DateTimeOptionValue.MODE_DATE) != 0) {
                                showDatePicker(optionId);
                            } else {
                                showTimePicker(optionId);
                            }
                        });
                addOptionViewAtCorrectIndex(optionView);
                return true;
            }
            case OPTION_CELL_TYPE_EDITABLE_TEXT_VALUE: {
                final View optionView = inflater.inflate(R.layout.option_name_and_edit_text, mOptionsContainer, false);
                final TextView nameView = (TextView) optionView.findViewById(R.id.text_view_name);
                final EditText editText = (EditText) optionView.findViewById(R.id.edit_text);
                final EditableTextOptionValue editableValue = (EditableTextOptionValue) optionValue;
                // IME options come from the value, so the keyboard offers the action that the
                // editor listener below reacts to.
                editText.setImeOptions(editableValue.getImeOptions());

                basicViewHolderSetup(new OptionViewHolder(optionId, optionView, nameView, editText, new EditableTextOptionValueViewFiller()),
                        nameView, optionValue, v -> editText.requestFocus());
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Continuous mode reports every edit. Otherwise the text is reported only
                        // from the editor action or focus loss below.
                        final OptionValue current = mOptionsValues.get(optionId);

                        if (!mFillingViews && current instanceof EditableTextOptionValue
                                && ((EditableTextOptionValue) current).isContinuousUpdateModeEnabled()) {
                            onEditableTextValueChanged(optionId, s);
                        }
                    }
                });
                editText.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT
                            || actionId == EditorInfo.IME_ACTION_GO) {
                        // Only done, next and go commit the text. Returning false leaves the
                        // action's default handling to the system; if that moves focus, the focus
                        // listener reports again, and the repeat is dropped as unchanged.
                        onEditableTextValueChanged(optionId, v.getText());
                    }
                    return false;
                });
                editText.setOnFocusChangeListener((v, hasFocus) -> {
                    // Losing focus commits the text too, except during a refill.
                    if (!hasFocus && !mFillingViews) {
                        onEditableTextValueChanged(optionId, editText.getText());
                    }
                });
                addOptionViewAtCorrectIndex(optionView);
                return true;
            }
            // Unknown kinds get no row, and the option lives only in the values; this method also
            // returns false when there is no container.
            default:
                return false;
        }
    }

    /**
     * Gives the row its name, click listener and holder, and shows the value.
     */
    @SuppressWarnings("unchecked")
    protected void basicViewHolderSetup(OptionViewHolder holder, TextView nameView, OptionValue optionValue,
                                        View.OnClickListener onContainerClickListener) {
        if (nameView != null) {
            nameView.setText(optionValue.getName());
        }
        holder.optionView.setOnClickListener(onContainerClickListener);
        // The tag is how getViewForOptionId and refreshOptionView find the row's holder.
        holder.optionView.setTag(holder);
        fillView(holder, optionValue);
    }

    @SuppressWarnings("unchecked")
    private void fillView(OptionViewHolder holder, OptionValue optionValue) {
        // The previous flag is saved and restored rather than reset to false. A fill nested in
        // another one then keeps the outer suppression, and an exception from a filler still
        // restores the flag.
        final boolean filling = mFillingViews;
        mFillingViews = true;
        try {
            // setViewState is given the whole row and the value view, and fillOptionView only the
            // value view. The name view gets the enabled state here.
            holder.optionFiller.setViewState(holder.optionView, holder.optionValueView, optionValue);
            holder.optionFiller.fillOptionView(holder.optionValueView, optionValue);
            if (holder.optionNameView != null) {
                holder.optionNameView.setEnabled(optionValue.isEnabled());
            }
        } finally {
            mFillingViews = filling;
        }
    }

    /**
     * Shows the option's value and state again in its row.
     */
    protected void refreshOptionView(int optionId) {
        // Does nothing without a view, for unknown ids, or when the row's tag is not a holder.
        final View view = getViewForOptionId(optionId);
        final OptionValue optionValue = mOptionsValues.get(optionId);

        if (view != null && optionValue != null && view.getTag() instanceof OptionViewHolder) {
            fillView((OptionViewHolder) view.getTag(), optionValue);
        }
    }

    /**
     * @return the row of the option, or null.
     */
    protected View getViewForOptionId(int optionId) {
        if (mOptionsContainer == null) {
            return null;
        }
        // A linear search over the rows by their holder's id; rows without a holder tag are
        // skipped.
        for (int i = 0; i < mOptionsContainer.getChildCount(); ++i) {
            final View child = mOptionsContainer.getChildAt(i);
            if (child.getTag() instanceof OptionViewHolder && ((OptionViewHolder) child.getTag()).optionId == optionId) {
                return child;
            }
        }
        return null;
    }

    /**
     * Adds a row (holding its OptionViewHolder as tag) where its option stands in the order of
     * the options, replacing an earlier row of the same option.
     */
    protected void addOptionViewAtCorrectIndex(View optionView) {
        if (mOptionsContainer == null) {
            return;
        }
        // The row must already carry its holder as tag, which basicViewHolderSetup sets.
        final int optionId = ((OptionViewHolder) optionView.getTag()).optionId;
        final View oldView = getViewForOptionId(optionId);
        int index;

        // A rebuilt row replaces the old one at the same index, so its place does not move.
        if (oldView != null) {
            index = mOptionsContainer.indexOfChild(oldView);
            mOptionsContainer.removeViewAt(index);
        } else {
            // A new row goes before the first row whose option comes later in the map. With
            // options 5, 2 and 9 in that order and rows for 5 and 9 shown, adding 2 (order 1)
            // passes 5 (order 0), stops at 9 (order 2), and is inserted at index 1.
            final int order = orderOf(optionId);
            index = 0;
            while (index < mOptionsContainer.getChildCount()) {
                final Object tag = mOptionsContainer.getChildAt(index).getTag();
                // Children without a holder tag never stop the scan.
                if (tag instanceof OptionViewHolder && orderOf(((OptionViewHolder) tag).optionId) > order) {
                    break;
                }
                ++index;
            }
        }
        mOptionsContainer.addView(optionView, index);
    }

    private int orderOf(int optionId) {
        // Returns the id's position in the map's order; an id not in the map gets the map's size,
        // placing it after all others. For keys 5, 2 and 9, orderOf(2) is 1 and orderOf(7) is 3.
        int order = 0;
        for (Integer id : mOptionsValues.keySet()) {
            if (id == optionId) {
                return order;
            }
            ++order;
        }
        return order;
    }

    //endregion

    //region appearance hooks

    protected void setupTitleAndValueAppearance(Context context, TextView titleTextView, TextView valueTextView,
                                                ImageButton goToUriButton) {
    }

    /**
     * Empty hooks that subclasses can use to style rows. Each runs before its row is filled and
     * added.
     */
    protected void setupTitleAndValueAppearance(Context context, TextView titleTextView, SwitchCompat booleanSwitch) {
    }

    protected void setupTitleAndValueAppearance(Context context, TextView titleTextView, Button... valueButtons) {
    }

    //endregion

    //region editing

    private void launchUri(int optionId) {
        final OptionValue optionValue = mOptionsValues.get(optionId);

        // Taps are ignored when the option is disabled, has no URI, or there is no listener.
        if (optionValue != null && optionValue.isEnabled() && optionValue.getLaunchUri() != null
                && mOnOptionValueChangeListener != null) {
            mOnOptionValueChangeListener.onOptionValueLaunchUri(this, optionId, optionValue.getLaunchUri());
        }
    }

    private void showNumberPicker(int optionId) {
        final OptionValue value = mOptionsValues.get(optionId);

        // Only enabled number options open a picker, and only while the fragment is added, which
        // getChildFragmentManager needs.
        if (!(value instanceof NumberOptionValue) || !value.isEnabled() || !isAdded()) {
            return;
        }
        final NumberOptionValue numberValue = (NumberOptionValue) value;
        final UnitsConverter converter = numberValue.getUnitsConverter();
        // A null value opens the dialog at the default value; both are in SI units.
        final double siValue = numberValue.getValue() != null ? numberValue.getValue() : numberValue.getDefaultValue();

        // The dialog works in display units: the current value and bounds go through
        // convertFromSIUnits, and the picked value comes back through convertToSIUnits. A null
        // pick stays null.
        final NumberPickerDialogFragment dialog = NumberPickerDialogFragment.newInstance(
                (dialogFragment, pickedValue) -> onNumberValueChanged(optionId,
                        pickedValue != null ? converter.convertToSIUnits(pickedValue) : null),
                numberValue.isOptional(),
                converter.convertFromSIUnits(siValue),
                numberValue.getMinValue() != null ? converter.convertFromSIUnits(numberValue.getMinValue()) : null,
                numberValue.getMaxValue() != null ? converter.convertFromSIUnits(numberValue.getMaxValue()) : null,
                converter.unitAbbreviation(),
                numberValue.getFractionRange(),
                numberValue.getFractionSeparator());
        dialog.setMajorNumberPickerFormatter(numberValue.getMajorNumbersFormatter());
        dialog.setMinorNumberPickerFormatter(numberValue.getMinorNumbersFormatter());
        dialog.show(getChildFragmentManager(), DIALOG_TAG);
    }

    private void showDurationPicker(int optionId) {
        final OptionValue value = mOptionsValues.get(optionId);

        // Any enabled option opens the duration picker; there is no type check beyond the Long
        // cast below.
        if (value == null || !value.isEnabled() || !isAdded()) {
            return;
        }
        // The value is cast to Long, the type the duration add method stores. The picker's result
        // is stored as the new duration in milliseconds.
        DurationPickerDialogFragment.newInstance((fragment, duration) -> onDurationValueChanged(optionId, duration),
                (Long) value.getValue()).show(getChildFragmentManager(), DIALOG_TAG);
    }

    private Calendar calendarFor(DateTimeOptionValue value) {
        // Starts from the stored date, else the default date, else now, in the option's time zone
        // or the device's.
        final Calendar calendar = Calendar.getInstance(value.getTimeZone() != null ? value.getTimeZone() : TimeZone.getDefault());
        final Date date = value.getValue() != null ? value.getValue()
                : (value.getDefaultDate() != null ? value.getDefaultDate() : new Date());
        calendar.setTime(date);
        return calendar;
    }

    private void showDatePicker(int optionId) {
        final OptionValue value = mOptionsValues.get(optionId);

        // Date and time pickers need the activity as their context and are skipped when the
        // fragment is detached or the option disabled.
        if (!(value instanceof DateTimeOptionValue) || !value.isEnabled() || getActivity() == null) {
            return;
        }
        final DateTimeOptionValue dateValue = (DateTimeOptionValue) value;
        final Calendar calendar = calendarFor(dateValue);
        final DatePickerDialog dialog = new DatePickerDialog(getActivity(), (view, year, month, dayOfMonth) -> {
            // Only year, month and day are set, so the picked date keeps the time of day already
            // in the calendar.
            calendar.set(year, month, dayOfMonth);
            onDateTimeValueChanged(optionId, calendar.getTime());
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        // Each bound limits the picker only when it is given.
        if (dateValue.getMinDateValue() != null) {
            dialog.getDatePicker().setMinDate(dateValue.getMinDateValue().getTime());
        }
        if (dateValue.getMaxDateValue() != null) {
            dialog.getDatePicker().setMaxDate(dateValue.getMaxDateValue().getTime());
        }
        dialog.show();
    }

    private void showTimePicker(int optionId) {
        final OptionValue value = mOptionsValues.get(optionId);

        if (!(value instanceof DateTimeOptionValue) || !value.isEnabled() || getActivity() == null) {
            return;
        }
        final Calendar calendar = calendarFor((DateTimeOptionValue) value);
        // The dialog shows 12- or 24-hour time by the device setting.
        new TimePickerDialog(getActivity(), (view, hourOfDay, minute) -> {
            // Only hour and minute change, keeping the date from calendarFor; seconds and
            // milliseconds stay as they were.
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            onDateTimeValueChanged(optionId, calendar.getTime());
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                android.text.format.DateFormat.is24HourFormat(getActivity())).show();
    }

    //endregion
}
