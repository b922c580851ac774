/*
 * Hosts a UserPointerListFragment under a toolbar and mirrors its download state. start packs the
 * request type, user id and title into the intent. onCreate reads them back, places the fragment
 * in the container and styles the toolbar, back icon and progress bar. The fragment then drives
 * onStartDownload and onDataDownloadedSuccess, which switch between the spinner and the done
 * button.
 */
package com.tellalio.android.argus.community;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.ColorUtils;

public class UserPointerListActivity extends AppCompatActivity implements UserPointerListFragment.OnDataDownloaded
{
	/**
	 * Filled by ButterKnife.bind in onCreate; the fields are not private, so the binding class in
	 * this package can assign them.
	 */
	@BindView(R.id.activity_with_fragment_toolbar_textview) protected TextView mTextView;
	@BindView(R.id.toolbar_done) protected View doneText;
	@BindView(R.id.activity_with_fragment_progressbar) protected ProgressBar progressBar;
	@BindView(R.id.main_menu_toolbar) protected Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_with_fragment);
		ButterKnife.bind(this);

		Intent intent = getIntent();
		if (intent != null) {
			// These keys must match those written in start.
			String requestType = intent.getStringExtra("REQUEST_TYPE_KEY");
			String userID = intent.getStringExtra("USER_ID_KEY");
			String fragmentTitle = intent.getStringExtra("FRAGMENT_TITLE");
			UserPointerListFragment fragment = UserPointerListFragment.create(requestType, userID, fragmentTitle);
			// create may return null; the container then stays empty, but the toolbar is still set
			// up.
			if (fragment != null) {
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.replace(R.id.activity_with_fragment_container, fragment);
				// Allowing state loss keeps the commit from throwing if the activity state has
				// already been saved.
				transaction.commitAllowingStateLoss();
			}
			toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
			toolbar.setNavigationOnClickListener(v -> finish());
			mTextView.setText(fragmentTitle);
			// Hidden until the first download finishes; after that it closes the screen, like the
			// back icon.
			doneText.setVisibility(View.GONE);
			doneText.setOnClickListener(v -> finish());
			progressBar.getIndeterminateDrawable()
					.setColorFilter(ContextCompat.getColor(this, R.color.settings_activity_toolbar_text_color), PorterDuff.Mode.SRC_ATOP);
			ColorUtils.setStatusBarColor(this, Color.BLACK, Color.WHITE);
			ColorUtils.setToolbarTextAndIconColors(toolbar, ContextCompat.getColor(this, R.color.settings_activity_toolbar_text_color));
		}
	}

	@Override
	public void onDataDownloadedSuccess(String pageTitle, int userCount) {
		// Guarded in case the views are not bound when a callback arrives.
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
		if (doneText != null) {
			doneText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onStartDownload(String pageTitle) {
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
		if (doneText != null) {
			doneText.setVisibility(View.GONE);
		}
	}

	/**
	 * The only place that writes the extras onCreate expects; any of them may be null.
	 */
	public static void start(Context context, String requestType, String userId, String fragmentTitle) {
		Intent intent = new Intent(context, UserPointerListActivity.class);
		intent.putExtra("REQUEST_TYPE_KEY", requestType);
		intent.putExtra("USER_ID_KEY", userId);
		intent.putExtra("FRAGMENT_TITLE", fragmentTitle);
		context.startActivity(intent);
	}
}
