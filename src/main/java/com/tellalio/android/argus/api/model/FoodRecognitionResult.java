/*
 * Models a food recognition response that Jackson fills through public fields: a packaged-good
 * score from "_packaged_good_score", a list of result groups, and a url. Each group holds a group
 * name, FoodSearchData items and a flag read from "pakcagedgoods". Unknown JSON keys are ignored
 * on both the outer object and each group. The parcel constructor reads nothing and writeToParcel
 * writes nothing, so an instance rebuilt from a parcel has a zero score, an empty results list and
 * a null url.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Parsed food recognition response
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FoodRecognitionResult extends AbstractAPIObject
{
    public static final Parcelable.Creator<FoodRecognitionResult> CREATOR = new Parcelable.Creator<FoodRecognitionResult>()
    {
        @NonNull
        @Override
        public FoodRecognitionResult createFromParcel(@NonNull Parcel source)
        {
            return new FoodRecognitionResult(source);
        }

        @NonNull
        @Override
        public FoodRecognitionResult[] newArray(int size)
        {
            return new FoodRecognitionResult[size];
        }
    };

    @JsonProperty("_packaged_good_score")
    public int packedGoodScore;

    /**
     * Starts as an empty list, so callers can iterate without a null check when the JSON omits
     * this key.
     */
    public List<RecognitionResultGroup> results = new ArrayList<RecognitionResultGroup>();

    public String url;

    public FoodRecognitionResult()
    {
    }

    public FoodRecognitionResult(Parcel in)
    {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Nothing is written to the parcel
    }

    @Override
    public String toString()
    {
        // The packaged-good score is not included in this text.
        return "FoodRecognitionResult{" +
                "results=" + results +
                ", url='" + url + '\'' +
                '}';
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RecognitionResultGroup
    {
        public String group;

        public List<FoodSearchData> items = new ArrayList<FoodSearchData>();

        @JsonProperty("pakcagedgoods")
        public boolean packageGoods;

        @Override
        public String toString()
        {
            return "RecognitionResultGroup{" +
                    "items=" + items +
                    ", group='" + group + '\'' +
                    '}';
        }
    }
}
