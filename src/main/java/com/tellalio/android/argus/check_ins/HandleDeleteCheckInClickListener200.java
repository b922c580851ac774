/*
 * Dialog button listener bound to one CheckInDetailsFragment. Its onClick passes the
 * DialogInterface and the clicked button index straight to the fragment's
 * _lambda$handleDeleteCheckIn$200, so the fragment handles the choice with its own state.
 */
package com.tellalio.android.argus.check_ins;

final class HandleDeleteCheckInClickListener200 implements android.content.DialogInterface.OnClickListener {
    private final CheckInDetailsFragment fragment;

    private HandleDeleteCheckInClickListener200(final CheckInDetailsFragment fragment) {
        this.fragment = fragment;
    }

    private static android.content.DialogInterface.OnClickListener get$Lambda(final CheckInDetailsFragment fragment) {
        return new HandleDeleteCheckInClickListener200(fragment);
    }

    @Override
    public void onClick(final android.content.DialogInterface dialogInterface, final int i) {
        // The int is the button value supplied by the dialog, passed through unchanged.
        this.fragment._lambda$handleDeleteCheckIn$200(dialogInterface, i);
    }

    public static android.content.DialogInterface.OnClickListener lambdaFactory$(final CheckInDetailsFragment fragment) {
        return new HandleDeleteCheckInClickListener200(fragment);
    }
}
