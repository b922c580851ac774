/*
 * Translates the permission library's callbacks for single and multiple permission requests into
 * the two runnables given at construction. A single grant, or a multiple report where every
 * permission was granted, runs the granted runnable. Any denial runs the denied runnable and then
 * opens a dialog whose texts depend on whether the denial is permanent. When the library asks for
 * a rationale, the behavior's showRationale flag decides whether to resume the request at once or
 * first ask the user in an alert dialog whose buttons continue or cancel the request token.
 */
package com.tellalio.android.argus.permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;

import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.ArrayList;
import java.util.List;

final class PermissionRequestOutcomeListener
        implements PermissionListener, MultiplePermissionsListener {
    private static final String LOG_TAG =
            PermissionRequestOutcomeListener.class.getSimpleName();

    /**
     * Cast to Activity when a rationale dialog is built, so it must be an Activity whenever
     * showRationale is set.
     */
    private final Context mContext;
    /**
     * Supplies the showRationale flag and every title and message resource id used by the dialogs.
     */
    private final PermissionRequestBehavior mBehavior;
    private final Runnable mOnPermissionGranted;
    private final Runnable mOnPermissionDenied;

    PermissionRequestOutcomeListener(
            Context context, PermissionRequestBehavior behavior,
            Runnable onPermissionGranted, Runnable onPermissionDenied) {
        mContext = context;
        mBehavior = behavior;
        mOnPermissionGranted = onPermissionGranted;
        mOnPermissionDenied = onPermissionDenied;
    }

    @Override public void onPermissionGranted(PermissionGrantedResponse response) {
        Log.d(LOG_TAG, String.format(
                "Permission %s was granted by the user (either now or in the past)",
                response.getPermissionName()));
        onGranted();
    }

    @Override public void onPermissionsChecked(MultiplePermissionsReport report) {
        Log.d(LOG_TAG, "Multiple permissions were requested. " +
                reportToString(report));

        if (report.areAllPermissionsGranted()) {
            onGranted();
        } else {
            // A partial grant counts as a denial; the flag is true if at least one permission in
            // the report was permanently denied.
            onPermissionDenied(report.isAnyPermissionPermanentlyDenied());
        }
    }

    private void onGranted() {
        mOnPermissionGranted.run();
    }

    @Override public void onPermissionDenied(PermissionDeniedResponse response) {
        onPermissionDenied(response.isPermanentlyDenied());
    }

    /**
     * Runs the denied callback before opening the dialog; permanently picks the permanently-denied
     * title and message pair and is also passed on to the dialog.
     */
    private void onPermissionDenied(boolean permanently) {
        mOnPermissionDenied.run();

        DialogActivity.show(
                permanently ? mBehavior.permanentlyDeniedTitleId : mBehavior.deniedTitleId,
                permanently ? mBehavior.permanentlyDeniedMessageId : mBehavior.deniedMessageId,
                permanently);
    }

    @Override
    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
        onRationaleShouldBeShown(token);
    }

    @Override
    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
        onRationaleShouldBeShown(token);
    }

    private void onRationaleShouldBeShown(PermissionToken token) {
        // With no rationale wanted, the request is resumed immediately and nothing is shown.
        if (!mBehavior.showRationale) {
            token.continuePermissionRequest();
        } else if (ContextUtils.isNotFinishing((Activity) mContext)) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext)
                    .setTitle(mBehavior.rationaleTitleId)
                    .setMessage(mBehavior.rationaleMessageId)
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        dialog.dismiss();
                        token.continuePermissionRequest();
                    })
                    .setNegativeButton(android.R.string.no, (dialog, which) -> {
                        dialog.dismiss();
                        token.cancelPermissionRequest();
                    });

            // setOnDismissListener exists only from API 17; with it, closing the dialog in other
            // ways, such as a back press, also cancels the token.
            if (Build.VERSION.SDK_INT >= 17) {
                dialogBuilder.setOnDismissListener(dialog -> token.cancelPermissionRequest());
            }

            dialogBuilder.show();
        }
    }

    /**
     * Builds a log line of counts and names; for example, one granted camera permission and none
     * denied gives "1 permissions requested. 1 granted (android.permission.CAMERA). 0 denied. ".
     */
    private static String reportToString(MultiplePermissionsReport report) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();

        for (PermissionGrantedResponse response : report.getGrantedPermissionResponses()) {
            granted.add(response.getPermissionName());
        }
        for (PermissionDeniedResponse response : report.getDeniedPermissionResponses()) {
            denied.add(response.getPermissionName());
        }

        StringBuilder message = new StringBuilder()
                .append(granted.size() + denied.size()).append(" permissions requested. ");

        appendList(message, granted, "granted");
        appendList(message, denied, "denied");
        return message.toString();
    }

    private static void appendList(
            StringBuilder stringBuilder, List<String> list, String action) {
        stringBuilder.append(list.size()).append(" ").append(action);
        // Empty lists get only their count, so no empty parentheses appear.
        if (!list.isEmpty()) {
            stringBuilder.append(" (").append(TextUtils.join(", ", list)).append(")");
        }
        stringBuilder.append(". ");
    }
}
