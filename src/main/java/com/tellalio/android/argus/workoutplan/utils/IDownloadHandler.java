package com.tellalio.android.argus.workoutplan.utils;

import android.app.Activity;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The Interface IDownloadHandler.
 */
public interface IDownloadHandler {
	/**
	 * Gets the text.
	 * 
	 * @return the text
	 */
	public TextView getProgressText();

	/**
	 * Gets the progress bar.
	 * 
	 * @return the progress bar
	 */
	public ProgressBar getProgressBar();

	/**
	 * Gets the activity.
	 * 
	 * @return the activity
	 */
	public Activity getActivity();
}
