/*
 * Shows a screen whose layout holds a DevicesAndApplicationsFragment and styles its toolbar with a
 * title, a tinted back arrow and fixed toolbar and status bar colors. Results from activities
 * started from this screen are passed on to that fragment.
 */
package com.tellalio.android.argus.devices_and_apps;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.TintDrawableHelper;

public class DevicesAndApplicationsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.activity_devices_and_applications);

        TextView title = (TextView) findViewById(R.id.toolbar_text_view_title);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        title.setText(R.string.activity_title_devices_and_applications);
        setSupportActionBar(toolbar);
        final int color = ContextCompat.getColor(this, R.color.settings_activity_toolbar_text_color);
        final TintDrawableHelper drawableHelper = new TintDrawableHelper(this);
        Drawable drawable = drawableHelper.getControlDrawable(color, color, null, R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationIcon(drawable);

        // Set navigation click listener
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        ColorUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.default_status_bar_color));
    }


    /**
     * Redirects activity results to the DevicesAndApplicationsFragment of this activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The cast assumes the view with this id holds a DevicesAndApplicationsFragment; the
        // lookup returns null if no fragment is attached there.
        DevicesAndApplicationsFragment fragment = (DevicesAndApplicationsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_devices_and_application);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
        // The superclass call still runs after forwarding, so the activity's default result
        // handling is kept.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
