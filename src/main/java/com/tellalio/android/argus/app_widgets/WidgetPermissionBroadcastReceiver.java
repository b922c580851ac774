/*
 * Opens the permission request dialog when a broadcast arrives whose action is exactly
 * permission_widget; a null intent or any other action is ignored.
 */
package com.tellalio.android.argus.app_widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tellalio.android.argus.permissions.DialogAskForPermissionsDialogActivity;

public class WidgetPermissionBroadcastReceiver extends BroadcastReceiver {
    public static final String PERMISSION_WIDGET = "permission_widget";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && PERMISSION_WIDGET.equals(intent.getAction())) {
            DialogAskForPermissionsDialogActivity.show();
        }
    }
}
