/*
 * Shows a screen that pairs a web page about buying a plan with a pager of workout programs that
 * scrolls by itself. onCreateView builds or reuses the layout, calls getPrograms when online,
 * loads the web page and attaches a JavaScript bridge. getPrograms fetches the programs and queues
 * each image not yet on storage. It then either starts DownloadExerciseImages, whose onPostExecute
 * calls refreshPager, or calls refreshPager at once. refreshPager binds the adapter over mArrProg
 * and starts a Timer; the timer shares mPageCount and mForward with the page listener, and onPause
 * cancels it.
 */
package com.tellalio.android.argus.workoutplan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.WorkoutPlanProgramsRequest;
import com.tellalio.android.argus.calories.common.BaseFragment;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.secret_settings.SecretSettingsPreferences;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ToastUtils;
import com.tellalio.android.argus.utils.reachability.InternetReachabilityManager;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgram;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlanCache;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlansManager;
import com.tellalio.android.argus.workoutplan.utils.ProgramImageHandler;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PlanOverviewFragment extends BaseFragment {

    /**
     * Period in milliseconds between auto-scroll steps; the first step runs right away because the
     * timer's delay is 0.
     */
    private static final long DELAY = 5000;
    /**
     * The query ends with the current date string, so each load asks for a different URL and the
     * cached page is not reused.
     */
    private static final String PROGRAM_PURCHASE_PATH = "program-purchase/purchase-large.html?date=";
    private static String TAG = PlanOverviewFragment.class.getSimpleName();
    /**
     * Last page the user selected; copied into mPageCount when scrolling settles, so the timer
     * resumes from that page.
     */
    private int mFocusedPage = 0;
    ViewPager mVPager;
    private Timer mTimer;
    ArrayList<DataProgram> mArrProg;
    /**
     * Index the timer shows next; it is changed after use, so each tick shows the old value and
     * then moves it one step in the current direction.
     */
    int mPageCount = 0;
    boolean mForward = true;
    private ProgressDialog mProgressDialog;
    private ArrayList<ExercisePackage> mQueue;
    private DownloadExerciseImages downloadTask;
    /**
     * Kept across view recreation so onCreateView can hand back the same tree instead of inflating
     * again.
     */
    private View view;

    public PlanOverviewFragment() {

    }

    public static PlanOverviewFragment newInstance() {
        PlanOverviewFragment frag = new PlanOverviewFragment();
        return frag;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // A retained view still attached to a parent is detached and returned as is, so
        // getPrograms, the web page load and the listeners are not set up a second time. A
        // retained view with no parent falls through and a new one is inflated.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
                return view;
            }
        }

        view = inflater.inflate(R.layout.fragment_pager_layout, null);

        final RelativeLayout fragSettings = view.findViewById(R.id.fragment_wp_settings);

        fragSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Create settings fragment
                ProgramSettingsFragment frag = new ProgramSettingsFragment();
                // Opens program settings by pushing a new ProgramSettingsFragment through
                // getParent().
                getParent().push(frag, true);

            }
        });

        initBackArrow();

        // Offline, no request is made, so the pager never gets an adapter on this view.
        if (InternetReachabilityManager.isOnline())
            getPrograms();

        final WebView webView = view.findViewById(R.id.webView);

         // Add Date to avoid cache
        webView.loadUrl(SecretSettingsPreferences.getInstance(getParent()).getContentUrl("https://images.example/workout_programs/" + PROGRAM_PURCHASE_PATH + new Date().toString()));


        mVPager = view.findViewById(R.id.viewpager);


        // No adapter is set yet here; refreshPager sets it later.
        mVPager.setCurrentItem(0);

        mVPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mFocusedPage = position;
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            // Each change of scroll state snaps back to the last selected page and syncs the
            // timer's index to it, so a user swipe is not undone on the next tick.
            @Override
            public void onPageScrollStateChanged(int scrollState) {
                mVPager.setCurrentItem(mFocusedPage);
                mPageCount = mFocusedPage;
            }
        });

        // JavaScript is needed both for the purchase page and for the script injected once
        // "#start" is reached.
        webView.getSettings().setJavaScriptEnabled(true);

        JavaScriptInterface javaInterface = new JavaScriptInterface();

        // The name must match window.HTMLOUT in the injected script, or the call to someCallback
        // fails in the page.
        webView.addJavascriptInterface(javaInterface, "HTMLOUT");
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Reaching a URL with "#start" opens PlanRecommendationActivity. It then reads the
                // page's 'version' element and passes its value to someCallback for logging.
                if (url.contains("#start")) {
                    Intent intent = new Intent(getActivity(), PlanRecommendationActivity.class);
                    startActivity(intent);
                    webView.loadUrl("javascript:( " +
                            "function () { " +
                            "var version = document.getElementById('version').value; " +
                            "window.HTMLOUT.someCallback(version); " +
                            "} " +
                            ") ()");
                }
            }
        });
        return view;


    }


    private void initBackArrow() {
        final CenteredCustomFontView arrow = view.findViewById(R.id.toolbar_back_arrow);
        arrow.setText(MaterialDesignIconMap.getInstance().get("arrow_left"));

        // Back finishes the whole host activity, not just this fragment.
        arrow.setOnClickListener(v -> getActivity().finish());
    }



    /**
     * A dialog is created only when none exists, so getPrograms followed by onPreExecute shows a
     * single dialog.
     */
    private void showDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.show();
            mProgressDialog.setCancelable(false);
        }
    }

    /**
     * While the activity is gone or finishing, nothing is dismissed and the reference is kept; the
     * reference is cleared only after a real dismiss.
     */
    private void clearDialog() {
        Activity activity = getActivity();
        if (!ContextUtils.isGoneOrFinishing(activity)) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }
    }


    @Override
    public void onStop() {
        // Cancelling means onCancelled runs instead of onPostExecute, so the dialog is cleared but
        // the pager is not refreshed.
        if (downloadTask != null && downloadTask.getStatus() == AsyncTask.Status.RUNNING)
            downloadTask.cancel(true);
        super.onStop();
    }

    void getPrograms(){

        showDialog();

        API.getInstance().asyncCallRequest(new WorkoutPlanProgramsRequest(),
                new API.OnAPIAsyncResponse<List<DataProgram>>() {
            @Override
            public void onAPIRequestSuccess(APIRequest<List<DataProgram>> request, List<DataProgram> response) {
                Log.v(TAG,"Response of WorkoutPlanProgramsRequest: " + response);
                // Any exception in handling the response is logged and dropped, leaving the pager
                // as it was.
                try {
                    clearDialog();
                    // The response can arrive after the fragment has left its activity; in that
                    // case nothing is built.
                    if (ContextUtils.isAttachedToNotFinishing(PlanOverviewFragment.this)){

                        mArrProg = new ArrayList<>();
                        mQueue = new ArrayList<ExercisePackage>();

                        for (int i = 0; i < response.size(); i++) {
                            DataProgram prog = response.get(i);

                            mArrProg.add(prog);

                            // image downloading
                            if (prog.programImage != null && getParent()!=null) {
                                String fileName = ProgramImageHandler.getProgramFileName(prog);
                                File fl = WorkoutPlanCache.loadFromCache(fileName, getParent());
                                // Only images missing from storage are queued; cached ones are not
                                // fetched again.
                                if (!fl.exists()) { // file does not exist on storage
                                    String url = ProgramImageHandler.createProgramPhotoUrl(prog);
                                    addToDownloadQueue(fileName, url);
                                }
                            }

                        }

                        // With images to fetch, the pager waits for the download to finish.
                        // Offline, only a toast is shown and the pager is not filled in this call.
                        if (mQueue.size() > 0) {
                            if (InternetReachabilityManager.isOnline())
                            {
                                if (ContextUtils.isAttachedToNotFinishing(PlanOverviewFragment.this)) {
                                    downloadTask = new DownloadExerciseImages();
                                    // Runs on the API's HTTP executor rather than the default
                                    // AsyncTask executor.
                                    downloadTask.executeOnExecutor(API.getInstance().mHTTPAsyncTasksExecutor, mQueue);
                                }
                            }
                            else {
                                ToastUtils.makeInfoToast(getActivity(), getString(R.string.message), 1).show();
                            }
                        }
                        else
                            refreshPager();
                    }
                }
                catch (Exception ex) {
                    Log.e(TAG,"Exception while getPrograms ",ex);
                }
            }

            @Override
            public void onAPIRequestFailure(APIRequest<List<DataProgram>> request, APIException exception) {
                // On failure the dialog is dismissed and nothing else happens; the pager stays
                // empty.
                clearDialog();
                Log.w(TAG,"onAPIRequestFailure - WorkoutPlanProgramsRequest: ",exception);
            }
        });
    }

    /**
     * Each call makes a new adapter and a new Timer. The timer thread only updates the index; the
     * page change itself is posted to the UI thread.
     */
    void refreshPager() {
        final ProgramImageAdapter adapter = new ProgramImageAdapter(getChildFragmentManager());
        mVPager.setAdapter(adapter);
        mTimer = new Timer();

        // Auto-scroll the pager back and forth
        mTimer.scheduleAtFixedRate(new TimerTask() {
          @Override
          public void run() {
              // Direction flips only once the index passes either end. With 3 programs, forward
              // ticks show 0,1,2,3, then 4 > 3 turns it back; backward ticks show 4,3,2,1,0, then
              // -1 turns it forward. ViewPager clamps 3, 4 and -1 into 0..2, so an end page stays
              // up for extra ticks.
              if (mPageCount < 0)
                  mForward = true;
              if (mPageCount > mArrProg.size())
                  mForward = false;
              if (getActivity() != null) {
                  getActivity().runOnUiThread(() -> {
                      // Post-increment and post-decrement mean the page shown is the index before
                      // this tick's change.
                      mVPager.setCurrentItem(mForward ? mPageCount++ : mPageCount--, true);
                  });
              }


          }
        }, 0, DELAY);
    }

    /**
     * Add exercise to download queue
     */
    void addToDownloadQueue(String fileName, String url) {
        mQueue.add(new ExercisePackage(fileName, url));
    }

    /**
     * Pairs the cache file name for a program image with the URL it is downloaded from.
     */
    private class ExercisePackage {
        public String fileName;
        public String url;

        public ExercisePackage(String fName, String furl) {
            fileName = fName;
            url = furl;
        }

    }

    @Override
    public void onPause() {
        // Only refreshPager creates a timer, so after a pause the auto-scroll stays stopped until
        // the pager is refreshed again.
        if (mTimer != null)
            mTimer.cancel();
        super.onPause();
    }


    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    /**
     * Adapter for view pager
     */

    private class ProgramImageAdapter extends FragmentPagerAdapter {

        public ProgramImageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets a fragment built from its position and the program at that index in
            // mArrProg.
            return PlanLoadPagerFragment.newInstance(position,mArrProg.get(position));
        }


        @Override
        public int getCount() {
            return mArrProg.size();
        }

    }

    /**
     * Downloads the queued program images one by one in the background and saves each to the
     * cache. Its completion drives refreshPager.
     */
    private class DownloadExerciseImages extends AsyncTask<ArrayList<ExercisePackage>, Integer, ArrayList<ExercisePackage>> {
        int total = 0;

        private String path=getString(R.string.programs_images_path);

        /**
         * Fields are set when the task is built on the UI thread, which needs an attached
         * activity; getPrograms checks this just before creating it.
         */
        private final Context appContext = getActivity().getApplicationContext();

        public DownloadExerciseImages() {

        }

        @Override
        protected ArrayList<ExercisePackage> doInBackground(ArrayList<ExercisePackage>... params) {
            ArrayList<ExercisePackage> p = params[0];

            int i = 0;

            total = p.size();

            // One Picasso instance serves the whole queue and is shut down afterwards.
            Picasso.Builder builder = new Picasso.Builder(appContext);
            builder.downloader(new OkHttp3Downloader(appContext));
            Picasso picasso = builder.build();
            for (ExercisePackage pkg : p) {
                i++;
                try {
                    // get() blocks until the image arrives, which is allowed because this runs off
                    // the UI thread.
                    Bitmap bitmap = picasso.load(pkg.url).get();
                    if (bitmap != null) {
                        String dirPath = WorkoutPlanCache.getCachePath(pkg.fileName, path);
                        WorkoutPlanCache.saveToCache(bitmap, dirPath);
                    }
                }
                catch (IOException e) {
                    // A failed image is logged and skipped; the loop goes on with the rest.
                    Log.w(TAG,"Exception while load image: ",e);
                }

                // Percent done, e.g. 2 of 4 gives 50. No onProgressUpdate is overridden, so the
                // value is not shown.
                publishProgress((int) (((float) i / (float) p.size()) * 100F));
            }

            picasso.shutdown();
            // Returns the input list unchanged; onPostExecute does not read it.
            return p;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog();

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            clearDialog();
       }

        @Override
        protected void onPostExecute(ArrayList<ExercisePackage> result) {
            // The fragment may have been detached while the download ran; refreshing then is
            // skipped.
            if (ContextUtils.isAttachedToNotFinishing(PlanOverviewFragment.this)) {
                try {
                        if (isAdded()) {
                            clearDialog();
                            refreshPager();
                        }
                }
                catch (IllegalStateException ex) {
                    Log.e(TAG,"IllegalStateException while onPostExecute: ",ex);
                }
            }
        }
    }

    class JavaScriptInterface {
        @JavascriptInterface
        public void someCallback(final String jsResult) {
            // Logs the page's version value as a "Plan Tab html(...) Pressed" entry.
            WorkoutPlansManager.getInstance().addToLog(String.format("Plan Tab html(%s) Pressed", jsResult), true);
        }
    }
}
