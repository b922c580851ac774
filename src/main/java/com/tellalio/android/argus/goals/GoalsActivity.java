/*
 * Hosts GoalsFragment in a full-screen activity with a toolbar that shows a back arrow, the goals
 * title and a hidden progress bar. The static start method opens it with FLAG_ACTIVITY_SINGLE_TOP,
 * so an instance already on top of the task is reused instead of a new one being stacked. The back
 * arrow goes back only while the activity is not finishing.
 */
package com.tellalio.android.argus.goals;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.ContextUtils;

public class GoalsActivity extends AppCompatActivity {

    public static void start(final Context context) {
        final Intent intent = new Intent(context, GoalsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_with_fragment);

        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();

        // Replaces the container on every create, and commitAllowingStateLoss lets the commit go
        // through even after the state has been saved.
        ft.replace(R.id.activity_with_fragment_container, GoalsFragment.newInstance());
        ft.commitAllowingStateLoss();

        final Toolbar toolbar = (Toolbar) findViewById(R.id.main_menu_toolbar);

        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v -> {
            // Skips the back action once the activity is finishing.
            if (ContextUtils.isNotFinishing(this)) {
                onBackPressed();
            }
        });

        ColorUtils.setToolbarTextAndIconColors(toolbar, ContextCompat.getColor(this, R.color.settings_activity_toolbar_text_color));

        final View progressbar = toolbar.findViewById(R.id.activity_with_fragment_progressbar);
        progressbar.setVisibility(View.INVISIBLE);

        final TextView textView = (TextView) toolbar.findViewById(R.id.activity_with_fragment_toolbar_textview);
        textView.setText(getString(R.string.goals_toolbar_textview_text));
    }
}
