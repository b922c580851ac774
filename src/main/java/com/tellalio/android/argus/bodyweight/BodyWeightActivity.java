/*
 * Screen that shows the body weight fragment under a toolbar whose back arrow closes it. The
 * static start() method builds the launching intent from any Context.
 */
package com.tellalio.android.argus.bodyweight;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.tellalio.android.argus.R;

/**
 * The body weight screen of the left menu: hosts WeightFragment under the toolbar.
 */
public class BodyWeightActivity extends AppCompatActivity {

    /**
     * Opens this screen from an activity or from any other Context.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, BodyWeightActivity.class);
        // Android rejects startActivity from a non-activity context unless FLAG_ACTIVITY_NEW_TASK
        // is set, so only that case gets the flag. Started from an activity, the screen joins the
        // current task.
        if (!(context instanceof android.app.Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_menu_toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        // The navigation arrow finishes the screen rather than navigating up, which returns to
        // whatever started it.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.activity_with_fragment_toolbar_textview)).setText(R.string.menu_body_weight);

        // After a configuration change the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.activity_with_fragment_container, WeightFragment.newInstance())
                    .commit();
        }
    }
}
