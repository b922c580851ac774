/*
 * Base for the rating and complaint alerts: showDialog asks the subclass for the title, labels and
 * listeners, then builds a non-cancelable AlertDialog on the screen's activity. One variant reads
 * its text from resources through the Context hooks. The other takes a title and button strings
 * from the caller through the String hooks, whose defaults return that text unchanged.
 */
package com.tellalio.android.argus.rate;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.tellalio.android.argus.R;

import java.util.Map;

public abstract class DialogPresenter {

    /**
     * Show dialog to the screen
     * @param screen
     */
    public void showDialog(TechnicalSupportPresenter.Screen screen) {
        Context context = screen.getActivity();
        // Because the alert is not cancelable, back and outside taps do nothing, so only a button
        // closes it; AlertDialog dismisses itself after the button's listener runs, even when that
        // listener is null.
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setCancelable(false)
                .setMessage(getDialogTitle(context))
                .setPositiveButton(getDialogPositiveLabel(context), getPositiveListener(screen))
                .setNegativeButton(getDialogNegativeLabel(context), getNegativeListener(screen))
                .create();
        alertDialog.show();
    }

    public void showDialog(TechnicalSupportPresenter.Screen screen,
                           String title, String raterLeftBtn, String raterRightBtn,
                           Map<String, Object> raterAZBData) {

        Context context = screen.getActivity();
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setCancelable(false)
                .setMessage(getDialogTitle(context, title, raterAZBData))
                .setPositiveButton(getDialogPositiveLabel(raterRightBtn), getPositiveListener(screen))
                .setNegativeButton(getDialogNegativeLabel(raterLeftBtn), getNegativeListener(screen))
                .create();
        alertDialog.show();
    }

    public abstract String getDialogTitle(Context context);

    /**
     * Null by default, so the button only closes the dialog.
     */
    public DialogInterface.OnClickListener getNegativeListener(TechnicalSupportPresenter.Screen screen) {
        return null;
    }

    public DialogInterface.OnClickListener getPositiveListener(TechnicalSupportPresenter.Screen screen) {
        return null;
    }

    public String getDialogPositiveLabel(Context context) {
        return context.getString(R.string.action_yes);
    }
    public String getDialogNegativeLabel(Context context) {
        return context.getString(R.string.action_no);
    }

    public String getDialogPositiveLabel(String AZBText) {
        return AZBText;
    }

    public String getDialogNegativeLabel(String AZBText) { return AZBText; }

    /**
     * By default the map is ignored and the given text becomes the message.
     */
    public String getDialogTitle(Context context, String AZBText, Map<String, Object> raterAZBData) {
        return AZBText;
    }
}
