package com.tellalio.android.argus.utils;

/**
 * Interface for callback from {@link com.tellalio.android.argus.utils.LooperAwareObservable}
 */
public interface Observer<T> {
	/**
	 * Called with the observable that changed and its new value.
	 */
	void update(LooperAwareObservable<T> what, T value);
}
