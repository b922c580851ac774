package com.tellalio.android.argus.calories.activity;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The camera screen that reads a food's barcode (zxing); its result goes back to the activity
 * that started the scan.
 */
public class ScanBarCodeActivity extends CaptureActivity {
}
