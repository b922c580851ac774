/*
 * Supplies a disabled main-menu entry for charts and trends, with a fixed caption and drawable,
 * white text and no deep link.
 */
package com.tellalio.android.argus.main_menu.elements;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.widget.Toast;

/**
 * Stub for Charts and Trends module
 */
public class ChartsAndTrendsMenuElement extends MenuElement {
    @Override
    public String getDrawableName() {
        return "trends";
    }

    @Override
    public CharSequence getCaption(@NonNull Context context) {
        return "Charts & Trends";
    }

    @Override
    protected void executeOnClick(@NonNull Activity activity) {
        // If a click still arrives, it only shows the caption as a long toast and opens no screen.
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
