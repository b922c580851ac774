/*
 * Binds the welcome layout with ButterKnife and answers "get started" in one of two ways. When the
 * launch intent carries a "ShowDialog" or "LaunchedFrom" extra, all of its extras are copied into
 * a new AuthenticationActivity intent marked as onboarding. Otherwise AuthenticationActivity opens
 * in onboarding mode on the registration form.
 */
package com.tellalio.android.argus.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.authentication.AuthenticationActivity;

/**
 * The first-launch welcome screen. "Get started" opens the sign-up form of the onboarding; a
 * launch from the heart rate app passes its extras on to the sign-in screen, which hands the
 * session over.
 */
public class WelcomeScreenActivity extends AppCompatActivity {

    private static final String EXTRA_SHOW_DIALOG = "ShowDialog";
    private static final String EXTRA_LAUNCHED_FROM = "LaunchedFrom";

    @BindView(R.id.getstartedbtn)
    protected TextView getStarted;
    @BindView(R.id.bottomlayout)
    protected LinearLayout bottomlayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_screen);
        // Must come after setContentView, because the bound views are looked up in the layout that
        // call sets.
        ButterKnife.bind(this);

        getStarted.setOnClickListener(v -> {
            final Bundle extras = getIntent().getExtras();
            if (extras != null && (extras.containsKey(EXTRA_SHOW_DIALOG) || extras.containsKey(EXTRA_LAUNCHED_FROM))) {
                final Intent intent = new Intent(this, AuthenticationActivity.class);
                // The whole extras bundle is forwarded, not only the two keys tested above.
                intent.putExtras(extras);
                intent.putExtra(AuthenticationActivity.INTENT_EXTRA_ON_BOARDING, true);
                startActivity(intent);
            } else {
                AuthenticationActivity.start(this, AuthenticationActivity.Params.ON_BOARDING,
                        AuthenticationActivity.Params.SELECT_REGISTER_FORM);
            }
        });
    }
}
