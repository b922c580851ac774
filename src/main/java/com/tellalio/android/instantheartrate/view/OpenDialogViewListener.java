/*
 * Dialog-button listener that relays the dialog and the pressed button's value to the held view
 * group's _lambda$openDialogView$60, handling neither itself.
 */
package com.tellalio.android.instantheartrate.view;

import android.content.DialogInterface;

final class OpenDialogViewListener implements DialogInterface.OnClickListener {
    private final MainViewGroupNew viewGroup;

    private OpenDialogViewListener(MainViewGroupNew viewGroup) {
        this.viewGroup = viewGroup;
    }

    private static DialogInterface.OnClickListener newListener(MainViewGroupNew viewGroup) {
        return new OpenDialogViewListener(viewGroup);
    }

    public static DialogInterface.OnClickListener lambdaFactory$(MainViewGroupNew viewGroup) {
        return new OpenDialogViewListener(viewGroup);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is passed through untouched, so the group's handler receives the button constant
        // or item position exactly as the platform delivers it.
        viewGroup._lambda$openDialogView$60(dialog, which);
    }
}
