/*
 * Stateless dialog listener that forwards each click to the static
 * CheckInDetailsFragment._lambda$handleDeleteCheckIn$201, so no fragment is captured.
 */
package com.tellalio.android.argus.check_ins;

final class HandleDeleteCheckInStaticClickListener201 implements android.content.DialogInterface.OnClickListener {
    /**
     * A single shared instance serves every caller because the class has no fields, and
     * lambdaFactory$ always returns it.
     */
    private static final HandleDeleteCheckInStaticClickListener201 instance = new HandleDeleteCheckInStaticClickListener201();

    private HandleDeleteCheckInStaticClickListener201() {
        // Do nothing
    }

    @Override
    public void onClick(final android.content.DialogInterface dialogInterface, final int which) {
        CheckInDetailsFragment._lambda$handleDeleteCheckIn$201(dialogInterface, which);
    }

    public static android.content.DialogInterface.OnClickListener lambdaFactory$() {
        return instance;
    }
}
