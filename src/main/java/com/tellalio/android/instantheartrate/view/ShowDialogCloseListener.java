/*
 * Click listener that holds a view group and a Dialog, and on each click passes that Dialog and
 * the clicked view to the group's _lambda$showDialog$59.
 */
package com.tellalio.android.instantheartrate.view;

import android.app.Dialog;
import android.view.View;

final class ShowDialogCloseListener implements View.OnClickListener {
    private final MainViewGroupNew viewGroup;
    /**
     * Fixed at creation, so every click refers to this same dialog even if the group later shows
     * another one.
     */
    private final Dialog dialog;

    private ShowDialogCloseListener(MainViewGroupNew viewGroup, Dialog dialog) {
        this.viewGroup = viewGroup;
        this.dialog = dialog;
    }

    private static View.OnClickListener newListener(MainViewGroupNew viewGroup, Dialog dialog) {
        return new ShowDialogCloseListener(viewGroup, dialog);
    }

    public static View.OnClickListener lambdaFactory$(MainViewGroupNew viewGroup, Dialog dialog) {
        return new ShowDialogCloseListener(viewGroup, dialog);
    }

    @Override
    public void onClick(View v) {
        // The stored dialog goes first and the clicked view second, matching the order the group's
        // handler expects.
        viewGroup._lambda$showDialog$59(dialog, v);
    }
}
