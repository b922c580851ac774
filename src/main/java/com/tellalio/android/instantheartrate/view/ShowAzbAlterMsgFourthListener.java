/*
 * Dialog-button listener that forwards the dialog and the pressed button's value to the held view
 * group's _lambda$showAZBAlterMsg$43.
 */
package com.tellalio.android.instantheartrate.view;

import android.content.DialogInterface;

final class ShowAzbAlterMsgFourthListener implements DialogInterface.OnClickListener {
    private final MainViewGroupNew viewGroup;

    private ShowAzbAlterMsgFourthListener(MainViewGroupNew viewGroup) {
        this.viewGroup = viewGroup;
    }

    private static DialogInterface.OnClickListener newListener(MainViewGroupNew viewGroup) {
        return new ShowAzbAlterMsgFourthListener(viewGroup);
    }

    /**
     * Unlike the stateless variants, this needs a group instance, so every call builds a new
     * listener instead of sharing one.
     */
    public static DialogInterface.OnClickListener lambdaFactory$(MainViewGroupNew viewGroup) {
        return new ShowAzbAlterMsgFourthListener(viewGroup);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Both dialog and which are passed through unchanged; any dismissal or branching on the
        // button is left to the group's method.
        viewGroup._lambda$showAZBAlterMsg$43(dialog, which);
    }
}
