// Stand-in for com.samsung.android.sdk.SsdkUnsupportedException of Samsung's mobile SDK (not served by any registry here).
package com.samsung.android.sdk;

/**
 * Thrown when the device lacks the Samsung feature asked for.
 */
public class SsdkUnsupportedException extends Exception {
    /**
     * Message only; Samsung's exception also carries an error type (getType).
     */
    public SsdkUnsupportedException(String message) {
        super(message);
    }
}
