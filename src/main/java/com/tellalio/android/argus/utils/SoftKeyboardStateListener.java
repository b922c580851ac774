/*
 * Detects whether the soft keyboard is shown by watching layout passes on an activity's root view
 * and comparing that view's height with the height of the topmost view. The constructor registers
 * the inner listener at once, and unregister() removes it. The isShowing flag turns repeated
 * layout passes into single show and hide events.
 */
package com.tellalio.android.argus.utils;

import android.view.View;
import android.view.ViewTreeObserver;

public class SoftKeyboardStateListener {

    // constants
    private static final float RATIO_WITH_KEYBOARD = 0.7f;

    // custom interface
    public interface SoftKeyboardStateInterface {
        void onSoftKeyboardShow();

        void onSoftKeyboardHide();
    }

    // variables
    SoftKeyboardHandling softKeyboardHandling;

    /**
     * Starts false, so the first layout pass with the keyboard up fires onSoftKeyboardShow once.
     */
    private boolean isShowing = false;

    public SoftKeyboardStateListener(View activityRootView, SoftKeyboardStateInterface softKeyboardStateInterface) {
        softKeyboardHandling = new SoftKeyboardHandling(activityRootView, softKeyboardStateInterface);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(softKeyboardHandling);
    }

    // detect the layout
    private class SoftKeyboardHandling implements ViewTreeObserver.OnGlobalLayoutListener {

        // variables
        private View rootView;
        private SoftKeyboardStateInterface softKeyboardStateInterface;

        // constructor
        public SoftKeyboardHandling(View rootView, SoftKeyboardStateInterface softKeyboardStateInterface) {
            this.rootView = rootView;
            this.softKeyboardStateInterface = softKeyboardStateInterface;
        }

        @Override
        public void onGlobalLayout() {
            // Height of the topmost view in the hierarchy, used as the full screen height.
            float deviceHeight = rootView.getRootView().getHeight();

            // to avoid division error
            if (deviceHeight <= 0) {
                return;
            }

            // Example: with a 1000 px root, an 800 px view gives a ratio of 0.8 and counts as
            // hidden, while 600 px gives 0.6, below 0.7, and counts as shown.
            float availableHeight = rootView.getHeight();

            // check the layout and focus event from OnGlobalLayoutListener
            boolean isVisible = (availableHeight / deviceHeight) < RATIO_WITH_KEYBOARD;

            if (isVisible) {
                // we check isShowing because onGlobalLayout() can be called more often than we want
                if (!isShowing) {
                    isShowing = true;

                    // call to the event
                    softKeyboardStateInterface.onSoftKeyboardShow();
                }
            } else if (isShowing) {
                isShowing = false;

                // call to the event
                softKeyboardStateInterface.onSoftKeyboardHide();
            }
        }
    }

    public void unregister() {
        if (softKeyboardHandling.rootView != null) {
            // After removal no further show or hide callbacks are delivered.
            ViewUtils.removeOnGlobalLayoutListener(softKeyboardHandling.rootView.getViewTreeObserver(), softKeyboardHandling);
        }
    }
}
