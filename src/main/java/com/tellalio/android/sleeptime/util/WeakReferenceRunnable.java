/*
 * Runnable that holds its target only weakly and passes it to runSafe only while it has not been
 * garbage-collected, so a pending runnable does not keep the target alive.
 */
package com.tellalio.android.sleeptime.util;

import java.lang.ref.WeakReference;

public abstract class WeakReferenceRunnable<T> implements Runnable {

    private final WeakReference<T> ref;

    public WeakReferenceRunnable(T clazz) {
        this.ref = new WeakReference<>(clazz);
    }

    @Override
    public void run() {
        if (ref.get() != null)
            runSafe(ref.get());
    }

    public abstract void runSafe(T object);
}
