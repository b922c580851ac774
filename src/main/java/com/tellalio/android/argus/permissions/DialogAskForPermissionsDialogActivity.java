/*
 * Asks for fine location access in two steps from code that has no activity. show starts this
 * activity in a new task on the application context. onCreate opens an alert that explains the
 * request. Cancel finishes the activity, while OK hands over to PermissionsHandler to request
 * ACCESS_FINE_LOCATION. Both callbacks given to tryToObtain also finish the activity.
 */
package com.tellalio.android.argus.permissions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.Log;

public final class DialogAskForPermissionsDialogActivity extends AppCompatActivity {

    public static void show() {
        final Context context = ApplicationContextProvider.getApplicationContext();
        final Intent intent = new Intent(context, DialogAskForPermissionsDialogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static final String LOG_TAG = DialogAskForPermissionsDialogActivity.class.getSimpleName();

    private AlertDialog mDialog;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPermissionAskDialog();
    }

    private void showPermissionAskDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.widget_permissions_dialog_title))
                .setMessage(getString(R.string.widget_permissions_dialog_description))
                .setNegativeButton(getString(R.string.action_cancel), (dialog, which) -> finish())
                .setPositiveButton(android.R.string.ok,
                        (dialog, which) -> {
                            // The request is started before this alert is dismissed, and the
                            // activity stays open until one of the callbacks finishes it.
                            showPermissionSystemDialog();
                            dialog.dismiss();
                        }).show();
    }

    private void showPermissionSystemDialog() {
        // Any Throwable raised while starting the request is logged here instead of being
        // rethrown.
        try {
            PermissionsHandler.withContextOf(this)
                    .tryToObtain(
                            Permission.ACCESS_FINE_LOCATION,
                            () -> finish(),
                            () -> finish());
        } catch (final Throwable t) {
            Log.e(LOG_TAG, "Error while receiving argus permissions broadcast!", t);
        }
    }

    @Override
    protected void onStop() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        super.onStop();
    }
}
