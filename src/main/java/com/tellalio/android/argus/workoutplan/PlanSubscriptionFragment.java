/*
 * Shows a subscribed workout plan as a header card for the next scheduled workout above a sortable
 * list of the program's workouts. onCreateView builds the views once and asks ProgramEngine for
 * the workouts; they come back through setWorkoutList and are rebuilt into a new adapter by
 * refreshAdapter. onResume first collapses the header with updateUI. It then runs checkState,
 * which asks the engine for the schedule and runs a forced state check; on success it reveals the
 * header and starts updateWorkoutImage and getWorkoutDetail, whose network callbacks fill in the
 * text, images and duration. A "no active schedule" failure switches to free-play mode and pops
 * this fragment, while the play action repeats the state check, downloads the next workout and
 * pushes its detail screen.
 */
package com.tellalio.android.argus.workoutplan;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.ActiveScheduleData;
import com.tellalio.android.argus.api.model.WorkoutExercises;
import com.tellalio.android.argus.api.model.WorkoutPlanCheckStateModel;
import com.tellalio.android.argus.api.model.WorkoutPlanDownloadNextWorkoutDetailModel;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.WorkoutPlanProgramWorkoutRequest;
import com.tellalio.android.argus.api.request.WorkoutPlanWorkoutDetailRequest;
import com.tellalio.android.argus.calories.common.BaseFragment;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.secret_settings.SecretSettingsPreferences;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.DialogUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.TintDrawableHelper;
import com.tellalio.android.argus.utils.datetime.DateUtils;
import com.tellalio.android.argus.utils.picasso.BitmapBorderTransformation;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.utils.reachability.InternetReachabilityManager;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.ImageViewTarget;
import com.tellalio.android.argus.workoutplan.common.LazyImageLoadAdapter;
import com.tellalio.android.argus.workoutplan.data.Database;
import com.tellalio.android.argus.workoutplan.data.fitness.DataFitnessWorkoutLog;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgramWorkout;
import com.tellalio.android.argus.workoutplan.globals.IDataProgramWorkoutsHandler;
import com.tellalio.android.argus.workoutplan.globals.ProgramEngine;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlanCache;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlansManager;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlansPreferences;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Implements IDataProgramWorkoutsHandler so ProgramEngine can hand back workout lists and details
 * and can borrow this fragment's context and progress dialog while it works.
 */
public class PlanSubscriptionFragment extends BaseFragment implements IDataProgramWorkoutsHandler {
    private static final String TAG = PlanSubscriptionFragment.class.getSimpleName();
    /**
     * The same file name is used twice: updateWorkoutImage looks for it in the program cache, and
     * DownloadHeaderImages saves under it. Both must agree, or the cached header image is never
     * found on the next visit.
     */
    private static final String WORKOUT_BACKGROUND = "workout_background.jpg";
    /**
     * Root view kept across onCreateView calls so a recreated fragment view can reuse it without
     * inflating again or re-adding listeners.
     */
    private View view;
    private ListView mSubscribedlist;
    private View mHeader;
    private ProgressDialog mProgressDialog;
    private TextView mLblTodayWorkout;
    private TextView mLblTodayWorkouttext;
    private ImageView mImgTodayCheck;
    private Button mBtnPlay;
    private RelativeLayout mHeaderLayout;
    private RelativeLayout mRelaxLayout;
    private TextView mLblTodayWorkoutName;
    private TextView mLblTodayWorkoutCalorie;
    private ImageView mIvWorkout;
    private ImageView mViewVideo1;
    private ImageView mViewVideo2;
    private ImageView mViewVideo3;
    private RadioButton mDurationRB;
    private RadioButton mCaloriesRB;
    private RadioButton mNameRB;
    /**
     * Set only by setWorkoutList. The radio listener sorts this same list in place and then
     * rebuilds the adapter around it, so any adapter built here always shows the current order.
     */
    private ArrayList<DataProgramWorkout> mDataProgramWorkouts;
    private LazyImageLoadAdapter mLazyImageLoadAdapter;
    /**
     * Passed as the third argument to every LazyImageLoadAdapter created in refreshAdapter.
     */
    private static final String SUB = "sub";
    /**
     * The four image targets are held in fields so each load keeps a strong reference to its
     * target, since Picasso holds Target objects only weakly and would otherwise let an
     * unreferenced target be collected before the image arrives.
     */
    private ImageViewTarget mImageViewTarget;
    private ImageViewTarget mImageViewTarget1;
    private ImageViewTarget mImageViewTarget2;
    private ImageViewTarget mImageViewTarget3;
    private TintDrawableHelper mTintDrawableHelper;
    /**
     * True from DownloadHeaderImages.onPreExecute until onPostExecute; playPressed ignores presses
     * while it is set.
     */
    private boolean mLoading;
    private ProgressBar mProgressBar;
    private RadioGroup mRadioGroup;
    /**
     * Only stored by setValue and returned by getValue; nothing else in this class reads it.
     */
    private String mTitle;

    public void setValue(String value) {
        mTitle = value;
    }

    public String getValue() {
        return mTitle;
    }


    public PlanSubscriptionFragment() {
        setHasOptionsMenu(true);

    }

    /**
     * The order matters: updateUI first hides the header controls, and checkState shows them again
     * only if a stored state exists. As a result, every resume starts from the collapsed header
     * and queries the engine afresh.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Set current status
        updateUI(false);

        // Check state of subscription
        checkState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // When the cached root is still attached to an old parent, it is detached and returned as
        // is, so the header, list and listeners from the first call stay in place. If it has no
        // parent, the code falls through and inflates a new tree.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
                return view;
            }
        }

        // Inflated with a null root, so the container's layout parameters are not applied to the
        // root here.
        view = inflater.inflate(R.layout.fragment_free_plan_overview, null);
        final RelativeLayout fragSettings = (RelativeLayout) view.findViewById(R.id.fragment_wp_settings);
        // The settings row pushes ProgramSettingsFragment onto the parent's fragment stack.
        fragSettings.setOnClickListener(v -> {
            ProgramSettingsFragment frag = new ProgramSettingsFragment();
            getParent().push(frag, true);
        });
        initBackArrow();

        // Get handle for list
        mSubscribedlist = (ListView) view.findViewById(R.id.list);
        // Add header and adapter
        mHeader = this.getActivity().getLayoutInflater().inflate(R.layout.header_subsplan_overview, null);
        mLblTodayWorkout = (TextView) mHeader.findViewById(R.id.lblTodayWorkout);
        mLblTodayWorkouttext = (TextView) mHeader.findViewById(R.id.lblTodayWorkouttext);
        mImgTodayCheck = (ImageView) mHeader.findViewById(R.id.imgTodayCheck);
        mBtnPlay = (Button) mHeader.findViewById(R.id.btnPlay);
        mHeaderLayout = (RelativeLayout) mHeader.findViewById(R.id.headerLayout);
        mRelaxLayout = (RelativeLayout) mHeader.findViewById(R.id.relaxLayout);
        mLblTodayWorkoutName = (TextView) mHeader.findViewById(R.id.lblTodayWorkoutName);
        mLblTodayWorkoutCalorie = (TextView) mHeader.findViewById(R.id.lblTodayWorkoutCalorie);
        mIvWorkout = (ImageView) mHeader.findViewById(R.id.ivWorkout);
        mViewVideo1 = (ImageView) mHeader.findViewById(R.id.viewVideo1);
        mViewVideo2 = (ImageView) mHeader.findViewById(R.id.viewVideo2);
        mViewVideo3 = (ImageView) mHeader.findViewById(R.id.viewVideo3);
        mProgressBar = (ProgressBar) mHeader.findViewById(R.id.pb);
        // The whole header card and the play button share playPressed, which is why both are
        // disabled and re-enabled together throughout this class.
        mHeader.setOnClickListener(v -> {
            playPressed();
        });

        mBtnPlay.setOnClickListener(v -> {
            playPressed();
        });

        mRadioGroup = (RadioGroup) mHeader.findViewById(R.id.radioGroup1);
        mDurationRB = (RadioButton) mHeader.findViewById(R.id.radioGroupButton0);
        mCaloriesRB = (RadioButton) mHeader.findViewById(R.id.radioGroupButton1);
        mNameRB = (RadioButton) mHeader.findViewById(R.id.radioGroupButton3);

        // Three separate but identical drawables are built because a Drawable instance carries its
        // own state and bounds. Each radio button needs its own instance to show its checked state
        // independently.
        mTintDrawableHelper = new TintDrawableHelper(getActivity());
        Drawable drawable = mTintDrawableHelper.getControlDrawable(null, null, ContextCompat.getColor(getParent(), R.color.radio_color), R.drawable.abc_btn_radio_material);
        Drawable drawable1 = mTintDrawableHelper.getControlDrawable(null, null, ContextCompat.getColor(getParent(), R.color.radio_color), R.drawable.abc_btn_radio_material);
        Drawable drawable2 = mTintDrawableHelper.getControlDrawable(null, null, ContextCompat.getColor(getParent(), R.color.radio_color), R.drawable.abc_btn_radio_material);

        // Clearing the default button image leaves only the tinted drawable, which is placed as
        // the left compound drawable below.
        mDurationRB.setButtonDrawable(null);
        mCaloriesRB.setButtonDrawable(null);
        mNameRB.setButtonDrawable(null);

        mDurationRB.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        mCaloriesRB.setCompoundDrawablesWithIntrinsicBounds(drawable1, null, null, null);
        mNameRB.setCompoundDrawablesWithIntrinsicBounds(drawable2, null, null, null);

        // Each choice sorts ascending and then rebuilds the adapter. Duration uses the field's
        // natural compareTo, and calories are compared as doubles via Double.valueOf. Names use
        // case-sensitive String.compareTo, so for example "Zumba" sorts before "abs", because
        // upper-case letters come first.
        mRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (mDurationRB.isChecked()) {
                Collections.sort(mDataProgramWorkouts, (lhs, rhs) -> lhs.workoutDuration.compareTo(rhs.workoutDuration));
                for (DataProgramWorkout work : mDataProgramWorkouts) {
                    Log.i(TAG, work.workoutDuration + "");
                }
                refreshAdapter();
            } else if (mCaloriesRB.isChecked()) {
                Collections.sort(mDataProgramWorkouts, (lhs, rhs) -> Double.valueOf(lhs.calories).compareTo(Double.valueOf(rhs.calories)));
                for (DataProgramWorkout work : mDataProgramWorkouts) {
                    Log.i(TAG, work.calories + "");
                }
                refreshAdapter();
            } else if (mNameRB.isChecked()) {
                Collections.sort(mDataProgramWorkouts, (lhs, rhs) -> lhs.workoutName.compareTo(rhs.workoutName));
                for (DataProgramWorkout work : mDataProgramWorkouts) {
                    Log.i(TAG, work.workoutName + "");
                }
                refreshAdapter();
            }
        });
        // The false flag makes the header non-selectable as a list row; its clicks come only from
        // its own listener. It is added before any adapter is set, which older ListView versions
        // require.
        mSubscribedlist.addHeaderView(mHeader, null, false);

        // Refresh workout list
        ProgramEngine.getInstance().fetchDataProgramWorkouts(this);
        return view;
    }

    /**
     * Sets the back arrow glyph from the icon map. Pressing it finishes the whole activity rather
     * than popping this fragment.
     */
    private void initBackArrow() {
        CenteredCustomFontView arrow = (CenteredCustomFontView) view.findViewById(R.id.toolbar_back_arrow);
        arrow.setText(MaterialDesignIconMap.getInstance().get("arrow_left"));
        arrow.setOnClickListener(v -> getActivity().finish());
    }


    @Override
    public void onDestroy() {
        // Detaches the adapter so the list no longer references the adapter and the activity it
        // was built with.
        if (mSubscribedlist != null)
            mSubscribedlist.setAdapter(null);

        super.onDestroy();
    }

    /**
     * Creates and shows a dialog only when the field is null, so repeated calls never stack
     * dialogs. clearDialog nulls the field, so the next call builds a new one.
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
     * Runs only when no header image download is in progress and the device is online. The
     * sequence is a forced state check, then downloadNextWorkout, then a push of
     * WorkoutDetailFragment for the workout WorkoutPlansManager reports as current.
     */
    void playPressed() {
        if (!mLoading) {
            if (!InternetReachabilityManager.isOnline()) {
                DialogUtils.showAlertDialog(getString(R.string.connection_required),
                        getString(R.string.internet_connection), getActivity());
            } else {
                // Disable button
                mHeader.setEnabled(false);
                mBtnPlay.setEnabled(false);
                showDialog();
                // Forced schedule check
                ProgramEngine.getInstance().checkState(new ProgramEngine.SubscriptionListener() {
                    @Override
                    public void success(boolean is_paused) {
                        ProgramEngine.getInstance().downloadNextWorkout(new ProgramEngine.SubscriptionListener() {
                            @Override
                            public void success(boolean is_paused) {
                                // Callbacks can arrive after the fragment has left its activity.
                                // The attached-and-not-finishing check keeps the code from
                                // touching views or getParent in that case.
                                if (ContextUtils.isAttachedToNotFinishing(PlanSubscriptionFragment.this)) {
                                    clearDialog();
                                    // Connectivity is checked again after the download. If the
                                    // connection was lost, failedConnection reports it instead of
                                    // opening the detail screen, and the controls are re-enabled
                                    // either way.
                                    if (InternetReachabilityManager.isOnline()) {
                                        WorkoutDetailFragment frag = new WorkoutDetailFragment();
                                        DataProgramWorkout workout = WorkoutPlansManager.getInstance().getCurrentWorkout();
                                        frag.setWorkoutJsonObject(workout);
                                        getParent().push(frag, true);
                                        mHeader.setEnabled(true);
                                        mBtnPlay.setEnabled(true);
                                    } else {
                                        WorkoutPlansManager.getInstance().failedConnection(getActivity());
                                        mHeader.setEnabled(true);
                                        mBtnPlay.setEnabled(true);
                                    }
                                }
                            }

                            @Override
                            public void failure(Exception e) {
                                // The attached check and the UI updates are wrapped so that any
                                // exception raised while handling the failure is only logged.
                                try {
                                    if (ContextUtils.isAttachedToNotFinishing(PlanSubscriptionFragment.this)) {
                                        Log.w(TAG, "Exception while checkState: ", e);
                                        clearDialog();
                                        mHeader.setEnabled(true);
                                        mBtnPlay.setEnabled(true);
                                    }
                                } catch (Exception ex) {
                                    Log.w(TAG, "Exception inside failure: " + ex);
                                }
                            }
                        }, getActivity());
                    }

                    @Override
                    public void failure(Exception e) {
                        // If the schedule check fails, the dialog is dismissed and the play
                        // controls are enabled again.
                        Log.e(TAG, "Exception while checkState: ", e);
                        if (ContextUtils.isAttachedToNotFinishing(PlanSubscriptionFragment.this)) {
                            clearDialog();
                            mHeader.setEnabled(true);
                            mBtnPlay.setEnabled(true);
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns the parent from BaseFragment, which this class also casts to WorkoutPlanActivity,
     * instead of the fragment's default context.
     */
    @Override
    public Context getContext() {
        return getParent();
    }

    /**
     * Lazily creates a dialog that is not yet shown, for the engine to use, and returns null if
     * there is no parent and no dialog yet. Because it fills the same field as showDialog, a later
     * showDialog call sees a non-null dialog and neither creates nor shows another.
     */
    @Override
    public ProgressDialog getDialog() {
        if (mProgressDialog == null && getParent() != null)
            mProgressDialog = new ProgressDialog(getParent());
        return mProgressDialog;
    }

    /**
     * A non-null result replaces the list reference. A null result empties the existing list, or
     * creates an empty one, so the adapter rebuilt next shows no rows instead of failing on null.
     */
    @Override
    public void setWorkoutList(ArrayList<DataProgramWorkout> result) {
        if (result != null) {
            mDataProgramWorkouts = result;
        } else {
            if (mDataProgramWorkouts != null) mDataProgramWorkouts.clear();
            else mDataProgramWorkouts = new ArrayList<DataProgramWorkout>();
        }
        refreshAdapter();
    }

    /**
     * The field is cleared even when the dialog was never shown, so the next showDialog or
     * getDialog starts from a new dialog.
     */
    @Override
    public void clearDialog() {
        // Hide dialog
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
        mProgressDialog = null;
    }

    /**
     * A new adapter is built on every call rather than notifying the old one. Nothing happens when
     * the fragment has no activity. A row tap asks the engine for that workout's details, which
     * come back in onFetchDataProgramWorkoutDetails.
     */
    void refreshAdapter() {
        if (getActivity() != null) {
            mLazyImageLoadAdapter = new LazyImageLoadAdapter(getActivity(), mDataProgramWorkouts, SUB);
            mLazyImageLoadAdapter.setAdpaterListerner((position, program) -> ProgramEngine.getInstance().fetchDataProgramWorkoutDetail(PlanSubscriptionFragment.this, program));
            if (mSubscribedlist != null)
                mSubscribedlist.setAdapter(mLazyImageLoadAdapter);
        }
    }

    /**
     * Pushes the detail screen only when online; offline, the tap silently does nothing.
     */
    @Override
    public void onFetchDataProgramWorkoutDetails(DataProgramWorkout result) {
        if (InternetReachabilityManager.isOnline()) {
            WorkoutDetailFragment frag = new WorkoutDetailFragment();
            frag.setWorkoutJsonObject(result);
            getParent().push(frag, true);
        }
    }

    /**
     * Shows the cached background at once if the file exists, then asks the server for the workout
     * named in the stored state. On success it stores the workout as current, updates the header
     * text through updateWorkoutSettings and starts a fresh background download that overwrites
     * the cache.
     */
    void updateWorkoutImage() {
        String path = WorkoutPlanCache.getProgramPath() + WORKOUT_BACKGROUND;
        File file = new File(path);
        if (file.exists()) {
            mImageViewTarget3 = new ImageViewTarget(mIvWorkout);
            PicassoHttps.getInstance().load(file).into(mImageViewTarget3);
        }

        // Set data
        mProgressBar.setVisibility(View.VISIBLE);
        try {

            final TPUserSettings settings = WorkoutPlansPreferences.getInstance().getTPUserSettings();
            Log.v(TAG, "setting data : " + settings.toString());
            // A request is made only when a state is stored and its string form is non-empty, and
            // only when that state names a workout.
            if (settings.getState() != null && settings.getState().toString().length() > 0) {
                final WorkoutPlanCheckStateModel checkStateModel = settings.getState();
                if (checkStateModel.getWorkout() != null && checkStateModel.getWorkout().length() > 0)
                    API.getInstance().asyncCallRequest(new WorkoutPlanProgramWorkoutRequest(checkStateModel.getWorkout().toString()), new API.OnAPIAsyncResponse<DataProgramWorkout>() {
                        @Override
                        public void onAPIRequestSuccess(APIRequest<DataProgramWorkout> apiRequest, DataProgramWorkout response) {
                            Log.v(TAG, "onAPIRequestSuccess - WorkoutPlanProgramWorkoutRequest " + response.toString());
                            try {

                                // The stored settings are only changed while the fragment is still
                                // attached.
                                if (ContextUtils.isAttachedToNotFinishing(PlanSubscriptionFragment.this)) {
                                    mProgressBar.setVisibility(View.GONE);
                                    settings.setCurrentWorkout(response);

                                    // Settings are written back only while a parent exists.
                                    if (getParent() != null) {
                                        WorkoutPlansPreferences.getInstance().setTPUserSettings(settings);
                                    }
                                    // Update workout settings
                                    updateWorkoutSettings(checkStateModel, response.uuid);

                                    // Adds a line break after each hyphen so long names wrap
                                    // there, for example "Core-Blast" becomes "Core-" and "Blast"
                                    // on two lines.
                                    mLblTodayWorkoutName.setText(response.workoutName.replace("-", "-\n"));
                                    final String PROGRAM_BACKGROUNDS = "program-backgrounds";
                                    // The image address combines a fixed base, the
                                    // program-backgrounds folder and the workout's id, and it is
                                    // then passed through SecretSettingsPreferences.getContentUrl
                                    // before download.
                                    String imageUrl = "http://media.example/workout_programs/" + PROGRAM_BACKGROUNDS + File.separator + response.workout + ".jpg";
                                    // Runs on the API's HTTP executor instead of the default
                                    // serial one. The first parameter is the image address and the
                                    // second is the cache file name.
                                    new DownloadHeaderImages().executeOnExecutor(API.getInstance().mHTTPAsyncTasksExecutor, new String[]{SecretSettingsPreferences.getInstance(ApplicationContextProvider.getApplicationContext()).getContentUrl(imageUrl), WORKOUT_BACKGROUND});

                                }
                            } catch (Exception e) {
                                Log.w(TAG, "JSONException while WorkoutPlanProgramWorkoutRequest ", e);
                            }
                        }

                        @Override
                        public void onAPIRequestFailure(APIRequest<DataProgramWorkout> apiRequest, APIException exception) {
                            Log.w(TAG, "onAPIRequestFailure - WorkoutPlanProgramWorkoutRequest ", exception);
                            if (ContextUtils.isAttachedToNotFinishing(PlanSubscriptionFragment.this))
                                mProgressBar.setVisibility(View.GONE);
                        }
                    });
            }
        } catch (Exception e) {
            Log.w(TAG, "JSONException while updateWorkoutImage ", e);
            if (ContextUtils.isAttachedToNotFinishing(PlanSubscriptionFragment.this))
                mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Requests the state's workout id followed by "/details", for example "abc" becomes
     * "abc/details", and fills the three thumbnail slots and the duration and calorie line from
     * the response.
     */
    void getWorkoutDetail() {

        try {
            final TPUserSettings settings = WorkoutPlansPreferences.getInstance().getTPUserSettings();
            if (settings.getState() != null && settings.getState().toString().length() > 0) {
                final WorkoutPlanCheckStateModel checkStateModel = settings.getState();
                if (checkStateModel.getWorkout() != null && checkStateModel.getWorkout().length() > 0)
                    API.getInstance().asyncCallRequest(new WorkoutPlanWorkoutDetailRequest(String.format("%s/details", checkStateModel.getWorkout())), new API.OnAPIAsyncResponse<WorkoutPlanDownloadNextWorkoutDetailModel>() {
                        // The thumbnails are bundled asset frames. The response only decides how
                        // many of the three slots get an image, not which image appears.
                        public static final String ASSEST_FILE_PATH_HIGH_KNEE = "file:///android_asset/video_frames/girl-Bodyweight High Knees - Loop_0.jpg";
                        public static final String ASSEST_FILE_PATH_PUSHUPS = "file:///android_asset/video_frames/boy-Bodyweight Pushup (Floor_Regular Grip_Crossed Leg_Left) - Loop_0.jpg";
                        public static final String ASSEST_FILE_PATH_SQUAT = "file:///android_asset/video_frames/girl-Bodyweight Squat (Cossack_Left) - Loop_0.jpg";

                        @Override
                        public void onAPIRequestSuccess(APIRequest<WorkoutPlanDownloadNextWorkoutDetailModel> apiRequest, WorkoutPlanDownloadNextWorkoutDetailModel response) {

                            try {
                                if (ContextUtils.isAttachedToNotFinishing(PlanSubscriptionFragment.this)) {
                                    if (response.getWorkoutExercises() != null) {

                                        List<WorkoutExercises> exercises = response.getWorkoutExercises();
                                        // videoIndex counts exercises that carry video data. The
                                        // first three such exercises fill slots one to three in
                                        // order and any further ones are ignored; for example,
                                        // exercises with video, none, video fill only the first
                                        // two slots.
                                        int videoIndex = 0;
                                        for (int j = 0; j < exercises.size(); j++) {
                                            WorkoutExercises exercise = exercises.get(j);
                                            if (exercise.getExerciseVideoJson() != null) {
                                                if (videoIndex == 0) {
                                                    mImageViewTarget = new ImageViewTarget(mViewVideo1);
                                                    PicassoHttps.getInstance().load(ASSEST_FILE_PATH_HIGH_KNEE).transform(new BitmapBorderTransformation(15, 0)).into(mImageViewTarget);
                                                    videoIndex = 1;
                                                } else if (videoIndex == 1) {
                                                    mImageViewTarget1 = new ImageViewTarget(mViewVideo2);
                                                    PicassoHttps.getInstance().load(ASSEST_FILE_PATH_PUSHUPS).transform(new BitmapBorderTransformation(15, 0)).into(mImageViewTarget1);
                                                    videoIndex = 2;
                                                } else if (videoIndex == 2) {
                                                    mImageViewTarget2 = new ImageViewTarget(mViewVideo3);
                                                    PicassoHttps.getInstance().load(ASSEST_FILE_PATH_SQUAT).transform(new BitmapBorderTransformation(15, 0)).into(mImageViewTarget2);
                                                    videoIndex = 3;
                                                }
                                            }
                                        }
                                    }
                                    // The line is written only when the response has a MET value.
                                    // Duration is split as minutes into hours and minutes; for
                                    // example, 75 and 312.4 give "1 hour 15 mins, 312 cal".
                                    if (response.getWorkoutMet() != null) {
                                        double d = response.getWorkoutDuration();
                                        double calorie = response.getWorkoutCalDefault();
                                        //Duration
                                        int hours = (int) Math.floor(d / 60);
                                        // The cast truncates, so 75.8 still gives 15 minutes.
                                        // Whole hours such as 120 give zero minutes and fall to
                                        // the plain form, "120 mins, …", as does anything under an
                                        // hour.
                                        int minutes = (int) (d - hours * 60);
                                        if (hours > 0 && minutes > 0)
                                            mLblTodayWorkoutCalorie.setText(String.format("%d hour %d mins, %.0f cal", hours, minutes, calorie));
                                        else
                                            mLblTodayWorkoutCalorie.setText(String.format("%.0f mins, %.0f cal", d, calorie));
                                    }
                                }
                            } catch (Exception e) {
                                Log.w(TAG, "Exception while getWorkoutDetail ", e);
                            }
                        }

                        @Override
                        public void onAPIRequestFailure(APIRequest<WorkoutPlanDownloadNextWorkoutDetailModel> apiRequest, APIException exception) {
                            Log.w(TAG, "onAPIRequestFailure - WorkoutPlanWorkoutDetailRequest ", exception);
                            if (ContextUtils.isAttachedToNotFinishing(PlanSubscriptionFragment.this)) {
                                // On failure the duration and calorie line is cleared rather than
                                // left with older text.
                                mLblTodayWorkoutCalorie.setText("");
                            }
                        }
                    });
            }

        } catch (Exception e) {
            Log.w(TAG, "Exception while getWorkoutDetail", e);
        }
    }

    /**
     * The application context is taken once, up front, while the fragment is attached, because
     * getParent is needed before any callback runs. The schedule check and the queue processing
     * below start independently; the latter does not wait for the schedule result.
     */
    void checkState() {

        final Context appContext = getParent().getApplicationContext();
        // Check if schedule is available
        ProgramEngine.getInstance().getSchedule(new ProgramEngine.ScheduleListener() {
            @Override
            public void success(ActiveScheduleData scheduleData) {
                try {

                    if (ContextUtils.isAttachedToNotFinishing(PlanSubscriptionFragment.this)) {
                        // A missing schedule only shows an alert; the code still goes on to the
                        // forced state check.
                        if (scheduleData == null) {
                            // Show message
                            DialogUtils.showAlertDialog(getString(R.string.no_schedule), getString(R.string.no_subscribed_schedule), appContext);
                        }
                    }

                    // Reset Freeplay mode
                    WorkoutPlansPreferences.getInstance().setFreePlayMode(false);

                    // Forced schedule check
                    ProgramEngine.getInstance().checkState(new ProgramEngine.SubscriptionListener() {
                        @Override
                        public void success(boolean is_paused) {
                            try {

                                if (ContextUtils.isAttachedToNotFinishing(PlanSubscriptionFragment.this)) {
                                    TPUserSettings settings = WorkoutPlansPreferences.getInstance().getTPUserSettings();
                                    // Reveals the header widgets that updateUI hid, then starts
                                    // the image and detail requests, which run in parallel and
                                    // update different views.
                                    if (settings.getState() != null && settings.getState().toString().length() > 0) {
                                        mLblTodayWorkout.setVisibility(TextView.VISIBLE);
                                        mLblTodayWorkoutName.setVisibility(TextView.VISIBLE);
                                        mLblTodayWorkoutCalorie.setVisibility(TextView.VISIBLE);
                                        mViewVideo1.setVisibility(TextView.VISIBLE);
                                        mViewVideo2.setVisibility(TextView.VISIBLE);
                                        mViewVideo3.setVisibility(TextView.VISIBLE);
                                        mBtnPlay.setVisibility(TextView.VISIBLE);
                                        mHeaderLayout.setVisibility(View.VISIBLE);
                                        mRelaxLayout.setVisibility(View.GONE);
                                        mImgTodayCheck.setVisibility(TextView.VISIBLE);
                                        mHeader.setEnabled(true);
                                        // Get images for this workout
                                        updateWorkoutImage();
                                        // Call for workout detail
                                        getWorkoutDetail();
                                    }
                                }
                            } catch (Exception e) {
                                Log.w(TAG, "Exception while checkState: ", e);
                            }
                        }

                        @Override
                        public void failure(Exception e) {
                            if (e != null) {

                                // Only the engine's no-active-schedule message, compared
                                // case-insensitively, leads to free-play. Any other failure leaves
                                // the header collapsed.
                                if (ProgramEngine.EXCEPTION_NO_ACTIVE_SCHEDULE.equalsIgnoreCase(e.getMessage())) {
                                    showFreePlayMode();
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.w(TAG, "Exception while checkState: ", e);
                }
            }

            @Override
            public void failure(Exception e) {
                if (e != null) {
                    if (ProgramEngine.EXCEPTION_NO_ACTIVE_SCHEDULE.equalsIgnoreCase(e.getMessage())) {
                        showFreePlayMode();
                    }
                }
            }
        });

        // Process any outstanding workout logs in background, if need be
        ProgramEngine.getInstance().processWorkoutQueue(getParent());
    }

    /**
     * Requires the parent to be a WorkoutPlanActivity. It records free-play mode, lets the
     * activity switch modes and removes this fragment from the stack.
     */
    void showFreePlayMode() {
        if (ContextUtils.isAttachedToNotFinishing(PlanSubscriptionFragment.this)) {
            //Free Play mode
            WorkoutPlansPreferences.getInstance().setFreePlayMode(true);
            ((WorkoutPlanActivity) getParent()).updateProgramMode();
            getParent().pop();
        }
    }

    /**
     * Compares the next workout's timestamp, in seconds and scaled to milliseconds, with
     * DateUtils.resetFromDate for the current date. A later timestamp selects the rest layout, an
     * equal one the today layout, and an earlier one the make-up layout.
     */
    void updateWorkoutSettings(WorkoutPlanCheckStateModel state, String workout_uuid) {
        try {
            if (ContextUtils.isAttachedToNotFinishing(PlanSubscriptionFragment.this)) {
                Resources.Theme theme = view.getContext().getTheme();
                if (state.getNextWorkoutTimestamp() != null) {

                    long ts = state.getNextWorkoutTimestamp() * 1000L;
                    long tstoday = DateUtils.resetFromDate(new Date()).getTime();
                    int wn = state.getWorkoutNumber();
                    int wc = state.getWorkoutCounts();

                    // The label word is "First" when the workout number is 1, checked before the
                    // last-workout case, so a one-workout plan reads "First"; otherwise the word
                    // is "last" when the number equals the count, or "Next".
                    String wt = "Next";
                    if (wn == 1) wt = "First";
                    else if (wn == wc) wt = "last";

                    if (ts > tstoday) {

                        // The difference is integer-divided by 86,400,000 ms, so 36 hours ahead
                        // gives 1 day and exactly 48 hours gives 2.
                        int days = Math.round((ts - tstoday) / (24 * 3600 * 1000));
                        mBtnPlay.setVisibility(TextView.GONE);
                        mHeaderLayout.setVisibility(View.GONE);
                        mRelaxLayout.setVisibility(View.VISIBLE);
                        mHeader.setEnabled(false);
                        mLblTodayWorkoutName.setVisibility(View.GONE);
                        mImgTodayCheck.setVisibility(TextView.GONE);
                        mLblTodayWorkoutCalorie.setVisibility(TextView.GONE);
                        mViewVideo1.setVisibility(TextView.GONE);
                        mViewVideo2.setVisibility(TextView.GONE);
                        mViewVideo3.setVisibility(TextView.GONE);

                        // One day or less reads as tomorrow; exactly two days gives the
                        // day-after-tomorrow text with the short weekday from "EEE"; anything more
                        // gives "in N days".
                        if (days <= 1) {

                            // isShown also needs every ancestor to be visible, so when the header
                            // is not on screen the text goes to the main label instead.
                            if (mRelaxLayout.isShown()) {
                                mLblTodayWorkouttext.setText(String.format(getString(R.string.workout_tomorrow), wt));
                            } else {
                                mLblTodayWorkout.setText(String.format(getString(R.string.workout_tomorrow), wt));
                            }
                        } else if (days > 1 && days <= 2) {
                            if (mRelaxLayout.isShown()) {
                                mLblTodayWorkouttext.setText(String.format("%s Workout Day After Tomorrow (%s)", wt, DateUtils.getFormattedDateString(new Date(ts), "EEE")));
                            } else {
                                mLblTodayWorkout.setText(String.format("%s Workout Day After Tomorrow (%s)", wt, DateUtils.getFormattedDateString(new Date(ts), "EEE")));
                            }
                        } else {
                            if (mRelaxLayout.isShown()) {
                                mLblTodayWorkouttext.setText(String.format("%s Workout in %d days (%s)", wt, days, DateUtils.getFormattedDateString(new Date(ts), "EEE")));
                            } else {
                                mLblTodayWorkout.setText(String.format("%s Workout in %d days (%s)", wt, days, DateUtils.getFormattedDateString(new Date(ts), "EEE")));
                            }
                        }

                        Drawable drawable = null;
                        Random random = new Random();
                        // nextInt(3) returns 0 to 2, so randomNumber is 1 to 3 and picks one of
                        // the rest backgrounds.
                        int randomNumber = 1 + random.nextInt(3);

                        switch (randomNumber) {
                            case 1:
                                drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.program_rest_bg_1, theme);
                                mIvWorkout.setImageDrawable(drawable);
                                break;
                            case 2:
                                drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.program_rest_bg_2, theme);
                                mIvWorkout.setImageDrawable(drawable);
                                break;
                            case 3:
                                drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.program_rest_bg_3, theme);
                                mIvWorkout.setImageDrawable(drawable);
                                break;
                            case 4:
                                drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.program_rest_bg_4, theme);
                                mIvWorkout.setImageDrawable(drawable);
                                break;
                        }
                        // If workout is today
                    } else if (ts == tstoday) {

                        if (mRelaxLayout.isShown()) {
                            mLblTodayWorkouttext.setText(String.format(getString(R.string.scheduled_workout), wt));
                        } else {
                            mLblTodayWorkout.setText(String.format(getString(R.string.scheduled_workout), wt));
                        }
                        // The log key joins the workout uuid and schedule id with an underscore,
                        // for example "w1_s9". When a log with exercises exists, the check mark
                        // and the do-again button background are shown.
                        String uuid = String.format("%s_%s", workout_uuid, WorkoutPlansManager.getInstance().getScheduleId());
                        Database database = new Database();
                        boolean exists = new DataFitnessWorkoutLog().logExistsWithExercises(uuid, database);

                        if (exists) {
                            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.workout_complete, theme);
                            mImgTodayCheck.setImageDrawable(drawable);
                            mBtnPlay.setBackgroundResource(R.drawable.workout_do_again);
                        }
                        mHeader.setEnabled(true);

                        // Workout is made up
                    } else {

                        if (mRelaxLayout.isShown()) {
                            mLblTodayWorkouttext.setText(String.format(getString(R.string.make_up_your_workout), wt));
                        } else {
                            mLblTodayWorkout.setText(String.format(getString(R.string.make_up_your_workout), wt));
                        }
                        String uuid = String.format("%s_%s", workout_uuid, WorkoutPlansManager.getInstance().getScheduleId());
                        Database database = new Database();
                        boolean exists = new DataFitnessWorkoutLog().logExistsWithExercises(uuid, database);
                        if (exists) {
                            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.workout_complete, theme);
                            mImgTodayCheck.setImageDrawable(drawable);
                            mBtnPlay.setBackgroundResource(R.drawable.workout_do_again);
                        }
                        mHeader.setEnabled(true);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "JSONException while updateWorkoutSettings: ", e);
        }
    }

    /**
     * Both branches collapse the header to the relax layout and disable it; the false branch, used
     * by onResume, also hides the workout name. checkState shows these views again when a state
     * exists.
     */
    void updateUI(boolean ishidden) {
        if (ishidden) {

            mBtnPlay.setVisibility(View.GONE);
            mHeaderLayout.setVisibility(View.GONE);
            mRelaxLayout.setVisibility(View.VISIBLE);
            mHeader.setEnabled(false);
            mLblTodayWorkout.setVisibility(View.GONE);
            mImgTodayCheck.setVisibility(View.GONE);
        } else {
            mBtnPlay.setVisibility(View.GONE);
            mHeaderLayout.setVisibility(View.GONE);
            mRelaxLayout.setVisibility(View.VISIBLE);
            mHeader.setEnabled(false);
            mLblTodayWorkout.setVisibility(View.GONE);
            mImgTodayCheck.setVisibility(View.GONE);
            mLblTodayWorkoutName.setVisibility(View.GONE);
        }
    }

    /**
     * Downloads the header background off the main thread and caches it. It sets mLoading for its
     * whole run so playPressed waits, and onPostExecute shows the image only while the play button
     * is visible, so a rest-day background chosen in updateWorkoutSettings is not replaced.
     */
    private class DownloadHeaderImages extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            Log.i(TAG, "onPreExecute Called");
            mProgressBar.setVisibility(View.VISIBLE);
            mLoading = true;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            Log.i(TAG, "onPostExecute Called");
            mProgressBar.setVisibility(View.GONE);
            mLoading = false;

            if (mBtnPlay.isShown()) {
                mIvWorkout.setImageBitmap(result);
            }
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            Bitmap bitmap = null;
            // The application context stays valid after the fragment detaches; the Picasso
            // instance is shut down once the image is loaded.
            Context appContext = ApplicationContextProvider.getApplicationContext();
            Picasso.Builder b = new Picasso.Builder(appContext);
            b.downloader(new OkHttp3Downloader(appContext));
            Picasso picasso = b.build();
            try {
                // The get call blocks until the image loads, which is why it runs in
                // doInBackground; Picasso refuses to run it on the main thread.
                bitmap = picasso.load(params[0]).get();
                if (bitmap != null) {
                    // Saved under the name updateWorkoutImage checks, so the next visit shows this
                    // image before any network call.
                    String path = WorkoutPlanCache.getProgramPath() + params[1];
                    WorkoutPlanCache.saveToCache(bitmap, path);
                }
            } catch (IOException e) {
                Log.w(TAG, "Exception while load image: ", e);
            }
            picasso.shutdown();
            // On an IOException the bitmap stays null, and onPostExecute passes that null to the
            // image view whenever the play button is shown.
            return bitmap;
        }

    }
}
