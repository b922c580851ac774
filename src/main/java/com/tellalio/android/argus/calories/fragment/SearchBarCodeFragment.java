/*
 * Starts a barcode scan whenever its view is created. It first asks for camera permission with a
 * barcode-specific rationale, and only if that is granted does it launch the ZXing scanner with
 * ScanBarCodeActivity as the capture screen. It also keeps the soft keyboard hidden on the parent
 * window. The view itself is whatever BaseFragment creates.
 */
package com.tellalio.android.argus.calories.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.calories.activity.ScanBarCodeActivity;
import com.tellalio.android.argus.calories.common.BaseFragment;
import com.tellalio.android.argus.permissions.IfNotGrantedThen;
import com.tellalio.android.argus.permissions.Permission;
import com.tellalio.android.argus.permissions.PermissionsHandler;
import com.google.zxing.integration.android.IntentIntegrator;

public class SearchBarCodeFragment extends BaseFragment {

    private static final String LOG_TAG = SearchBarCodeFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every call to onCreateView starts another scan, including each time the view is
        // recreated.
        scanBarcode();
        getParent().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void scanBarcode (){

        // If the camera permission is denied, nothing happens and no scan is started.
        PermissionsHandler.withContextOf(this)
                .tryToObtain(
                        Permission.CAMERA,
                        Permission.CAMERA.behavingAsUsual().withRationale(R.string.permission_rationale_message_barcode, R.string.permission_rationale_title_barcode),
                        () -> openBarcodeScanner(),
                        IfNotGrantedThen.DO_NOTHING
                );

    }

    private void openBarcodeScanner() {

        // The integrator is built on the parent activity, so the scan result is delivered to that
        // activity's onActivityResult rather than to this fragment.
        IntentIntegrator integrator = new IntentIntegrator(getParent());
        integrator.setCaptureActivity(ScanBarCodeActivity.class);
        integrator.setOrientationLocked(false);
        // Only one-dimensional barcode formats are accepted. Orientation is left free and the beep
        // is turned off.
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
        integrator.setBeepEnabled(false);
        integrator.initiateScan();
    }

}
