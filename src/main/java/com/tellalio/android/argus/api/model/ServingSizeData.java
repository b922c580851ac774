/*
 * Carries one serving-size entry: unit, serving weight and type, all kept as strings. Jackson
 * builds it from JSON through the three-argument creator constructor and skips unknown keys. The
 * Parcel constructor and writeToParcel move the same three fields between Android components.
 * Fields are read back by position, so the Parcel read order must match the write order exactly.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.utils.ParcelHelper;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unknown JSON keys are dropped rather than failing deserialization, so extra server fields do not
 * break parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServingSizeData extends AbstractAPIObject {

    @JsonProperty("unit")
    public String getUnit() {
        return mUnit;
    }


    /**
     * Weight is kept as text, not a number, so no parsing or unit conversion happens here.
     */
    @JsonProperty("servingWeight")
    public String getServingWeight() {
        return mServingWeight;
    }

    @JsonProperty("type")
    public String getType() {
        return mType;
    }

    @JsonIgnore
    public void setUnit(String unit) {
        mUnit = unit;
    }

    @JsonIgnore
    public void setType(String type) {
        mType = type;
    }
    @JsonIgnore
    public void setServingWeight(String servingWeight) {
        mServingWeight = servingWeight;
    }

    /**
     * No-argument constructor leaves unit, weight and type null until the setters are called.
     */
    public ServingSizeData() {
    }

    @Override
    public String toString() {
        return "ServingSizeData{" +
                "mUnit='" + mUnit + '\'' +
                ", mServingWeight='" + mServingWeight + '\'' +
                ", mType='" + mType + '\'' +
                '}';
    }

    //==============================================================================================
    // Fields
    //==============================================================================================
    @JsonProperty("unit")
    private String mUnit;

    @JsonProperty("servingWeight")
    private String mServingWeight;

    @JsonProperty("type")
    private String mType;

    //==============================================================================================
    // Initializer
    //==============================================================================================
    @JsonCreator
    public ServingSizeData(
            @JsonProperty("unit") String unit,
            @JsonProperty("servingWeight") String servingWeight,
            @JsonProperty("type") String type) {
        // Any argument may be null when its key is absent from the JSON; no defaults are applied.
        mUnit = unit;
        mServingWeight = servingWeight;
        mType = type;
    }

    //region Parcelable implementation
    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     *              May be 0 or {@link #PARCELABLE_WRITE_RETURN_VALUE}.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each field goes through the nullable writer so a null string survives the round trip;
        // the order unit, weight, type is the wire format.
        ParcelHelper.writeNullable(dest, mUnit);
        ParcelHelper.writeNullable(dest, mServingWeight);
        ParcelHelper.writeNullable(dest, mType);
    }

    protected ServingSizeData(@NonNull Parcel in) {
        // Reads in the same order as writeToParcel; reordering either side would swap values
        // between fields.
        mUnit = ParcelHelper.readNullableString(in);
        mServingWeight = ParcelHelper.readNullableString(in);
        mType = ParcelHelper.readNullableString(in);
    }

    public static final Parcelable.Creator<ServingSizeData> CREATOR = new Parcelable.Creator<ServingSizeData>() {
        @Override
        public @NonNull ServingSizeData createFromParcel(@NonNull Parcel in) {
            return new ServingSizeData(in);
        }

        @Override
        public @NonNull ServingSizeData[] newArray(int size) {
            return new ServingSizeData[size];
        }
    };
    //endregion
}
