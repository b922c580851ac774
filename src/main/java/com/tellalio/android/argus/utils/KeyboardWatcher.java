/*
 * Each listener gets one Watcher, kept in a static map keyed by that listener. The Watcher listens
 * to global layouts of the activity's content root, compares the visible window frame with the
 * root view's height, and calls the listener only when the keyboard state changes. The map holds
 * the watcher and its view until removeKeyboardToggleListener is called.
 */
package com.tellalio.android.argus.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells listeners when the soft keyboard of an activity shows or hides, from the share of the
 * window that its content still covers.
 */
public final class KeyboardWatcher {

    /**
     * The keyboard counts as shown when the visible part of the window is below this share of
     * the root view's height.
     */
    private static final float VISIBLE_RATIO_WITH_KEYBOARD = 0.8f;

    public interface SoftKeyboardToggleListener {
        void onToggleSoftKeyboard(boolean isVisible);
    }

    /**
     * The map holds each watcher and its root view until the listener is removed.
     */
    private static final Map<SoftKeyboardToggleListener, Watcher> WATCHERS = new HashMap<>();

    private KeyboardWatcher() {
    }

    public static void addKeyboardToggleListener(Activity activity, SoftKeyboardToggleListener listener) {
        // Removing first detaches any older watcher, so a listener added twice still gets only one
        // callback per change.
        removeKeyboardToggleListener(listener);
        final View root = activity.findViewById(android.R.id.content);
        final Watcher watcher = new Watcher(root, listener);
        root.getViewTreeObserver().addOnGlobalLayoutListener(watcher);
        WATCHERS.put(listener, watcher);
    }

    public static void removeKeyboardToggleListener(SoftKeyboardToggleListener listener) {
        final Watcher watcher = WATCHERS.remove(listener);

        if (watcher != null) {
            watcher.mRoot.getViewTreeObserver().removeOnGlobalLayoutListener(watcher);
        }
    }

    private static final class Watcher implements ViewTreeObserver.OnGlobalLayoutListener {
        private final View mRoot;
        private final SoftKeyboardToggleListener mListener;
        /**
         * Null until the first measured layout, so that first state is always reported.
         */
        private Boolean mVisible;

        Watcher(View root, SoftKeyboardToggleListener listener) {
            mRoot = root;
            mListener = listener;
        }

        @Override
        public void onGlobalLayout() {
            final Rect visible = new Rect();
            mRoot.getWindowVisibleDisplayFrame(visible);
            final int height = mRoot.getRootView().getHeight();

            // Before the first layout the height is 0, and such passes are skipped.
            if (height <= 0) {
                return;
            }
            // With a root height of 2000 the limit is 1600: a visible height of 1100 counts as
            // keyboard shown, and 1900 as hidden.
            final boolean keyboardVisible = visible.height() < height * VISIBLE_RATIO_WITH_KEYBOARD;

            // The null check comes first so the Boolean is never unboxed while still null.
            if (mVisible == null || mVisible != keyboardVisible) {
                mVisible = keyboardVisible;
                mListener.onToggleSoftKeyboard(keyboardVisible);
            }
        }
    }
}
