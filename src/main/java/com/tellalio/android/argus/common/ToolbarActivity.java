package com.tellalio.android.argus.common;

import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.tellalio.android.argus.R;

/**
 * A screen with the toolbar of id toolbar_main as its action bar, whose up arrow closes it.
 */
public class ToolbarActivity extends BaseCommonActivity {

    /**
     * Makes the layout's toolbar the action bar, with the title and an up arrow.
     */
    protected void setupActionBar(CharSequence title) {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);

        // Without a toolbar_main in the layout, any existing action bar still gets the title and
        // up arrow.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow arrives as android.R.id.home; finishing returns to whatever opened the
        // screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
