/*
 * Shows a sortable list of workouts and, above it, a pager of workout programs that turns its own
 * pages on a timer. The workout list arrives through the IDataProgramWorkoutsHandler callbacks
 * that the fetch in onCreateView starts; setWorkoutList stores it and refreshAdapter rebuilds the
 * list, and the radio buttons re-sort that same list in place. Each time the fragment resumes
 * while online, getPrograms loads the programs into mArrProg and queues every program image
 * missing from the cache. DownloadExerciseImages then saves those images to the cache before
 * refreshPager builds the pager, and refreshPager runs directly when nothing is queued. mArrProg
 * is shared by the request callback, the pager adapter and the timer task.
 */
package com.tellalio.android.argus.workoutplan;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.WorkoutPlanProgramsRequest;
import com.tellalio.android.argus.calories.common.BaseFragment;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ToastUtils;
import com.tellalio.android.argus.utils.reachability.InternetReachabilityManager;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.workoutplan.common.LazyImageLoadAdapter;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgram;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgramWorkout;
import com.tellalio.android.argus.workoutplan.globals.IDataProgramWorkoutsHandler;
import com.tellalio.android.argus.workoutplan.globals.ProgramEngine;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlanCache;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlansPreferences;
import com.tellalio.android.argus.workoutplan.utils.ProgramImageHandler;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the program-workouts handler, so ProgramEngine reports results here through
 * setWorkoutList and onFetchDataProgramWorkoutDetails and uses getDialog, clearDialog and
 * getContext while it works.
 */
public class PlanFreePlanFragment extends BaseFragment implements IDataProgramWorkoutsHandler {

    private static final String TAG = PlanFreePlanFragment.class.getSimpleName();
    private String mTitle;
    private View view;
    private RadioGroup mSelectionLayout;
    private RadioButton mDurationRB;
    private RadioButton mCaloriesRB;
    private RadioButton mNameRB;
    private ListView mSubscribedlist;
    private static final String SUB = "sub";
    private static final String PROGRAM_INTRO_CARDS = "program-intro-cards";
    private ProgressDialog mProgressDialog;
    /**
     * Programs from the last successful fetch; the pager adapter and the timer both read this
     * field directly, so a later fetch replacing it changes what they see.
     */
    ArrayList<DataProgram>  mArrProg;


    ViewPager mVPager;
    /**
     * Direction of the auto-advance: true moves the pager to higher pages, false to lower ones.
     */
    boolean mForward = true;
    /**
     * Page most recently reported by onPageSelected, whether chosen by a swipe or by the timer.
     */
    private int mFocusedPage = 0;
    /**
     * Next page the timer will show; it is reset to the focused page on every scroll-state change,
     * including those caused by the timer's own smooth scrolls.
     */
    int mPageCount = 0;
    /**
     * Auto-advance period in milliseconds, so the pager moves once every five seconds.
     */
    private static final long TIMER_DELAY = 5000;

    private Timer mTimer;

/**
     * Workout Program Download Progress
     */

    private ArrayList<ExercisePackage> mQueue;

    private LazyImageLoadAdapter mAdapter;
    private ArrayList<DataProgramWorkout> mWorkoutList;

    public void setValue(String value) {
        this.mTitle = value;
    }
    public String getValue() {
        return mTitle;
    }

    /**
     * Options-menu participation is requested here so that it holds for every instance, including
     * those made by newInstance.
     */
    public PlanFreePlanFragment(){
        setHasOptionsMenu(true);
    }

    /**
     * The title is kept in a plain field through setValue rather than in the fragment arguments.
     */
    public static PlanFreePlanFragment newInstance(String title) {
        PlanFreePlanFragment frag = new PlanFreePlanFragment();
        frag.setValue(title);
        return frag;

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {

        //Cache the view so we don't re-inflate it on backpress
        if (view != null) {
            // A cached view still attached to an old parent is detached and reused as is. A cached
            // view with no parent falls through and is replaced by a fresh inflation.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
                return view;
            }
        }

        view = inflater.inflate(R.layout.fragment_subs_plan_overview, null);
        RelativeLayout fragSettings = view.findViewById(R.id.fragment_wp_settings);
        fragSettings.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Go to program settings screen
                ProgramSettingsFragment frag = new ProgramSettingsFragment();
                // getParent() is what shows screens here: push adds the settings fragment on top
                // of this one.
                getParent().push(frag, true);
            }
        });
        initBackArrow();

        mSubscribedlist = view.findViewById(R.id.list);
        TextView title = view.findViewById(R.id.toolbar_text_view_title);
        title.setText(getString(R.string.premium_plans));
        mSelectionLayout = view.findViewById(R.id.selectionLayout);
        mDurationRB = view.findViewById(R.id.radioGroupButton0);
        mCaloriesRB = view.findViewById(R.id.radioGroupButton1);
        mNameRB = view.findViewById(R.id.radioGroupButton3);

        mSelectionLayout .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Which button is checked decides the order, and checkedId is not used. If no
                // button is checked nothing happens, and before the workouts arrive mWorkoutList
                // is null and the click is ignored.
                if(mDurationRB.isChecked()) {
                    if(mWorkoutList != null) {
                        // Collections.sort reorders mWorkoutList in place, so the list handed to
                        // setWorkoutList is reordered too; equal durations keep their previous
                        // relative order because the sort is stable.
                        Collections.sort(mWorkoutList, new Comparator<DataProgramWorkout>() {
                        @Override
                        public int compare(DataProgramWorkout o, DataProgramWorkout o1) {
                            return o.workoutDuration.compareTo(o1.workoutDuration);
                        }
                    });
                        for (DataProgramWorkout work: mWorkoutList) {
                            Log.v(""+work.workoutDuration);
                        }

                        // A new adapter is built on the re-sorted list instead of notifying the
                        // existing one.
                        refreshAdapter();
                    }
                } else if(mCaloriesRB.isChecked()) {
                    if(mWorkoutList != null) {
                        Collections.sort(mWorkoutList, new Comparator<DataProgramWorkout>() {
                            @Override
                            public int compare(DataProgramWorkout o, DataProgramWorkout o1) {
                                // Calories are parsed as numbers so the order is ascending.
                                return Double.valueOf(o.calories).compareTo(Double.valueOf(o1.calories));
                            }
                        });
                        for (DataProgramWorkout work: mWorkoutList) {
                            Log.v(""+work.calories);
                        }

                        refreshAdapter();
                    }
                } else if(mNameRB.isChecked()) {
                    if(mWorkoutList != null) {
                        Collections.sort(mWorkoutList, new Comparator<DataProgramWorkout>() {
                            @Override
                            public int compare(DataProgramWorkout o, DataProgramWorkout o1) {
                                return o.workoutName.compareTo(o1.workoutName);
                            }
                        });
                        for (DataProgramWorkout work: mWorkoutList) {
                            Log.v(""+work.workoutName);
                        }

                        refreshAdapter();
                    }
                }
            }
        });

        mVPager = view.findViewById(R.id.viewpager);
        mVPager.setCurrentItem(0);
        mVPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                mFocusedPage = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
                // Every change of scroll state snaps the pager to the last selected page and makes
                // the timer continue from there, so a manual swipe takes over the auto-advance
                // position.
                mVPager.setCurrentItem(mFocusedPage);
                mPageCount = mFocusedPage;
            }
        });

        // Starts the workout fetch; the result comes back through setWorkoutList, which fills the
        // list below the pager.
        ProgramEngine.getInstance().fetchDataProgramWorkouts(this);
        return view;
    }

    @Override
    public Context getContext() {
        // Hands ProgramEngine the parent rather than the fragment's own context, the same object
        // the progress dialog is built with.
        return getParent();
    }

    @Override
    public ProgressDialog getDialog() {
        // Created lazily and only while a parent exists, so this can return null when the fragment
        // is detached.
        if (mProgressDialog == null) {
            if (getParent() != null) {
                mProgressDialog = new ProgressDialog(getParent());
            }
        }
        return mProgressDialog;
    }

    @Override
    public void clearDialog() {
        if(mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // The field is cleared even when the dialog was not showing, so the next getDialog or
        // download creates a fresh dialog.
        mProgressDialog = null;
    }
    @Override
    public void setWorkoutList(ArrayList<DataProgramWorkout> workoutList) {

        // A non-null list is kept by reference, not copied. A null result empties the current
        // list, or creates an empty one, so refreshAdapter never receives null from this path.
        if(workoutList != null){
            mWorkoutList = workoutList;
        } else {
            if(mWorkoutList != null) {
                mWorkoutList.clear();
            } else {
                mWorkoutList = new ArrayList<>();
            }
        }

        refreshAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Outside free-play mode the subscription fragment is pushed and pop is then called on the
        // parent; the program fetch below still runs in that case.
        if(!WorkoutPlansPreferences.getInstance().isFreePlayMode()){
            PlanSubscriptionFragment frag = new PlanSubscriptionFragment();
            getParent().push(frag, true);
            getParent().pop();
        }
        // Runs on every resume while online, so returning to this screen reloads the programs and
        // rebuilds the pager.
        if (InternetReachabilityManager.isOnline()) {
            getPrograms();
        }
    }



    private void initBackArrow()
    {
        CenteredCustomFontView arrow = view.findViewById(R.id.toolbar_back_arrow);
        arrow.setText(MaterialDesignIconMap.getInstance().get("arrow_left"));

        arrow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The back arrow finishes the whole hosting activity rather than popping this
                // fragment.
                getActivity().finish();
            }
        });
    }

    private void refreshPager() {
        if (ContextUtils.isAttachedToNotFinishing(this)) {

            // A new adapter is created on every refresh, so the pager always shows the current
            // mArrProg.
            ProgramImageAdapter adapter = new ProgramImageAdapter(getChildFragmentManager());
            mVPager.setAdapter(adapter);
            // Any earlier timer is cancelled first so that only one auto-advance task runs at a
            // time.
            if (mTimer != null) {
                mTimer.cancel();
            }
            mTimer = new Timer();

            // The first tick runs immediately (delay 0) and then every TIMER_DELAY milliseconds on
            // the Timer's own background thread.
            mTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {

                    // Once the fragment has lost its activity the task cancels itself, which stops
                    // the timer from touching the pager.
                    if(getActivity() == null){
                        this.cancel();
                    } else {

                        // The direction flips only after the counter leaves the range 0 to
                        // mArrProg.size(). For example, with 3 programs moving forward, the pager
                        // is set to 0, 1, 2 and 3 while the counter climbs to 4; the next tick
                        // sees 4 > 3 and starts counting back down.
                        if (mPageCount < 0) {
                            mForward = true;
                        }
                        if (mPageCount > mArrProg.size()) {
                            mForward = false;
                        }

                        // A null window token means the pager is not attached to a window, so this
                        // tick is skipped. The page change itself is posted because pager methods
                        // must run on the UI thread.
                        if(mVPager != null && mVPager.getWindowToken() != null) {
                            mVPager.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Post-increment and post-decrement: the page shown is the
                                    // current counter value, and the counter moves afterwards.
                                    mVPager.setCurrentItem(mForward ? mPageCount++ : mPageCount--, true);
                                }
                            });
                        }
                    }
                }
            }, 0, TIMER_DELAY);
        }
    }


    private void getPrograms() {

        API.getInstance().asyncCallRequest(
                new WorkoutPlanProgramsRequest(),
                new API.OnAPIAsyncResponse<List<DataProgram>>() {
                    @Override
                    public void onAPIRequestSuccess(
                            APIRequest<List<DataProgram>> request,
                            List<DataProgram> response) {
                        Log.v(TAG,"onAPIRequestSuccess - WorkoutPlanProgramsRequest: " + response.toString());
                        // Both collections are replaced before the attachment check, so even a
                        // response that arrives after the fragment has gone discards the earlier
                        // programs.
                        mArrProg = new ArrayList<DataProgram>();
                        mQueue = new ArrayList<ExercisePackage>();
                        try {

                            if (ContextUtils.isAttachedToNotFinishing(PlanFreePlanFragment.this)) {
                                for (int i = 0; i < response.size(); i++) {
                                    DataProgram prog = response.get(i);
                                    mArrProg.add(prog);
                                    // Checking Cache
                                    if (prog.programImage != null && getParent() != null) {
                                        String fileName = ProgramImageHandler.getProgramFileName(prog);
                                        File fl = WorkoutPlanCache.loadFromCache(fileName, getParent());
                                        if (!fl.exists()) {
                                            String url = ProgramImageHandler.createProgramPhotoUrl(prog);
                                            addToDownloadQueue(fileName, url);
                                        }
                                    }
                                }

                                // With an empty queue every image is already cached and the pager
                                // is built at once. When images are missing but the device is
                                // offline, only a toast is shown and the pager is not built during
                                // this fetch.
                                if (mQueue.size() > 0) {
                                    if (InternetReachabilityManager.isOnline() && ContextUtils.isAttachedToNotFinishing(PlanFreePlanFragment.this)) {
                                        // The queue is passed as the single element of the varargs
                                        // array, which doInBackground reads back as params[0].
                                        new DownloadExerciseImages().executeOnExecutor(
                                                API.getInstance().mHTTPAsyncTasksExecutor,
                                                new ArrayList[]{mQueue});
                                    } else {
                                        ToastUtils.makeInfoToast(
                                                getActivity(),
                                                getString(R.string.internet_required),
                                                Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    refreshPager();
                                }
                            }
                        } catch (Exception e) {
                            // Any exception thrown while handling the response is only logged,
                            // which leaves the pager without a refresh for this fetch.
                            Log.e(TAG, "Exception in downloading FreePlan programs", e);
                        }
                    }
                    @Override
                    public void onAPIRequestFailure(
                            APIRequest<List<DataProgram>> request,
                            APIException exception) {
                        Log.e(TAG, "onAPIRequestFailure - WorkoutPlanProgramsRequest : Exception in getPrograms: ",exception);
                    }
                });
    }

    private void addToDownloadQueue(String fileName, String url) {
        mQueue.add(new ExercisePackage(fileName, url));
    }

    @Override
    public void onDestroy() {

        if (mSubscribedlist != null) {
            // The list adapter is detached before the fragment is destroyed.
            mSubscribedlist.setAdapter(null);
        }
        super.onDestroy();
    }

    private void refreshAdapter() {
        // Each call builds a new adapter on mWorkoutList. The sort bar becomes visible only after
        // the first list has arrived.
        mAdapter = new LazyImageLoadAdapter(getActivity(), mWorkoutList, SUB);
        mAdapter.setAdpaterListerner(new LazyImageLoadAdapter.AdpaterListerner() {
            @Override
            public void onItemClick(int position, DataProgramWorkout program) {
                // A tap starts the detail fetch, which calls back onFetchDataProgramWorkoutDetails
                // to open the detail screen.
                ProgramEngine.getInstance().fetchDataProgramWorkoutDetail(PlanFreePlanFragment.this, program);
            }
        });
        if (mSubscribedlist != null) {
            mSubscribedlist.setAdapter(mAdapter);
        }
        mSelectionLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFetchDataProgramWorkoutDetails(DataProgramWorkout result) {

        WorkoutDetailFragment frag = new WorkoutDetailFragment();
        frag.setWorkoutJsonObject(result);
        // The detail screen is pushed on top of this fragment.
        getParent().push(frag, true);
    }

    /**
     * Workout Program Download Progress
     */
    private class ExercisePackage {
        public String fileName;
        public String url;

        public ExercisePackage(String fName, String furl) {
            fileName = fName;
            url = furl;
        }
    }

    /**
     * Downloads the queued program images in the background while a non-cancelable progress dialog
     * is shown, then builds the pager once the downloads finish.
     */
    private class DownloadExerciseImages extends AsyncTask<ArrayList<ExercisePackage>, Integer, ArrayList<ExercisePackage>> {
        /**
         * Both fields are read when the task is constructed on the main thread, so the fragment
         * must still be attached at that point. Only the application context is carried into the
         * background thread.
         */
        private final String path = getString(R.string.programs_images_path);

        private final Context appContext = getActivity().getApplicationContext();

        int total = 0;

        public DownloadExerciseImages() {

        }

        @Override
        protected ArrayList<ExercisePackage> doInBackground(ArrayList<ExercisePackage>... params) {
            // Items are handled strictly in queue order.
            ArrayList<ExercisePackage> p = params[0];

            int i = 0;
            total = p.size();
            // One Picasso instance serves the whole queue and is shut down afterwards; a failed
            // download is logged and the loop moves on to the next one.
            Picasso.Builder builder = new Picasso.Builder(appContext);
            builder.downloader(new OkHttp3Downloader(appContext));
            Picasso picasso = builder.build();
            for (ExercisePackage pkg : p) {
                i++;
                try {
                    android.util.Log.e(TAG, ("Loading item!" + pkg.url));
                    // Picasso's get() loads the image synchronously, which is why it runs only
                    // inside doInBackground. A null bitmap writes nothing to the cache.
                    Bitmap bitmap = picasso.load(pkg.url).get();
                    if (bitmap != null) {
                        String dirPath = WorkoutPlanCache.getCachePath(pkg.fileName, path);
                        WorkoutPlanCache.saveToCache(bitmap, dirPath);
                    }
                } catch (IOException e) {
                    Log.w(TAG, "Exception while load image: ", e);
                }
                // Percentage of items handled, counting failures too: with 3 items the values are
                // 33, 66 and 100.
                publishProgress((int) (((float) i / (float) p.size()) * 100));
            }
            picasso.shutdown();
            return p;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (ContextUtils.isAttachedToNotFinishing(PlanFreePlanFragment.this)) {
                // An existing dialog, for example one made earlier by getDialog, is left in place
                // rather than replaced.
                if(mProgressDialog == null){
                    mProgressDialog = new ProgressDialog(getActivity());
                    mProgressDialog.setMessage(getString(R.string.loading));
                    mProgressDialog.show();
                    mProgressDialog.setCancelable(false);
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Cancellation dismisses the dialog and leaves the pager unchanged.
            clearDialog();
        }

        @Override
        protected void onPostExecute(ArrayList<ExercisePackage> result) {
            // Results that arrive after the fragment is detached are dropped, and the dialog is
            // left for clearDialog to handle later.
            if (ContextUtils.isAttachedToNotFinishing(PlanFreePlanFragment.this)) {
                try {
                    clearDialog();
                    refreshPager();

                } catch (IllegalStateException e) {
                    // An IllegalStateException thrown while dismissing the dialog or building the
                    // pager is only logged, so the rest of the screen stays as it is.
                    Log.e(TAG, "IllegalStateException inside onPostExecute:  ", e);
                }
            }
        }
    }

    /**
     * Supplies one PlanLoadPagerFragment per program, each built from its position and that
     * program's data.
     */
    private class ProgramImageAdapter extends FragmentPagerAdapter {

        public ProgramImageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            return PlanLoadPagerFragment.newInstance(
                    position,
                    mArrProg.get(position));
        }

        @Override
        public int getCount() {
            // Reads mArrProg live rather than a copy taken when the adapter was created.
            return mArrProg.size();
        }
    }

}
