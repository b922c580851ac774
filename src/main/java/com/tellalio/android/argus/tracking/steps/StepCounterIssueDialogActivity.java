package com.tellalio.android.argus.tracking.steps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.tellalio.android.argus.R;

import junit.framework.Assert;

/**
 * Dialog starter for step counter known issue
 */
public class StepCounterIssueDialogActivity extends AppCompatActivity {
    public static final String EXTRA_DIALOG_TITLE = "dialog title";
    public static final String EXTRA_DIALOG_MESSAGE = "dialog message";

    private AlertDialog mAlertDialog;

    /**
     * Start dialog for the issue with the default title
     *
     * @param context of the dialog caller
     * @param issueMessage to be displayed for particular known issue
     */
    public static void start(final Context context, final CharSequence issueMessage) {

        start(context, null, issueMessage);

    }


    /**
     * Start dialog for the issue
     *
     * @param context of the dialog caller
     * @param title of the dialog, or null for the default title
     * @param issueMessage to be displayed for particular known issue
     */
    public static void start(final Context context, final CharSequence title, final CharSequence issueMessage) {
        // A message is required. The title falls back to the default string.
        Assert.assertNotNull("Message cannot be null!", issueMessage);

        final Intent intent = new Intent(context, StepCounterIssueDialogActivity.class);
        // A new task is required because the caller may be a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if(title != null) {
            intent.putExtra(EXTRA_DIALOG_TITLE, title);
        }
        else{
            intent.putExtra(EXTRA_DIALOG_TITLE,
                    context.getString(R.string.dialog_step_counter_known_issue_title));
        }

        intent.putExtra(EXTRA_DIALOG_MESSAGE, issueMessage);

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_transparent);

        mAlertDialog = buildDialog(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The dialog is built once in onCreate and re-shown on each start until OK finishes the
        // activity.
        if(!mAlertDialog.isShowing()){

            mAlertDialog.show();

        }
    }

    private static AlertDialog buildDialog(final Activity activity){

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        final CharSequence title = activity.getIntent().getCharSequenceExtra(EXTRA_DIALOG_TITLE);

        final CharSequence message = activity.getIntent().getCharSequenceExtra(EXTRA_DIALOG_MESSAGE);

        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        // Only the OK button closes it.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });

        return alertDialogBuilder.create();
    }
}
