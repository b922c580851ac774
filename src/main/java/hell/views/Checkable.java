package hell.views;

import hell.layouts.CheckablesGroup;

/**
 * Adds a group listener on top of the platform Checkable so a containing CheckablesGroup can react
 * to state changes separately from the ordinary listener.
 */
public interface Checkable extends android.widget.Checkable {
	/**
	 * Changes the checked state of this view.
	 * 
	 * @param shouldBeChecked
	 *            true to check the view, false to uncheck it
	 */
	void setChecked(boolean shouldBeChecked);

	/**
	 * @return The current checked state of the view
	 */
	boolean isChecked();

	/**
	 * Change the checked state of the view to the inverse of its current state
	 */
	void toggle();

	/**
	 * Register a callback to be invoked when the checked state of this button
	 * changes.
	 * 
	 * @param listener
	 *            the callback to call on checked state change
	 */
	void setOnCheckedChangeListener(OnCheckedChangeListener listener);

	/**
	 * Kept apart from setOnCheckedChangeListener so a group can watch this view without replacing
	 * a listener set by other code.
	 */
	void setOnCheckedChangeGroupListener(CheckablesGroup.OnCheckedChangeCheckableGroupListener listener);
}
