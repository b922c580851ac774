/*
 * Shows a dialog in which the user picks one month from a list supplied by the caller, and returns
 * the choice as the activity result. startForResult packs the choices and an optional preselection
 * into the intent. onCreate reads them back into a MonthPickerView inside an AlertDialog. The OK
 * handler puts the selection in the result intent through MonthAndYear.toIntent, so the caller can
 * read it with MonthAndYear.fromIntent. Any dismissal of the dialog finishes the activity.
 */
package com.tellalio.android.argus.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.Log;

import java.util.ArrayList;
import java.util.List;

public final class MonthPickerActivity extends AppCompatActivity{


    private static final String AVAILABLE_CHOICES_KEY = "available-choices";
    private static final String PRESELECTED_VALUES_KEY = "preselected-value";

    private static final String LOG_TAG = MonthPickerActivity.class.getSimpleName();
    public static int REQUEST_CODE = 1;

    public static void startForResult(Activity activity, List<MonthAndYear> choices, @Nullable MonthAndYear preselected){

        Intent intent = new Intent(activity, MonthPickerActivity.class);
        // The list is copied into an ArrayList so it can travel as a Serializable extra; onCreate
        // casts it back to ArrayList.
        intent.putExtra(AVAILABLE_CHOICES_KEY, new ArrayList<MonthAndYear>(choices));
        intent.putExtra(PRESELECTED_VALUES_KEY, preselected);

        // The result arrives in the calling activity's onActivityResult under REQUEST_CODE.
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View dialogContents = getLayoutInflater().inflate(R.layout.month_picker_dialog, null);
        ArrayList<MonthAndYear> selectableDates =
                (ArrayList<MonthAndYear>) getIntent().getSerializableExtra(AVAILABLE_CHOICES_KEY);

        MonthAndYear preselectedData = (MonthAndYear) getIntent().getSerializableExtra(PRESELECTED_VALUES_KEY);

        MonthPickerView monthPicker = (MonthPickerView) dialogContents.findViewById(R.id.date_picker);
        monthPicker.setSelectableDates(selectableDates, preselectedData);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogContents)
                .setTitle(R.string.select_month)
                .setNegativeButton(android.R.string.cancel, onCancelled())
                .setPositiveButton(android.R.string.ok, onDateSelected())
                .create();

        // Finishing on any dismissal, including back, ends the activity with whatever result was
        // set, which is RESULT_CANCELED if none was.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });

        dialog.show();

    }

    private DialogInterface.OnClickListener onCancelled()
    {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setResult(RESULT_CANCELED);
                dialog.dismiss();
                finish();
            }
        };
    }

    private DialogInterface.OnClickListener onDateSelected()
    {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishWithResult(dialog);
            }
        };
    }

    private void finishWithResult(DialogInterface dialog) {

        // If either type check fails, only an error is logged and no result is set; when the
        // dialog closes, the dismiss listener finishes the activity and the caller sees it as
        // cancelled.
        if (!(dialog instanceof AlertDialog))
        {
            String errorMessage = String.format(
                    "Month picker dialog was not of the expected type - %s - report generation request ignored!",
                    dialog.getClass().getSimpleName());

            logError(errorMessage);
        }
        else {

            AlertDialog alertDialog = (AlertDialog) dialog;
            View datePickerView = alertDialog.findViewById(R.id.date_picker);
            if (!(datePickerView instanceof MonthPickerView)) {

                logError(String.format("Date picker view isn't a %s - unable to retrieve selected date.", MonthPickerView.class.getSimpleName()));

            } else {
                MonthPickerView monthPicker = (MonthPickerView) datePickerView;
                // The result intent carries just the month and year extras.
                setResult(RESULT_OK, monthPicker.getSelected().toIntent());
                alertDialog.dismiss();
                finish();
            }
        }
    }



    private void logError(String errorMessage) {
        Log.e(LOG_TAG, errorMessage);
    }



}
