/*
 * One-argument callback; NULL is a do-nothing instance typed for Uri.
 */
package com.tellalio.android.argus.utils;

import android.net.Uri;

public interface Consumer<T> {
    Consumer<Uri> NULL = uri -> { };

    void consume(T object);
}
