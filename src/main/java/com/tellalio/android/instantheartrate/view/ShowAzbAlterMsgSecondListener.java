/*
 * Dialog-button listener relaying the dialog and the pressed button's value to the held view
 * group's _lambda$showAZBAlterMsg$41.
 */
package com.tellalio.android.instantheartrate.view;

import android.content.DialogInterface;

final class ShowAzbAlterMsgSecondListener implements DialogInterface.OnClickListener {
    private final MainViewGroupNew viewGroup;

    private ShowAzbAlterMsgSecondListener(MainViewGroupNew viewGroup) {
        this.viewGroup = viewGroup;
    }

    private static DialogInterface.OnClickListener newListener(MainViewGroupNew viewGroup) {
        return new ShowAzbAlterMsgSecondListener(viewGroup);
    }

    /**
     * Needs a group instance, so each call returns a newly built listener rather than a shared
     * singleton.
     */
    public static DialogInterface.OnClickListener lambdaFactory$(MainViewGroupNew viewGroup) {
        return new ShowAzbAlterMsgSecondListener(viewGroup);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // dialog and which reach the group unchanged; this class takes no action of its own on the
        // button press.
        viewGroup._lambda$showAZBAlterMsg$41(dialog, which);
    }
}
