/*
 * Runs the workout program settings screen, where the user picks schedule weekdays, a goal and a
 * workout experience level. The mSetProgram flag selects between two modes. In setup mode, the
 * Next button validates the choices, stores a schedule start date, POSTs to the server and opens
 * the download activity. In edit mode, the screen shows the cancel-program, clear-video-cache,
 * fitness-test and recommendation rows, and pressing back PUTs the schedule when something
 * changed. Settings are loaded from WorkoutPlansPreferences into mDicSettings, changed by the
 * listeners and written back right away. Weekday checkboxes are found by walking the view tree and
 * indexed in WeekDay order, and the chosen days are stored as a bracketed list such as "[MON,
 * THU]" that onResume parses back.
 */
package com.tellalio.android.argus.workoutplan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.model.APIObject;
import com.tellalio.android.argus.calories.common.BaseFragment;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.DialogUtils;
import com.tellalio.android.argus.utils.ToastUtils;
import com.tellalio.android.argus.utils.datetime.DateUtils;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.workoutplan.data.Database;
import com.tellalio.android.argus.workoutplan.data.programs.DataFitnessExercise;
import com.tellalio.android.argus.workoutplan.data.programs.DataFitnessTestLog;
import com.tellalio.android.argus.workoutplan.globals.ProgramEngine;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlanCache;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlansManager;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlansPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;

public class ProgramSettingsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Log tag used by every Log.e call in this class and in ClearStoredData.
     */
    private static String TAG = ProgramSettingsFragment.class.getSimpleName();
    /**
     * Root of the inflated layout, kept across onCreateView calls so a still-attached hierarchy
     * can be detached and returned instead of inflated again; initBackArrow also looks up its
     * toolbar through this field.
     */
    private View view;
    private TextView mPrograms;
    /**
     * Working copy of the user settings. It is reloaded from WorkoutPlansPreferences in
     * onCreateView, onResume, the Next and program-row handlers and onBackPressed, and written
     * back after each change, so stale edits in memory are replaced by whatever preferences hold.
     */
    private TPUserSettings mDicSettings;
    private RelativeLayout mProgramLayout, mFittestLayout,mLayoutGoal,mLayoutexp
            ,mCurrentLayout,mCancelLayout,mClearVideoLayout,mLayoutSchedule,mScheduleInnerLayout
            ,mSeparaterLayout,mSeparaterLayout1,mSeparaterLayout2,mBottomLayout;
    private LinearLayout mSeparater;
    private FrameLayout mBottomFrame;
    private android.widget.RadioGroup mRadioGroup,mRadioGroup1;
    private Button mNextbtn;
    /**
     * Mode flag: true for setup of a new planned program, false for editing the current one.
     * onCreateView reads it to decide which listeners to wire, so setPlannedProgram must be called
     * before the view is created.
     */
    private boolean mSetProgram=false;
    private RelativeLayout mProgressLayout;
    /**
     * Progress dialog shared by postToServer, showDialog and clearDialog; clearDialog sets it to
     * null after dismissing, so the next caller builds a new one.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Passed to startActivityForResult in postToServer; onActivityResult compares the returned
     * resultCode against this value.
     */
    private static final int REQUEST_CODE = 1005;
    /**
     * Tag value that marks the LinearLayout rows holding one weekday checkbox each;
     * initializeDayView collects rows carrying this tag.
     */
    private static final String CHECK_BOX_LAYOUT_TAG = "checkBoxLayout";
    /**
     * Set true when the goal or experience changes value or a weekday is toggled; onBackPressed
     * uploads only when it is true. Each radio-group change first resets it to false before
     * comparing.
     */
    private Boolean mEdited = false;
    /**
     * Weekday checkboxes in view-tree order; index i stands for WeekDay.values()[i], so the layout
     * must list them Sunday first through Saturday.
     */
    private ArrayList<CheckBox> mCheckBoxes;
    /**
     * Tagged weekday rows, indexed the same way as mCheckBoxes so a row at index 2 maps to TUE.
     */
    private ArrayList<LinearLayout> mCheckBoxLayout;
    private RelativeLayout mCancelProgramLayout;


    /**
     * Must be called before onCreateView, because listener wiring and onResume visibility both
     * branch on this value.
     */
    public void setPlannedProgram(Boolean prog)
    {
        mSetProgram = prog;
    }

    public Boolean getPlannedProgram()
    {
        return mSetProgram;
    }

    /**
     * Builds or reuses the view, gathers weekday checkboxes, and wires listeners by mode. Goal,
     * experience, fitness-test and program rows are wired in both modes, the cancel and
     * clear-cache rows only in edit mode, and the Next button only in setup mode.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // If the cached view is still attached to a parent, it is detached and returned as is,
        // with no re-inflation and no new listeners; a cached view without a parent falls through
        // and is replaced.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
                return view;
            }
        }

        // Inflated with a null root, so the layout params of the XML root are not resolved against
        // container.
        view = inflater.inflate(R.layout.workout_fragment_settings, null);
        // Must run after view is assigned, since it looks up the toolbar arrow through that field.
        initBackArrow();
        // Clearing both lists before the walk keeps a fresh layout from being mixed with
        // checkboxes of a replaced view; initializeDayView creates the lists lazily again.
        mCheckBoxes = null;
        mCheckBoxLayout = null;
        initializeDayView(view);
        mPrograms = (TextView) view.findViewById(R.id.txtPrograms);
        mLayoutGoal = (RelativeLayout) view.findViewById(R.id.layoutgoal);
        mProgressLayout = (RelativeLayout) view.findViewById(R.id.progessLayout);
        mFittestLayout = (RelativeLayout) view.findViewById(R.id.fittestLayout);
        mSeparaterLayout = (RelativeLayout) view.findViewById(R.id.layout_separator2);
        mCurrentLayout = (RelativeLayout) view.findViewById(R.id.currentlayout);
        mProgramLayout = (RelativeLayout) view.findViewById(R.id.programsLayout);
        mSeparaterLayout1 = (RelativeLayout) view.findViewById(R.id.layout_separator3);
        mCancelLayout = (RelativeLayout) view.findViewById(R.id.cancellayout);
        mCancelProgramLayout = (RelativeLayout) view.findViewById(R.id.cancelProgramLayout);
        mSeparaterLayout2 = (RelativeLayout) view.findViewById(R.id.layout_separator4);
        mClearVideoLayout = (RelativeLayout) view.findViewById(R.id.clearVideoLayout);
        mLayoutSchedule = (RelativeLayout) view.findViewById(R.id.layoutschedule);
        mScheduleInnerLayout = (RelativeLayout) view.findViewById(R.id.scheduleInnerLayout);
        mSeparater = (LinearLayout) view.findViewById(R.id.bottom_separater);
        mBottomFrame = (FrameLayout) view.findViewById(R.id.frame_bottom);
        mRadioGroup = (RadioGroup) view.findViewById(R.id.radios);
        mRadioGroup1 = (RadioGroup) view.findViewById(R.id.radios2);
        mLayoutexp = (RelativeLayout) view.findViewById(R.id.layoutexp);
        mBottomLayout = (RelativeLayout) view.findViewById(R.id.bottomlayout);
        mNextbtn = (Button) view.findViewById(R.id.nextbtn);

        // Goal row: toggles the goal radio group and collapses the experience group, so tapping
        // one header never leaves both lists open from these rows.
        mLayoutGoal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRadioGroup.getVisibility() == View.GONE)
                    mRadioGroup.setVisibility(View.VISIBLE);
                else
                    mRadioGroup.setVisibility(View.GONE);

                if (mRadioGroup1.getVisibility() == View.VISIBLE)
                    mRadioGroup1.setVisibility(View.GONE);
            }

        });


        // If loading fails, the error is only logged and mDicSettings keeps its previous value,
        // which is null on first creation; the listeners' own try blocks then catch the resulting
        // exceptions.
        try {
            mDicSettings = WorkoutPlansPreferences.getInstance().getTPUserSettings();
        } catch (Exception exception) {
            Log.e(TAG, "Exception", exception);
        }

        // checkedId of -1 means the selection was cleared, which only triggers a hint toast.
        // Otherwise the checked button's tag becomes the goal, and it is saved and marked as an
        // edit only when the stored goal was empty or different.
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                try {
                    if (checkedId == -1) {
                        ToastUtils.makeInfoToast(getActivity(), getString(R.string.itemSelection), Toast.LENGTH_LONG).show();
                    } else {
                        // The button is found through the host returned by getParent() rather than
                        // through the group argument.
                        RadioButton rb = (RadioButton) getParent().findViewById(checkedId);
                        mEdited = false;
                        if (TextUtils.isEmpty(mDicSettings.getGoal()) || !rb.getTag().equals(mDicSettings.getGoal())) {
                            mDicSettings.setGoal((String) rb.getTag());
                            WorkoutPlansPreferences.getInstance().setTPUserSettings(mDicSettings);
                            mEdited = true;
                        }
                    }
                } catch (Exception exception) {
                    Log.e(TAG, "Exception while radiogroup setOnCheckedChangeListener: ", exception);
                }
            }
        });



        // Experience row: toggles the experience group and collapses the goal group.
        mLayoutexp.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {

                toggleRadioGroup1();
                if (mRadioGroup.getVisibility() == View.VISIBLE) {
                    mRadioGroup.setVisibility(View.GONE);
                }
            }
        });

        // Mirrors the goal listener for workout experience. The button tag is the stored value,
        // and it is saved and marked as an edit only when it differs or nothing was stored.
        mRadioGroup1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                try {
                    if (checkedId == -1) {
                        ToastUtils.makeInfoToast(getActivity(), getString(R.string.itemSelection), Toast.LENGTH_LONG).show();
                    } else {
                        mEdited = false;
                        RadioButton rb = (RadioButton) getParent().findViewById(checkedId);
                        if (TextUtils.isEmpty(mDicSettings.getWorkoutExperience()) || !rb.getTag().equals(mDicSettings.getWorkoutExperience())) {
                            mDicSettings.setWorkoutExperience((String) rb.getTag());
                            WorkoutPlansPreferences.getInstance().setTPUserSettings(mDicSettings);
                            mEdited = true;
                        }
                    }
                } catch (Exception exception) {
                    Log.e(TAG, "Exception while radiogroup1 setOnCheckedChangeListener: ", exception);
                }
            }
        });

        // Edit mode only: the cancel-program and clear-video-cache rows get confirmation dialogs.
        if (!getPlannedProgram()) {
            mCancelProgramLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder
                            .setTitle(getString(R.string.program))
                            .setMessage(getString(R.string.cancel_program))
                            .setCancelable(false)
                            .setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // On success the stored program is cleared and this fragment
                                    // popped. On failure an error dialog is shown only while still
                                    // attached, and its OK button pops the fragment; if detached,
                                    // nothing is popped.
                                    ProgramEngine.getInstance().cancelProgram(new ProgramEngine.SubscriptionListener() {
                                        @Override
                                        public void success(boolean success) {
                                            WorkoutPlansPreferences.getInstance().clearProgram();
                                            getParent().pop();
                                        }

                                        @Override
                                        public void failure(Exception error) {
                                            if (getActivity() != null && ContextUtils.isAttachedToNotFinishing(ProgramSettingsFragment.this)) {
                                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                                                alertDialogBuilder
                                                        .setTitle(R.string.error)
                                                        .setMessage(String.format(getString(R.string.err_message), error.toString()))
                                                        .setPositiveButton(R.string.action_ok,
                                                                new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int id) {
                                                                        dialog.cancel();
                                                                        getParent().pop();
                                                                    }
                                                                });
                                                AlertDialog alertDialog = alertDialogBuilder.create();
                                                alertDialog.show();
                                            }
                                        }
                                    });


                                }
                            })
                            .setNegativeButton(R.string.action_no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            });

            mClearVideoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The fragment is checked before building the dialog so getActivity() is not
                    // used while detached or finishing.
                    if (!ContextUtils.isDetachedOrAttachedToFinishing(ProgramSettingsFragment.this)) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        alertDialogBuilder
                                .setTitle(getString(R.string.confirm_delete))
                                .setMessage(getString(R.string.clear_video_cache))
                                .setCancelable(false)
                                .setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The cleanup task runs on the API's shared HTTP executor
                                        // instead of AsyncTask's default executor.
                                        new ClearStoredData().executeOnExecutor(API.getInstance().mHTTPAsyncTasksExecutor);
                                    }
                                })
                                .setNegativeButton(R.string.action_no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                }
            });

        }


        // Looks up the same two rows again that were assigned above; the values are unchanged.
        mProgramLayout = (RelativeLayout) view.findViewById(R.id.programsLayout);
        mFittestLayout = (RelativeLayout) view.findViewById(R.id.fittestLayout);

        // Setup mode: the Next button validates and submits, and the experience row listener is
        // registered again.
        if (getPlannedProgram()) {

            mNextbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Checks run in order: weekdays (skipped in free-play mode), then experience,
                    // then goal. The first missing one shows an alert and nothing is saved.
                    if ((!WorkoutPlansPreferences.getInstance().isFreePlayMode()) && !isAnyWeekDaySelected())
                        DialogUtils.showAlertDialog(getString(R.string.app_name), getString(R.string.select_schedule_days), getActivity());
                    else if (mDicSettings.getWorkoutExperience() == null || mDicSettings.getWorkoutExperience().length() <= 0)
                        DialogUtils.showAlertDialog(getString(R.string.app_name), getString(R.string.select_workout_experience), getActivity());
                    else if (mDicSettings.getGoal() == null || mDicSettings.getGoal().length() <= 0)
                        DialogUtils.showAlertDialog(getString(R.string.app_name), getString(R.string.select_workout_goals), getActivity());
                    else {

                        // Settings are reloaded from preferences first, which already hold the
                        // radio choices saved by the listeners, and then the checked days are
                        // added.
                        if ((!WorkoutPlansPreferences.getInstance().isFreePlayMode())) {
                            try {
                                mDicSettings = WorkoutPlansPreferences.getInstance().getTPUserSettings();
                            } catch (Exception exception) {
                                Log.e(TAG, "Exception", exception);
                            }
                            // Bracketed list of checked enum names, e.g. "[MON, THU]".
                            String joinDays = getCheckedWeekDays();
                            try {
                                mDicSettings.setScheduleDays(joinDays);
                                Date d = DateUtils.resetFromDate(new Date());
                                // start on the first scheduled weekday within the next days
                                for (int i = 0; i < 10; i++) {
                                    String s = DateUtils.getFormattedDateString(d, "EEE");

                                    if (joinDays.contains(s.toUpperCase())) {
                                        mDicSettings.setScheduleStartDate(d.getTime());
                                        break;
                                    } else {
                                        // 86400000 ms is one 24-hour day.
                                        d = new Date(d.getTime() + 86400000L);
                                    }
                                }

                                // Saving happens before the POST. If anything above throws, the
                                // catch only logs, and neither the save nor the post happens.
                                WorkoutPlansPreferences.getInstance().setTPUserSettings(mDicSettings);
                                postToServer();
                                return;

                            } catch (Exception exception) {
                                Log.e(TAG, "JSONException", exception);
                            }
                        } else
                            WorkoutPlansPreferences.getInstance().setTPUserSettings(mDicSettings);

                    }

                }
            });

            // Replaces the experience-row listener set earlier with one of identical behaviour.
            mLayoutexp.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View v) {
                    toggleRadioGroup1();
                    if (mRadioGroup.getVisibility() == View.VISIBLE) {
                        mRadioGroup.setVisibility(View.GONE);
                    }
                }
            });


        }

        // Program row: stores the currently checked days, opens the plan recommendation screen and
        // pops this fragment, so the recommendation screen returns to the previous entry.
        if (mProgramLayout != null)
            mProgramLayout.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View v) {

                    mDicSettings = WorkoutPlansPreferences.getInstance().getTPUserSettings();
                    mDicSettings.setScheduleDays(getCheckedWeekDays());
                    WorkoutPlansPreferences.getInstance().setTPUserSettings(mDicSettings);
                    Intent intent = new Intent(getActivity(), PlanRecommendationActivity.class);
                    startActivity(intent);
                    getParent().pop();
                }
            });

        // Fitness test row: loads test exercises for the current schedule id (an empty string when
        // none is set). With no exercises it shows an explanatory alert; otherwise it pushes the
        // fitness test fragment.
        mFittestLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Database db = new Database();
                DataFitnessTestLog log = new DataFitnessTestLog();
                ArrayList<DataFitnessExercise> exercises = log.getExercisesForSchedule(WorkoutPlansManager.getInstance().getScheduleId() == null ? "" : WorkoutPlansManager.getInstance().getScheduleId(), db);
                if (exercises == null || exercises.size() < 1) {
                    DialogUtils.showAlertDialog(getString(R.string.fittestTitle), getString(R.string.fittestMsg), getActivity());
                } else {
                    TPFitnessTestFragment frag = new TPFitnessTestFragment();
                    getParent().push(frag, true);
                }
            }
        });

        return view;
    }

    /**
     * Depth-first walk that visits children before their parent. Tagged LinearLayout rows are
     * collected and get this fragment as click listener. Each CheckBox found is unchecked and
     * appended once, so list order equals layout order, which the WeekDay index mapping depends
     * on.
     */
    private void initializeDayView(View view) {
        if (view instanceof ViewGroup) {
            int count = ((ViewGroup) view).getChildCount();
            for (int i = 0; i < count; i++) {
                View next = ((ViewGroup) view).getChildAt(i);
                initializeDayView(next);

            }
            if (view instanceof LinearLayout && CHECK_BOX_LAYOUT_TAG.equals(view.getTag())) {
                if (mCheckBoxLayout == null) {
                    mCheckBoxLayout = new ArrayList<LinearLayout>();
                }
                mCheckBoxLayout.add((LinearLayout) view);
                view.setOnClickListener(this);
            }
        } else if (view instanceof CheckBox) {
            if (mCheckBoxes == null) {
                mCheckBoxes = new ArrayList<CheckBox>();
            }
            CheckBox checkBox = (CheckBox)view;
            if (!containsCheckbox(checkBox)) {
                mCheckBoxes.add(checkBox);
                checkBox.setChecked(false);
            }
        }
    }

    /**
     * Linear scan that compares view ids, so a second checkbox with an id already in the list is
     * ignored.
     */
    private boolean containsCheckbox(CheckBox checkBox) {
        if (mCheckBoxes != null) {
            CheckBox chk;
            for (Iterator<CheckBox> iterator = mCheckBoxes.iterator(); iterator.hasNext(); ) {
                chk = iterator.next();
                if (chk.getId() == checkBox.getId()) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Sets the toolbar arrow to the icon-font glyph mapped as "arrow_left" and routes taps to
     * onBackPressed, so the toolbar and system back follow the same save logic.
     */
    private void initBackArrow() {
        CenteredCustomFontView arrow = (CenteredCustomFontView) view.findViewById(R.id.toolbar_back_arrow);
        arrow.setText(MaterialDesignIconMap.getInstance().get("arrow_left"));
        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Pops this fragment when the result code equals REQUEST_CODE.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == REQUEST_CODE) {
            getParent().pop();
        }
    }

    /**
     * Shows the progress dialog, reusing an existing one, and POSTs the program settings. On
     * success, while attached, it starts the download activity, dismisses the dialog and finishes
     * the host activity. On failure it only dismisses the dialog, leaving the user on this screen.
     */
    void postToServer() {
        if (mProgressDialog == null)
            mProgressDialog = new ProgressDialog(getActivity());

        mProgressDialog.setMessage(getString(R.string.loading));
        mProgressDialog.show();
        ProgramEngine.getInstance().postToServer("POST", new ProgramEngine.POSTListener() {
            @Override
            public void success(APIObject json) {
                if (ContextUtils.isAttachedToNotFinishing(ProgramSettingsFragment.this)) {
                    Intent intent = new Intent(getParent(), SettingsProgamsDownloadActivity.class);
                    startActivityForResult(intent, REQUEST_CODE);
                    clearDialog();
                    getParent().finish();
                }
            }
            @Override
            public void failure(Exception error) {
                if (ContextUtils.isAttachedToNotFinishing(ProgramSettingsFragment.this)) {
                    clearDialog();
                }
            }
        });
    }


    /**
     * Restores checked weekdays and radio selections from stored settings, then applies the
     * visibility set for the current mode. Restore errors are logged, and visibility is applied
     * anyway.
     */
    public void onResume() {
        super.onResume();
        try {
            Resources.Theme theme = view.getContext().getTheme();
            mDicSettings = WorkoutPlansPreferences.getInstance().getTPUserSettings();
            String scheduleDays = mDicSettings.getScheduleDays();
            if(!TextUtils.isEmpty(scheduleDays)) {
                // '[', ',' and ']' all act as delimiters, so "[MON, THU]" yields "MON" and " THU",
                // which trim() cleans up. A token that is not a WeekDay name throws, which skips
                // the radio restore but not the visibility code below.
                StringTokenizer st = new StringTokenizer(scheduleDays, "[,]");
                while (st.hasMoreTokens()) {
                    WeekDay weekDay = WeekDay.valueOf(st.nextToken().trim());
                    checkSchedule(weekDay, theme);
                }
            }

            // Every child must be a RadioButton carrying a tag. Checking the stored one fires the
            // group listener, which resets mEdited to false and finds the value unchanged.
            if(!TextUtils.isEmpty(mDicSettings.getGoal())){
                int count = mRadioGroup.getChildCount();
                for (int i=0; i<count; i++) {
                    RadioButton radioButton = (RadioButton) mRadioGroup.getChildAt(i);
                    radioButton.setChecked(radioButton.getTag().equals(mDicSettings.getGoal()));
                }
            }

            String workOutExperience = mDicSettings.getWorkoutExperience();
            if(!TextUtils.isEmpty(workOutExperience)){
                int count = mRadioGroup1.getChildCount();
                for (int i=0; i<count; i++) {
                    RadioButton radioButton = (RadioButton) mRadioGroup1.getChildAt(i);
                    radioButton.setChecked(radioButton.getTag().equals(workOutExperience));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "JSONException - onResume ", e);
        }
        // Setup mode shows only the schedule, both open radio groups and the bottom Next layout.
        // Edit mode outside free play shows every row. Free-play mode hides schedule, cancel and
        // cache rows and shows the no-program text.
        if (getPlannedProgram())
        {
            mBottomLayout.setVisibility(View.VISIBLE);
            mProgressLayout.setVisibility(View.GONE);
            mFittestLayout.setVisibility(View.GONE);
            mSeparaterLayout.setVisibility(View.GONE);
            mSeparaterLayout1.setVisibility(View.GONE);
            mSeparaterLayout2.setVisibility(View.GONE);
            mCurrentLayout.setVisibility(View.GONE);
            mProgramLayout.setVisibility(View.GONE);
            mCancelLayout.setVisibility(View.GONE);
            mCancelProgramLayout.setVisibility(View.GONE);
            mClearVideoLayout.setVisibility(View.GONE);
            mLayoutSchedule.setVisibility(View.VISIBLE);
            mScheduleInnerLayout.setVisibility(View.VISIBLE);
            mSeparater.setVisibility(View.GONE);
            mBottomFrame.setVisibility(View.GONE);
            mRadioGroup.setVisibility(View.VISIBLE);
            mRadioGroup1.setVisibility(View.VISIBLE);

        }
        else if (!WorkoutPlansPreferences.getInstance().isFreePlayMode()){

            mProgressLayout.setVisibility(View.VISIBLE);
            mFittestLayout.setVisibility(View.VISIBLE);
            mSeparaterLayout.setVisibility(View.VISIBLE);
            mSeparaterLayout1.setVisibility(View.VISIBLE);
            mSeparaterLayout2.setVisibility(View.VISIBLE);
            mCurrentLayout.setVisibility(View.VISIBLE);
            mProgramLayout.setVisibility(View.VISIBLE);
            mLayoutSchedule.setVisibility(View.VISIBLE);
            mScheduleInnerLayout.setVisibility(View.VISIBLE);
            mClearVideoLayout.setVisibility(View.VISIBLE);
            mCancelLayout.setVisibility(View.VISIBLE);
            mCancelProgramLayout.setVisibility(View.VISIBLE);
            mSeparater.setVisibility(View.VISIBLE);
            mBottomFrame.setVisibility(View.VISIBLE);

            // The current program's name is shown, and the fallback text is used when there is no
            // program or its name is empty.
            if(WorkoutPlansManager.getInstance().getProgram()!=null)
            mPrograms.setText(WorkoutPlansManager.getInstance().getProgram().programName);

            if (mPrograms.getText().length() < 1) {
                mPrograms.setText(getString(R.string.no_active_program));
            }
        }
        else
        {
            mLayoutSchedule.setVisibility(View.GONE);
            mScheduleInnerLayout.setVisibility(View.GONE);
            mClearVideoLayout.setVisibility(View.GONE);
            mCancelLayout.setVisibility(View.GONE);
            mCancelProgramLayout.setVisibility(View.GONE);
            mSeparater.setVisibility(View.GONE);
            mBottomFrame.setVisibility(View.GONE);
            mSeparaterLayout1.setVisibility(View.GONE);
            mPrograms.setText(getString(R.string.no_active_program));
        }
    }

    /**
     * Marks a day as scheduled by giving its checkbox the schedule_check drawable and checking it.
     * onClick undoes this with an empty StateListDrawable, so unchecked days show no button image.
     */
    void checkSchedule(WeekDay daySelected,Resources.Theme theme){

        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.schedule_check, theme);
        CheckBox checkBoxSelected = getCheckBox(daySelected);
        checkBoxSelected.setButtonDrawable(drawable);
        checkBoxSelected.setChecked(true);
    }

    /**
     * Creates and shows a non-cancelable dialog only when none exists; if mProgressDialog is
     * already set, it is neither shown again nor changed.
     */
    private void showDialog() {
        if (!ContextUtils.isDetachedOrAttachedToFinishing(this)) {
            if (null == mProgressDialog) {
                mProgressDialog = new ProgressDialog(getActivity());
                mProgressDialog.setMessage(getString(R.string.loading));
                mProgressDialog.show();
                mProgressDialog.setCancelable(false);
            }
        }
    }

    /**
     * In edit mode, when something was edited, free play is off and at least one day is checked,
     * it saves the days with the upload flag and PUTs them. The fragment pops after success or
     * after the error dialog's OK. In every other case it pops at once. Always returns false.
     */
    @Override
    public boolean onBackPressed() {
        if(!getPlannedProgram()){
            if(mEdited && !WorkoutPlansPreferences.getInstance().isFreePlayMode()){
                if(isAnyWeekDaySelected()){
                    try {
                        mDicSettings = WorkoutPlansPreferences.getInstance().getTPUserSettings();
                        String joinDays = getCheckedWeekDays();
                        mDicSettings.setScheduleDays(joinDays);
                        mDicSettings.setUpload(true);
                        WorkoutPlansPreferences.getInstance().setTPUserSettings(mDicSettings);
                        showDialog();
                        // The PUT completes asynchronously, so popping happens inside the listener
                        // rather than after this call returns.
                        ProgramEngine.getInstance().postToServer("PUT", new ProgramEngine.POSTListener() {
                            @Override
                            public void success(APIObject json) {
                                clearDialog();
                                getParent().pop();
                            }

                            @Override
                            public void failure(Exception error) {
                                if (mProgressDialog != null)
                                    clearDialog();
                                if (!ContextUtils.isDetachedOrAttachedToFinishing(ProgramSettingsFragment.this)) {
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                                    alertDialogBuilder
                                            .setTitle(R.string.error_occured)
                                            .setMessage(String.format(getString(R.string.error_uploading_schedule), error))
                                            .setCancelable(false)
                                            .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                    getParent().pop();
                                                }
                                            });
                                    AlertDialog alertDialog = alertDialogBuilder.create();
                                    alertDialog.show();
                                }
                            }
                        });
                        // Writes the same settings object again right after starting the PUT; it
                        // was already saved above.
                        WorkoutPlansPreferences.getInstance().setTPUserSettings(mDicSettings);
                    } catch (Exception e) {
                        // Failures while preparing or starting the upload get the same error
                        // dialog as a server failure, and OK pops the fragment.
                        if (!ContextUtils.isDetachedOrAttachedToFinishing(this)) {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                            alertDialogBuilder
                                    .setTitle(R.string.error_occured)
                                    .setMessage(String.format(getString(R.string.error_uploading_schedule), e))
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            getParent().pop();
                                        }
                                    });
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }
                    }
                }else{
                    getParent().pop();
                }
            }else{
                getParent().pop();
            }
        }else{
            getParent().pop();
        }

        return false;
    }

    /**
     * Handles taps on weekday rows, and on checkboxes if they route here. The view id is mapped to
     * its WeekDay, and a row tap is resolved to that day's checkbox by ordinal. The check and
     * drawable are flipped, and the tap is marked as an edit. Views that map to no day are
     * ignored.
     */
    @Override
    public void onClick(View v) {
        WeekDay weekDayToggled = getWeekDayByViewId(v.getId());
        if (weekDayToggled != null) {
            CheckBox checkBoxToToggle;
            if (v instanceof CheckBox) {
                checkBoxToToggle = (CheckBox)v;
            } else {
                checkBoxToToggle = getCheckBox(weekDayToggled);
            }
            mEdited = true;
            if (checkBoxToToggle.isChecked()) {
                checkBoxToToggle.setChecked(false);
                checkBoxToToggle.setButtonDrawable(new StateListDrawable());
            } else {
                checkSchedule(weekDayToggled, v.getContext().getTheme());
            }
        }
    }

    /**
     * Recursively deletes the contents and then the path itself, returning the result of that last
     * delete. If listFiles returns null (the path is not a directory, or listing fails), it
     * returns true without deleting the path. A missing path returns whatever delete() gives for
     * it.
     */
    public static boolean deleteDirectory(File path) {
        if( path.exists() ) {
            File[] files = path.listFiles();
            if (files==null) {
                return true;
            }
            for(int i=0; i<files.length; i++) {
                if(files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        return( path.delete() );
    }

    /**
     * Declaration order is Sunday to Saturday and must match the layout order of the checkboxes
     * and rows; the names are the tokens stored in schedule days and compared against uppercased
     * short day names.
     */
    public enum WeekDay{
        SUN,
        MON,
        TUE,
        WED,
        THU,
        FRI,
        SAT;
    }
    /**
     * Checkbox ids are searched before row ids, and the list index becomes the ordinal, e.g. a
     * match at index 0 gives SUN. Returns null when neither list holds the id.
     */
    private WeekDay getWeekDayByViewId(int viewId) {
        for (int i =0; i< mCheckBoxes.size(); i++) {
            if (mCheckBoxes.get(i).getId() == viewId) {
                return WeekDay.values()[i];
            }
        }
        for (int i =0; i< mCheckBoxLayout.size(); i++) {
            if (mCheckBoxLayout.get(i).getId() == viewId) {
                return WeekDay.values()[i];
            }
        }

        return null;
    }
    /**
     * Indexes mCheckBoxes by ordinal, so MON gives the second checkbox found in the layout.
     */
    public CheckBox getCheckBox(WeekDay weekDay){
        return mCheckBoxes.get(weekDay.ordinal());
    }

    /**
     * True as soon as one checkbox is checked; an empty list gives false.
     */
    private boolean isAnyWeekDaySelected(){
        for(CheckBox checkBox : mCheckBoxes){
            if(checkBox.isChecked()){
                return true;
            }
        }
        return false;
    }
    /**
     * Relies on ArrayList.toString, giving e.g. "[MON, THU]" or "[]" when nothing is checked;
     * onResume and the start-date search both depend on this format.
     */
    private String getCheckedWeekDays() {
        ArrayList<String> scheduledDays = new ArrayList<String>();
        for (int i =0; i< mCheckBoxes.size(); i++ ) {
            if (mCheckBoxes.get(i).isChecked()) {
                scheduledDays.add(WeekDay.values()[i].toString());
            }
        }
        return scheduledDays.toString();
    }

    private void toggleRadioGroup1() {
        if (mRadioGroup1.getVisibility() == View.GONE)
            mRadioGroup1.setVisibility(View.VISIBLE);
        else
            mRadioGroup1.setVisibility(View.GONE);

    }

    /**
     * Expects mProgressDialog to be non-null. A dialog that is not showing is left in place for
     * reuse, and only a showing one is dismissed and released.
     */
    private void clearDialog() {

        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Clears cached program videos in the background. A non-cancelable progress dialog is shown
     * while the fragment is attached, and a toast is shown once done.
     */
    private class ClearStoredData extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // progressDialog stays null when onPreExecute found the fragment detached, hence the
            // check.
            if (progressDialog != null)
                progressDialog.cancel();

            if (!ContextUtils.isDetachedOrAttachedToFinishing(ProgramSettingsFragment.this))
                ToastUtils.makeInfoToast(getActivity(), getString(R.string.clearCache), Toast.LENGTH_LONG).show();

        }

        @Override
        protected void onPreExecute() {

            if(!ContextUtils.isDetachedOrAttachedToFinishing(ProgramSettingsFragment.this)){

                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.clear_cache));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Errors while resolving or deleting the video path are only logged, so
                // onPostExecute still closes the dialog and shows the toast.
                String path = WorkoutPlanCache.getProgramVideoPath();
                File fPath = new File(path);
                deleteDirectory(fPath);
            } catch (Exception e) {
                Log.e(TAG, "exception", e);
            }
            return null;
        }
    }

}
