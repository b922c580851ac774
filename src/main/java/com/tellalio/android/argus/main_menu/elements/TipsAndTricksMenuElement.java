/*
 * Supplies a disabled main-menu entry for tips and tricks, with a fixed caption, the highlights
 * drawable, white text and no deep link.
 */
package com.tellalio.android.argus.main_menu.elements;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.widget.Toast;

/**
 * Stub for Tips and Tricks module
 */
public class TipsAndTricksMenuElement extends MenuElement {
    @Override
    public String getDrawableName() {
        return "highlights";
    }

    @Override
    public CharSequence getCaption(@NonNull Context context) {
        return "Tips & Tricks";
    }

    @Override
    protected void executeOnClick(@NonNull Activity activity) {
        // If a tap still arrives, it only shows the caption in a long toast and opens nothing.
        Toast.makeText(activity, getCaption(activity), Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public Uri deepLinkUri() {
        return null;
    }

    @Override
    public int textColor() {
        return COLOR_DEFAULT;
    }
}
