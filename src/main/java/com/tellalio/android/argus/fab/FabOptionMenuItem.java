/*
 * Immutable description of one floating-menu option: label string resource, icon key, colour
 * resource, and the action that executeAction runs when the option is chosen.
 */
package com.tellalio.android.argus.fab;

import android.support.annotation.ColorRes;
import android.support.annotation.StringRes;

public class FabOptionMenuItem {

    public final int text;
    public final String icon;
    public final int backgroundColor;
    private final Runnable onClick;

    public FabOptionMenuItem(@StringRes int text, String icon, @ColorRes int backgroundColor, Runnable onClickAction) {

        this.text = text;
        this.icon = icon;
        this.backgroundColor = backgroundColor;
        this.onClick = onClickAction;
    }

    public void executeAction() {
        onClick.run();
    }
}
