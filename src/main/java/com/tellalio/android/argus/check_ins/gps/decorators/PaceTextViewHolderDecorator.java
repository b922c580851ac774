/*
 * Fills a pace display. decorate sets the labels, creates the formatter and shows the infinity
 * sign as a placeholder with the unit hidden. Each later batch of step-counter details then
 * formats the speed of the newest detail and shows the unit only when the result is not the
 * infinity sign. decorate must run before onNewMotionProcessorStepCounterDetails, because that
 * method reads mSpeedFormatter and only decorate sets it.
 */
package com.tellalio.android.argus.check_ins.gps.decorators;

import android.content.Context;
import android.view.View;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.check_ins.gps.DetailedViewDecorator;
import com.tellalio.android.argus.check_ins.timeline.formatters.ShortPaceFormatter;
import com.tellalio.android.argus.check_ins.timeline.formatters.SpeedFormatter;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.utils.UnitsUtils;
import com.tellalio.android.argus.view.DetailedValue;
import com.tellalio.matlab.MotionProcessorStepCounterDetail;

/**
 * 
 * This class populate pace hexagon with data
 * 
 */
public class PaceTextViewHolderDecorator implements DetailedViewDecorator {

	private static final String INFINITY_CHARACTER = "\u221E";

	/**
	 * Null until decorate runs, and rebuilt on every decorate call so it follows the latest units
	 * type.
	 */
	protected SpeedFormatter mSpeedFormatter;

	@Override
	public String getName() {
		return "pace";
	}

	@Override
	public void decorate(Context context, DetailedValue holder,
			UnitsType unitType) {
		mSpeedFormatter = new ShortPaceFormatter(unitType, false);

		// The unit reads as a slash followed by the long distance unit, so a value is shown per
		// distance unit.
		holder.getUnitView().setText(
				"/"
						+ UnitsUtils.getLongDistanceUnit(
								ApplicationContextProvider
										.getApplicationContext(), unitType));
		holder.getDescriptionView().setText(
				TextUtils.capitalise(context
						.getText(R.string.timeline_hexagon_subtitle_pace)
						.toString()));
		holder.getValueView().setText(INFINITY_CHARACTER);
		// The unit text is set above but kept hidden until a real value replaces the placeholder.
		holder.getUnitView().setVisibility(View.GONE);
	}

	@Override
	public void onNewMotionProcessorStepCounterDetails(DetailedValue holder,
			double totalStepsCount,
			MotionProcessorStepCounterDetail[] motionProcessorStepCounterDetails,
			ICheckIn single) {

		MotionProcessorStepCounterDetail lastElement = null;
		// A null or empty array leaves whatever is currently displayed untouched.
		if (motionProcessorStepCounterDetails != null
				&& motionProcessorStepCounterDetails.length > 0) {
			lastElement = motionProcessorStepCounterDetails[motionProcessorStepCounterDetails.length - 1];
		}

		if (lastElement != null) {
			CharSequence format = mSpeedFormatter
					.format(lastElement.getSpeed(), null);
			holder.getValueView().setText(format);

			// Comparing the formatted text with the placeholder also hides the unit whenever the
			// formatter itself returns the infinity sign.
			holder.getUnitView().setVisibility(
					INFINITY_CHARACTER.equals(format.toString()) ? View.GONE
							: View.VISIBLE);
		}

	}

}
