/*
 * Screen where the user enters a daily sodium target in milligrams. It opens with the keyboard up
 * and the field filled with the stored value, or 2300 when none is stored, and shows the matching
 * recommendation text. Done refuses an empty field with a dialog. Otherwise it stores the number
 * as a float under PREF_SODIUM_VALUE in CholesterolActivity's preferences file, sets result 10001
 * and closes. The back arrow closes the screen without saving.
 */
package com.tellalio.android.instantheartrate.activity;

import android.app.AlertDialog;
import android.content.Context;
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

import java.text.NumberFormat;

/**
 * Daily sodium target (mg), the step after the cholesterol target; the value is stored in the
 * heart-rate preferences, where the heart-health circles read it.
 */
public class SodiumActivity extends AppCompatActivity {

    /**
     * This key is public so other screens can read the target from the shared preferences file;
     * the value is stored as a float.
     */
    public static final String PREF_SODIUM_VALUE = "mSodiumValue";

    /**
     * Used both as the prefilled value and in the recommendation text whenever the stored value is
     * 0.
     */
    private static final int DEFAULT_SODIUM_MG = 2300;

    private EditText intakeValue;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.InstantHeartRate);
        setContentView(R.layout.fragment_monitor_vital_intake);

        // Uses the same file as CholesterolActivity, so both targets live together.
        prefs = getSharedPreferences(CholesterolActivity.PREF, Context.MODE_PRIVATE);

        TintDrawableHelper tintDrawableHelper = new TintDrawableHelper(this);
        CenteredCustomFontView doneActionView = (CenteredCustomFontView) findViewById(R.id.toolbar_done);
        doneActionView.setVisibility(View.VISIBLE);
        // The done label takes the toolbar's color state list, so it changes color with its
        // pressed state.
        doneActionView.setTextColor(tintDrawableHelper.getToolbarColorStateList());

        TextView toolbarTitle = (TextView) findViewById(R.id.activity_with_fragment_toolbar_textview);
        TextView titleText = (TextView) findViewById(R.id.title);
        TextView informationText = (TextView) findViewById(R.id.fragment_goal_setting_information_textview);
        intakeValue = (EditText) findViewById(R.id.sodium_cholesterol_intake);
        // The field is made focusable so that the requestFocus below can take effect.
        intakeValue.setFocusable(true);

        CenteredCustomFontView arrow = (CenteredCustomFontView) findViewById(R.id.toolbar_back_arrow);
        arrow.setText(MaterialDesignIconMap.getInstance().get("arrow_left").toString());
        arrow.setOnClickListener(view -> finish());

        intakeValue.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT is only a request, so the system may decline to show the keyboard.
        imm.showSoftInput(intakeValue, InputMethodManager.SHOW_IMPLICIT);

        NumberFormat nf = NumberFormatUtils.newInstance();
        toolbarTitle.setText(R.string.sodium_text);
        titleText.setText(R.string.sodium_title);
        // A stored 0 means no target yet.
        float stored = prefs.getFloat(PREF_SODIUM_VALUE, 0f);
        // Example: stored 0 shows 2300; stored 1800.7 is truncated and shows 1800.
        int shown = stored == 0 ? DEFAULT_SODIUM_MG : (int) stored;
        intakeValue.setText(String.valueOf(shown));
        // nf formats the number for the locale, so 2300 may read "2,300" in the recommendation
        // while the field shows the plain digits.
        informationText.setText(String.format(getString(R.string.sodium_eat_recommendation), nf.format(shown)));

        doneActionView.setOnClickListener(v -> {
            // An empty field opens the dialog and leaves the screen open; only non-empty text
            // reaches the save branch.
            if (intakeValue.getText().length() < 1) {
                new AlertDialog.Builder(SodiumActivity.this)
                        .setTitle(R.string.set_sodium_value)
                        .setPositiveButton(R.string.action_yes, (dialog, which) -> dialog.dismiss())
                        .create()
                        .show();
            } else {
                // The text is parsed as a float, so "1800" is stored as 1800.0 and is shown as
                // 1800 next time.
                prefs.edit().putFloat(PREF_SODIUM_VALUE, Float.valueOf(intakeValue.getText().toString())).apply();
                // Only this path sets result 10001, so the caller can tell a save from leaving
                // with the back arrow.
                setResult(10001);
                finish();
            }
        });

        // Sets the status bar colors for this screen from two color resources.
        ColorUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.black), ContextCompat.getColor(this, R.color.activity_main_background));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // setText leaves the cursor at the start; moving it to the end lets the user delete or
        // extend the value directly.
        intakeValue.setSelection(intakeValue.getText().length());
    }
}
