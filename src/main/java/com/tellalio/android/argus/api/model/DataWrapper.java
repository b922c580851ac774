/*
 * Wraps a list of FoodSearchData in a Serializable holder that keeps the given reference and
 * returns it unchanged from getList.
 */
package com.tellalio.android.argus.api.model;

import java.io.Serializable;
import java.util.List;

/**
 * Encapsulates the list with search results
 */
public class DataWrapper implements Serializable {

    private List<FoodSearchData> slist;

    public DataWrapper(List<FoodSearchData> data) {
        this.slist = data;
    }

    public List<FoodSearchData> getList() {
        return slist;
    }

}
