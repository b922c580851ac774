/*
 * Lets the user set a cholesterol intake value, which is stored as a float in the
 * "IHR_Preferences" shared preferences. The screen opens with the keyboard shown on the input
 * field. The field is prefilled with the saved value, or with 300 when nothing is saved yet, and
 * that value is written back at once. Done saves the field, sets result code 10001 and finishes.
 * Unless the SHOW_ONLY_CHOLESTEROL extra is true, Done first starts SodiumActivity, so the two
 * screens run as a sequence. The back arrow finishes without saving.
 */
package com.tellalio.android.instantheartrate.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.NumberFormatUtils;
import com.tellalio.android.argus.utils.TintDrawableHelper;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.FillingView;

import java.text.NumberFormat;

/**
 * Activity for choose cholesterol
 */
public class CholesterolActivity extends AppCompatActivity  {

    /**
     * Preference key for the stored value; a stored 0 counts as "not set" and shows the default of
     * 300.
     */
    public static final String PREF_CHOLESTEROL_VALUE = "mCholesterolValue";
    public static final String PREF = "IHR_Preferences";
    private EditText intakeValue;
    private SharedPreferences prefs;
    private FillingView mToolbar;
    private EditText mIntakeValue;
    /**
     * When true, Done finishes without opening SodiumActivity; it defaults to false when the extra
     * is absent.
     */
    private boolean showOnlyCholesterol=false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The intent extras are read before super.onCreate, so the flag is set before any view
        // exists.
        Bundle extras = getIntent().getExtras();
        if(extras != null && extras.containsKey("SHOW_ONLY_CHOLESTEROL"))
        {

            showOnlyCholesterol = extras.getBoolean("SHOW_ONLY_CHOLESTEROL");

        }
        super.onCreate(savedInstanceState);
        setTheme(R.style.InstantHeartRate);
        setContentView(R.layout.fragment_monitor_vital_intake);

        prefs = getSharedPreferences(PREF, Context.MODE_PRIVATE);

        TintDrawableHelper tintDrawableHelper = new TintDrawableHelper(this);
        CenteredCustomFontView doneActionView = (CenteredCustomFontView) findViewById(R.id.toolbar_done);
        if(doneActionView !=null) {
            doneActionView.setVisibility(View.VISIBLE);
            doneActionView.setTextColor(tintDrawableHelper.getToolbarColorStateList());

        }

        final TextView toolbarTitle = (TextView) findViewById(R.id.activity_with_fragment_toolbar_textview);
        final TextView titleText = (TextView) findViewById(com.karumi.dexter.R.id.title);
        final TextView informaionText = (TextView) findViewById(R.id.fragment_goal_setting_information_textview);

        intakeValue = (EditText) findViewById(R.id.sodium_cholesterol_intake);
        intakeValue.setFocusable(true);

        initBackArrow();

            // Focuses the field and asks for the soft keyboard implicitly, so the user can start
            // typing at once.
            intakeValue.requestFocus();
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(intakeValue, InputMethodManager.SHOW_IMPLICIT);
        final NumberFormat nf = NumberFormatUtils.newInstance();

        toolbarTitle.setText(R.string.cholesterol_text);
        titleText.setText(R.string.cholesterol_title);
        // Falls back to 0 when the key has never been written, which selects the default branch
        // below.
        Float s = prefs.getFloat(PREF_CHOLESTEROL_VALUE, (float) 0);

        if (s == 0 ) {
            intakeValue.setText( "300");
            informaionText.setText(String.format(getString(R.string.cholesterol_eat_recommendation), 300));
        } else {
            // Only the whole-number part is shown: a stored 245.7 shows as "245", and the
            // recommendation text uses the same number formatted by NumberFormatUtils.
            intakeValue.setText("" + s.intValue());
            informaionText.setText( String.format(getString(R.string.cholesterol_eat_recommendation), nf.format(s.intValue())));

        }

        // Writes the prefilled text back right away, so a first visit stores 300 even if the user
        // leaves with the back arrow; a stored 245.7 is rewritten as 245.0.
        prefs.edit().putFloat(PREF_CHOLESTEROL_VALUE, Float.valueOf(intakeValue.getText().toString())).apply();


        doneActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field only shows a dialog; the dialog's button just dismisses it, and
                // nothing is saved or finished.
                if (intakeValue.getText().length() < 1) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CholesterolActivity.this);
                    alertDialogBuilder.setTitle(R.string.set_cholesterol_value);
                    alertDialogBuilder.setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                } else {

                    prefs.edit().putFloat(PREF_CHOLESTEROL_VALUE, Float.valueOf(intakeValue.getText().toString())).apply();

                    //open sodiumactivity

                    CholesterolActivity.this.setResult(10001);

                    // Unless only cholesterol was requested, the sodium screen is started before
                    // this one finishes, continuing the intake setup.
                    if(!showOnlyCholesterol) {
                        Intent intent = new Intent(CholesterolActivity.this, SodiumActivity.class);
                        CholesterolActivity.this.startActivity(intent);


                    }
                    CholesterolActivity.this.finish();
                }
            }
        });

        mToolbar = (FillingView) findViewById(R.id.main_menu_toolbars);
        mIntakeValue = (EditText) findViewById(R.id.sodium_cholesterol_intake);

        // Sets the status bar colors for this screen from black and the main background color.
        ColorUtils.setStatusBarColor(CholesterolActivity.this, ContextCompat.getColor(CholesterolActivity.this, R.color.black), ContextCompat.getColor(CholesterolActivity.this, R.color.activity_main_background));



    }


    @Override
    protected void onResume() {
        super.onResume();
        // Moves the cursor to the end of the prefilled text each time the screen resumes, so
        // typing appends to the value.
        int textLength = intakeValue.getText().length();
        intakeValue.setSelection(textLength);
    }

    private void initBackArrow() {
        // Draws the arrow using the "arrow_left" glyph from MaterialDesignIconMap.
        CenteredCustomFontView arrow = (CenteredCustomFontView) findViewById(R.id.toolbar_back_arrow);
        arrow.setText(MaterialDesignIconMap.getInstance().get("arrow_left").toString());
        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves without saving the current field text and without setting a result; only
                // the write made in onCreate stays in place.
                finish();
            }
        });
    }


}
