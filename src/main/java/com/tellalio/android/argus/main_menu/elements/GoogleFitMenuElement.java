/*
 * Supplies the main-menu entry that opens the Google Fit integration screen, captioned from that
 * activity's title resource, with white text and no deep link. Each tap passes a fixed
 * originating-screen name along with the activity.
 */
package com.tellalio.android.argus.main_menu.elements;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.googlefit.GoogleFitIntegrationActivity;

public class GoogleFitMenuElement extends MenuElement {
    /**
     * Sent to GoogleFitIntegrationActivity.start on each tap as the originating screen name;
     * changing it changes what that activity receives.
     */
    private static final String SCREEN_FROM_NAME = "UserProfileView";

    @Override
    public String getDrawableName() {
        return "googe_fit";
    }

    @Override
    public CharSequence getCaption(@NonNull Context context) {
        return context.getString(R.string.google_fit_integration_activity_title);
    }

    @Override
    protected void executeOnClick(@NonNull Activity activity) {
        GoogleFitIntegrationActivity.start(activity, SCREEN_FROM_NAME);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    @Nullable
    public Uri deepLinkUri() {
        return null;
    }

    @Override
    public int textColor() {
        return COLOR_DEFAULT;
    }
}
