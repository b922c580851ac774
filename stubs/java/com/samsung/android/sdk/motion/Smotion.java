// Stand-in for com.samsung.android.sdk.motion.Smotion of Samsung's motion SDK (not served by any registry here).
package com.samsung.android.sdk.motion;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

/**
 * Samsung's motion service. This device has none: it never initializes and has no feature.
 */
public class Smotion {

    public void initialize(Context context) throws SsdkUnsupportedException {
        // Always throws here; Samsung's Smotion throws only on unsupported devices.
        throw new SsdkUnsupportedException("Samsung motion is not supported on this device");
    }

    public boolean isFeatureEnabled(int type) {
        return false;
    }
}
