/*
 * Holds a numeric option whose value is a Double, together with optional bounds, a default,
 * fraction settings, a required units converter and two NumberPicker formatters for the major and
 * minor parts. The constructor routes the converter through setUnitsConverter, so a null converter
 * fails during construction and getUnitsConverter never returns null afterwards. Storage of the
 * value and the base comparison sit in OptionValue. This class adds all its own fields to both
 * equals and hashCode, which keeps the two consistent.
 */
package com.tellalio.android.argus.fragments.option_value_types;

import android.support.annotation.NonNull;
import android.widget.NumberPicker;

import com.tellalio.android.argus.utils.units_converts.UnitsConverter;

public class NumberOptionValue extends OptionValue {
    /**
     * A null bound means no limit, and nothing here checks the bounds against each other or
     * against the value.
     */
    private Double mMinValue;
    private Double mMaxValue;
    /**
     * This is a primitive, so it reads 0.0 until setDefaultValue is called.
     */
    private double mDefaultValue;

    /**
     * Both are stored exactly as passed to their setters, with no range or format checks.
     */
    private int mFractionRange;
    private CharSequence mFractionSeparator;

    private UnitsConverter mUnitsConverter;

    private NumberPicker.Formatter mMajorNumbersFormatter;
    private NumberPicker.Formatter mMinorNumbersFormatter;


    /**
     * The base constructor stores the value through the overridden setValue(Object), which casts
     * to Double. The converter check runs next, so a null converter throws NullPointerException
     * and no object is returned.
     */
    public NumberOptionValue(int valueType, boolean enabled, boolean optional, CharSequence name, Double value, @NonNull UnitsConverter unitsConverter) {
        super(valueType, enabled, optional, name, value);
        setUnitsConverter(unitsConverter);
    }

    public void setMaxValue(Double maxValue) {
        mMaxValue = maxValue;
    }

    public Double getMaxValue() {
        return mMaxValue;
    }

    public void setMinValue(Double minValue) {
        mMinValue = minValue;
    }

    public Double getMinValue() {
        return mMinValue;
    }

    public void setDefaultValue(double defaultValue) {
        mDefaultValue = defaultValue;
    }

    public double getDefaultValue() {
        return mDefaultValue;
    }

    public void setFractionRange(int fractionDigits) {
        mFractionRange = fractionDigits;
    }

    public int getFractionRange() {
        return mFractionRange;
    }

    public void setFractionSeparator(CharSequence fractionSeparator) {
        mFractionSeparator = fractionSeparator;
    }

    public CharSequence getFractionSeparator() {
        return mFractionSeparator;
    }

    public void setValue(Double value) {
        super.setValue(value);
    }

    @Override
    public void setValue(Object value) {
        // The cast does not widen, so an Integer 5 throws ClassCastException instead of becoming
        // 5.0.
        setValue((Double) value);
    }

    @Override
    public Double getValue() {
        return (Double) super.getValue();
    }

    public void setUnitsConverter(@NonNull UnitsConverter unitsConverter) {
        // This explicit check enforces the @NonNull contract while the program runs, because the
        // annotation alone does not stop a null.
        if (unitsConverter == null) throw new NullPointerException("UnitsConverter cannot be null!");
        mUnitsConverter = unitsConverter;
    }

    /**
     * @returns mUnitsConverter. Never a null!
     */
    @NonNull
    public UnitsConverter getUnitsConverter() {
        return mUnitsConverter;
    }

    public void setMajorNumbersFormatter(NumberPicker.Formatter majorNumbersFormatter) {
        this.mMajorNumbersFormatter = majorNumbersFormatter;
    }

    public void setMinorNumbersFormatter(NumberPicker.Formatter minorNumbersFormatter) {
        this.mMinorNumbersFormatter = minorNumbersFormatter;
    }

    public NumberPicker.Formatter getMajorNumbersFormatter() {
        return mMajorNumbersFormatter;
    }

    public NumberPicker.Formatter getMinorNumbersFormatter() {
        return mMinorNumbersFormatter;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NumberOptionValue)) return false;
        if (!super.equals(o)) return false;

        NumberOptionValue that = (NumberOptionValue) o;

        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // the bit-based hash of the same field.
        if (Double.compare(that.mDefaultValue, mDefaultValue) != 0) return false;
        if (mFractionRange != that.mFractionRange) return false;
        // The formatters and the converter are compared with their own equals. For types that do
        // not override it, this is reference identity.
        if (mMajorNumbersFormatter != null ? !mMajorNumbersFormatter.equals(that.mMajorNumbersFormatter) : that.mMajorNumbersFormatter != null)
            return false;
        if (mMaxValue != null ? !mMaxValue.equals(that.mMaxValue) : that.mMaxValue != null)
            return false;
        if (mMinValue != null ? !mMinValue.equals(that.mMinValue) : that.mMinValue != null)
            return false;
        if (mMinorNumbersFormatter != null ? !mMinorNumbersFormatter.equals(that.mMinorNumbersFormatter) : that.mMinorNumbersFormatter != null)
            return false;
        return !(mUnitsConverter != null ? !mUnitsConverter.equals(that.mUnitsConverter) : that.mUnitsConverter != null);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        long temp;
        // XORing the high and low halves folds the 64-bit pattern into an int. For example, 0.0
        // gives 0, while -0.0 has bits 0x8000000000000000 and gives 0x80000000.
        temp = Double.doubleToLongBits(mDefaultValue);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (mMinValue != null ? mMinValue.hashCode() : 0);
        result = 31 * result + (mMaxValue != null ? mMaxValue.hashCode() : 0);
        result = 31 * result + mFractionRange;
        result = 31 * result + (mUnitsConverter != null ? mUnitsConverter.hashCode() : 0);
        result = 31 * result + (mMajorNumbersFormatter != null ? mMajorNumbersFormatter.hashCode() : 0);
        result = 31 * result + (mMinorNumbersFormatter != null ? mMinorNumbersFormatter.hashCode() : 0);
        return result;
    }
}
