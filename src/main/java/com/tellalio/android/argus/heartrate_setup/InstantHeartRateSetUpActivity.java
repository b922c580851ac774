package com.tellalio.android.argus.heartrate_setup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.tellalio.android.instantheartrate.activity.HealthProgramActivity;

/**
 * Sets up the heart-health program: the user picks a program in HealthProgramActivity, and its
 * result code (1007 once a program was picked) is passed back to whoever started the setup.
 */
public class InstantHeartRateSetUpActivity extends AppCompatActivity {
    /**
     * Only results with this request code are passed on; any other result leaves this screen open.
     */
    private static final int REQUEST_CODE_CHOOSE_PROGRAM = 1;
    private static final String STATE_CHOOSING = "InstantHeartRateSetUpActivity:Choosing";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the program screen is already open above this one.
        if (savedInstanceState == null || !savedInstanceState.getBoolean(STATE_CHOOSING, false)) {
            final Intent intent = new Intent(this, HealthProgramActivity.class);
            // Hands the caller's extras on so the program screen gets the same launch arguments;
            // skipped when the intent carries none.
            if (getIntent().getExtras() != null) {
                intent.putExtras(getIntent().getExtras());
            }
            startActivityForResult(intent, REQUEST_CODE_CHOOSE_PROGRAM);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Always true. Once this activity can be saved, the program screen has been started, so a
        // recreated instance must not start it again.
        outState.putBoolean(STATE_CHOOSING, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CHOOSE_PROGRAM) {
            // The program screen's result code and data are passed on unchanged, then this screen
            // closes, so the caller sees them as this activity's result.
            setResult(resultCode, data);
            finish();
        }
    }
}
