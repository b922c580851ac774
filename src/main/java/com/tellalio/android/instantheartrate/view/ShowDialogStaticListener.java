/*
 * Holds only a Dialog and, on each click, passes it with the clicked view to the static
 * MainViewGroupNew._lambda$showDialog$57, so no view group is kept.
 */
package com.tellalio.android.instantheartrate.view;

import android.app.Dialog;
import android.view.View;

final class ShowDialogStaticListener implements View.OnClickListener {
    private final Dialog dialog;

    private ShowDialogStaticListener(Dialog dialog) {
        this.dialog = dialog;
    }

    private static View.OnClickListener newListener(Dialog dialog) {
        return new ShowDialogStaticListener(dialog);
    }

    /**
     * A new listener per call, since each one is bound to its own dialog rather than shared.
     */
    public static View.OnClickListener lambdaFactory$(Dialog dialog) {
        return new ShowDialogStaticListener(dialog);
    }

    @Override
    public void onClick(View v) {
        MainViewGroupNew._lambda$showDialog$57(dialog, v);
    }
}
