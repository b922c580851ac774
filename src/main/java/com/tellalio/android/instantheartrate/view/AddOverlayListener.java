/*
 * Forwards each click on a view to the held MainViewGroupNew's _lambda$addOverlay$39, passing the
 * clicked view as its only argument.
 */
package com.tellalio.android.instantheartrate.view;

import android.view.View;

final class AddOverlayListener implements View.OnClickListener {
    private final MainViewGroupNew viewGroup;

    private AddOverlayListener(MainViewGroupNew viewGroup) {
        this.viewGroup = viewGroup;
    }

    private static View.OnClickListener newListener(MainViewGroupNew viewGroup) {
        return new AddOverlayListener(viewGroup);
    }

    /**
     * Returns a new listener on every call; a null group is not rejected here and only fails once
     * clicked.
     */
    public static View.OnClickListener lambdaFactory$(MainViewGroupNew viewGroup) {
        return new AddOverlayListener(viewGroup);
    }

    @Override
    public void onClick(View view) {
        viewGroup._lambda$addOverlay$39(view);
    }
}
