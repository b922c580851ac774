/*
 * Supplies the main-menu entry for the body weight screen: a fixed drawable name, a localized
 * caption, white text and no deep link. The click handler opens BodyWeightActivity with the
 * context that getCaption stored, so the caption must be requested before the entry is tapped.
 */
package com.tellalio.android.argus.main_menu.elements;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.bodyweight.BodyWeightActivity;

/**
 * Starts Body Weight activity
 */
public class BodyWeightMenuElement extends MenuElement {
    /**
     * Set only in getCaption, and null until getCaption has run once; it holds the last context
     * passed there.
     */
    private Context mContext;

    @Override
    public String getDrawableName() {
        return "weight";
    }

    @Override
    public CharSequence getCaption(@NonNull Context context) {
        mContext = context;
        return context.getString(R.string.menu_body_weight);
    }

    @Override
    protected void executeOnClick(@NonNull Activity activity) {
        BodyWeightActivity.start(mContext);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public Uri deepLinkUri() {
        // No deep link leads to the body weight screen.
        return null;
    }

    @Override
    public int textColor() {
        return COLOR_DEFAULT;
    }
}
