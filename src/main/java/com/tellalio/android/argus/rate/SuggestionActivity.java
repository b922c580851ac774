/*
 * Collects a suggestion in a text field. On send, it hands the text to an e-mail app through a
 * chooser, addressed to support under a fixed subject.
 */
package com.tellalio.android.argus.rate;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.widget.EditText;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.SendEmailIntentBuilder;

/**
 * Lets the user write a suggestion and send it to support by e-mail.
 */
public class SuggestionActivity extends AppCompatActivity {

    private static final String SUPPORT_EMAIL = "support@helpdesk.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestion);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.suggestion_toolbar);
        toolbar.setTitle(R.string.suggestion_title);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v -> finish());

        final EditText suggestion = (EditText) findViewById(R.id.suggestion_text);
        findViewById(R.id.suggestion_send).setOnClickListener(v -> {
            // Surrounding whitespace is trimmed, so a field holding only spaces counts as empty.
            // In that case the field shows a required error and nothing is sent.
            final String text = suggestion.getText().toString().trim();
            if (TextUtils.isEmpty(text)) {
                suggestion.setError(getString(R.string.error_field_required));
                return;
            }
            final Intent email = new SendEmailIntentBuilder().build(getString(R.string.suggestion_email_subject), text, SUPPORT_EMAIL, null);
            // The chooser lets the user pick the mail app. The screen finishes right after, so it
            // does not wait for the mail to be sent, and the typed text is not kept.
            startActivity(Intent.createChooser(email, getString(R.string.suggestion_send)));
            finish();
        });
    }
}
