/*
 * Shows modal alert dialogs and one shared loading indicator. The alert overloads all build a
 * dialog whose buttons cancel it, running a caller action first where one is given; the shorter
 * overloads fill in an empty title or a do-nothing action. The progress dialog lives in a static
 * field, so showDialog and clearDialog work as a pair across screens.
 */
package com.tellalio.android.argus.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.tellalio.android.argus.R;

public class DialogUtils {

    /**
     * Holds the single progress dialog; while it is non-null, showDialog creates nothing new.
     */
    public static ProgressDialog mProgressDialog;
    /**
     * Passed by the three-argument overload so the OK handler can always call run().
     */
    private static final Runnable noAction = () -> {};

    public static void showAlertDialog(String message, Context context) {
        // Delegates with an empty title.
        showAlertDialog("", message, context);
    }

    public static void showAlertDialog(String title,
                               String message,
                               Context context,
                               Runnable action) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(
                        R.string.action_ok,
                        (dialog, which) -> {
                            // The caller's action runs before the dialog is cancelled.
                            action.run();
                            dialog.cancel();
                        })
                .create()
                .show();
    }

    public static void showAlertDialog(String title, String message, Context context ) {
        showAlertDialog(title, message, context, noAction);
    }

    public static void showDialog(Context context) {
        // Repeated calls do nothing until clearDialog resets the field.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setMessage(context.getString(R.string.loading));
            mProgressDialog.show();
            // With cancelling disabled, the back key cannot remove the dialog; clearDialog is the
            // way to remove it.
            mProgressDialog.setCancelable(false);
        }
    }

    public static void clearDialog() {
        // The field is reset to null only when the dialog is currently showing.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Two-button variant with caller-supplied labels: positiveAction runs only on the ok button,
     * while the cancel button just cancels.
     */
    public static void showAlertDialog(String title,
                                       String message,
                                       Context context,
                                       Runnable positiveAction,
                                       String ok,
                                       String cancel) {
        new AlertDialog.Builder(context)
                .setTitle(title).setMessage(message)
                .setPositiveButton(ok, (dialog, which) -> {
                    positiveAction.run();
                    dialog.cancel();
                })
                .setNegativeButton(cancel, (dialog, which) -> dialog.cancel())
                .create()
                .show();
    }
}
