package com.tellalio.android.argus.goals;

import android.content.res.Resources;
import android.content.res.TypedArray;

import com.tellalio.android.argus.api.model.UserProfile;

import java.util.List;

/**
 * Descriptor class for creating Goals. Should be subclassed for each different goal type.
 */
public abstract class GoalDescriptor {
	protected UserProfile userProfile;
	private float[] rawValues;

	/**
	 * @param resources to load typed array with values from
	 * @param id of array to load
	 */
	public GoalDescriptor(Resources resources, int id, UserProfile userProfile) {
		this.userProfile = userProfile;
		// The typed array is read once into a plain float array and recycled straight away, so no
		// later call touches the resource.
		TypedArray array = resources.obtainTypedArray(id);
		rawValues = new float[array.length()];
		for (int i = 0; i < array.length(); i++) {
			// Entries that are not numeric fall back to 0 rather than throwing.
			rawValues[i] = array.getFloat(i, 0);
		}
		array.recycle();
	}

	/**
	 * Returns the internal array itself, so a caller writing into it changes the values every
	 * later call sees.
	 */
	public float[] getRawValues() {
		return rawValues;
	}

	/**
	 * @param resources used for string resources retrieving.
	 * @return text to show in "selected" state.
     */
	public abstract CharSequence getSelectedText(Resources resources);

	/**
	 * @return measurement units.
     */
	public abstract String getUnits();

	/**
	 * @return goal type.
     */
	public abstract String getType();

	/**
	 * Valid only for goals which have dots.
     */
	public abstract List<DottedSeekBarElement<Integer>> getDotsPositions();

	/**
	 * Valid only for goals which have values under dots.
     */
	public abstract List<DottedSeekBarElement<String>> getNumbers();

	/**
	 * Valid only for goals which have captions under dots.
     */
	public abstract List<DottedSeekBarElement<String>> getCaptions(Resources resources);

	/**
	 * @param value to format.
	 * @return formatted value based on raw value specified for this Goal.
     */
	public abstract CharSequence getFormattedValue(double value);
}
