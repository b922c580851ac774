package com.tellalio.android.argus.common;

import android.support.v7.app.AppCompatActivity;

import com.tellalio.android.argus.utils.viewpagerindicator.UiUtils;

/**
 * Base of the app's plain screens (referrals, premium, onboarding, reports...).
 */
public class BaseCommonActivity extends AppCompatActivity {

    /**
     * Shows the screen full screen, without title and status bar; call before setContentView.
     */
    protected void setupFullscreen() {
        // Shared helper, so every screen goes full screen the same way.
        UiUtils.setupFullscreen(this);
    }
}
