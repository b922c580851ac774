/*
 * Describes one measurable value: its type, title, tag, numeric bounds and default, precision
 * format, unit and whether it may be left out. Jackson builds it from JSON through the annotated
 * constructor, and Android parcelling rebuilds it through CREATOR and the Parcel constructor. Both
 * paths leave title, tag and type non-null. getFractionDigitsCount derives a digit count from the
 * precision text, and the nested ValueType maps the "type" string to an enum, falling back to
 * NUMBER for text it does not know.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ParcelHelper;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

public class ValueDefinition extends AbstractAPIObject
{

    private static final String LOG_TAG = "ValueDefinition";

    /**
     * Android calls this to rebuild instances written by writeToParcel; createFromParcel hands the
     * Parcel to the protected constructor, which must read fields in the same order they were
     * written.
     */
    public static final Parcelable.Creator<ValueDefinition> CREATOR = new Creator<ValueDefinition>()
    {

        public ValueDefinition createFromParcel(Parcel source)
        {
            return new ValueDefinition(source);
        }

        public ValueDefinition[] newArray(int size)
        {
            return new ValueDefinition[size];
        }
    };
    @JsonProperty("title")
    private final String mTitle;
    @JsonProperty("tag")
    private final String mTag;
    @JsonProperty("type")
    private final ValueType mValueType;
    @JsonProperty("min")
    private final double mMinimumValue;
    @JsonProperty("max")
    private final double mMaximumValue;
    @JsonProperty("default")
    private final double mDefaultValue;
    /**
     * Kept as raw text and may be null; getFractionDigitsCount reads the part after the dot.
     */
    @JsonProperty("precision")
    private final String mPrecision;
    /**
     * Null both when the JSON has no unit and when it carries the literal "0", so callers only
     * need a null check.
     */
    @JsonProperty("unit")
    private final String mUnit;
    @JsonProperty("optional")
    private final boolean mOptional;

    @JsonCreator
    public ValueDefinition(@JsonProperty("type") ValueType valueType,
                           @JsonProperty("title") String title, @JsonProperty("tag") String tag,
                           @JsonProperty("min") double minimumValue, @JsonProperty("max") double maximumValue,
                           @JsonProperty("default") double defaultValue, @JsonProperty("precision") String precision,
                           @JsonProperty("unit") String unit, @JsonProperty("optional") boolean optional)
    {

        // record the provided value
        this.mTitle = (title == null) ? "" : title;
        this.mTag = (tag == null) ? "" : tag;
        this.mValueType = (valueType == null) ? ValueType.NUMBER : valueType;
        this.mMinimumValue = minimumValue;
        this.mMaximumValue = maximumValue;
        this.mDefaultValue = defaultValue;
        this.mPrecision = precision;
        this.mUnit = ((unit == null) || unit.equals("0")) ? null : unit;
        this.mOptional = optional;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value.
     */
    protected ValueDefinition(Parcel source)
    {
        this.mTitle = source.readString();
        this.mTag = source.readString();
        // fromStringValue never returns null, so even an unexpected string yields a usable type.
        this.mValueType = ValueType.fromStringValue(source.readString());
        this.mMinimumValue = source.readDouble();
        this.mMaximumValue = source.readDouble();
        this.mDefaultValue = source.readDouble();
        this.mPrecision = ParcelHelper.readNullableString(source);
        this.mUnit = ParcelHelper.readNullableString(source);
        this.mOptional = ParcelHelper.readBoolean(source);
    }

    /**
     * Any unrecognised key passed here is dropped; the object keeps only the declared properties.
     */
    @Override
    protected void handleUnknownJsonKeyValuePair(String key, Object value)
    {
        // DO NOTHING
    }

    @NonNull
    public String getTitle()
    {

        return this.mTitle;
    }

    @NonNull
    public ValueType getValueType()
    {

        return this.mValueType;
    }

    @NonNull
    public String getTag()
    {

        return this.mTag;
    }

    public double getMinimumValue()
    {

        return this.mMinimumValue;
    }

    public double getMaximumValue()
    {

        return this.mMaximumValue;
    }

    public double getDefaultValue()
    {

        return this.mDefaultValue;
    }

    public String getPrecision()
    {

        return this.mPrecision;
    }

    public boolean isOptional()
    {

        return this.mOptional;
    }

    /**
     * Splits the precision on a literal dot and parses the second part as an int. For example,
     * "1.3" gives ["1","3"] and returns 3. A null precision, text with no dot, "1." (split drops
     * the trailing empty part) or "1.2.3" (three parts) all return 0.
     */
    @JsonIgnore
    public int getFractionDigitsCount()
    {

        final String precisionFormat = this.getPrecision();
        final String[] precisionDigits = (precisionFormat != null) ? precisionFormat.split("[.]") : null;
        int result = 0;

        if ((precisionDigits != null) && (precisionDigits.length == 2))
        {
            // A second part that is not an integer, such as "1.x", throws NumberFormatException;
            // it is logged here and the method returns 0 instead of failing.
            try
            {
                String precisionDigit = precisionDigits[1];
                result = Integer.parseInt(precisionDigit);
            }
            catch (Throwable t)
            {
                Log.w(LOG_TAG, "Could not extract precision digits count!", t);
            }
        }


        return result;
    }

    public String getUnit()
    {

        return this.mUnit;
    }

    /**
     * Identity returns true at once; otherwise every field must match, with the nine field checks
     * covering the same fields hashCode mixes in.
     */
    @Override
    public boolean equals(Object o)
    {

        if (this != o)
        {
            if (!(o instanceof ValueDefinition))
            {

                return false;
            }

            ValueDefinition that = (ValueDefinition) o;

            // Double.compare is used rather than ==, so NaN equals NaN and 0.0 differs from -0.0,
            // which matches the bit-based hashing in hashCode.
            if (Double.compare(that.mDefaultValue, this.mDefaultValue) != 0)
            {

                return false;
            }

            if (Double.compare(that.mMaximumValue, this.mMaximumValue) != 0)
            {

                return false;
            }

            if (Double.compare(that.mMinimumValue, this.mMinimumValue) != 0)
            {

                return false;
            }

            if ((this.mPrecision != null) ? !this.mPrecision.equals(that.mPrecision) : (that.mPrecision != null))
            {

                return false;
            }

            if ((this.mTag != null) ? !this.mTag.equals(that.mTag) : (that.mTag != null))
            {

                return false;
            }

            if ((this.mTitle != null) ? !this.mTitle.equals(that.mTitle) : (that.mTitle != null))
            {

                return false;
            }

            if ((this.mUnit != null) ? !this.mUnit.equals(that.mUnit) : (that.mUnit != null))
            {

                return false;
            }

            if (this.mValueType != that.mValueType)
            {

                return false;
            }

            if (this.mOptional != that.mOptional)
            {

                return false;
            }
        }

        return true;
    }

    /**
     * Folds each field in with a 31 multiplier; doubles are hashed from their long bits, XOR-ing
     * the high and low 32 bits, the same way Double.hashCode does.
     */
    @Override
    public int hashCode()
    {

        int result;
        long temp;
        result = (this.mTitle != null) ? this.mTitle.hashCode() : 0;
        result = (31 * result) + ((this.mValueType != null) ? this.mValueType.hashCode() : 0);
        result = (31 * result) + ((this.mTag != null) ? this.mTag.hashCode() : 0);
        temp = Double.doubleToLongBits(this.mMinimumValue);
        result = (31 * result) + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(this.mMaximumValue);
        result = (31 * result) + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(this.mDefaultValue);
        result = (31 * result) + (int) (temp ^ (temp >>> 32));
        result = (31 * result) + ((this.mPrecision != null) ? this.mPrecision.hashCode() : 0);
        result = (31 * result) + ((this.mUnit != null) ? this.mUnit.hashCode() : 0);
        result = (31 * result) + (this.mOptional ? 1 : 0);

        return result;
    }

    /**
     * Debug text only: strings are quoted and null precision or unit prints as 'null'.
     */
    @Override
    public String toString()
    {

        final StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("  mTitle = '").append(this.mTitle).append("'");
        sb.append(",  mValueType = ").append(this.mValueType);
        sb.append(",  mTag = '").append(this.mTag).append("'");
        sb.append(",  mMinimumValue = ").append(this.mMinimumValue);
        sb.append(",  mMaximumValue = ").append(this.mMaximumValue);
        sb.append(",  mDefaultValue = ").append(this.mDefaultValue);
        sb.append(",  mPrecision = '").append(this.mPrecision).append("'");
        sb.append(",  mUnit = '").append(this.mUnit).append("'");
        sb.append(",  mOptional = ").append(this.mOptional);
        sb.append(" }");

        return sb.toString();
    }

    /**
     * Title, tag and type are written without null markers because the constructors keep them
     * non-null; precision, unit and the flag go through ParcelHelper and are read back with the
     * matching ParcelHelper readers.
     */
    public void writeToParcel(Parcel destination, int flags)
    {
        destination.writeString(this.mTitle);
        destination.writeString(this.mTag);
        // The type travels as its string value and is turned back into the enum by fromStringValue
        // on read.
        destination.writeString(this.mValueType.getStringValue());
        destination.writeDouble(this.mMinimumValue);
        destination.writeDouble(this.mMaximumValue);
        destination.writeDouble(this.mDefaultValue);
        ParcelHelper.writeNullable(destination, this.mPrecision);
        ParcelHelper.writeNullable(destination, this.mUnit);
        ParcelHelper.write(destination, this.mOptional);
    }

    /**
     * Each constant carries the lowercase string used in JSON and in parcels.
     */
    public enum ValueType
    {
        DATETIME("datetime"), DURATION("duration"), DISTANCE("distance"), TEMPERATURE("temperature"), WEIGHT("weight"), PERCENTAGE("percentage"), NUMBER("number");

        private final String mValue;

        /**
         * Compares ignoring case, so "Distance" maps to DISTANCE. A null or unknown string never
         * matches (equalsIgnoreCase(null) is false) and falls through to NUMBER.
         */
        @JsonCreator
        public static ValueType fromStringValue(String value)
        {

            ValueType result;

            if (ValueType.DATETIME.getStringValue().equalsIgnoreCase(value))
            {
                result = ValueType.DATETIME;
            }
            else if (ValueType.DURATION.getStringValue().equalsIgnoreCase(value))
            {
                result = ValueType.DURATION;
            }
            else if (ValueType.DISTANCE.getStringValue().equalsIgnoreCase(value))
            {
                result = ValueType.DISTANCE;
            }
            else if (ValueType.TEMPERATURE.getStringValue().equalsIgnoreCase(value))
            {
                result = ValueType.TEMPERATURE;
            }
            else if (ValueType.WEIGHT.getStringValue().equalsIgnoreCase(value))
            {
                result = ValueType.WEIGHT;
            }
            else if (ValueType.PERCENTAGE.getStringValue().equalsIgnoreCase(value))
            {
                result = ValueType.PERCENTAGE;
            }
            else if (ValueType.NUMBER.getStringValue().equalsIgnoreCase(value))
            {
                result = ValueType.NUMBER;
            }
            else
            {
                // Logs at debug level and still returns NUMBER, so bad input never aborts parsing.
                Log.d(ValueDefinition.LOG_TAG, "Value \"" + value + "\" is not a valid for property \"type\"! Assigning NUMBER enum value.");
                result = ValueType.NUMBER;
            }

            return result;
        }

        ValueType(String value)
        {
            this.mValue = value;
        }

        /**
         * Serialised back to JSON as this lowercase string rather than the constant name.
         */
        @JsonValue
        public String getStringValue()
        {

            return this.mValue;
        }
    }

}
