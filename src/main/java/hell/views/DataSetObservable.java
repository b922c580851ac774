package hell.views;

import android.database.Observable;

/**
 * Keeps the DataSetObservers of a CollectionAdapter and tells them of data changes.
 */
public class DataSetObservable extends Observable<DataSetObserver> {
	public void notifyChanged() {
		synchronized (mObservers) {
			// Calls from the last observer to the first, so an observer that unregisters itself in
			// its callback does not shift one not yet called.
			for (int i = mObservers.size() - 1; i >= 0; i--) {
				mObservers.get(i).onChanged();
			}
		}
	}

	public void notifyInvalidated() {
		synchronized (mObservers) {
			for (int i = mObservers.size() - 1; i >= 0; i--) {
				mObservers.get(i).onInvalidated();
			}
		}
	}
}
