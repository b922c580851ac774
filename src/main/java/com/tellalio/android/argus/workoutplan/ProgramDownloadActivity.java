/*
 * Shows a screen that fetches the workout program asset archive unless the asset files are already
 * on disk. onCreate keeps the display on, binds the progress views and runs the check. If the
 * files exist, the activity finishes at once. Otherwise a DownloadUtils.DownloadProgramAudioTask
 * runs on the shared HTTP executor, with this activity passed as the IDownloadHandler, so the task
 * reports through getProgressBar, getProgressText and getActivity. mAsyncTask keeps the running
 * task so back press and destroy can cancel it.
 */
package com.tellalio.android.argus.workoutplan;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellalio.android.argus.secret_settings.SecretSettingsPreferences;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.calories.common.BaseFragmentActivity;
import com.tellalio.android.argus.workoutplan.common.Utils;
import com.tellalio.android.argus.workoutplan.globals.ProgramEngine;
import com.tellalio.android.argus.workoutplan.utils.DownloadUtils;
import com.tellalio.android.argus.workoutplan.utils.IDownloadHandler;

/**
 * This class downloads program assets
 */
public class ProgramDownloadActivity extends BaseFragmentActivity implements IDownloadHandler {
    private static String TAG = ProgramDownloadActivity.class.getSimpleName();
    TextView mLblProgressMessage;
    ProgressBar mProgressBar;
    /**
     * Running asset download; it stays null when the files already existed, which the cancel
     * checks below allow for.
     */
    AsyncTask<Pair<String, IDownloadHandler>, Integer, DownloadUtils.Result> mAsyncTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while this window is shown, so the screen does not sleep during
        // a long download.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_program_download);
        mProgressBar = (ProgressBar) this.findViewById(R.id.progressBar);
        mLblProgressMessage = (TextView) this.findViewById(R.id.txtProgress);
        // Runs on every onCreate, so a recreated activity starts its own check and download.
        downloadAssets();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    void downloadAssets() {
        // When the asset files are present, the screen closes without downloading; the return
        // keeps DownloadImages from running after finish.
        if (Utils.isDirFilesExist()) {
            finish();
            return;
        }
        DownloadImages();
    }

    @Override
    public ProgressBar getProgressBar() {
        return mProgressBar;
    }

    @Override
    public TextView getProgressText() {
        return mLblProgressMessage;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * This function download program assets images in background
     */
    public void DownloadImages() {
        // The default archive location, a fixed base path plus ProgramEngine.assset_zip_name, goes
        // through getContentUrl, and the string returned is the address downloaded.
        String downloadedUrl = SecretSettingsPreferences.getInstance(this).getContentUrl("https://assets.example/workout_programs/assets_android/"+ProgramEngine.assset_zip_name);
        getDownloadedProgramAudioFiles(downloadedUrl, this);
    }

    private AsyncTask<Pair<String, IDownloadHandler>, Integer, DownloadUtils.Result> getDownloadedProgramAudioFiles(String downloadedUrl, IDownloadHandler handler) {
        // Uses executeOnExecutor with API's shared HTTP executor instead of the default serial
        // executor.
        mAsyncTask = new DownloadUtils.DownloadProgramAudioTask().executeOnExecutor(API.getInstance().mHTTPAsyncTasksExecutor, new Pair<>(downloadedUrl, handler));
        return mAsyncTask;
    }

    @Override
    public void onBackPressed() {
        // cancel(true) may interrupt the worker thread; the isCancelled check skips a task that
        // was already cancelled.
        if (mAsyncTask != null && !mAsyncTask.isCancelled()) {
            mAsyncTask.cancel(true);
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (mAsyncTask != null && !mAsyncTask.isCancelled()) {
            mAsyncTask.cancel(true);
        }
        super.onDestroy();
    }
}
