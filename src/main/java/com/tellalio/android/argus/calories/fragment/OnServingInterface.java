/*
 * Reports how a serving choice ended: either cancelled, or a serving size together with a number
 * of servings.
 */
package com.tellalio.android.argus.calories.fragment;

import com.tellalio.android.argus.api.model.ServingSizeData;

public interface OnServingInterface {

    void servingCancel();

    void servingSet(ServingSizeData servingSizeData, Double numberOfServing);
}
