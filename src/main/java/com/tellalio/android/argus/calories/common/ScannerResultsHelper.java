/*
 * Declares a single no-argument onActivityResult method whose body does nothing.
 */
package com.tellalio.android.argus.calories.common;

public class ScannerResultsHelper {
    public void onActivityResult() {}
}
