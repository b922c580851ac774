/*
 * Supplies the main-menu entry for insights, with a fixed caption, the hex drawable, white text
 * and no deep link. A tap starts InsightsActivity in a new task through an explicit intent.
 */
package com.tellalio.android.argus.main_menu.elements;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.main_menu.InsightsActivity;

/**
 * Starts Insights activity
 */
public class InsightsMenuElement extends MenuElement {
    @Override
    public String getDrawableName() {
        return "hex";
    }

    @Override
    public CharSequence getCaption(@NonNull Context context) {
        return "Insights";
    }

    @Override
    public void executeOnClick(@NonNull Activity activity) {
        Intent intent = new Intent(activity, InsightsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public @Nullable Uri deepLinkUri() {
        return null;
    }

    @Override
    public int textColor() {
        return COLOR_DEFAULT;
    }
}
