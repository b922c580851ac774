/*
 * Downloads the chosen program's workout details and then its asset archive, with progress on two
 * bars. onCreate reads the program from the stored TPUserSettings and calls
 * downloadProgramDetails. That method requests the program's workout list and then sends one
 * details request per workout. Each successful reply stores its exercises on the matching workout
 * and raises mDetailsDone. When the count equals the list size, downloadAssets either finishes the
 * screen because the assets exist, or starts the archive task with this activity as handler.
 * Leaving through the close button or after finding existing assets sets
 * WorkoutPlansManager.reloadPlan.
 */
package com.tellalio.android.argus.workoutplan;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellalio.android.argus.secret_settings.SecretSettingsPreferences;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.WorkoutPlanProgramDetailsModel;
import com.tellalio.android.argus.api.model.WorkoutPlanProgramWorkoutDetailsModel;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.WorkoutPlanDownloadProgramDetailsRequest;
import com.tellalio.android.argus.api.request.WorkoutPlanDownloadProgramWorkoutDetailsRequest;
import com.tellalio.android.argus.calories.common.BaseFragmentActivity;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.workoutplan.common.Utils;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgram;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgramWorkout;
import com.tellalio.android.argus.workoutplan.globals.ProgramEngine;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlansManager;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlansPreferences;
import com.tellalio.android.argus.workoutplan.utils.DownloadUtils;
import com.tellalio.android.argus.workoutplan.utils.IDownloadHandler;

import java.util.ArrayList;

/**
 * This class downloads program details and program assets
 */
public class SettingsProgamsDownloadActivity extends BaseFragmentActivity implements IDownloadHandler {
    private static String TAG = SettingsProgamsDownloadActivity.class.getSimpleName();
    // Table data models
    private ArrayList<DataProgramWorkout> mDicData;
    /**
     * Program taken from the saved user settings; its id is sent with the program request and with
     * every workout request.
     */
    private DataProgram mDataProgram;
    private TextView mErrorLable;
    private TextView mLblProgressMessage;
    private ProgressBar mProgressBar;
    private ProgressBar mProgressBar1;
    /**
     * Asset download task; it stays null until every workout details reply has arrived and the
     * asset files were found missing.
     */
    private AsyncTask<Pair<String, IDownloadHandler>, Integer, DownloadUtils.Result> mAsyncTask = null;
    // Number of workout details replies received so far
    private int mDetailsDone = 0;

    /**
     * This method init all the views
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settingsprogram_download);
        ImageView close = (ImageView) this.findViewById(R.id.closebtn);
        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // finish does not end this method, so the reloadPlan flag is still set after it.
                finish();
                WorkoutPlansManager.reloadPlan = true;
            }
        });

        mProgressBar = (ProgressBar) this.findViewById(R.id.progSubTotal);
        mProgressBar1 = (ProgressBar) this.findViewById(R.id.progTotal);
        mErrorLable = (TextView) this.findViewById(R.id.txtError);
        mLblProgressMessage = (TextView) this.findViewById(R.id.txtProgress);
        try {
            // An exception anywhere in this block, such as missing settings or program, is only
            // logged and the screen stays open; if it is thrown before downloadProgramDetails, no
            // request is sent.
            TPUserSettings dicSettings = WorkoutPlansPreferences.getInstance().getTPUserSettings();
            mDataProgram = dicSettings.getProg();
            downloadProgramDetails();
            TextView lblProgramName = (TextView) findViewById(R.id.lblProgramName);
            lblProgramName.setText(mDataProgram.programName);
        } catch (Exception e) {
            Log.e(TAG, "JSONException: ", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * This method downloads program details and workout details
     */
    void downloadProgramDetails() {
        try {
            final TextView programDetail = (TextView) findViewById(R.id.lblSubTotal);
            // The sub-total label names the detail step while workout details load.
            programDetail.setText(getString(R.string.downloadDetail));
            API.getInstance().asyncCallRequest(new WorkoutPlanDownloadProgramDetailsRequest(mDataProgram.getProgramId()), new API.OnAPIAsyncResponse<WorkoutPlanProgramDetailsModel>() {
                @Override
                public void onAPIRequestSuccess(APIRequest<WorkoutPlanProgramDetailsModel> request, WorkoutPlanProgramDetailsModel response) {
                    try {
                        // A reply that arrives after the activity began finishing is ignored, so
                        // views of a closing screen are not touched.
                        if (ContextUtils.isNotFinishing(getActivity())) {
                            if (response.getData() != null && response.getData().size() > 0) {
                                mDicData = new ArrayList<>();
                                mDicData.addAll(response.getData());
                            }
                            // Reset before the batch is sent, so completion is counted only
                            // against this batch's list.
                            mDetailsDone = 0;
                            for (int i = 0; i < mDicData.size(); i++) {
                                final DataProgramWorkout dic = mDicData.get(i);
                                // One details request per workout, sent inside the loop; each
                                // callback writes to the workout captured in dic, so replies may
                                // arrive in any order.
                                API.getInstance().asyncCallRequest(new WorkoutPlanDownloadProgramWorkoutDetailsRequest(mDataProgram.getProgramId(), dic.getId()), new API.OnAPIAsyncResponse<WorkoutPlanProgramWorkoutDetailsModel>() {
                                    @Override
                                    public void onAPIRequestSuccess(APIRequest<WorkoutPlanProgramWorkoutDetailsModel> request, WorkoutPlanProgramWorkoutDetailsModel response) {
                                        try {
                                            // dic is the same object held in mDicData, so the list
                                            // itself gains the exercises.
                                            dic.exerciseList = response.getExercises();
                                            mDetailsDone++;
                                            // Share of workouts done so far, e.g. 3 replies of 4 gives
                                            // 0.75 and a progress of 75.
                                            float pf = (mDetailsDone + 0.0f) / (mDicData.size() + 0.0f);
                                            mProgressBar.setProgress(Math.round(100 * pf));
                                            // The asset step runs when all replies have arrived.
                                            if (mDetailsDone == mDicData.size()) {
                                                downloadAssets();
                                            }
                                        } catch (Exception ex) {
                                            Log.e(TAG, "Exception - downloadProgramDetails", ex);
                                        }
                                    }

                                    @Override
                                    public void onAPIRequestFailure(APIRequest<WorkoutPlanProgramWorkoutDetailsModel> request, APIException exception) {
                                        // A failed workout request shows the error label;
                                        // downloadAssets does not run.
                                        Log.w(TAG, "request exception - downloadProgramDetails ", exception);
                                        if (ContextUtils.isNotFinishing(getActivity())) {
                                            mErrorLable.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Exception while processing success response of WorkoutPlanDownloadProgramDetailsRequest: ", e);
                    }
                }

                @Override
                public void onAPIRequestFailure(APIRequest<WorkoutPlanProgramDetailsModel> request, APIException exception) {
                    Log.w(TAG, "onAPIRequestFailure - WorkoutPlanDownloadProgramDetailsRequest ", exception);
                    // A failed program request only shows the error label; nothing is retried, and
                    // the close button remains the way out.
                    if (ContextUtils.isNotFinishing(getActivity())) {
                        mErrorLable.setVisibility(View.VISIBLE);
                    }
                }
            });
        } catch (Exception ex) {
            Log.e(TAG, "Exception - downloadProgramDetails", ex);
        }
    }

    /**
     * This function finishes the screen if the asset files already exist,
     * else downloads them
     */
    private void downloadAssets() {
        // Assets already on disk: the screen closes and the plan reload flag is set, with no
        // download.
        if (Utils.isDirFilesExist()) {
            finish();
            WorkoutPlansManager.reloadPlan = true;
        } else {
            downloadImages();
        }
    }

    /**
     * This method downloads assets files
     */
    private void downloadImages( ) {
        // Same archive location as the other download screen: fixed base path plus
        // ProgramEngine.assset_zip_name, passed through getContentUrl.
        String downloadedUrl=SecretSettingsPreferences.getInstance(this).getContentUrl("https://assets.example/workout_programs/assets_android/"+ProgramEngine.assset_zip_name);
        try {
            // Exceptions thrown while starting the task are logged and leave the screen open.
            getDownloadedProgramAudioFiles(downloadedUrl, this);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * This method downloads assets files in background
     */
    private AsyncTask<Pair<String, IDownloadHandler>, Integer, DownloadUtils.Result> getDownloadedProgramAudioFiles(String downloadedUrl, IDownloadHandler handler) {
        // Runs on the shared HTTP executor and reports through getProgressBar and getProgressText,
        // because this activity is passed as the handler.
        mAsyncTask = new DownloadUtils.DownloadProgramAudioTask().executeOnExecutor(API.getInstance().mHTTPAsyncTasksExecutor, new Pair<>(downloadedUrl, handler));
        return mAsyncTask;
    }

    @Override
    public ProgressBar getProgressBar() {
        // The download task gets the total bar; mProgressBar, the sub-total bar, was filled by the
        // workout details step.
        return mProgressBar1;
    }

    @Override
    public TextView getProgressText() {
        return mLblProgressMessage;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

}
