/*
 * Shows a swipeable pager of workout program cards loaded from the server, and sends each tap
 * either to a purchase screen or to program setup. onCreateView builds the view once, starts
 * loading the discount banner and, when online, calls getPrograms. The response fills
 * mDataPrograms and mQueue, and DownloadProgramImages fetches any card images missing from the
 * local cache. refreshPager then attaches ProgramImageAdapter, which reads mDataPrograms and the
 * cached files. A non-subscriber's card tap stores mSelectedProgram and opens the purchase
 * activity, and onActivityResult then runs purchaseComplete, which uses that field to choose
 * between program settings and free play.
 */
package com.tellalio.android.argus.workoutplan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.WorkoutPlanProgramsRequest;
import com.tellalio.android.argus.calories.common.BaseFragment;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.premium.PremiumPurchaseActivity;
import com.tellalio.android.argus.secret_settings.SecretSettingsPreferences;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.DialogUtils;
import com.tellalio.android.argus.utils.ToastUtils;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.utils.reachability.InternetReachabilityManager;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgram;
import com.tellalio.android.argus.workoutplan.globals.ProgramEngine;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlanCache;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlansManager;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlansPreferences;
import com.tellalio.android.argus.workoutplan.picasso.CacheTransformation;
import com.tellalio.android.argus.workoutplan.utils.ProgramImageHandler;
import com.tellalio.android.instantheartrate.view.MainViewGroupNew;
import com.facebook.appevents.AppEventsLogger;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * getParent() from BaseFragment serves both as the Context for intents and cache lookups and as
 * the navigator whose push() shows ProgramSettingsFragment.
 */
public class PlanRecommendationFragment extends BaseFragment {
    private static String LOG_TAG = PlanRecommendationFragment.class.getSimpleName();

    /**
     * Serves as the request code when starting the purchase activity and is also compared with the
     * result code in onActivityResult, so a purchase is recognised only when that activity returns
     * this same value.
     */
    private static final int RESULT_CODE = 1002;
    /**
     * Key set to true in the PREFS_NAME shared preferences by both branches of purchaseComplete.
     */
    private static final String SUBSCRIBED = "subscribed";
    /**
     * Intent extra set to true when this screen opens the purchase activity.
     */
    public static final String WORKOUTPLAN_SELECTED = "workoutplan_selected";
    /**
     * Set only by a non-subscriber's card tap and never cleared here. While it is still null,
     * purchaseComplete switches to free play instead of opening program settings.
     */
    private DataProgram mSelectedProgram;
    private ViewPager mViewPager;

    /**
     * Last page reported by onPageSelected. Because the fragment keeps its fields and view, it
     * survives a reuse of the same view.
     */
    private int mFocusedPage = 0;
    private ProgramImageAdapter mProgramImageAdapter;
    /**
     * Filled in server order, and the adapter's count and positions index straight into it, so it
     * is set before refreshPager ever creates an adapter.
     */
    private ArrayList<DataProgram> mDataPrograms;

    /**
     * Non-null from showDialog until clearDialog dismisses a showing dialog, so a second
     * showDialog call while it is set does not stack another dialog.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Root view kept across onCreateView calls so the same view tree can be returned again.
     */
    private View view;
    AppEventsLogger mEventsLogger;
    /**
     * Card images whose file is not yet in the cache. It is rebuilt on every successful programs
     * response.
     */
    private ArrayList<ExercisePackage> mQueue;


    private ImageView mDiscountImg;
    
    public PlanRecommendationFragment() {
    }
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Reuse path: an earlier view still attached to an old parent is detached and returned as
        // is, which skips inflation, listeners and reloading. A kept view with no parent falls
        // through and a new one is inflated.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
                return view;
            }
        }
        // Inflated with a null root so it is not attached here; the fragment framework adds the
        // returned view to the container.
        view = inflater.inflate(R.layout.fragment_recommendation_pager_layout, null);
        mEventsLogger = AppEventsLogger.newLogger(getActivity());
        initBackArrow();
        TextView getallImgbtn = (TextView) view.findViewById(R.id.getAllImg);
        mDiscountImg = (ImageView) view.findViewById(R.id.discountImg);

       
       // Must run after mDiscountImg is looked up, because the banner is loaded into that view.
       getDiscountImages();
       // When offline, no programs are requested, so the pager gets no adapter and shows no cards.
       if(InternetReachabilityManager.isOnline()) {
           getPrograms();
       }
       
       mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
       // A stored page of 0 or less selects the first page; any higher value restores the last
       // focused page.
       if (mFocusedPage < 1) {
    	   mViewPager.setCurrentItem(0);
       }else {
    	   mViewPager.setCurrentItem(mFocusedPage); 
       }
       
       // onPageSelected keeps mFocusedPage current, and every scroll state change (drag start,
       // settling, idle) moves the pager back to that page.
       mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mFocusedPage = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                mViewPager.setCurrentItem(mFocusedPage);
            }
        });

        // The banner and the get-all button each log their own tag, send the same premium-select
        // analytics event for "Pick Your Program Screen", and open the purchase screen.
        mDiscountImg.setOnClickListener(new View.OnClickListener() {
            private static final String DISCOUNT_BUTTON="Discount Button";
            @Override
            public void onClick(View arg0) {
                WorkoutPlansManager.getInstance().addToLog(DISCOUNT_BUTTON, false);
                Bundle parameters = new Bundle();
                parameters.putString(MainViewGroupNew.SCREEN, "Pick Your Program Screen");
                parameters.putString(MainViewGroupNew.PREMIUM_SELECTED, "true");
                parameters.putString(MainViewGroupNew.SELECTION_SCREEN, "Select Plan");
                mEventsLogger.logEvent(MainViewGroupNew.APPLICATION_PREMIUM_SELECT_EVENT, parameters);
                selectSubscription();
            }
        });

        getallImgbtn.setOnClickListener(new View.OnClickListener() {
            private static final String GET_ALL_BUTTON="Get All Button";
            @Override
            public void onClick(View v) {
                WorkoutPlansManager.getInstance().addToLog(GET_ALL_BUTTON, false);
                Bundle parameters = new Bundle();
                parameters.putString(MainViewGroupNew.SCREEN, "Pick Your Program Screen");
                parameters.putString(MainViewGroupNew.PREMIUM_SELECTED, "true");
                parameters.putString(MainViewGroupNew.SELECTION_SCREEN, "Select Plan");
                mEventsLogger.logEvent(MainViewGroupNew.APPLICATION_PREMIUM_SELECT_EVENT, parameters);
                selectSubscription();
            }
        });

        // Subscribers see neither purchase entry point. The listeners stay attached to the hidden
        // views.
        if (WorkoutPlansPreferences.getInstance().isSubscribed()) {
            mDiscountImg.setVisibility(View.GONE);
            getallImgbtn.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * The arrow glyph comes from the icon map entry "arrow_left", and a tap finishes the whole
     * host activity rather than popping this fragment.
     */
    private void initBackArrow() {
        CenteredCustomFontView arrow = (CenteredCustomFontView) view.findViewById(R.id.toolbar_back_arrow);
        arrow.setText(MaterialDesignIconMap.getInstance().get("arrow_left"));
        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the matching code counts. Any other result leaves the pending-receipt flag and the
        // saved program settings untouched.
        if (resultCode == RESULT_CODE) {
            WorkoutPlansPreferences.getInstance().setPendingReceipt(false);
            purchaseComplete();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Started through the fragment's startActivityForResult, so the result is delivered to
     * onActivityResult here.
     */
    void selectSubscription() {
            Intent intent = new Intent(getParent(), PremiumPurchaseActivity.class);
            intent.putExtra(WORKOUTPLAN_SELECTED, true);
            startActivityForResult(intent, RESULT_CODE);
    }


    /**
     * Both branches write the subscribed flag with apply(), which saves asynchronously, and
     * rewrite the stored user settings. With a chosen program, it leaves free-play mode, stores
     * that program and pushes ProgramSettingsFragment in planned mode. Without one, it enables
     * free play, clears the program, finishes the activity and sets
     * WorkoutPlansManager.reloadPlan. Any exception is logged and swallowed, so steps already done
     * stay applied.
     */
    void purchaseComplete() {
        try {
            WorkoutPlansManager.getInstance().addToLog(getString(R.string.purchaseLogMsg), false);
            WorkoutPlansManager.getInstance().LogEvent();
            if (mSelectedProgram != null) {
                SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.PREFS_NAME), 0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(SUBSCRIBED, true);
                editor.apply();
                WorkoutPlansPreferences.getInstance().setFreePlayMode(false);
                TPUserSettings dicSettings = WorkoutPlansPreferences.getInstance().getTPUserSettings();
                dicSettings.setProg(mSelectedProgram);
                WorkoutPlansPreferences.getInstance().setTPUserSettings(dicSettings);
                ProgramSettingsFragment frag = new ProgramSettingsFragment();
                frag.setPlannedProgram(true);
                getParent().push(frag, true);
            } else {
                SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.PREFS_NAME), 0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(SUBSCRIBED, true);
                editor.apply();
                WorkoutPlansPreferences.getInstance().setFreePlayMode(true);
                TPUserSettings dicSettings = WorkoutPlansPreferences.getInstance().getTPUserSettings();
                dicSettings.setProg(null);
                WorkoutPlansPreferences.getInstance().setTPUserSettings(dicSettings);
                // finish() only requests closing and does not end this method, so reloadPlan is
                // still set on the next line.
                getActivity().finish();
                WorkoutPlansManager.reloadPlan = true;
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "JSONException on purchaseComplete: ", e);
        }
    }

    /**
     * Shows at most one loading dialog, and only while the fragment is attached and its activity
     * is not finishing. setCancelable(false) keeps the user from dismissing it before the load
     * finishes.
     */
    private void showDialog() {
        if (ContextUtils.isAttachedToNotFinishing(this) && mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.show();
            mProgressDialog.setCancelable(false);
        }
    }

    /**
     * The reference is dropped only for a dialog that is showing. Any other non-null dialog stays
     * referenced, and showDialog then does nothing.
     */
    private void clearDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Shows the loading dialog and requests the program list asynchronously. Both callbacks do
     * nothing visible when the fragment is detached or its activity is finishing.
     */
    void getPrograms() {
        showDialog();
        API.getInstance().asyncCallRequest(new WorkoutPlanProgramsRequest(), new API.OnAPIAsyncResponse<List<DataProgram>>() {
            @Override
            public void onAPIRequestSuccess(APIRequest<List<DataProgram>> request, List<DataProgram> response) {
                try {
                    if (ContextUtils.isAttachedToNotFinishing(PlanRecommendationFragment.this)) {
                        clearDialog();
                        // Both lists are created fresh for each response, so a repeated call
                        // replaces the earlier programs and queue.
                        mDataPrograms = new ArrayList<>();
                        mQueue = new ArrayList<>();
                        for (int i = 0; i < response.size(); i++) {
                            DataProgram prog = response.get(i);
                            mDataPrograms.add(prog);
                            // A program with no image, or any program while getParent() is null,
                            // adds nothing to the queue but still gets a card.
                            if (prog.programImage != null && getParent() != null) {
                                String fileName = ProgramImageHandler.getProgramFileNameCard(prog);
                                File fl = WorkoutPlanCache.loadFromCache(fileName, getParent());

                                // For example, three programs whose card files are all cached
                                // except one leave mQueue at size 1, so a download runs before the
                                // refresh. With none missing, refreshPager is called directly.
                                if (!fl.exists()) {
                                    String url = ProgramImageHandler.createProgramPhotoUrl(fileName);
                                    addToDownloadQueue(fileName, url);
                                }
                            }
                        }
                        Log.i(LOG_TAG, "mQueue size is :" + String.valueOf(mQueue.size()));
                        if (mQueue.size() > 0) {
                            // If images are missing and the device is offline, only a toast is
                            // shown and refreshPager is never reached, so no cards appear.
                            if (InternetReachabilityManager.isOnline()) {
                                // Runs on the API's shared HTTP executor rather than the default
                                // serial AsyncTask executor.
                                new DownloadProgramImages().executeOnExecutor(API.getInstance().mHTTPAsyncTasksExecutor, mQueue);
                            } else {
                                ToastUtils.makeInfoToast(getActivity(), getString(R.string.message), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            refreshPager();
                        }
                    }
                }catch(Exception ex){
                    Log.w(LOG_TAG,"Exception  inside onAPIRequestSuccess - while getPrograms ", ex);

                }
            }

            // Logs the failure and, if the fragment is still usable, removes the loading dialog
            // and shows a generic error alert. The request is not retried.
            @Override
            public void onAPIRequestFailure(APIRequest<List<DataProgram>> request, APIException exception) {
                Log.w(LOG_TAG, "Exception", exception);
                try {
                    if (ContextUtils.isAttachedToNotFinishing(PlanRecommendationFragment.this)) {
                        clearDialog();
                        DialogUtils.showAlertDialog(getString(R.string.errorTitle), getString(R.string.errorMsg), getActivity());
                    }
                }catch(Exception e ){
                    Log.w(LOG_TAG,"Exception in onAPIRequestFailure - APIRequest<ArrayList<DataProgram>>  ", e);
                }
            }
        });

    }

    /**
     * Creates a new adapter on each call. The off-screen limit equals the program count so every
     * card stays built, and ViewPager raises a count of 0 to its minimum of 1. Side padding with
     * clipToPadding false lets neighbouring cards show at the edges.
     */
    void refreshPager() {
        Log.i(LOG_TAG,"Inside refreshPager ");
        mProgramImageAdapter = new ProgramImageAdapter();
        mViewPager.setAdapter(mProgramImageAdapter);
        mViewPager.setOffscreenPageLimit(mProgramImageAdapter.getCount());


        mViewPager.setClipToPadding(false);
        mViewPager.setPadding(getResources().getDimensionPixelOffset(R.dimen.workoutprograms_padding), 0, getResources().getDimensionPixelOffset(R.dimen.workoutprograms_padding), 0);


    }

    /**
     * mQueue must already exist; getPrograms creates it before making any call here.
     */
    void addToDownloadQueue(String fileName, String url) {
        mQueue.add(new ExercisePackage(fileName, url));
        Log.i(LOG_TAG, "queue size : " + String.valueOf(mQueue.size()));
    }

    /**
     * Finishes the host activity, then still returns whatever the base class reports.
     */
    @Override
    public boolean onBackPressed() {
        getActivity().finish();
        return super.onBackPressed();
    }

    /**
     * Needs mSelectedProgram to be non-null; the card tap sets it just before calling this.
     */
    void selectPlan() {
        WorkoutPlansManager.getInstance().addToLog(String.format("Program:%s", mSelectedProgram.programName), false);
    }

    /**
     * Stores prog in the saved user settings, leaves free-play mode and pushes
     * ProgramSettingsFragment in planned mode. Any exception is logged and the screen stays as it
     * is.
     */
    void setProgram(DataProgram prog) {
        try {
            TPUserSettings dicSettings = WorkoutPlansPreferences.getInstance().getTPUserSettings();
            dicSettings.setProg(prog);
            WorkoutPlansPreferences.getInstance().setTPUserSettings(dicSettings);
            WorkoutPlansPreferences.getInstance().setFreePlayMode(false);
            ProgramSettingsFragment frag = new ProgramSettingsFragment();
            frag.setPlannedProgram(true);
            getParent().push(frag, true);
        } catch (Exception e) {
            Log.e(LOG_TAG, "JSONException while setProgram", e);
        }
    }

    /**
     * Pairs a cache file name with the URL it is downloaded from. The public fields are read
     * directly by DownloadProgramImages.
     */
    private class ExercisePackage {
        public ExercisePackage(String fName, String furl) {
            fileName = fName;
            url = furl;
        }

        public String fileName;
        public String url;
    }

    /**
     * Downloads the queued images one at a time off the main thread, using its own Picasso
     * instance built in onPreExecute, then refreshes the pager.
     */
    private class DownloadProgramImages extends AsyncTask<ArrayList<ExercisePackage>, Integer, ArrayList<ExercisePackage>> {

        int total = 0;
        private Picasso mPicasso;
        private String mImagesPath;

        @Override
        protected ArrayList<ExercisePackage> doInBackground(ArrayList<ExercisePackage>... params) {
            ArrayList<ExercisePackage> p = params[0];
            int i = 0;
            total = p.size();
            for (ExercisePackage pkg : p) {
                i++;
                try {
                    // Picasso's get() is synchronous, so each image blocks this background thread
                    // until it arrives or fails.
                    Bitmap bitmap = mPicasso.load(pkg.url).get();
                    if (bitmap != null) {
                        String dirPath = WorkoutPlanCache.getCachePath(pkg.fileName, mImagesPath);
                        WorkoutPlanCache.saveToCache(bitmap, dirPath);
                    }
                } catch (IOException e) {
                    Log.w(LOG_TAG, "Exception while load image: ", e);
                }
            }
            mPicasso.shutdown();
            return p;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog();
            Picasso.Builder builder = new Picasso.Builder(getActivity().getApplicationContext());
            builder.downloader(new OkHttp3Downloader(getActivity().getApplicationContext()));
            mPicasso = builder.build();
            mImagesPath = getString(R.string.programs_images_path);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            clearDialog();
        }

        @Override
        protected void onPostExecute(ArrayList<ExercisePackage> result) {
            clearDialog();
            if (ContextUtils.isAttachedToNotFinishing(PlanRecommendationFragment.this)) {
                refreshPager();
            }
        }
    }

    /**
     * Uses the cached banner file when it exists. Otherwise, if online, it loads the URL resolved
     * by SecretSettingsPreferences through a CacheTransformation keyed by the same name as the
     * cache lookup. Offline with no cached file, it shows a toast and the banner stays empty.
     */
    void getDiscountImages() {
        String name = "discount_banner.png";
        File fl = WorkoutPlanCache.loadFromCache(name, getParent());
        if (fl.exists()) {
            PicassoHttps.getInstance().load(fl).into(mDiscountImg);
        } else {
            if (InternetReachabilityManager.isOnline()) {
                PicassoHttps.getInstance().load(SecretSettingsPreferences.getInstance(getParent()).getContentUrl("http://program-images.example/workout_programs/program-purchase/discount_banner.png")).
                        transform(new CacheTransformation(name)).
                        into(mDiscountImg);
            } else {
                ToastUtils.makeInfoToast(getParent(), getString(R.string.internet_required), Toast.LENGTH_LONG).show();
            }
        }
    }
    
    //PagerAdapter
    class ProgramImageAdapter extends PagerAdapter{

        /**
         * Builds one page per entry in mDataPrograms, on demand. instantiateItem returns the page
         * view itself as the key, which isViewFromObject compares by identity.
         */
        private ProgramImageAdapter() {
        }

        @Override
        public int getCount() {
            return mDataPrograms.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup view, final int position) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.cell_tp_recommendation_program, view, false);
            DataProgram dataProgram = mDataPrograms.get(position);
            ImageView mainImg = (ImageView) v.findViewById(R.id.mainImg);
            PicassoHttps.getInstance().load(WorkoutPlanCache.loadFromCache(ProgramImageHandler.getProgramFileNameCard(dataProgram), getParent())).into(mainImg);

            ImageView lockImg = (ImageView) v.findViewById(R.id.lockImg);
            if(WorkoutPlansPreferences.getInstance().isSubscribed()){
                Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.card_unlock, view.getContext().getTheme());
                lockImg.setImageDrawable(drawable);
            }else{
                Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.card_lock, view.getContext().getTheme());
                lockImg.setImageDrawable(drawable);
            }

            mainImg.setOnClickListener(new View.OnClickListener() {
                private static final String PROGRAM_CARD = "Program Card";
                @Override
                public void onClick(View arg0) {
                    WorkoutPlansManager.getInstance().addToLog(PROGRAM_CARD, false);
                    final DataProgram prog = mDataPrograms.get(position);
                    // A subscriber with no current program gets the program set at once. A current
                    // program with the same serverId (compared ignoring case) brings up the
                    // already-set confirmation, and a different one the change confirmation. A
                    // non-subscriber's tap remembers the program, logs it, sends the analytics
                    // event and opens the purchase screen.
                    if (WorkoutPlansPreferences.getInstance().isSubscribed()) {
                        if (WorkoutPlansManager.getInstance().getProgram() != null) {
                            if (WorkoutPlansManager.getInstance().getProgram().serverId.equalsIgnoreCase(prog.serverId)) {
                                //new program is same that set
                                showAlertDialog(getString(R.string.alertTitle), getString(R.string.alertMsg),prog);
                            } else {
                                //new program is differ from set, need show alert dialog
                                showAlertDialog(getString(R.string.changeProgramTitle), getString(R.string.changeProgramMsg), prog);
                            }
                        } else {
                            //need set new program
                            setProgram(prog);
                        }
                    } else {
                        mSelectedProgram = prog;
                        selectPlan();
                        Bundle parameters = new Bundle();
                        parameters.putString(MainViewGroupNew.SCREEN, "Pick Your Program Screen");
                        parameters.putString(MainViewGroupNew.PREMIUM_SELECTED, "true");
                        parameters.putString(MainViewGroupNew.SELECTION_SCREEN, "Select Plan");
                        mEventsLogger.logEvent(MainViewGroupNew.APPLICATION_PREMIUM_SELECT_EVENT, parameters);
                        selectSubscription();
                    }
                }
            });
            view.addView(v);
            return v;
        }

        /**
         * Returns without a dialog when the activity is gone or finishing. "Yes" cancels the
         * running program and then calls setProgram in both the success and failure callbacks, so
         * the new program is set even when the cancel fails. "No" only closes the dialog.
         */
        private void showAlertDialog(String title, String message,
                                     final DataProgram program) {
            if (ContextUtils.isGoneOrFinishing(getActivity()))
                return;

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    getActivity());

            // set title
            alertDialogBuilder.setTitle(title);

            alertDialogBuilder
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.action_yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ProgramEngine.getInstance().cancelProgram(new ProgramEngine.SubscriptionListener() {
                                        @Override
                                        public void success(boolean success) {
                                            setProgram(program);
                                        }

                                        @Override
                                        public void failure(Exception error) {
                                            setProgram(program);
                                        }
                                    });
                                }
                            });
            alertDialogBuilder
                    .setNegativeButton(R.string.action_no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // if this button is clicked, just close
                                    // the dialog box and do nothing
                                    dialog.cancel();
                                }
                            });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();
        }

        @Override
        public void destroyItem(ViewGroup arg0, int arg1, Object arg2) {
            arg0.removeView((View)arg2);
        }

    }


}
