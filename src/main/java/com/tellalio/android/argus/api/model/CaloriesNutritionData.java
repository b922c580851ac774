/*
 * Holds one nutrition row read from JSON by Jackson (name, unit, key and three Integer values
 * named decimal, bold and tabbed) and carries it between Android components as a Parcelable.
 * Jackson builds instances through the annotated constructor, and Android rebuilds them through
 * CREATOR, which calls the Parcel constructor. The Parcel constructor reads the six values in the
 * same order writeToParcel writes them, so the two must always change together.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.utils.ParcelHelper;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unknown JSON keys are skipped instead of failing deserialization, so extra keys in a server
 * response leave this class unaffected.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CaloriesNutritionData extends AbstractAPIObject {

    @JsonProperty("name")
    private String mName;

    @JsonProperty("unit")
    private String mUnit;

    @JsonProperty("key")
    private String mKey;

    /**
     * The three Integer fields are boxed, so a key that is absent or written as null in the JSON
     * leaves them null rather than 0; callers that unbox them must check for null first.
     */
    @JsonProperty("decimal")
    private Integer mDecimal;

    @JsonProperty("bold")
    private Integer mBold;

    @JsonProperty("tabbed")
    private Integer mTabbed;

    @JsonProperty("name")
    public String getName() {
        return mName;
    }

    @JsonProperty("unit")
    public String getUnit() {
        return mUnit;
    }

    @JsonProperty("key")
    public String getKey() {
        return mKey;
    }

    @JsonProperty("decimal")
    public Integer getDecimal() {
        return mDecimal;
    }

    @JsonProperty("bold")
    public Integer getBold() {
        return mBold;
    }

    @JsonProperty("tabbed")
    public Integer getTabbed() {
        return mTabbed;
    }

    /**
     * Jackson calls this constructor with each argument matched by JSON key; keys missing from the
     * input arrive as null.
     */
    @JsonCreator
    public CaloriesNutritionData(@JsonProperty("name") String name,
                                 @JsonProperty("unit") String unit,
                                 @JsonProperty("key") String key,
                                 @JsonProperty("decimal") Integer decimal,
                                 @JsonProperty("bold") Integer bold,
                                 @JsonProperty("tabbed") Integer isTabbed
                                 ) {
        this.mName = name;
        this.mUnit = unit;
        this.mKey = key;
        this.mDecimal = decimal;
        this.mBold = bold;
        this.mTabbed = isTabbed;
    }

    /**
     * Reads the three strings first and then the three integers, mirroring writeToParcel;
     * reordering either side shifts every later value into the wrong field.
     */
    protected CaloriesNutritionData(@NonNull Parcel source) {
        mName = ParcelHelper.readNullableString(source);
        mUnit = ParcelHelper.readNullableString(source);
        mKey = ParcelHelper.readNullableString(source);
        mDecimal = ParcelHelper.readNullableInteger(source);
        mBold= ParcelHelper.readNullableInteger(source);
        mTabbed = ParcelHelper.readNullableInteger(source);
    }

    public static final Parcelable.Creator<CaloriesNutritionData> CREATOR = new Parcelable.Creator<CaloriesNutritionData>() {
        @NonNull
        @Override
        public CaloriesNutritionData createFromParcel(@NonNull Parcel source) {
            return new CaloriesNutritionData(source);
        }

        @NonNull
        @Override
        public CaloriesNutritionData[] newArray(int size) {
            return new CaloriesNutritionData[size];
        }
    };

    /**
     * Uses the ParcelHelper nullable writers that pair with the readNullable calls in the Parcel
     * constructor; the int argument is not passed on because no value here is a nested Parcelable.
     */
    @Override
    public void writeToParcel(Parcel dest, int i) {
        ParcelHelper.writeNullable(dest, mName);
        ParcelHelper.writeNullable(dest, mUnit);
        ParcelHelper.writeNullable(dest, mKey);
        ParcelHelper.writeNullable(dest, mDecimal);
        ParcelHelper.writeNullable(dest, mBold);
        ParcelHelper.writeNullable(dest, mTabbed);
    }
}
