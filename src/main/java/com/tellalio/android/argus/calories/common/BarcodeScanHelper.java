/*
 * Turns a barcode scan into a food lookup and opens the matching screen on the given activity. The
 * host forwards its onActivityResult here; a ZXing result with contents is sent as a
 * CaloriesBarCodeMatchRequest through the shared API instance without blocking. On success
 * EditEntryActivity opens for the returned food id; on a failure whose text contains "404"
 * MatchBarCodeActivity opens with the barcode; on any other failure an error dialog appears. The
 * showReceipe flag fixed at construction only decides whether the removeNoMatch extra is added,
 * and every launch uses request code 1011, so the host sees the same code either way.
 */
package com.tellalio.android.argus.calories.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.FoodSearchData;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.CaloriesBarCodeMatchRequest;
import com.tellalio.android.argus.calories.activity.EditEntryActivity;
import com.tellalio.android.argus.calories.activity.MatchBarCodeActivity;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class BarcodeScanHelper {

    private static final String LOG_TAG = "BarcodeScanHelper";

    private final Activity activity;
    private final boolean showReceipe;

    public BarcodeScanHelper(Activity activity) {
        this(activity, false);
    }

    public BarcodeScanHelper(Activity activity, boolean showReceipe) {
        this.activity = activity;
        this.showReceipe = showReceipe;
    }

    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        // Results with any other request code are ignored, so a host can forward all of its
        // results here.
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (scanResult == null) return;

            final String scannedBarcode = scanResult.getContents();
            // A scan that read nothing has null contents, and then no request is sent.
            if (scannedBarcode != null) {
                parseBarcodeScanResult(scannedBarcode);
            }
        }
    }

    /**
     * Package-private, so other classes in this package can look up a barcode that did not come
     * from the scanner.
     */
    void parseBarcodeScanResult(final String scannedBarcode) {

        API.getInstance().asyncCallRequest(new CaloriesBarCodeMatchRequest(scannedBarcode), new API.OnAPIAsyncResponse<FoodSearchData>() {
            @Override
            public void onAPIRequestSuccess(APIRequest<FoodSearchData> request, final FoodSearchData response) {
                try {
                    // The response comes back after a delay, so the activity may already be
                    // finishing; in that case nothing is launched.
                    if (ContextUtils.isNotFinishing(activity)) {
                        final Intent intent = new Intent(activity, EditEntryActivity.class);
                        intent.putExtra("type", "food");
                        intent.putExtra("id", response.getId());
                        activity.startActivityForResult(intent, 1011);
                    }
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "Exception while handling success response: ", ex);
                }

            }

            @Override
            public void onAPIRequestFailure(APIRequest<FoodSearchData> request, APIException exception) {
                Log.e(LOG_TAG, "EXCEPTION COUNTER :", exception);
                try {
                    if (ContextUtils.isNotFinishing(activity)) {
                    // A missing match is detected by "404" appearing in the exception's text. For
                    // example, with showReceipe true the barcode alone is passed; with it false
                    // the next branch also sets removeNoMatch to true.
                    if (exception.toString().contains("404") && showReceipe) {
                        final Intent intent = new Intent(activity, MatchBarCodeActivity.class);
                        intent.putExtra("barcode", scannedBarcode);
                        activity.startActivityForResult(intent, 1011);
                    } else if (exception.toString().contains("404") && !showReceipe) {
                        final Intent intent = new Intent(activity, MatchBarCodeActivity.class);
                        intent.putExtra("barcode", scannedBarcode);
                        intent.putExtra("removeNoMatch", true);
                        activity.startActivityForResult(intent, 1011);
                    } else {
                        // Every failure that does not mention "404" ends here, including network
                        // errors.
                        showErrorMessage();
                    }
                    }

                } catch (Exception ex) {
                    Log.e(LOG_TAG, "Exception while handling barcode failure response: ", ex);
                }

            }
        });
    }

    /**
     * The dialog is built on the stored activity; the only caller has already checked that the
     * activity is not finishing.
     */
    private void showErrorMessage() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(activity.getString(R.string.error_title))
                .setMessage(activity.getString(R.string.error_message))
                .setPositiveButton(activity.getString(R.string.action_ok), (DialogInterface dialog, int id) -> {
             dialog.cancel();
        });
        final AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }


}
