/*
 * A single-method source of values of type T, produced on each get() call.
 */
package com.tellalio.android.argus.utils;

public interface Supplier<T> {

    T get();

}
