/*
 * Binds a view group and a second view fixed at creation; each click calls the group's
 * _lambda$addOverlay$38 with that stored view plus the clicked one.
 */
package com.tellalio.android.instantheartrate.view;

import android.view.View;

final class AddOverlayWithViewListener implements View.OnClickListener {
    private final MainViewGroupNew viewGroup;
    /**
     * Captured once when the listener is built, so every later click reuses this same view rather
     * than looking one up.
     */
    private final View overlayView;

    private AddOverlayWithViewListener(MainViewGroupNew viewGroup, View overlayView) {
        this.viewGroup = viewGroup;
        this.overlayView = overlayView;
    }

    private static View.OnClickListener newListener(MainViewGroupNew viewGroup, View overlayView) {
        return new AddOverlayWithViewListener(viewGroup, overlayView);
    }

    public static View.OnClickListener lambdaFactory$(MainViewGroupNew viewGroup, View overlayView) {
        return new AddOverlayWithViewListener(viewGroup, overlayView);
    }

    @Override
    public void onClick(View view) {
        // Argument order matters: the stored overlayView goes first and the view that was actually
        // clicked goes second.
        viewGroup._lambda$addOverlay$38(overlayView, view);
    }
}
