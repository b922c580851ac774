/*
 * Shows a screen with two actions. Connect opens the Google Fit integration with "Onboarding" as
 * its origin, and done starts the app's launcher activity and closes this screen.
 */
package com.tellalio.android.argus.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.googlefit.GoogleFitIntegrationActivity;
import com.tellalio.android.argus.main_menu.LaunchHelper;

/**
 * Last onboarding step after the steps goal: offers to connect Google Fit, then goes home.
 */
public class GoogleFitSyncActivity extends AppCompatActivity {

    private static final String SCREEN_FROM_NAME = "Onboarding";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_fit_sync);

        findViewById(R.id.google_fit_sync_connect).setOnClickListener(
                v -> GoogleFitIntegrationActivity.start(this, SCREEN_FROM_NAME));
        findViewById(R.id.google_fit_sync_done).setOnClickListener(v -> {
            Intent intent = new Intent(this, LaunchHelper.getLauncherClass());
            // CLEAR_TOP removes the activities stacked above an existing launcher instance, and
            // NEW_TASK lets the launcher start as a task root; finish() then closes this screen in
            // either case.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        });
    }
}
