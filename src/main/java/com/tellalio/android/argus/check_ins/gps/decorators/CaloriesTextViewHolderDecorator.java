/*
 * Shows the check-in's calories as a whole number with an empty unit label. decorate takes the
 * description from the GPS tag element named "calories" and shows a "0" placeholder. Each update
 * rounds the check-in's calories when present, and no other state is kept.
 */
package com.tellalio.android.argus.check_ins.gps.decorators;

import android.content.Context;

import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.check_ins.gps.DetailedViewDecorator;
import com.tellalio.android.argus.check_ins.gps.GpsTagElementFactory;
import com.tellalio.android.argus.view.DetailedValue;
import com.tellalio.matlab.MotionProcessorStepCounterDetail;

public class CaloriesTextViewHolderDecorator implements DetailedViewDecorator {

    @Override
    public String getName() {
        return "calories";
    }

    @Override
    public void decorate(Context context, DetailedValue detailedValue, UnitsType type){
        detailedValue.getUnitView().setText("");
        detailedValue.getDescriptionView().setText(GpsTagElementFactory.getInstance(type).getElement(getName()).getDescription());
        // The placeholder is the integer zero as text, in the same form that updates produce.
        detailedValue.getValueView().setText(String.valueOf(0));
    }

    @Override
    public void onNewMotionProcessorStepCounterDetails(DetailedValue detailedValue, double cumulativeDistance, MotionProcessorStepCounterDetail[] details, ICheckIn checkIn) {
        // Keeps the previous text while the check-in has no calories yet.
        Float calories = checkIn.getCalories();
        if (calories != null) {
            // Math.round on a Float returns an int rounded half up, so 120.5 shows as "121" and
            // 120.4 shows as "120".
            detailedValue.getValueView().setText(String.valueOf(Math.round(calories)));
        }
    }
}
