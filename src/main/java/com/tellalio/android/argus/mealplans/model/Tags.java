/*
 * Jackson fills this from the served tag file and skips unknown fields; tags stays null when the
 * file has no such key.
 */
package com.tellalio.android.argus.mealplans.model;

import com.tellalio.android.argus.mealplans.MealTagJson;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The recipe filter tags as served.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Tags {

    public List<MealTagJson> tags;
}
