/*
 * Callback receiving the Checkable whose state changed and its new checked state.
 */
package hell.views;

public interface OnCheckedChangeListener {
	void onCheckedChange(Checkable caller, boolean isChecked);
}
