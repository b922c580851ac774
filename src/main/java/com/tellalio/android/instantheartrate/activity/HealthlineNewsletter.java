/*
 * Newsletter opt-in screen driven entirely by its launch intent, which supplies the text, the
 * account e-mail, the check box default and the account creation method. Continue writes the box's
 * state into the signed-in profile, saves it and starts the sync service to send the update. It
 * then logs an app event with the choice and the creation method and closes. Other activities in
 * this package start it after sign-up.
 */
package com.tellalio.android.instantheartrate.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckBox;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileManager;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.authentication.UserProfileSources;
import com.tellalio.android.argus.settings.UserProfileSyncService;
import com.facebook.appevents.AppEventsLogger;

/**
 * Newsletter opt-in shown after a social sign-up: the remote settings' text, the account e-mail and
 * a check box preset from the remote default. Continue stores the choice in the signed-in profile
 * and syncs it.
 */
public class HealthlineNewsletter extends AppCompatActivity {

    private static final String EMAIL_KEY = "email";
    private static final String DEFAULT_CHECKBOX_KEY = "defaultCheckbox";
    private static final String HEALTHLINE_TEXT_FROM_AZB_KEY = "healthLineTextFromAZB";
    private static final String ACCOUNT_CREATION_METHOD_KEY = "accountCreationMethod";
    private static final String HEALTHLINE_EMAIL_SIGNUP_COMPLETE = "HealthLine_email_signUp_Complete";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_healthline_newsletter);

        // Each missing string extra comes back as null.
        Intent intent = getIntent();
        String text = intent.getStringExtra(HEALTHLINE_TEXT_FROM_AZB_KEY);
        String email = intent.getStringExtra(EMAIL_KEY);
        String accountCreationMethod = intent.getStringExtra(ACCOUNT_CREATION_METHOD_KEY);

        TextView textView = (TextView) findViewById(R.id.newsletter_text);
        // Without the remote text, the layout's own text stays on screen.
        if (text != null) {
            textView.setText(text);
        }
        ((TextView) findViewById(R.id.newsletter_email)).setText(email);
        CheckBox checkBox = (CheckBox) findViewById(R.id.newsletter_checkbox);
        // The box starts unchecked when the default extra is missing.
        checkBox.setChecked(intent.getBooleanExtra(DEFAULT_CHECKBOX_KEY, false));

        findViewById(R.id.newsletter_continue).setOnClickListener(v -> {
            // If no signed-in profile is returned, nothing is stored or synced, but the event
            // below is still logged and the screen still closes.
            UserProfile userProfile = new UserProfileRetriever().forceRetrieve(UserProfileSources.LOGGED);
            if (userProfile != null) {
                userProfile.setHealthlineArticles(checkBox.isChecked());
                // The profile is saved before the sync service starts, so the update action works
                // on the profile that holds the new choice.
                UserProfileManager.setLoggedUserProfile(userProfile);
                Intent sync = new Intent(this, UserProfileSyncService.class);
                sync.putExtra(UserProfileSyncService.INTENT_EXTRA_KEY_ACTION, UserProfileSyncService.INTENT_EXTRA_VALUE_ACTION_UPDATE);
                startService(sync);
            }
            Bundle params = new Bundle();
            // The value may be null when the launch intent lacked it.
            params.putString("AccountCreationMethod", accountCreationMethod);
            // The choice is sent as the text "true" or "false", not as a boolean.
            params.putString("EnrolledHealthLine", String.valueOf(checkBox.isChecked()));
            AppEventsLogger.newLogger(this).logEvent(HEALTHLINE_EMAIL_SIGNUP_COMPLETE, params);
            finish();
        });
    }
}
