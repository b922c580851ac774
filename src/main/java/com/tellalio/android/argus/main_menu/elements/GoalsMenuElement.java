/*
 * Supplies the main-menu entry for goals, with a fixed caption, the goals drawable, white text and
 * no deep link; a tap hands the current activity to GoalsActivity.start.
 */
package com.tellalio.android.argus.main_menu.elements;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.goals.GoalsActivity;

/**
 * Start Goals activity
 */
public class GoalsMenuElement extends MenuElement {
    @Override
    public String getDrawableName() {
        return "goals";
    }

    @Override
    public CharSequence getCaption(@NonNull Context context) {
        return "Goals";
    }

    @Override
    protected void executeOnClick(@NonNull Activity activity) {
        // No intent or flags are built here; GoalsActivity.start handles the launch.
        GoalsActivity.start(activity);
    }

    @Override
    public boolean isEnabled() {
        return true;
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
