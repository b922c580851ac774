/*
 * Two-argument callback that receives both values and returns nothing.
 */
package com.tellalio.android.argus.utils;

public interface BiConsumer<T, U> {
    void accept(T t, U u);
}
