/*
 * Hosts the add-custom-tag fragment in a shared single-container layout and returns its result to
 * the fragment that launched it. start builds an explicit intent and launches it through the
 * fragment, so the result comes back to that fragment with the request code below. onCreate
 * inflates the layout, adds the fragment only on first creation and hides the toolbar.
 */
package com.tellalio.android.argus.check_ins.details.sections;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.check_ins.details.sections.fragments.AddCustomTagFragment;

/**
 * The {@link AppCompatActivity} starting {@link AddCustomTagFragment}.
 */
public class AddCustomTagActivity extends AppCompatActivity {

    /**
     * The calling fragment compares this code in onActivityResult to tell this activity's result
     * apart from others.
     */
    public static final int REQUEST_CODE_ADD_CUSTOM_TAG_ACTIVITY = 5981;

    /**
     * Starts this activity.
     *
     * @param context source fragment
     */
    public static void start(Fragment context) {
        Intent intent = new Intent(
                context.getActivity(), AddCustomTagActivity.class);

        // Launching through the fragment rather than its host activity is what sends the result
        // back to the fragment itself.
        context.startActivityForResult(intent,REQUEST_CODE_ADD_CUSTOM_TAG_ACTIVITY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_with_fragment);

        // After recreation the fragment manager restores the earlier fragment with its state, so
        // replacing it again would throw that restored instance away.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            fragmentTransaction.replace(
                    R.id.activity_with_fragment_container,
                    AddCustomTagFragment.newInstance());

            // Allows the commit even if state was already saved; a restored activity keeps the
            // fragment the framework brings back.
            fragmentTransaction.commitAllowingStateLoss();
        }

        // The shared layout carries a toolbar this screen does not use; this must run after
        // setContentView, or findViewById finds nothing and the call fails.
        findViewById(R.id.main_menu_toolbar).setVisibility(View.GONE);
    }
}
