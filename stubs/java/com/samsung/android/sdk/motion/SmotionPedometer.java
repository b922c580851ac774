// Stand-in for com.samsung.android.sdk.motion.SmotionPedometer of Samsung's motion SDK (not served by any registry here).
package com.samsung.android.sdk.motion;

import android.os.Looper;

/**
 * Samsung's pedometer. This device has no Samsung motion, so the pedometer cannot start and has
 * no reading.
 */
public class SmotionPedometer {

    public SmotionPedometer(Looper looper, Smotion motion) {
    }

    public void start(ChangeListener listener) {
        // Always throws here; Samsung's pedometer starts on a supported, initialized device.
        throw new IllegalStateException("SmotionPedometer is not supported on this device");
    }

    public void stop() {
    }

    /** Null: no reading without the pedometer. */
    public Info getInfo() {
        return null;
    }

    public interface ChangeListener {
        void onChanged(Info info);
    }

    /** A pedometer reading: step counts by kind. */
    public static class Info {
        private final long[] counts;

        Info(long[] counts) {
            this.counts = counts;
        }

        public long getCount(int type) {
            return counts[type];
        }
    }
}
