package com.tellalio.android.argus.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Helper methods regarding soft keyboards
 *
 */

public class KeyboardUtils {


    /**
     * Shows soft keyboard by toggling it
     * @param view view whose context provides the input method manager
     */
    public static void showSoftKeyboard(@NonNull View view) {
        // Null is checked despite the annotation, so a null view is ignored.
        if (view != null) {
            // Toggling, not a forced show, so calling it while the keyboard is visible hides it.
            getInputMethodManager(view).toggleSoftInput(
                    InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Hides soft keyboard
     * @param view view whose window token is used
     */
    public static void hideSoftKeyboard(@NonNull View view) {
        if (view != null) {
            InputMethodManager imm = getInputMethodManager(view);
            // Only works while the view is attached, since a detached view has no window token.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Toggles the soft keyboard
     * @param view view whose context provides the input method manager
     */
    public static void toggleSoftKeyboard(@NonNull View view) {
        if (view != null) {
            getInputMethodManager(view).toggleSoftInput(
                    InputMethodManager.SHOW_FORCED, 0);
        }
    }

    private static InputMethodManager getInputMethodManager(@NonNull View view) {
        return (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

}
