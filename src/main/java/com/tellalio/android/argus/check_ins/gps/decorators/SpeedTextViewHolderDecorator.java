/*
 * Fills a speed display in the same way as the pace display. decorate sets the unit, looks up the
 * description by this decorator's name and shows the infinity sign with the unit hidden. Updates
 * format the speed of the newest step-counter detail. decorate must come first because it alone
 * creates mSpeedFormatter.
 */
package com.tellalio.android.argus.check_ins.gps.decorators;

import android.content.Context;
import android.view.View;

import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.check_ins.gps.DetailedViewDecorator;
import com.tellalio.android.argus.check_ins.gps.GpsTagElementFactory;
import com.tellalio.android.argus.check_ins.timeline.formatters.ShortSpeedFormatter;
import com.tellalio.android.argus.utils.UnitsUtils;
import com.tellalio.android.argus.view.DetailedValue;
import com.tellalio.matlab.MotionProcessorStepCounterDetail;

/**
 * 
 * This class populate speed hexagon with data
 * 
 */
public class SpeedTextViewHolderDecorator implements DetailedViewDecorator {

	private static final String INFINITY_CHARACTER = "\u221E";

	protected ShortSpeedFormatter mSpeedFormatter;

	@Override
	public String getName() {
		// Also used by decorate as the lookup key for the description, so changing it changes
		// which description is shown.
		return "speed";
	}

	@Override
	public void decorate(Context context, DetailedValue holder,
			UnitsType unitType) {
		mSpeedFormatter = new ShortSpeedFormatter(false, unitType);

		holder.getUnitView().setText(
				UnitsUtils.getLongSpeedUnit(context, unitType));
		holder.getDescriptionView().setText(
				GpsTagElementFactory.getInstance(unitType)
						.getElement(getName()).getDescription());
		holder.getValueView().setText(INFINITY_CHARACTER);
		// The unit stays hidden while the placeholder is shown.
		holder.getUnitView().setVisibility(View.GONE);
	}

	@Override
	public void onNewMotionProcessorStepCounterDetails(DetailedValue holder,
			double totalStepsCount,
			MotionProcessorStepCounterDetail[] motionProcessorStepCounterDetails,
			ICheckIn single) {

		MotionProcessorStepCounterDetail lastElement = null;
		// A null or empty array means no update is made.
		if (motionProcessorStepCounterDetails != null
				&& motionProcessorStepCounterDetails.length > 0) {
			lastElement = motionProcessorStepCounterDetails[motionProcessorStepCounterDetails.length - 1];
		}

		if (lastElement != null) {
			CharSequence format = mSpeedFormatter.format(
					lastElement.getSpeed(), null);
			holder.getValueView().setText(format);

			// The unit is shown only when the formatted speed differs from the infinity sign.
			holder.getUnitView().setVisibility(
					INFINITY_CHARACTER.equals(format.toString()) ? View.GONE
							: View.VISIBLE);
		}

	}
}
