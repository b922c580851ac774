/*
 * Click listener holding a view group and a Dialog; each click passes that Dialog and the clicked
 * view to the group's _lambda$showDialog$58.
 */
package com.tellalio.android.instantheartrate.view;

import android.app.Dialog;
import android.view.View;

final class ShowDialogWithViewGroupListener implements View.OnClickListener {
    private final MainViewGroupNew viewGroup;
    /**
     * Captured when the listener is built, so all clicks act on this one dialog rather than
     * whatever the group shows at click time.
     */
    private final Dialog dialog;

    private ShowDialogWithViewGroupListener(MainViewGroupNew viewGroup, Dialog dialog) {
        this.viewGroup = viewGroup;
        this.dialog = dialog;
    }

    private static View.OnClickListener newListener(MainViewGroupNew viewGroup, Dialog dialog) {
        return new ShowDialogWithViewGroupListener(viewGroup, dialog);
    }

    public static View.OnClickListener lambdaFactory$(MainViewGroupNew viewGroup, Dialog dialog) {
        return new ShowDialogWithViewGroupListener(viewGroup, dialog);
    }

    @Override
    public void onClick(View v) {
        // Dialog first, clicked view second; this class does nothing with either beyond handing
        // them to the group.
        viewGroup._lambda$showDialog$58(dialog, v);
    }
}
