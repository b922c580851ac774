/*
 * View contract that ReportsPresenter drives: it supplies the context, a delayed-run hook, and the
 * settings fragment, reports list, scroll view and empty-state caption the presenter fills in.
 */
package com.tellalio.android.argus.reports;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.tellalio.android.argus.settings.SettingsFragment;
import com.tellalio.android.argus.view.EdgeDetectingScrollView;

public interface ReportsScreen {
	Context getContext();
	void postDelayed(Runnable action, int delayMillis);
	/**
	 *
	 * @return fragment with the user's settings displayed on screen
	 */
	SettingsFragment getSettingsFragment();
	RecyclerView getReportsList();
	void showReportSuccessfullyRequested();
	EdgeDetectingScrollView getMainScrollView();
	TextView getNoArchivedReportsCaption();
}
