package com.tellalio.android.argus.utils;

/**
 * Interface that resembles a lazy loaded value
 *
 */

public interface Lazy<T> {
    /**
     * May return null if loading fails.
     */
    T get();
}
