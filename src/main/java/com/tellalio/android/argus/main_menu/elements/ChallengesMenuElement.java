/*
 * Supplies the main-menu entry for challenges, whose target is the challenges URL from the build
 * configuration. A click passes that same URL, fetched through deepLinkUri, to the full-screen web
 * view activity, so changing deepLinkUri changes both the advertised link and the page that opens.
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
 * Starts Challenges activity
 */
public class ChallengesMenuElement extends MenuElement {
    @Override
    public String getDrawableName() {
        return "argus-nav-challenges-off-2";
    }

    @Override
    public CharSequence getCaption(@NonNull Context context) {
        return context.getString(R.string.menu_challenges);
    }

    @Override
    protected void executeOnClick(@NonNull Activity activity) {
        CustomFragmentFullscreenWebViewActivity.start(deepLinkUri());
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    @NonNull
    public Uri deepLinkUri() {
        // Read from BuildConfig, and never null, as the annotation promises.
        return BuildConfig.CHALLENGES_URL;
    }

    @Override
    public int textColor() {
        return COLOR_DEFAULT;
    }
}
