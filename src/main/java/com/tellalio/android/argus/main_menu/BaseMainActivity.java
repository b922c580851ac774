package com.tellalio.android.argus.main_menu;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the launcher screen: once created it checks the login state, which sends a user without
 * a session away before anything is shown.
 */
public abstract class BaseMainActivity extends AppCompatActivity {

    /** Where the launch came from (the "LaunchedFrom" extra); empty for a plain start. */
    protected String launchedFrom = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs from here, before the rest of every subclass's onCreate, so fields a subclass sets
        // later are not ready when it runs.
        checkLoginState();
    }

    public abstract void checkLoginState();
}
