/*
 * Two yes/no checks for showing the general rate dialog and the Argus rate dialog.
 */
package com.tellalio.android.argus.rate;

public interface DialogShowCriteria {
    boolean shouldShowRateDialog();
    boolean shouldShowRateUsDialogForArgus();
}
