/*
 * Shows a non-cancelable alert that reports a network problem and offers "try again" and "cancel"
 * buttons. The static factory create puts the message into the fragment arguments and keeps both
 * click listeners in fields. onCreateDialog then builds the AlertDialog from those fields and
 * arguments. Callers should show it through show(FragmentActivity), which skips showing when the
 * activity is finishing.
 */
package com.tellalio.android.argus.newsfeed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.ContextUtils;

public class NetworkProblemFragmentDialog extends DialogFragment {
    /**
     * Fragment tag passed to the fragment manager by show(FragmentActivity), so the shown dialog
     * can be looked up by this name.
     */
    public static final String TAG = NetworkProblemFragmentDialog.class.getSimpleName();

    private static final String ARGUMENT_MESSAGE = "ARGUMENT_MESSAGE";

    private DialogInterface.OnClickListener tryAgainListener;
    private DialogInterface.OnClickListener cancelListener;

    /**
     * Use this instead of the constructor: the message goes into the arguments bundle, and the
     * listeners are set on the new instance before it is returned.
     */
    public static NetworkProblemFragmentDialog create(CharSequence message, DialogInterface.OnClickListener
            tryAgainOnClickListener, DialogInterface.OnClickListener cancelOnClickListener) {
        Bundle bundle = new Bundle();
        bundle.putCharSequence(ARGUMENT_MESSAGE, message);
        NetworkProblemFragmentDialog networkProblemFragmentDialog = new NetworkProblemFragmentDialog();
        networkProblemFragmentDialog.setArguments(bundle);
        networkProblemFragmentDialog.tryAgainListener = tryAgainOnClickListener;
        networkProblemFragmentDialog.cancelListener = cancelOnClickListener;
        return networkProblemFragmentDialog;
    }

    public void show(FragmentActivity parentActivity) {
        if (ContextUtils.isNotFinishing(parentActivity)) {
            show(parentActivity.getSupportFragmentManager(), TAG);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and outside touches do not dismiss the dialog, so the user must pick one of
        // the two buttons.
        setCancelable(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.error_network_problem)
                .setPositiveButton(R.string.try_again, tryAgainListener)
                .setNegativeButton(R.string.cancel, cancelListener);

        // The generic exception text is used only when the fragment has no arguments bundle;
        // instances built by create always have one.
        CharSequence message = getText(R.string.exception_message_generic);
        if (getArguments() != null) {
            message = getArguments().getCharSequence(ARGUMENT_MESSAGE);
        }
        builder.setMessage(message);
        return builder.create();
    }
}
