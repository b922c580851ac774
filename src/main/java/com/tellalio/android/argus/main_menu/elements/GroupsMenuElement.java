/*
 * Supplies the main-menu entry for groups, whose target is the groups URL from the build
 * configuration. A click opens that URL, fetched through deepLinkUri, in the full-screen web view
 * activity with the boolean option false, whereas the articles entry passes true.
 */
package com.tellalio.android.argus.main_menu.elements;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.BuildConfig;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.webintegration.CustomFragmentFullscreenWebViewActivity;

/**
 * Start Groups activity
 */
public class GroupsMenuElement extends MenuElement {
    @Override
    public String getDrawableName() {
        return "argus-groups-on";
    }

    @Override
    public CharSequence getCaption(@NonNull Context context) {
        return context.getString(R.string.menu_groups);
    }

    @Override
    protected void executeOnClick(@NonNull Activity activity) {
        CustomFragmentFullscreenWebViewActivity.start(deepLinkUri(), false);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    @NonNull
    public Uri deepLinkUri() {
        // Read from BuildConfig and annotated as never null.
        return BuildConfig.GROUPS_URL;
    }

    @Override
    public int textColor() {
        return COLOR_DEFAULT;
    }
}
