/*
 * Supplies the main-menu entry for health and fitness articles. deepLinkUri builds the blog
 * address from the configured home URI, and a tap opens that address in the full-screen web view
 * activity with the boolean option true.
 */
package com.tellalio.android.argus.main_menu.elements;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.BuildConfig;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.webintegration.CustomFragmentFullscreenWebViewActivity;

public class HealthAndFitnessArticlesMenuElement extends MenuElement {
    private static final String LOG_TAG = HealthAndFitnessArticlesMenuElement.class.getSimpleName();

    @Override
    public String getDrawableName() {
        return "HEALTH_AND_FITNESS";
    }

    @Override
    public CharSequence getCaption(@NonNull Context context) {
        return context.getString(R.string.health_and_fitness_menu_element);
    }

    @Override
    protected void executeOnClick(@NonNull Activity activity) {
        CustomFragmentFullscreenWebViewActivity.start(deepLinkUri(), true);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public Uri deepLinkUri() {
        return Uri.parse(BuildConfig.TELLALIO_HOME.toString() + "/blog");
    }

    @Override
    public int textColor() {
        return COLOR_DEFAULT;
    }
}
