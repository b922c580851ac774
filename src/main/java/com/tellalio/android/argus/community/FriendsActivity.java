/*
 * Either searches for people or, when the intent carries the tagged-users extra, lets the user
 * pick friends to tag. It creates the matching fragment, or reuses the one the fragment manager
 * restored. It then titles the toolbar with that fragment's search caption and, in picking mode
 * only, adds a done action that calls the fragment's onSave.
 */
package com.tellalio.android.argus.community;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.UserPointer;

import java.util.ArrayList;

/**
 * Finds people (SearchFriendsFragment) or, when started with start(Fragment, taggedUsers), lets the
 * user pick friends to tag (MultipleFriendsSelectionFragment); the picked friends are returned in
 * the result extra "TAGGED_USERS_KEY".
 */
public class FriendsActivity extends AppCompatActivity {
    /**
     * The calling fragment's onActivityResult should compare requestCode with this value.
     */
    public static final int REQUEST_CODE_TAG_FRIENDS = 1234;
    private static final String EXTRA_TAGGED_USERS = "TAGGED_USERS_KEY";
    private static final String FRAGMENT_TAG = "FriendsActivity:Fragment";

    private AbstractFriendsFragment fragment;

    /**
     * Opens the friends picker for result, with the given users already picked.
     */
    public static void start(Fragment fragment, ArrayList<UserPointer> taggedUsers) {
        final Intent intent = new Intent(fragment.getActivity(), FriendsActivity.class);
        intent.putParcelableArrayListExtra(EXTRA_TAGGED_USERS,
                taggedUsers != null ? taggedUsers : new ArrayList<UserPointer>());
        fragment.startActivityForResult(intent, REQUEST_CODE_TAG_FRIENDS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);

        // Only whether the key exists matters here; an empty list still means picking.
        final boolean picking = getIntent().hasExtra(EXTRA_TAGGED_USERS);
        // After a rotation or restore, the fragment re-added under FRAGMENT_TAG is reused. Its
        // state is kept, and the intent's list is not applied again.
        fragment = (AbstractFriendsFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            if (picking) {
                final ArrayList<UserPointer> taggedUsers = getIntent().getParcelableArrayListExtra(EXTRA_TAGGED_USERS);
                fragment = MultipleFriendsSelectionFragment.create(taggedUsers);
            } else {
                fragment = new SearchFriendsFragment();
            }
            // commitNow adds the fragment synchronously, so it is in place before the toolbar
            // below reads its caption.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.activity_with_fragment_container, fragment, FRAGMENT_TAG)
                    .commitNow();
        }

        final Toolbar toolbar = (Toolbar) findViewById(R.id.main_menu_toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        // The navigation arrow behaves like the back key and closes the screen without a result.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        final TextView title = (TextView) findViewById(R.id.activity_with_fragment_toolbar_textview);
        title.setText(fragment.getSearchCaption());
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.activity_with_fragment_progressbar);
        progressBar.setVisibility(View.GONE);

        if (picking) {
            // The item is added straight to the toolbar's menu, not through onCreateOptionsMenu.
            // That is why a toolbar listener, not onOptionsItemSelected, handles it.
            final MenuItem done = toolbar.getMenu().add(R.string.friends_picker_done);
            done.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            toolbar.setOnMenuItemClickListener(item -> {
                // Saving the picks is left entirely to the fragment's onSave.
                fragment.onSave();
                return true;
            });
        }
    }
}
