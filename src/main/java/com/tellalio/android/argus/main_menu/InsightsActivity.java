/*
 * Hosts the insights screen: a toolbar whose back arrow closes the activity, above a container
 * that holds a single SummaryInsightsFragment.
 */
package com.tellalio.android.argus.main_menu;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.tellalio.android.argus.R;

/**
 * Today's summary: steps, sleep and water against the user's goals.
 */
public class InsightsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insights);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.activity_insights_toolbar);
        toolbar.setTitle(R.string.insights_title);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v -> finish());

        // Only on first creation; after a recreation the fragment manager restores the existing
        // fragment, and replacing it would throw away its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.activity_insights_container, new SummaryInsightsFragment())
                    .commit();
        }
    }
}
