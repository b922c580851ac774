/*
 * Fills a step-count display. It starts at "0" with no unit and then shows the running total from
 * each update. It ignores the detail array and the check-in.
 */
package com.tellalio.android.argus.check_ins.gps.decorators;

import android.content.Context;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.check_ins.gps.DetailedViewDecorator;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.view.DetailedValue;
import com.tellalio.matlab.MotionProcessorStepCounterDetail;

/**
 * 
 * This class populate steps hexagon with data
 * 
 */
public class StepsTextViewHolderDecorator implements DetailedViewDecorator {

	@Override
	public String getName() {
		return "steps";
	}

	@Override
	public void decorate(Context context, DetailedValue holder,
			UnitsType unitType) {
		// A step count has no unit, so the unit text is cleared.
		holder.getUnitView().setText(null);
		holder.getDescriptionView().setText(
				TextUtils.capitalise(context
						.getText(R.string.timeline_hexagon_subtitle_steps)
						.toString()));
		holder.getValueView().setText("0");
	}

	@Override
	public void onNewMotionProcessorStepCounterDetails(DetailedValue holder,
			double totalStepsCount,
			MotionProcessorStepCounterDetail[] motionProcessorStepCounterDetails,
			ICheckIn single) {

		// The cast truncates toward zero, so 12.9 steps shows as "12".
		holder.getValueView().setText(String.valueOf((int) totalStepsCount));
	}

}
