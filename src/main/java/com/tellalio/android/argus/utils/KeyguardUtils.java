package com.tellalio.android.argus.utils;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v7.app.AlertDialog;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;

public class KeyguardUtils {
    public static AlertDialog.Builder buildAlertDialog(Context context,
                                            final DialogInterface.OnClickListener positiveButtonListener) {
        // Negative button has no listener, so No only dismisses the dialog.
        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(context)
                        .setCancelable(true)
                        .setTitle(context.getText(R.string.dialog_access_denied_lockscreen_enabled_title))
                        .setMessage(context.getText(R.string.dialog_access_denied_lockscreen_enabled_message))
                        .setNegativeButton(context.getText(R.string.action_no), null)
                        .setPositiveButton(context.getText(R.string.action_yes), positiveButtonListener);

        return alertDialogBuilder;
    }

    /**
     * Simple condition that checks if it should
     * display the alert if we are to create new {@link com.tellalio.android.argus.api.model.ActivityInstance}
     * and if device's keyguard condition is satisfied
     *
     * @param activityDefinition activity definition we want to create
     * @return true if dialog should be displayed (keyguard is active and we are to create food or status activity)
     */
    public static boolean displayKeyguardAlert(ActivityDefinition activityDefinition) {
        // Only status and food definitions can trigger the alert; a null definition throws here.
        if (!"status".equals(activityDefinition.getType()) && !"food".equals(activityDefinition.getType())) {
            return false;
        }

        return displayKeyguardAlert();
    }

    public static boolean displayKeyguardAlert() {
        KeyguardManager keyguardManager = (KeyguardManager) ApplicationContextProvider.getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager != null) {
            // The alert shows only when the device is locked and the lock is secure; below API 16
            // it always returns false.
            return (Build.VERSION.SDK_INT >= 16 && keyguardManager.isKeyguardLocked() && keyguardManager.isKeyguardSecure());
        }

        return false;
    }
}
