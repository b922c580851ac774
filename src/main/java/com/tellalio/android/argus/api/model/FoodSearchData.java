/*
 * A food or recipe record. Jackson maps only the members marked with @JsonProperty, because
 * auto-detection is turned off for everything else. It is parcelled as one JSON string written by
 * the shared mapper and read back the same way. A recipe nests its foods as more instances of this
 * type. updateFoodItemFromIntent fills in the serving from a picker's extras, and
 * calculateTotalCalories combines the nutrition map, the serving weight and the serving count.
 */
package com.tellalio.android.argus.api.model;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A food or a recipe (type "recipe", made of foods) as the food endpoints and the food check-ins
 * hold it. Nutrition values are per gram of a serving; a serving weighs servingWeight grams.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        creatorVisibility = JsonAutoDetect.Visibility.NONE)
public class FoodSearchData extends AbstractAPIObject {

    /**
     * The parcel holds a single JSON string, and readValue undoes writeToParcel. JSON errors
     * become IllegalStateException because a Creator cannot throw checked exceptions.
     */
    public static final Parcelable.Creator<FoodSearchData> CREATOR = new Parcelable.Creator<FoodSearchData>() {
        @Override
        public FoodSearchData createFromParcel(Parcel source) {
            try {
                return getSharedObjectMapper().readValue(source.readString(), FoodSearchData.class);
            } catch (IOException e) {
                throw new IllegalStateException("Could not read food from parcel", e);
            }
        }

        @Override
        public FoodSearchData[] newArray(int size) {
            return new FoodSearchData[size];
        }
    };

    /**
     * Used both as the key into the nutrition map and as the JSON name of the mCalories text
     * field.
     */
    private static final String CALORIES = "calories";

    @JsonProperty("id")
    private String mId;
    @JsonProperty("parent_id")
    private String mParentId;
    @JsonProperty("name")
    private String mName;
    @JsonProperty("brand")
    private String mBrand;
    @JsonProperty("type")
    private String mType;
    @JsonProperty("important")
    private Boolean mImportant;
    /**
     * Boxed so an absent count stays null; calculateTotalCalories then treats it as 1.
     */
    @JsonProperty("numberOfServings")
    private Double mNumberOfServings;
    @JsonProperty("servingSize")
    private ServingSizeData mServingSize;
    @JsonProperty("servingSizes")
    private List<ServingSizeData> mServingSizes;
    @JsonProperty("nutrition")
    private HashMap<String, Double> mNutrition;
    @JsonProperty("meal")
    private String mMeal;
    @JsonProperty("remoteid")
    private String mRemoteId;
    /**
     * Public, but Jackson still maps it only through the annotation.
     */
    @JsonProperty("statusId")
    public String statusId;
    @JsonProperty("plan_id")
    private String mPlanId;
    @JsonProperty("groupRemoteId")
    private String mGroupId;
    @JsonProperty("timestamp")
    private Long mTimestamp;
    @JsonProperty("deleted")
    private Boolean mDeleted;
    @JsonProperty("barcode")
    private String mBarCode;
    /**
     * Each nested entry is a full food record, and the nesting goes down to any depth.
     */
    @JsonProperty("foods")
    private ArrayList<FoodSearchData> mFoods;
    @JsonProperty("totalServings")
    private Double mTotalServings;
    /**
     * A text value kept apart from the nutrition map and from mTotalCal; calculateTotalCalories
     * reads none of the three.
     */
    @JsonProperty(CALORIES)
    private String mCalories;
    @JsonProperty("totalCal")
    private Integer mTotalCal;

    public FoodSearchData() {
    }

    /**
     * Sets the serving (unit, weight) and the number of servings from the "unit",
     * "servingWeight" and "numberOfServings" extras of a food picker's result.
     */
    public static void updateFoodItemFromIntent(FoodSearchData food, Intent intent) {
        // Always replaces the whole serving; missing extras leave its unit or weight null.
        final ServingSizeData servingSize = new ServingSizeData();
        servingSize.setUnit(intent.getStringExtra("unit"));
        servingSize.setServingWeight(intent.getStringExtra("servingWeight"));
        food.setServingSize(servingSize);

        final String numberOfServings = intent.getStringExtra("numberOfServings");

        // A missing or blank count keeps the current one; a non-numeric value throws
        // NumberFormatException.
        if (numberOfServings != null && !numberOfServings.trim().isEmpty()) {
            food.setNumberOfServings(Double.valueOf(numberOfServings.trim()));
        }
    }

    /**
     * @return the calories of the eaten amount: calories per gram times the serving weight times
     * the number of servings (each 1 when unknown), rounded.
     */
    public double calculateTotalCalories() {
        // No nutrition map, or no "calories" entry in it, gives 0.
        final Double caloriesPerUnit = mNutrition != null ? mNutrition.get(CALORIES) : null;

        if (caloriesPerUnit == null) {
            return 0.0;
        }
        double servingWeight = 1.0;
        // Falls back to the first listed serving size when none has been chosen.
        final ServingSizeData servingSize = mServingSize != null ? mServingSize
                : (mServingSizes != null && !mServingSizes.isEmpty() ? mServingSizes.get(0) : null);

        // A missing or blank weight keeps the factor at 1.0.
        if (servingSize != null && servingSize.getServingWeight() != null && !servingSize.getServingWeight().trim().isEmpty()) {
            // A non-numeric weight throws NumberFormatException.
            servingWeight = Double.valueOf(servingSize.getServingWeight().trim());
        }
        final double servings = mNumberOfServings != null ? mNumberOfServings : 1.0;
        // Example: 0.523 kcal per gram × weight "150" × 2 servings = 156.9, which rounds to 157;
        // the long from Math.round widens back to double.
        return Math.round(caloriesPerUnit * servingWeight * servings);
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getParentId() {
        return mParentId;
    }

    public void setParentId(String parentId) {
        mParentId = parentId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getBrand() {
        return mBrand;
    }

    public void setBrand(String brand) {
        mBrand = brand;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public Boolean getImportant() {
        return mImportant;
    }

    public void setImportant(Boolean important) {
        mImportant = important;
    }

    public Double getNumberOfServings() {
        return mNumberOfServings;
    }

    public void setNumberOfServings(Double numberOfServings) {
        mNumberOfServings = numberOfServings;
    }

    public ServingSizeData getServingSize() {
        return mServingSize;
    }

    public void setServingSize(ServingSizeData servingSize) {
        mServingSize = servingSize;
    }

    public List<ServingSizeData> getServingSizes() {
        return mServingSizes;
    }

    public void setServingSizes(List<ServingSizeData> servingSizes) {
        mServingSizes = servingSizes;
    }

    public HashMap<String, Double> getNutrition() {
        return mNutrition;
    }

    public void setNutrition(HashMap<String, Double> nutrition) {
        mNutrition = nutrition;
    }

    public String getMeal() {
        return mMeal;
    }

    public void setMeal(String meal) {
        mMeal = meal;
    }

    public String getRemoteId() {
        return mRemoteId;
    }

    public void setRemoteId(String remoteId) {
        mRemoteId = remoteId;
    }

    public String getPlanId() {
        return mPlanId;
    }

    public void setPlanId(String planId) {
        mPlanId = planId;
    }

    public String getGroupId() {
        return mGroupId;
    }

    public void setGroupId(String groupId) {
        mGroupId = groupId;
    }

    public Long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(Long timestamp) {
        mTimestamp = timestamp;
    }

    public Boolean getDeleted() {
        return mDeleted;
    }

    public void setDeleted(Boolean deleted) {
        mDeleted = deleted;
    }

    public String getBarCode() {
        return mBarCode;
    }

    public void setBarCode(String barCode) {
        mBarCode = barCode;
    }

    public ArrayList<FoodSearchData> getFoods() {
        return mFoods;
    }

    public void setFoods(List<FoodSearchData> foods) {
        // Copies the given list so later changes to the caller's list do not reach this record;
        // getFoods, however, returns this record's own list.
        mFoods = foods != null ? new ArrayList<>(foods) : null;
    }

    public Double getTotalServings() {
        return mTotalServings;
    }

    public void setTotalServings(Double totalServings) {
        mTotalServings = totalServings;
    }

    public String getCalories() {
        return mCalories;
    }

    public void setCalories(String calories) {
        mCalories = calories;
    }

    public Integer getTotalCal() {
        return mTotalCal;
    }

    /**
     * Takes a primitive, so a total cannot be cleared back to null through this setter.
     */
    public void setTotalCal(int totalCal) {
        mTotalCal = totalCal;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            // The whole object goes through the mapper, so only the annotated properties survive
            // the parcel.
            dest.writeString(getSharedObjectMapper().writeValueAsString(this));
        } catch (IOException e) {
            throw new IllegalStateException("Could not write food to parcel", e);
        }
    }
}
