/*
 * Callbacks an adapter sends to registered observers when its data changes or becomes invalid.
 */
package hell.views;

public interface DataSetObserver {
	public void onChanged();
	public void onInvalidated();
}
