/*
 * Hosts the secret settings fragment in a fragment-container layout, with a toolbar whose back
 * arrow and title text both close the screen. It can be opened from anywhere through the static
 * start method, which needs only the application context.
 */
package com.tellalio.android.argus.secret_settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.ApplicationContextProvider;

/**
 * Activity showing the {@link SecretSettingsFragment}
 */
public class SecretSettingsActivity extends AppCompatActivity {
    public static void start() {
        Context appContext = ApplicationContextProvider.getApplicationContext();
        Intent startIntent = new Intent(appContext, SecretSettingsActivity.class);
        // The application context is not an activity, so Android requires FLAG_ACTIVITY_NEW_TASK
        // to start an activity from it; without the flag startActivity throws.
        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(startIntent);
    }

    /**
     * Shared with the title text view, so tapping the title closes the screen just like the
     * navigation arrow does.
     */
    View.OnClickListener closeActivity = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Uses replace rather than add, so after a configuration change the fragment the manager
        // restored is swapped for a new instance instead of a second one being stacked on top.
        ft.replace(R.id.activity_with_fragment_container, SecretSettingsFragment.newInstance());
        ft.commit();

        Toolbar toolbar = findViewById(R.id.main_menu_toolbar);

        // Set the toolbar to be the activity's action bar
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView toolbarTextViewTitle = findViewById(R.id.activity_with_fragment_toolbar_textview);
        toolbarTextViewTitle.setText("SecretSettings");

        toolbarTextViewTitle.setOnClickListener(closeActivity);

        // The layout carries a progress bar that this screen never uses, so it is hidden from the
        // start.
        View progressBar = findViewById(R.id.activity_with_fragment_progressbar);
        progressBar.setVisibility(View.GONE);
    }
}
