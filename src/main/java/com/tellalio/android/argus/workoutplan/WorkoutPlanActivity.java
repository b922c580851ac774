/*
 * Hosts the workout plan screens: on first use it builds and fills the local plan database in the
 * background, behind a splash fragment and a progress dialog. It then asks the server whether the
 * user has a plan subscription and pushes the matching fragment. Each resume first obtains
 * external storage permission, and a saved preference flag decides between showing the plan
 * directly and starting the build. A static flag allows one build per process, and a static
 * reference to the newest instance lets a build started by an earlier instance hand its result to
 * the one now on screen.
 */
package com.tellalio.android.argus.workoutplan;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.PremiumStatus;
import com.tellalio.android.argus.authentication.PremiumStatusHandler;
import com.tellalio.android.argus.calories.common.BaseFragment;
import com.tellalio.android.argus.calories.common.BaseFragmentActivity;
import com.tellalio.android.argus.permissions.Permissions;
import com.tellalio.android.argus.permissions.PermissionsHandler;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.LooperAwareObservable;
import com.tellalio.android.argus.utils.Observer;
import com.tellalio.android.argus.utils.ToastUtils;
import com.tellalio.android.argus.utils.reachability.InternetReachabilityManager;
import com.tellalio.android.argus.workoutplan.data.DatabaseScript;
import com.tellalio.android.argus.workoutplan.data.ImportData;
import com.tellalio.android.argus.workoutplan.globals.ProgramEngine;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlansManager;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlansPreferences;

import java.io.File;
import java.io.IOException;

public class WorkoutPlanActivity extends BaseFragmentActivity implements Observer<PremiumStatus> {

    private static final String TAG = WorkoutPlanActivity.class.getSimpleName();
    /**
     * Set by the premium status observer and passed to the subscription request; stays false until
     * the first status update arrives.
     */
    private boolean isPremium;
    private SharedPreferences mSharedPreferences;
    /**
     * Preference key that is set to true once the database has been built, so later launches skip
     * the build.
     */
    private static final String SAVEDB = "saveDB";    
    private ProgressDialog mProgressDialog;
    private TextView mTextView;
    /**
     * True between onStart and onStop; showPlan does nothing outside that window.
     */
    private boolean activityStarted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_workout_plan);
        this.mTextView = (TextView)findViewById(R.id.txt_title);
        mSharedPreferences = getSharedPreferences(getString(R.string.PREFS_NAME), 0);

        WorkoutPlansManager.initialize(this);
        // Lets a running build reach this instance if an earlier instance started it.
        sActiveInstance = this;

        // Show Splash, until the database is created
        BaseFragment frag = new BaseFragment();
        push(frag);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PremiumStatusHandler.addPremiumObserver(this);
        android.util.Log.d(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        PremiumStatusHandler.removePremiumObserver(this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        android.util.Log.d(TAG, "onPostResume");

        // The database files live on external storage, so nothing is built or shown until the
        // permission is granted; if it is refused the screen closes.
        PermissionsHandler.withContextOf(WorkoutPlanActivity.this).tryToObtain(Permissions.Preset.EXTERNAL_STORAGE,
                Permissions.Preset.EXTERNAL_STORAGE.behavingAsUsual().withRationale(R.string.workout_plans_permission_popup_message,
                        R.string.workout_plans_permission_popup_title),
                () -> {

                    boolean saveDb = mSharedPreferences.getBoolean(SAVEDB, false);
                    if (saveDb)
                    {
                        showPlan();
                    }
                    else
                    {
                        // A build that is under way is not started again; its onPostExecute will
                        // call showPlan on the current instance when it is done.
                        mTextView.setVisibility(View.VISIBLE);
                        showDialog();
                        // The flag is static, so an instance recreated during a build only shows
                        // the dialog and waits for that build's result.
                        if (!sDatabaseWasCreated)
                        {
                            new CreateDBTask().execute(1);
                        }
                    }
                }, () -> {

            finish();
        });
    }

    private void showDialog()
    {
        // A repeated onPostResume while the dialog is up does not stack a second dialog, and none
        // is attached to a closing activity.
        if (!ContextUtils.isGoneOrFinishing(this) && mProgressDialog == null)
        {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.loading_database));
            mProgressDialog.show();
            mProgressDialog.setCancelable(false);
        }

    }

    /**
     * True while the screen shows only the splash or a plan fragment, or when a reload was
     * requested. When it is false, a late server answer leaves the fragment the user moved to in
     * place.
     */
    boolean isPlanFragment()
    {
        return getActiveFragment() == null || getActiveFragment() instanceof PlanOverviewFragment ||
               getActiveFragment() instanceof PlanSubscriptionFragment || getActiveFragment() instanceof PlanLoadPagerFragment || getActiveFragment() instanceof PlanFreePlanFragment
                || getActiveFragment() instanceof BaseFragment || WorkoutPlansManager.reloadPlan;
    }

    /**
     * show if we are subscribed to plan or not.
     */
    public void showPlan()
    {
        // When offline, only the toast is shown and the current screen stays as it is.
        if (!InternetReachabilityManager.isOnline())
        {
            ToastUtils.makeInfoToast(this, getString(R.string.no_internet), Toast.LENGTH_LONG).show();
        }

        if (InternetReachabilityManager.isOnline() && isPlanFragment() && ContextUtils.isNotFinishing(this) && activityStarted)
        {
            WorkoutPlansManager.reloadPlan = false;
            // The splash covers the screen until the subscription answer arrives.
            push(new BaseFragment());
            // Try to get subscription from the server
            ProgramEngine.getInstance().getSubscription(isPremium, new ProgramEngine.SubscriptionListener()
                {
                    @Override
                    public void success(boolean value)
                    {
                        // A server answer of true clears free play mode, so updateProgramMode
                        // shows the premium subscription screen; false turns free play mode on.
                        WorkoutPlansPreferences.getInstance().setFreePlayMode(!value);
                        updateProgramMode();
                    }
                    @Override
                    public void failure(Exception e)
                    {
                        // Any failure falls back to free play mode, which leads to the free plan
                        // or the overview screen.
                        WorkoutPlansPreferences.getInstance().setFreePlayMode(true);
                        updateProgramMode();
                    }
                }
                ,this);
        }
    }

    public void updateProgramMode()
    {
        // Picks the screen: no free play mode gives PlanSubscriptionFragment; free play with a
        // subscription gives PlanFreePlanFragment; otherwise PlanOverviewFragment.
        if  (isPlanFragment())
        {
            if (!WorkoutPlansPreferences.getInstance().isFreePlayMode())
            {
                PlanSubscriptionFragment frag = new PlanSubscriptionFragment();
                frag.setValue(getString(R.string.premium_plans));
                push(frag);
            }
            else if (WorkoutPlansPreferences.getInstance().isSubscribed())
            {
                // subscribed in free play mode: show the free plan screen
                PlanFreePlanFragment frag = new PlanFreePlanFragment();
                push(frag);
            }
            else
            {
                PlanOverviewFragment frag = new PlanOverviewFragment();
                push(frag);
            }
        }

        // Runs even when no fragment was pushed, so the title and loading dialog never outlive the
        // answer.
        mTextView.setVisibility(View.GONE);
        // make sure nothing is on screen anymore
        clearDialog();
    }

    private void clearDialog()
    {
        //Clear dialog if sth is on screen
        if (mProgressDialog != null && mProgressDialog.isShowing())
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
    @Override
    public void update(LooperAwareObservable<PremiumStatus> premiumStatusLooperAwareObservable, PremiumStatus premiumStatus) {
        // Called only between onResume and onPause, since the observer is removed on pause.
        isPremium = PremiumStatus.isPremium(premiumStatus);
    }

    /**
     * Set before the background work starts, so a second instance sees the build as under way.
     */
    private static boolean sDatabaseWasCreated = false;
    /** The instance created last, which receives the result of a running build. */
    private static WorkoutPlanActivity sActiveInstance;
    class CreateDBTask extends AsyncTask<Integer, Integer, Long> {

        private CreateDBTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the flag is set before
            // onPostResume can run again.
            sDatabaseWasCreated = true;
        }

        @Override
        protected Long doInBackground(Integer... params) {
            // Tables are created first because the import that follows writes into them; the 1
            // passed to execute and the 1L returned are not read.
            final DatabaseScript script = new DatabaseScript(WorkoutPlanActivity.this);
            script.generateDBTables();
            ImportData imp = new ImportData();
            imp.importTables(WorkoutPlanActivity.this);

            return 1L;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(Long result) {
            // onPostExecute runs on the main thread after the import, and this creates the storage
            // folder the plans use.
            createDB_Finished();

            // apply writes the flag asynchronously; the in-memory value is already true for the
            // next getBoolean.
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putBoolean(SAVEDB, true);
            editor.apply();

            // Dismisses the dialog of the instance that started the build; the dialog of the
            // newest instance is cleared next.
            clearDialog();
            // The instance now showing may differ from the one that started the build.
            final WorkoutPlanActivity current = sActiveInstance;
            if (current != null)
            {
                current.clearDialog();
                // showPlan still checks activityStarted, so if the newest instance is in the
                // background nothing is pushed, and its next onPostResume reads SAVEDB as true and
                // calls showPlan.
                runOnUiThread(() -> current.showPlan());
            }

        }


    }

    void  createDB_Finished()
    {
        File root = Environment.getExternalStorageDirectory();
        // The folder sits directly under the external storage root, and mkdir creates only that
        // last level.
        String dirPath = root.getAbsolutePath() + File.separator +
                getResources().getString(R.string.fitness_root_path);
        File projDir =  new File(dirPath);
        if (projDir.exists() == false)
        {
            projDir.mkdir();
        }
        // Prevents from showing in gallery
        String noImage = dirPath + File.separator + ".nomedia";
        File noMediaFile = new File(noImage);
        if (noMediaFile.exists() == false) {
            try {
                noMediaFile.createNewFile();
            } catch (IOException e) {
                com.tellalio.android.argus.utils.Log.e(TAG, "IOException", e);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        //Send result code to the loaded fragment
        Fragment fragment =  getSupportFragmentManager().findFragmentById(R.id.activity_with_fragment_container);
        fragment.onActivityResult(requestCode,resultCode,data);

    }

    @Override
    protected void onStart()
    {
        super.onStart();
        activityStarted = true;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        activityStarted = false;
    }

    @Override
    protected void onDestroy()
    {
        clearDialog();
        // An older instance destroyed after a newer one was created must not clear the newer
        // reference.
        if (sActiveInstance == this)
        {
            sActiveInstance = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // state is deliberately not saved
    }

    private void clearBackStack()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // popBackStackImmediate pops synchronously, so the entry count drops on each loop until
        // the stack is empty.
        while (fragmentManager.getBackStackEntryCount() != 0) {
            fragmentManager.popBackStackImmediate();
        }
    }
}
