/*
 * Shows a dialog with a whole-number picker and an optional fraction picker, and reports the
 * chosen value (or null on reset) to a listener. Setters store each setting in a field and push it
 * to the matching view only while the views exist, and onCreateView replays every stored setting
 * once the views are inflated. The current value lives in mValue: the pickers' change listener
 * recomputes it from both pickers, and Done reports it. Settings survive recreation through the
 * saved-instance Bundle, with the two optional formatters written as Jackson bytes plus their
 * class.
 */
package com.tellalio.android.argus.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Field;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class NumberPickerDialogFragment extends DialogFragment {

    private static final String LOG_TAG = "NumberPickerDialogFragment";

    private static final String SAVE_INSTANCE_KEY_VALUE                = "Value";
    private static final String SAVE_INSTANCE_KEY_MIN_VALUE            = "Min Value";
    private static final String SAVE_INSTANCE_KEY_MAX_VALUE            = "Max Value";
    private static final String SAVE_INSTANCE_KEY_FRACTION_RANGE       = "Fraction range";
    private static final String SAVE_INSTANCE_KEY_UNITS                = "Units";
    private static final String SAVE_INSTANCE_KEY_FRACTION_SEPARATOR   = "Fraction separator";
    private static final String SAVE_INSTANCE_KEY_RESETTABLE           = "Resettable";
    private static final String SAVE_INSTANCE_KEY_MAJOR_FORMATTER      = "Major formatter";
    private static final String SAVE_INSTANCE_KEY_MINOR_FORMATTER      = "Minor formatter";

    /**
     * Receives the result of Done (the value) or Reset (null); it is not put in the Bundle, so it
     * must be set again after recreation.
     */
    private OnValueSetListener mOnValueSetListener;

    private View          mRootView;
    private ViewGroup     mNumberPickersContainer;

    private NumberPicker  mMajorNumberPicker;

    private NumberPicker.Formatter mMajorNumberPickerFormatter;
    private NumberPicker  mMinorNumberPicker;

    private NumberPicker.Formatter mMinorNumberPickerFormatter;
    private TextView      mFractionSignTextView;
    private TextView      mUnitsTextView;

    private View          mDoneActionView;
    private View          mResetActionView;

    private CharSequence mUnitsText;
    private CharSequence mFractionSeparator;
    private boolean      mResettable;

    /**
     * Kept current by the pickers' change listener, so Done never has to read the pickers itself.
     */
    private double mValue;
    /**
     * Defaults that apply until setValueRange gets a valid range.
     */
    private double mMinValue =   -2147483645d;
    private double mMaxValue =   2147483645d;
    /**
     * Number of steps per whole unit, e.g. 10 for tenths or 100 for hundredths; zero or less hides
     * the fraction picker and separator.
     */
    private int    mFractionRange;

    /**
     * The fraction range is set before the value range because setValueRange trims the maximum
     * only when the fraction range is positive. The value is set last so it is clamped against the
     * final range.
     */
    public static NumberPickerDialogFragment newInstance(
            OnValueSetListener onValueSetListener,
            boolean            resettable,
            Double             value,
            Double             minValue,
            Double             maxValue,
            CharSequence       unitsText,
            int                fractionRange,
            CharSequence       fractionSeparator
    )
    {
        NumberPickerDialogFragment dialogFragment = new NumberPickerDialogFragment();
        dialogFragment.setOnValueSetListener(onValueSetListener);
        dialogFragment.setFractionRange(fractionRange);
        dialogFragment.setUnitsText(unitsText);
        dialogFragment.setFractionSeparator(fractionSeparator);
        dialogFragment.setResettable(resettable);

        // A missing or inverted range is ignored and the defaults stay in force.
        if ( (minValue != null) && (maxValue != null) && (minValue <= maxValue) ) {
            dialogFragment.setValueRange(minValue, maxValue);
        }

        // A null value starts at 0, which setValue then clamps into the range.
        if (value != null) {
            dialogFragment.setValue(value);
        } else {
            dialogFragment.setValue(0);
        }

        return dialogFragment;
    }

    /**
     * The Reset action is hidden unless resettable, so a null result only comes from a dialog that
     * allowed it.
     */
    public void setResettable(boolean resettable) {
        mResettable = resettable;

        if (mResetActionView != null) {
            mResetActionView.setVisibility(mResettable ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isResettable() {
        return mResettable;
    }

    /**
     * Rejected early if ObjectMapperProvider reports the formatter cannot be written, since
     * onSaveInstanceState has to serialize it. A null formatter makes the picker show plain
     * numbers.
     */
    public void setMajorNumberPickerFormatter(NumberPicker.Formatter majorNumberPickerFormatter) {
        if (!ObjectMapperProvider.isWritableByObjectMapper(majorNumberPickerFormatter)) {
            throw new IllegalArgumentException("NumberPicker.Formatter cannot be written using ObjectMapper! Possible causes are that it is a non-static inner class or subclass of Context or View...");
        }

        mMajorNumberPickerFormatter = majorNumberPickerFormatter;

        if (mMajorNumberPicker != null) {
            mMajorNumberPicker.setFormatter(mMajorNumberPickerFormatter);
        }
    }

    /**
     * Unlike the major setter, a null formatter here falls back to the zero-padded default
     * fraction formatter.
     */
    public void setMinorNumberPickerFormatter(NumberPicker.Formatter minorNumberPickerFormatter) {
        if (!ObjectMapperProvider.isWritableByObjectMapper(minorNumberPickerFormatter)) {
            throw new IllegalArgumentException("NumberPicker.Formatter cannot be written using ObjectMapper! Possible causes are that it is a non-static inner class or subclass of Context or View...");
        }

        mMinorNumberPickerFormatter = minorNumberPickerFormatter;

        if (mMinorNumberPicker != null) {
            mMinorNumberPicker.setFormatter(mMinorNumberPickerFormatter != null ? mMinorNumberPickerFormatter : createDefaultFractionFormatter());
        }
    }

    protected NumberPicker.Formatter createDefaultFractionFormatter() {
        // Pads the fraction to ceil(log10(range)) digits, at least one. For range 100 this is
        // log10 = 2, giving "%02d", so 5 shows as "05". For range 1 the log is 0 and is raised to
        // 1. A range of 0 gives no formatter.
        int digits = mFractionRange > 0 ? (int)(Math.max(1, Math.ceil(Math.log10(mFractionRange)))) : 0;
        return digits > 0 ? new StringFormatBasedFormatter("%0" + digits + "d") : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load stored values
        if (savedInstanceState != null) {
            // The value is restored as saved, without clamping, since it was already inside the
            // saved range.
            mValue         = savedInstanceState.getDouble(SAVE_INSTANCE_KEY_VALUE, mValue);
            // Restored before the range, so the re-ranging below knows whether the maximum must be
            // trimmed.
            setFractionRange(savedInstanceState.getInt(SAVE_INSTANCE_KEY_FRACTION_RANGE, 0));
            mMinValue      = savedInstanceState.getDouble(SAVE_INSTANCE_KEY_MIN_VALUE, mMinValue);
            mMaxValue      = savedInstanceState.getDouble(SAVE_INSTANCE_KEY_MAX_VALUE, mMaxValue);
            // Re-applies the range. Rounding up an already trimmed maximum gives back the whole
            // number, so trimming again yields the same maximum, e.g. 9.9999 becomes 10 and then
            // 9.9999 again.
            setValueRange(mMinValue, mMaxValue);
            mResettable    = savedInstanceState.getBoolean(SAVE_INSTANCE_KEY_RESETTABLE, false);
            mUnitsText     = savedInstanceState.getCharSequence(SAVE_INSTANCE_KEY_UNITS, null);
            mFractionSeparator = savedInstanceState.getCharSequence(SAVE_INSTANCE_KEY_FRACTION_SEPARATOR, null);

            // Deserialize formatters
            mMajorNumberPickerFormatter = loadInstanceOfNumberFormatter(savedInstanceState, SAVE_INSTANCE_KEY_MAJOR_FORMATTER);
            // Either formatter is null when nothing was saved under its key or reading failed.
            mMinorNumberPickerFormatter = loadInstanceOfNumberFormatter(savedInstanceState, SAVE_INSTANCE_KEY_MINOR_FORMATTER);
        }
    }

    /**
     * Reads the formatter's class from key+"_CLASS" and its Smile bytes from key, then rebuilds it
     * with the shared ObjectMapper. Any failure is logged and gives null, so recreation never
     * fails because of a formatter.
     */
    private NumberPicker.Formatter loadInstanceOfNumberFormatter(Bundle inInstanceState, String key) {
        NumberPicker.Formatter editValueFormatter = null;
        final ObjectMapper objectMapper = ObjectMapperProvider.getSharedSmileInstance();
        Class<?> serializedClass = null;
        try {
            serializedClass = (Class<?>)inInstanceState.getSerializable(key+"_CLASS");
            byte[] data = inInstanceState.getByteArray(key);
            if ((data != null) && (serializedClass != null)) {
                editValueFormatter = (NumberPicker.Formatter) objectMapper.readValue(data, serializedClass);
            }
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Could not deserialize number formatter of class \""+serializedClass+"\" using Jackson!", t);
        }

        return editValueFormatter;
    }

    /**
     * Stores the formatter's class and its bytes under keys matching
     * loadInstanceOfNumberFormatter. A null formatter, or one that fails to serialize, leaves both
     * keys absent.
     */
    private void saveInstanceOfNumberFormatter(Bundle outInstanceState, String key, NumberPicker.Formatter formatter) {
        final ObjectMapper objectMapper = ObjectMapperProvider.getSharedSmileInstance();
        if (formatter != null) {
            try {
                byte[] data = objectMapper.writeValueAsBytes(formatter);
                outInstanceState.putSerializable(key+"_CLASS", formatter.getClass());
                outInstanceState.putByteArray(key, data);
            } catch (Throwable t) {
                Log.e(LOG_TAG, "Could not serialize number formatter using Jackson!", t);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Clamps to the current range, e.g. 12.5 with maximum 9.9999 becomes 9.9999. The pickers then
     * show 9 and 99 at range 100, since 99.99 rounds to 100, which rolls over to 10 and 0, but the
     * major picker's maximum is 9.
     */
    public void setValue(double value) {
        mValue = value;

        // Ensure limits
        if (mValue < mMinValue) {
            mValue = mMinValue;
        }

        if (mValue > mMaxValue) {
            mValue = mMaxValue;
        }

        setValueIntoPickers(mValue);
    }

    public double getValue() {
        return mValue;
    }

    public void setValueRange(double minValue, double maxValue) {
        // Both bounds are rounded up to whole numbers, e.g. min 1.2 and max 9.7 become 2 and 10.
        // Passing them in either order gives the same result.
        this.mMinValue = Math.ceil(Math.min(minValue, maxValue));
        this.mMaxValue = Math.ceil(Math.max(minValue, maxValue));
        if (getFractionRange() > 0) {
            // With max 10 this leaves 9.9999, so the major picker tops out at 9 and the largest
            // value is 9 plus the last fraction step.
            this.mMaxValue -= 0.0001; // We should not allow the minor number picker to show the next fraction number
        }

        if (mMajorNumberPicker != null) {
            // NumberPicker rejects negative bounds, so both are floored at 0 for the picker. The
            // double range still keeps any negative minimum for clamping.
            mMajorNumberPicker.setMinValue(Math.max(0, (int)mMinValue));
            mMajorNumberPicker.setMaxValue(Math.max(0, (int)mMaxValue));
        }
    }

    public void setFractionSeparator(CharSequence fractionSeparator) {
        mFractionSeparator = fractionSeparator;

        if (mFractionSignTextView != null) {
            CharSequence separator = mFractionSeparator;
            // Without an explicit separator, the default locale's decimal separator character is
            // shown.
            if (separator == null) {
                DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.getDefault());
                separator = "" + symbols.getDecimalSeparator();
            }

            mFractionSignTextView.setText(separator);
        }
    }

    public double getMaxValue() {
        return mMaxValue;
    }

    public double getMinValue() {
        return mMinValue;
    }

    /**
     * Call before setValue when changing both, because the re-range can lower the maximum that
     * values are clamped to.
     */
    public void setFractionRange(int fractionRange) {
        mFractionRange = fractionRange;

        // Re-range as the ranges are dependent on fraction range
        setValueRange(mMinValue, mMaxValue);

        if (mFractionSignTextView != null) {
            mFractionSignTextView.setVisibility(mFractionRange > 0 ? View.VISIBLE : View.GONE);
        }

        if (mMinorNumberPicker != null) {
            if (mFractionRange > 0) {
                if (mMajorNumberPickerFormatter == null) {
                    mMinorNumberPicker.setFormatter(createDefaultFractionFormatter());
                }
                mMinorNumberPicker.setMinValue(0);
                // Fraction steps run from 0 to range-1, e.g. 0 to 9 for range 10.
                mMinorNumberPicker.setMaxValue(Math.max(0, mFractionRange - 1));
                mMinorNumberPicker.setVisibility(View.VISIBLE);
            } else {
                mMinorNumberPicker.setVisibility(View.GONE);
            }
        }
    }

    public int getFractionRange() {
        return mFractionRange;
    }

    /**
     * The units label is hidden when the text is null or empty.
     */
    public void setUnitsText(CharSequence unitsText) {
        mUnitsText = unitsText;

        if (mUnitsTextView != null) {
            mUnitsTextView.setText(unitsText);
            mUnitsTextView.setVisibility((mUnitsText != null) && (mUnitsText.length() > 0) ? View.VISIBLE : View.GONE);
        }
    }

    public CharSequence getUnitsText() {
        return mUnitsText;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Remove the default title.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        mRootView                  = inflater.inflate(R.layout.fragment_dialog_number_picker, container, false);
        mNumberPickersContainer    = (ViewGroup)mRootView.findViewById(R.id.container_number_pickers);
        // State saving is turned off for the container and both pickers, so automatic view-state
        // restore cannot overwrite the values set from mValue below.
        mNumberPickersContainer.setSaveEnabled(false);

        mMajorNumberPicker         = (NumberPicker)mNumberPickersContainer.findViewById(R.id.number_picker_major);
        mMajorNumberPicker.setSaveEnabled(false);
        mMajorNumberPicker.setOnValueChangedListener(mOnNumberPickerValueChangeListener);

        mMinorNumberPicker         = (NumberPicker)mNumberPickersContainer.findViewById(R.id.number_picker_minor);
        mMinorNumberPicker.setSaveEnabled(false);
        mMinorNumberPicker.setOnValueChangedListener(mOnNumberPickerValueChangeListener);
        mFractionSignTextView      = (TextView)mNumberPickersContainer.findViewById(R.id.text_view_fraction_sign);
        mUnitsTextView             = (TextView)mNumberPickersContainer.findViewById(R.id.text_view_units);
        mDoneActionView = mRootView.findViewById(R.id.action_done);
        mResetActionView = mRootView.findViewById(R.id.action_reset);

        // Setup controls
        setResettable(mResettable);
        setFractionSeparator(mFractionSeparator);
        setUnitsText(mUnitsText);
        // Fraction range goes before the value range and the value, following the same order as
        // newInstance.
        setFractionRange(mFractionRange);
        setValueRange(mMinValue, mMaxValue);
        // Initialize pickers from the stored value
        setValueIntoPickers(mValue);

        // Failures are only logged; the picker still works with its default wrapping.
        try {
            mMajorNumberPicker.setWrapSelectorWheel(false);
        } catch (Throwable t) {
            Log.w(LOG_TAG, "Could not setup wrap selector wheel!", t);
        }

        mMajorNumberPicker.setFormatter(mMajorNumberPickerFormatter);

        try {
            // The fraction picker wraps, so scrolling past the last step returns to 0, while the
            // whole-number picker stops at its bounds.
            mMinorNumberPicker.setWrapSelectorWheel(true);
        } catch (Throwable t) {
            Log.w(LOG_TAG, "Could not setup wrap selector wheel!", t);
        }

        // Formatters are applied after the bounds are set, overriding the default one
        // setFractionRange may have installed.
        mMinorNumberPicker.setFormatter(mMinorNumberPickerFormatter != null ? mMinorNumberPickerFormatter : createDefaultFractionFormatter());

        fixThePicker(mMajorNumberPicker);
        fixThePicker(mMinorNumberPicker);

        mDoneActionView.setOnClickListener(mOnDoneActionClickListener);
        mResetActionView.setOnClickListener(mOnResetActionClickListener);

        return mRootView;
    }

    /**
     * Through reflection, gets the picker's internal text field, removes its input filters and
     * makes it non-focusable, so values change only by scrolling. Any failure leaves the picker
     * unchanged.
     */
    private void fixThePicker(NumberPicker picker) {
        try {
            Field f = NumberPicker.class.getDeclaredField("mInputText");
            f.setAccessible(true);
            EditText inputText = (EditText) f.get(picker);
            inputText.setFilters(new InputFilter[0]);
            inputText.setFocusable(false);
        } catch (Throwable e) {}
    }

    /**
     * View references are dropped so that later setter calls only store fields until the next
     * onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mRootView                  = null;
        mMajorNumberPicker         = null;
        mMinorNumberPicker         = null;
        mFractionSignTextView      = null;
        mUnitsTextView             = null;
        mNumberPickersContainer    = null;
        mDoneActionView            = null;
        mResetActionView           = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putDouble(SAVE_INSTANCE_KEY_VALUE, mValue);
        outState.putDouble(SAVE_INSTANCE_KEY_MIN_VALUE, mMinValue);
        outState.putDouble(SAVE_INSTANCE_KEY_MAX_VALUE, mMaxValue);
        outState.putInt(SAVE_INSTANCE_KEY_FRACTION_RANGE, mFractionRange);
        outState.putBoolean(SAVE_INSTANCE_KEY_RESETTABLE, mResettable);

        // Null texts are skipped; onCreate reads them back as null, which setFractionSeparator and
        // setUnitsText treat as default or hidden.
        if (mFractionSeparator != null) {
            outState.putCharSequence(SAVE_INSTANCE_KEY_FRACTION_SEPARATOR, mFractionSeparator);
        }

        if (mUnitsText != null) {
            outState.putCharSequence(SAVE_INSTANCE_KEY_UNITS, mUnitsText);
        }

        // Serialize formatters
        saveInstanceOfNumberFormatter(outState, SAVE_INSTANCE_KEY_MAJOR_FORMATTER, mMajorNumberPickerFormatter);
        saveInstanceOfNumberFormatter(outState, SAVE_INSTANCE_KEY_MINOR_FORMATTER, mMinorNumberPickerFormatter);
    }

    /**
     * Splits the value into a whole part and a fraction scaled to the range. For 2.25 at range 4
     * this gives 2 and round(1.0) = 1.
     */
    private void setValueIntoPickers(double value) {
        int integerPart = (int)value;
        double value_  = value - integerPart;
        int fractionPart = (int)Math.round(getFractionRange() * value_);

        // Rounding can reach the full range, e.g. 3.996 at range 100 rounds to 100, so it is
        // carried into the whole part as 4 and 0.
        if ((getFractionRange() > 0) && (fractionPart == getFractionRange())) {
            integerPart++;
            fractionPart = 0;
        }

        if ((mMinorNumberPicker != null) && (getFractionRange() > 0)) {
            mMinorNumberPicker.setValue(fractionPart);
        }

        if (mMajorNumberPicker != null) {
            mMajorNumberPicker.setValue(integerPart);
        }
    }

    /**
     * Rebuilds the value as major + minor/range, e.g. 2 + 1/4 = 2.25. With no views it returns the
     * stored value.
     */
    private double getValueFromPickers() {
        double value = 0;

        if ((mMajorNumberPicker == null) && (mMinorNumberPicker == null)) {
            value = mValue;
        } else {
            if (mMajorNumberPicker != null) {
                value += mMajorNumberPicker.getValue();
            }

            // A hidden fraction picker contributes nothing when the range is zero or less, even if
            // it still holds a value.
            if ((mMinorNumberPicker != null) && (getFractionRange() > 0)) {
                value += mMinorNumberPicker.getValue() / (double) getFractionRange();
            }
        }

        return value;
    }

    /**
     * Reports mValue, kept current by the change listener below, and then dismisses the dialog.
     */
    private View.OnClickListener mOnDoneActionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnValueSetListener != null) {
                mOnValueSetListener.onValueSet(NumberPickerDialogFragment.this, getValue());
            }
            NumberPickerDialogFragment.this.dismiss();
        }
    };

    /**
     * Reports null to signal a reset and then dismisses; this action is visible only when
     * resettable.
     */
    private View.OnClickListener mOnResetActionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnValueSetListener != null) {
                mOnValueSetListener.onValueSet(NumberPickerDialogFragment.this, null);
            }
            NumberPickerDialogFragment.this.dismiss();
        }
    };

    public void setOnValueSetListener(OnValueSetListener onValueSetListener) {
        this.mOnValueSetListener = onValueSetListener;
    }

    /**
     * Both pickers share this listener, so a change in either one updates mValue from the two
     * together.
     */
    private NumberPicker.OnValueChangeListener mOnNumberPickerValueChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            NumberPickerDialogFragment.this.mValue = NumberPickerDialogFragment.this.getValueFromPickers();
        }
    };

    /**
     * A null value means the user chose Reset; otherwise it is the chosen number.
     */
    public interface OnValueSetListener
    {
        public void onValueSet(NumberPickerDialogFragment dialogFragment, Double value);
    }

    /**
     * Formats each picker value with String.format using a pattern such as "%02d", applied in the
     * default locale.
     */
    private static class StringFormatBasedFormatter implements NumberPicker.Formatter
    {
        private String mFormat;

        public StringFormatBasedFormatter(@NonNull String format) {
            mFormat = format;
        }

        @Override
        public String format(int value) {
            return String.format(mFormat, value);
        }
    }
}
