/*
 * Shows a non-cancelable message dialog over a transparent layout, started in a new task. Pressing
 * OK stores a flag in private preferences named after the class's simple name and closes the
 * screen; wasDisplayed reads that flag so callers can tell whether the message was acknowledged.
 */
package com.tellalio.android.argus.tracking.steps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.tellalio.android.argus.R;

/**
 * This is a transparent activity that will display
 * Step counter not supported error message in case the OS does not have that service
 */
public class StepCounterNotSupportedActivity extends AppCompatActivity implements DialogInterface.OnClickListener{

    private static final String TAG = StepCounterNotSupportedActivity.class.getSimpleName();

    private static final String KEY_WAS_DISPLAYED = "KEY_WAS_DISPLAYED";


    public static boolean wasDisplayed(final Context context){

        // A null context reports false; the flag is set only after OK is pressed, not when the
        // dialog is first shown.
        return context != null ?
                context.getSharedPreferences(TAG, MODE_PRIVATE).getBoolean(KEY_WAS_DISPLAYED, false) : false;

    }


    private AlertDialog mAlertDialog;

    public static void start(final Context context){

        final Intent intent =
                new Intent(context, StepCounterNotSupportedActivity.class);

        // start in a new task
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_ACTIVITY_NEW_TASK lets this be started from a context that is not an activity, such
        // as a service or receiver.
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_transparent);

        mAlertDialog = buildDialog(this);


    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart runs each time the screen comes back into view; the check keeps the same dialog
        // from being shown twice.
        if(!mAlertDialog.isShowing()){

            mAlertDialog.show();

        }
    }

    private AlertDialog buildDialog(final Context context){

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setMessage(R.string.dialog_step_counter_not_supported);
        // Non-cancelable, so back presses and outside taps do not close it, and OK is the only way
        // to set the flag.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(R.string.action_ok, this);

        return alertDialogBuilder.create();
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        final SharedPreferences sharedPreferences =
                this.getSharedPreferences(TAG, MODE_PRIVATE);

        sharedPreferences.edit().putBoolean(KEY_WAS_DISPLAYED, true).apply();

        finish();
    }
}
