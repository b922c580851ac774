/*
 * Describes one nutrient entry with name, unit, drv and recommended fields, all kept as strings.
 * Jackson builds it through the annotated constructor and ignores unrecognized keys. The Parcel
 * constructor restores the same four strings in writeToParcel's order. No value is parsed or
 * validated, so numeric-looking fields stay text.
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
 * Extra JSON keys are skipped instead of causing a binding failure.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CaloriesInfoData extends AbstractAPIObject {
    @JsonProperty("name")
    private String mName;

    @JsonProperty("name")
    public String getName() {
        return mName;
    }

    @JsonProperty("unit")
    private String mUnit;

    @JsonProperty("unit")
    public String getUnit() {
        return mUnit;
    }

    @JsonProperty("drv")
    private String mDrv;

    @JsonProperty("drv")
    public String getDrv() {
        return mDrv;
    }

    @JsonProperty("recommended")
    private String mRecommended;

    @JsonProperty("recommended")
    public String getRecommended() {
        return mRecommended;
    }

    /**
     * Keys absent from the JSON arrive as null and are stored as null.
     */
    @JsonCreator
    public CaloriesInfoData(@JsonProperty("name") String name, @JsonProperty("unit") String unit, @JsonProperty("drv") String drv, @JsonProperty("recommended") String recommended) {
        mName = name;
        mUnit = unit;
        mDrv = drv;
        mRecommended = recommended;
    }

    /**
     * The order is name, unit, drv, recommended. All four are strings, so a reordering here would
     * silently put values into the wrong fields instead of failing.
     */
    protected CaloriesInfoData(@NonNull Parcel source) {
        mName = ParcelHelper.readNullableString(source);
        mUnit = ParcelHelper.readNullableString(source);
        mDrv = ParcelHelper.readNullableString(source);
        mRecommended = ParcelHelper.readNullableString(source);
    }

    @Override
    public void writeToParcel(Parcel destination, int flags) {
        ParcelHelper.writeNullable(destination, mName);
        ParcelHelper.writeNullable(destination, mUnit);
        ParcelHelper.writeNullable(destination, mDrv);
        ParcelHelper.writeNullable(destination, mRecommended);
    }

    /**
     * Android calls createFromParcel to rebuild one instance and newArray to allocate typed
     * arrays.
     */
    public static final Parcelable.Creator<CaloriesInfoData> CREATOR = new Parcelable.Creator<CaloriesInfoData>() {

        @Override
        @NonNull
        public CaloriesInfoData createFromParcel(@NonNull Parcel source) {
            return new CaloriesInfoData(source);
        }

        @Override
        @NonNull
        public CaloriesInfoData[] newArray(int size) {
            return new CaloriesInfoData[size];
        }
    };
}
