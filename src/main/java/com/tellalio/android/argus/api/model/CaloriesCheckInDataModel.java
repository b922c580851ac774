/*
 * Mutable bean pairing a total calorie count with a list of food entries. Both fields stay null
 * until their setters are called.
 */
package com.tellalio.android.argus.api.model;

import java.util.List;

public class CaloriesCheckInDataModel {
    private Integer totalCal;
    private List<FoodSearchData> data;

    public Integer getTotalCal() {
        return totalCal;
    }
    public void setTotalCal(Integer totalCal) {
        this.totalCal = totalCal;
    }
    public List<FoodSearchData> getData() {
        return data;
    }
    public void setData(List<FoodSearchData> data) {
        this.data = data;
    }
}
