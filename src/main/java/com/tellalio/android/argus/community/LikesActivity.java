/*
 * Hosts a LikesFragment for the parent id and type passed as extras, under a toolbar whose back
 * arrow and title both leave the screen. The fragment reports when a download starts and when it
 * succeeds, which show and hide the progress bar.
 */
package com.tellalio.android.argus.community;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.ApplicationContextProvider;

/**
 * Shows the likes of a parent item in a LikesFragment.
 */
public class LikesActivity extends AppCompatActivity implements UserPointerListFragment.OnDataDownloaded {
    private  ProgressBar progressBar;
    /**
     * Tapping the toolbar title finishes the activity directly, unlike the back arrow, which goes
     * through onBackPressed.
     */
    private View.OnClickListener closeActivity = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Uses the application context, so FLAG_ACTIVITY_NEW_TASK is needed to start an activity from
     * outside an Activity; the PARENT_ID and PARENT_TYPE keys must match those read in onCreate.
     */
    public static void start(String parentId, String type){
        Context context = ApplicationContextProvider.getApplicationContext();
        Intent intent = new Intent(context, LikesActivity.class);
        intent.putExtra("PARENT_ID", parentId);
        intent.putExtra("PARENT_TYPE", type);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        LikesFragment fragment = LikesFragment.create(getIntent().getStringExtra("PARENT_ID")
                ,getIntent().getStringExtra("PARENT_TYPE"));
        fragmentTransaction.replace(R.id.activity_with_fragment_container, fragment);
        fragmentTransaction.commitAllowingStateLoss();

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_menu_toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView toolbarTextView = (TextView) findViewById(R.id.activity_with_fragment_toolbar_textview);
        toolbarTextView.setText("Likes");
        toolbarTextView.setOnClickListener(closeActivity);

        progressBar = (ProgressBar) findViewById(R.id.activity_with_fragment_progressbar);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.newsfeed_clickable_string), PorterDuff.Mode.SRC_ATOP);
        // Hidden until the fragment calls onStartDownload.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onDataDownloadedSuccess(String listType, int totalCount) {
        // The null checks skip the change if a callback arrives while the bar is not yet assigned.
        if (progressBar!=null){
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStartDownload(String listType) {
        if (progressBar!=null){
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
