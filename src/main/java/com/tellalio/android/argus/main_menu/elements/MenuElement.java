/*
 * Defines the contract every main-menu entry implements: drawable name, caption, enabled state,
 * optional deep link, text color and a click action. Menu code calls the public two-argument
 * executeOnClick. That method first locks the tapped view through UiUtils and then runs the
 * subclass's own action.
 */
package com.tellalio.android.argus.main_menu.elements;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.tellalio.android.argus.utils.viewpagerindicator.UiUtils;

public abstract class MenuElement {
    public abstract String getDrawableName();
    public abstract CharSequence getCaption(@NonNull Context context);
    protected abstract void executeOnClick(@NonNull Activity activity);
    public abstract boolean isEnabled();
    @Nullable public abstract Uri deepLinkUri();
    protected final static int COLOR_DEFAULT = Color.WHITE;
    public abstract int textColor();

    public void executeOnClick(@NonNull Activity activity, View view) {
        temporaryLockView(view);
        executeOnClick(activity);
    }

    public void temporaryLockView(View view) {
        UiUtils.temporaryLockView(view);
    }
}
