/*
 * Holds a nutrition response made of a list of CaloriesNutritionData rows and a String-keyed map
 * of CaloriesInfoData, filled by Jackson or rebuilt from a Parcel. The Jackson annotations pin the
 * concrete collection types to ArrayList and HashMap so the interface-typed fields can be
 * instantiated. A Parcel round trip writes the list and then the map, reads them back in that
 * order, and wraps each result in an unmodifiable view. Objects built from JSON or changed through
 * setNutritions keep whatever collection they were given.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CaloriesNutritionModel extends AbstractAPIObject {

    @JsonProperty("nutrition")
    @JsonDeserialize(as = ArrayList.class, contentAs = CaloriesNutritionData.class)
    private List<CaloriesNutritionData> mNutritions;

    @JsonProperty("info")
    @JsonDeserialize(as = HashMap.class, contentAs = CaloriesInfoData.class, keyAs = String.class)
    private Map<String, CaloriesInfoData> mInfo;

    /**
     * Stores the given reference without copying or wrapping, so later changes to the caller's
     * list show through getNutritions.
     */
    public void setNutritions(List<CaloriesNutritionData> nutritions) {
        this.mNutritions = nutritions;
    }

    @JsonProperty("nutrition")
    public List<CaloriesNutritionData> getNutritions() {
        return mNutritions;
    }

    @JsonProperty("info")
    public Map<String, CaloriesInfoData> getInfo() {
        return this.mInfo;
    }

    /**
     * Both arguments are stored by reference and stay modifiable; either may be null when its key
     * is absent from the JSON.
     */
    @JsonCreator
    public CaloriesNutritionModel(@JsonProperty("servingSizes") List<CaloriesNutritionData> nutritions,
                                  @JsonProperty("info") @JsonDeserialize(as = HashMap.class, contentAs = CaloriesInfoData.class, keyAs = String.class) HashMap<String, CaloriesInfoData> info) {
        this.mNutritions = nutritions;
        this.mInfo = info;
    }

    /**
     * A null result from either read leaves that field null; non-null results become read-only
     * views, so mutating them through the getters throws UnsupportedOperationException.
     */
    protected CaloriesNutritionModel(@NonNull Parcel source) {
        List<CaloriesNutritionData> caloriesNutritionDatas = ParcelHelper.readParcelableList(source, CaloriesNutritionData.class.getClassLoader());
        this.mNutritions = caloriesNutritionDatas != null ?
                Collections.unmodifiableList(caloriesNutritionDatas) : null;
        Map<String, CaloriesInfoData> caloriesInfoData = ParcelHelper.readParcelableMap(source, CaloriesInfoData.class.getClassLoader());
        this.mInfo = caloriesInfoData != null ? Collections.unmodifiableMap(caloriesInfoData) : null;
    }

    public static final Parcelable.Creator<CaloriesNutritionModel> CREATOR = new Parcelable.Creator<CaloriesNutritionModel>() {
        @NonNull
        @Override
        public CaloriesNutritionModel createFromParcel(@NonNull Parcel source) {
            return new CaloriesNutritionModel(source);
        }

        @NonNull
        @Override
        public CaloriesNutritionModel[] newArray(int size) {
            return new CaloriesNutritionModel[size];
        }
    };

    /**
     * List first, then map, because the Parcel constructor reads in that order; flags are
     * forwarded for the nested Parcelables.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelHelper.writeParcelableList(dest, mNutritions, flags);
        ParcelHelper.writeParcelableMap(dest, mInfo, flags);
    }
}
