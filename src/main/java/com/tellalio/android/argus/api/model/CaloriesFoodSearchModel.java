/*
 * Holds two food search lists, one from the JSON "results" key and one from "data", each exposed
 * read-only. The JSON constructor and the Parcel constructor both wrap non-null lists in
 * unmodifiable views and keep null as null. Callers must therefore check for null but cannot add
 * or remove entries. writeToParcel writes results before data, and the Parcel constructor reads
 * them in that order.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.utils.ParcelHelper;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Unknown JSON keys are skipped, so only results and data are bound.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CaloriesFoodSearchModel extends AbstractAPIObject {

    /**
     * Forces Jackson to build an ArrayList whose elements are FoodSearchData.
     */
    @JsonProperty("results")
    @JsonDeserialize(as=ArrayList.class, contentAs=FoodSearchData.class)
    private List<FoodSearchData> mResult;

    @JsonProperty("data")
    @JsonDeserialize(as=ArrayList.class, contentAs=FoodSearchData.class)
    private List<FoodSearchData> mData;

    @JsonProperty("results")
    public List<FoodSearchData> getResult() {
        return mResult;
    }

    @JsonProperty("data")
    public List<FoodSearchData> getData() {
        return mData;
    }

    @JsonCreator
    public CaloriesFoodSearchModel(@JsonProperty("results") @JsonDeserialize(as=ArrayList.class, contentAs=FoodSearchData.class) List<FoodSearchData> result, @JsonProperty("data") @JsonDeserialize(as=ArrayList.class, contentAs=FoodSearchData.class) List<FoodSearchData> data) {
        // unmodifiableList returns a view without copying. Adding or removing through a getter
        // throws UnsupportedOperationException, while changes to the underlying list still show
        // through.
        mResult = result != null ? Collections.unmodifiableList(result) : null;
        mData = data != null ? Collections.unmodifiableList(data) : null;
    }

    /**
     * Reads the two lists in the order writeToParcel writes them.
     */
    protected CaloriesFoodSearchModel(@NonNull Parcel source) {
        // FoodSearchData's class loader is passed so the parcelled entries can be instantiated.
        List<FoodSearchData> info = ParcelHelper.readParcelableList(source, FoodSearchData.class.getClassLoader());
        mResult = info != null ? Collections.unmodifiableList(info) : null;
        List<FoodSearchData> data = ParcelHelper.readParcelableList(source, FoodSearchData.class.getClassLoader());
        mData = data != null ? Collections.unmodifiableList(data) : null;
    }

    @Override
    public void writeToParcel(@NonNull Parcel destination, int flags) {
        // Results are written first, then data, which is the order the Parcel constructor reads
        // them in.
        ParcelHelper.writeParcelableList(destination, mResult, flags);
        ParcelHelper.writeParcelableList(destination, mData, flags);
    }


    public static final Parcelable.Creator<CaloriesFoodSearchModel> CREATOR = new Parcelable.Creator<CaloriesFoodSearchModel>() {

        @Override
        @NonNull
        public CaloriesFoodSearchModel createFromParcel(@NonNull Parcel source) {
            return new CaloriesFoodSearchModel(source);
        }

        @Override
        @NonNull
        public CaloriesFoodSearchModel[] newArray(int size) {
            return new CaloriesFoodSearchModel[size];
        }
    };
}
