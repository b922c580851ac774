/*
 * Stateless dialog-button listener that passes the dialog and button value to the static
 * MainViewGroupNew._lambda$showAZBAlterMsg$42.
 */
package com.tellalio.android.instantheartrate.view;

import android.content.DialogInterface;

final class ShowAzbAlterMsgThirdListener implements DialogInterface.OnClickListener {
    /**
     * Single shared instance, built when the class loads and handed out by every factory call.
     */
    private static final ShowAzbAlterMsgThirdListener instance = new ShowAzbAlterMsgThirdListener();

    private ShowAzbAlterMsgThirdListener() {
    }

    public static DialogInterface.OnClickListener lambdaFactory$() {
        return instance;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainViewGroupNew._lambda$showAZBAlterMsg$42(dialog, which);
    }
}
