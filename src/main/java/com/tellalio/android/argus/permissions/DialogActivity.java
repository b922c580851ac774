/*
 * Shows a non-cancelable alert from code that has no activity of its own. show puts string
 * resource ids for the title and message, plus a flag for an extra Settings button, into an intent
 * and starts this activity on the application context. Because that context is not an activity,
 * the intent needs FLAG_ACTIVITY_NEW_TASK. onCreate reads the extras back and builds the dialog.
 * OK finishes the activity, while Settings finishes it and opens this app's details page. onStop
 * dismisses the dialog and onStart shows it again.
 */
package com.tellalio.android.argus.permissions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.ApplicationContextProvider;

public final class DialogActivity extends AppCompatActivity {

    private static final String TITLE_ID_KEY = "title";
    private static final String MESSAGE_ID_KEY = "message";
    private static final String SHOW_SETTINGS_KEY = "show settings";

    private AlertDialog mDialog;

    /**
     * Never offers the Settings button.
     */
    public static void show(@StringRes final int titleId,
                            @StringRes final int messageId) {
        show(titleId, messageId, false);
    }

    public static void show(@StringRes final int titleId,
                            @StringRes final int messageId,
                            final boolean showSettingsLink) {
        final Bundle bundle = new Bundle();
        bundle.putInt(TITLE_ID_KEY, titleId);
        bundle.putInt(MESSAGE_ID_KEY, messageId);
        bundle.putBoolean(SHOW_SETTINGS_KEY, showSettingsLink);
        final Context context = ApplicationContextProvider.getApplicationContext();
        final Intent intent = new Intent(context, DialogActivity.class);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // A missing extra gives 0, and getString(0) throws, so any launch must carry both ids, as
        // show does.
        final int titleId = intent.getIntExtra(TITLE_ID_KEY, 0);
        final int messageId = intent.getIntExtra(MESSAGE_ID_KEY, 0);
        final boolean showSettingsLink = intent.getBooleanExtra(SHOW_SETTINGS_KEY, false);
        showDialog(getString(titleId), getString(messageId), showSettingsLink);
    }

    private void showDialog(final String title,
                            final String message,
                            final boolean showSettingsLink) {
        // Back and outside taps cannot close the dialog, so only its buttons end the activity.
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(this)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(false);
        if (showSettingsLink) {
            builder.setNeutralButton(getString(R.string.settings),
                    (dialog, which) -> {
                        dialog.dismiss();
                        goToApplicationSettings();
                    });
        }
        builder.setPositiveButton(android.R.string.ok,
                (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                });
        // Kept so that onStart and onStop can show and dismiss the same dialog later.
        mDialog = builder.show();
    }

    private void goToApplicationSettings() {
        // Finishing first means this activity is not waiting underneath when the user comes back
        // from settings.
        finish();
        // The package: scheme with this app's name opens the settings page for this app itself.
        final Uri packageUri = Uri.parse("package:" + getPackageName());
        final Intent applicationSettings =
                new Intent(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        packageUri);
        applicationSettings.addCategory(Intent.CATEGORY_DEFAULT);
        applicationSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(applicationSettings);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On the first start the dialog is already showing from onCreate, so the isShowing check
        // avoids showing it twice. After a stop, the dismissed dialog is shown again.
        if (mDialog != null && !mDialog.isShowing()) {
            mDialog.show();
        }
    }

    @Override
    protected void onStop() {
        // Dismissing before the activity stops keeps the dialog's window from outliving it.
        if (mDialog != null) {
            mDialog.dismiss();
        }
        super.onStop();
    }
}
