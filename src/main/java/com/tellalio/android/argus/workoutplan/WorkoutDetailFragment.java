/*
 * Shows one program workout as a list of its exercises under a header. A "do workout" tap then
 * runs a chain: it checks that the program files directory exists, downloads each exercise video
 * in background rounds, records the workout and a new workout log in the local database, and opens
 * the player. The workout comes in through newInstance. onCreateView fills the header and
 * mJSONArray, onResume binds the adapter and the row clicks, and onPause saves the scroll position
 * for the next refreshData. downloadVideos, DownloadVideo.onPostExecute and end share
 * mDownloadedVideos, startVideoDownloading and mIsCheck, and the root view is cached in a field
 * for reuse.
 */
package com.tellalio.android.argus.workoutplan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellalio.android.argus.secret_settings.SecretSettingsPreferences;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.model.WorkoutExercises;
import com.tellalio.android.argus.calories.common.BaseFragment;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.FileUtils;
import com.tellalio.android.argus.utils.datetime.DateUtils;
import com.tellalio.android.argus.utils.picasso.BitmapBorderTransformation;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.utils.reachability.InternetReachabilityManager;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.workoutplan.common.Utils;
import com.tellalio.android.argus.workoutplan.data.Database;
import com.tellalio.android.argus.workoutplan.data.fitness.DataFitnessSearchExercises;
import com.tellalio.android.argus.workoutplan.data.fitness.DataFitnessWorkout;
import com.tellalio.android.argus.workoutplan.data.fitness.DataFitnessWorkoutExercise;
import com.tellalio.android.argus.workoutplan.data.fitness.DataFitnessWorkoutLog;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgramWorkout;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlanCache;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlansManager;
import com.squareup.picasso.Downloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkoutDetailFragment extends BaseFragment {
    private static String TAG = WorkoutDetailFragment.class.getSimpleName();
    /**
     * Intent extra keys read by WorkoutPlayerActivity; end() fills them with the new log's uuid
     * and the workout object.
     */
    private static final String WORKOUT_LOG_UUID = "workout_log_uuid";
    private static final String WORKOUT_JSONOBJECT = "workout_jsonobject";

    /**
     * getView joins these three parts around an exercise name to build a thumbnail address, which
     * then goes through getContentUrl.
     */
    private static final String THUMBNAIL_PATH = "http://static.example/fb_app_images/fitness_img_v5.0/thumbs/";
    private static final String THUMB_PREFIX = "thumb-";
    private static final String IMAGE_FORMAT = "-a.jpg";

    /**
     * Keys of the per-exercise map that end() stores; the param_order entry holds the other keys
     * joined by commas in the order they were added.
     */
    private static final String PROPERTY_SETS = "sets";
    private static final String PROPERTY_REPS = "reps";
    private static final String PROPERTY_REST = "rest";
    private static final String PROPTERT_PARAMS = "param_order";
    /**
     * end() leaves out exercise rows whose type equals this value, ignoring case.
     */
    private static final String HEADER = "header";

    /**
     * Workout type stored for a new workout: FREEPLAY when mIsTry is set, PROGRAM otherwise.
     */
    private static final String PROGRAM = "Program";
    private static final String FREEPLAY = "Freeplay";
    /**
     * Appended to every video value from an exercise's video map to form the file name that is
     * downloaded and stored.
     */
    private static final String MP4_FORMAT=".mp4";
    ;
    private Context mContext;
    private ListView mDetailList;
    /**
     * Marks a download that must resume in onResume. It is set when the user is sent to
     * ProgramDownloadActivity or when a round ends while the fragment is detached.
     */
    private Boolean mIsCheck = false;
    private Boolean mIsTry = false;
    /**
     * Root view kept across onCreateView calls so the same hierarchy can be handed back instead of
     * inflated again.
     */
    private View view;
    /**
     * First visible list position and its pixel offset, saved in onPause and restored by
     * refreshData.
     */
    private int index = 0;
    private int mTopOffset = 0;
    /**
     * Number of videos the last round finished; each new round must beat it or the chain stops.
     */
    private Integer mDownloadedVideos = 0;
    /**
     * Keeps the button from starting a second download chain while one is running; it is cleared
     * on failure or on detach.
     */
    private boolean startVideoDownloading = false;
    private View mHeader;
    /**
     * Exercises of the workout in program order; list position p maps to index p - 1 because of
     * the header row.
     */
    private List<WorkoutExercises> mJSONArray;
    private DataProgramWorkout mDataProgramWorkout;
    private WorkoutAdapter mWorkoutAdapter;
    private DataProgramWorkout mWorkoutObject;
    /**
     * Video file names, rebuilt by downloadProgramVideos at the start of every round.
     */
    private ArrayList<String> mArrayVideos;

    public void setWorkoutJsonObject(DataProgramWorkout dic) {
        mWorkoutObject = dic;
    }

    public DataProgramWorkout getWorkoutObject() {
        return mWorkoutObject;
    }

    public void setCheck(Boolean check) {
        mIsCheck = check;
    }

    public Boolean getCheck() {
        return mIsCheck;
    }

    public void setTry(Boolean check) {
        mIsTry = check;
    }

    public Boolean getTry() {
        return mIsTry;
    }

    /**
     * The workout is kept only in a field through the setter, not in an arguments bundle.
     */
    public static WorkoutDetailFragment newInstance(DataProgramWorkout dic) {
        WorkoutDetailFragment frag = new WorkoutDetailFragment();
        frag.setWorkoutJsonObject(dic);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // If the cached view still sits in a parent, it is detached and returned unchanged. If it
        // has no parent, execution falls through and, when online, a new hierarchy is inflated.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
                return view;
            }
        }

        // When offline nothing is built: the cached view, null on the first call, is returned and
        // mDetailList stays null, which onResume and onPause check for.
        if (InternetReachabilityManager.isOnline()) {

            mDataProgramWorkout = new DataProgramWorkout();

            try {
                // mDataProgramWorkout ends up as the same object set through setWorkoutJsonObject;
                // end() reads its uuid and name.
                mDataProgramWorkout = getWorkoutObject();
            } catch (Exception e2) {
                Log.e(TAG, "JSONException: ", e2);
            }

            view = inflater.inflate(R.layout.fragment_subs_workoutdetail, null);
            TextView toptitle = (TextView) view.findViewById(R.id.toolbar_text_view_title);
            try {
                toptitle.setText(getWorkoutObject().workoutName);
            } catch (Exception e) {
                Log.e(TAG, "JSONException", e);
            }
            initBackArrow();
            mDetailList = (ListView) view.findViewById(R.id.listview_workout_fitnessworkout);

            mHeader = getActivity().getLayoutInflater().inflate(R.layout.header_program_workout_detail,
                    null);

            // The header is added as non-selectable, so it takes list position 0 and the exercise
            // rows start at 1.
            mDetailList.addHeaderView(mHeader, null, false);
            mHeader.setClickable(false);
            mContext = getActivity();
            Button doWorkout = (Button) view.findViewById(R.id.btnDoWorkout);
            doWorkout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Offline taps only report the failed connection. If the program files
                    // directory is missing, mIsCheck is set and ProgramDownloadActivity opens so
                    // that onResume can resume. Otherwise a chain starts from mDownloadedVideos
                    // unless one is already running.
                    if (InternetReachabilityManager.isOnline()) {
                        if (!Utils.isDirFilesExist()) {
                            setCheck(true);
                            Intent intent = new Intent(mContext, ProgramDownloadActivity.class);
                            startActivity(intent);

                        }
                        else if (!startVideoDownloading) {
                            downloadVideos(mDownloadedVideos);
                        }
                    }
                    else {
                        WorkoutPlansManager.getInstance().failedConnection(mContext);
                    }

                }
            });

            TextView desc = (TextView) mHeader.findViewById(R.id.cell_workout_description);
            TextView title = (TextView) mHeader.findViewById(R.id.cell_workout_title);
            TextView exCount = (TextView) mHeader.findViewById(R.id.cell_exercise_count);
            try {
                desc.setText(getWorkoutObject().workoutDescription);
                title.setText(getWorkoutObject().workoutName);
                mJSONArray = getWorkoutObject().getWorkoutExercises();
                // The count label is set only for a non-empty list; for example, five exercises
                // give "5 Ex.".
                if (mJSONArray != null && mJSONArray.size() > 0)
                    exCount.setText(mJSONArray.size() + " Ex.");
            } catch (Exception e1) {
                Log.e(TAG, "JSONException: ", e1);
            }

        }

        return view;
    }

    /**
     * The toolbar arrow shows a Material icon glyph and pops this fragment from the parent's
     * navigation stack.
     */
    private void initBackArrow() {
        CenteredCustomFontView arrow = (CenteredCustomFontView)view.findViewById(R.id.toolbar_back_arrow);
        arrow.setText(MaterialDesignIconMap.getInstance().get("arrow_left"));
        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getParent().pop();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        getParent().getActiveFragment();

        // mDetailList is null when onCreateView ran offline, so there is nothing to bind yet.
        if (mDetailList == null) {
            return;
        }

        // A new adapter is built on every resume, which also restores the scroll position saved in
        // onPause.
        refreshData();
        // Resumes a pending download once the program files exist. mIsCheck is cleared only when
        // online, so an offline resume keeps it set for the next attempt.
        if (getCheck() && Utils.isDirFilesExist()) {
            if (InternetReachabilityManager.isOnline()) {
                setCheck(false);
                downloadVideos(mDownloadedVideos);
            }
            else {
                WorkoutPlansManager.getInstance().failedConnection(mContext);
            }
        }

        mDetailList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView adapterView, View clickedView, int position, long id) {
                // show the exercise; position 0 is the list header
                Database database = new Database();
                FitnessExerciseViewFragment frag = new FitnessExerciseViewFragment();

                try {
                    // The header takes position 0, so tapping the first exercise row (position 1)
                    // opens index 0. An error such as a null list is caught and logged.
                    WorkoutExercises workoutExercises = mJSONArray.get(position - 1);
                    frag.setExercise(new DataFitnessSearchExercises(database, workoutExercises
                            .getExerciseUuid()));
                    frag.setValue(true);
                    frag.setHideControls(true);
                    getParent().push(frag, true);
                } catch (Exception e) {
                    Log.e(TAG, "JSONException", e);
                }

            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mDetailList == null) {
            return;
        }
        // The saved offset is the top of the first visible child. For example, row 4 scrolled 30
        // px off the top gives index 4 and mTopOffset -30.
        index = mDetailList.getFirstVisiblePosition();
        final View v = mDetailList.getChildAt(0);
        mTopOffset = (v == null) ? 0 : v.getTop();
    }

    private void refreshData() {
        mWorkoutAdapter = new WorkoutAdapter(mContext, mJSONArray);
        mDetailList.setAdapter(mWorkoutAdapter);
        mDetailList.setSelectionFromTop(index, mTopOffset);

    }

    /**
     * For each exercise, each video map value longer than one character becomes a file name. For
     * example, values "squat" and "" give one entry, "squat.mp4". Duplicates across exercises are
     * kept, and an error skips only that one exercise.
     */
    private void downloadProgramVideos() {
        mArrayVideos = new ArrayList<>();
        for (int i = 0; i < mJSONArray.size(); i++) {
            try {
                WorkoutExercises c = mJSONArray.get(i);
                Map<String, String> jObj = c.getExerciseVideoJson();
                if (jObj != null) {
                    for (String val : jObj.values()) {
                        if (val.length() > 1) {
                            mArrayVideos.add(val+MP4_FORMAT);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "JSONException", e);
            }
        }
    }

    /**
     * Stores the workout under a schedule-specific uuid, creating it with its exercises if it does
     * not exist yet. It then adds a log entry for now and opens the player for that log.
     */
    private void end() {
        DataFitnessWorkoutExercise fitnessWoExercise;
        DataFitnessWorkoutLog dataFitnessWorkoutLog = new DataFitnessWorkoutLog();

        // Stores the current time as the log date; readingOn later reads it back through
        // getNELogDate.
        DateUtils.setNELogDate(new Date(), mContext);
        ArrayList<DataFitnessWorkoutExercise> data = new ArrayList<DataFitnessWorkoutExercise>();
        Database db = new Database(true);
        String workout_uuid = mDataProgramWorkout.uuid;

        /* compose workout ID Program id and schedule workout id */
        String scheduleId = WorkoutPlansManager.getInstance().getScheduleId();
        // With a schedule id the uuid is composed; for example, workout "w1" on schedule "s7"
        // gives "w1_s7", so each schedule gets its own workout record.
        if (scheduleId != null) {
            workout_uuid = String.format("%s_%s", mDataProgramWorkout.uuid, scheduleId);
        }
        // step 1: check for an exisiting workout or create new workout
        DataFitnessWorkout work = new DataFitnessWorkout(workout_uuid, db);
        // The constructor looks the workout up by uuid, and an id below 1 is taken to mean no
        // record exists.
        if (work.fitnessWorkoutId < 1) {
            DataFitnessWorkout dataFitnessWorkout = new DataFitnessWorkout();
            Long userId = Long.parseLong("1");
            dataFitnessWorkout.userId = userId;
            dataFitnessWorkout.createdOn = DateUtils.convertToUTC(new Date(), mContext);
            dataFitnessWorkout.uuid = workout_uuid;
            dataFitnessWorkout.workoutName = mDataProgramWorkout.workoutName;
            if (mIsTry) {
                dataFitnessWorkout.workoutType = FREEPLAY;
            }
            else {
                dataFitnessWorkout.workoutType = PROGRAM;
            }
            dataFitnessWorkout.originatorUuid = "";
            // A new workout goes one place after the current highest sort order.
            dataFitnessWorkout.sortOrder = dataFitnessWorkout.getMaxSortOrder(db).intValue() + 1;

            dataFitnessWorkout.isCircuit = true;
            dataFitnessWorkout.updatedOn = DateUtils.convertToUTC(new Date(), mContext);
            dataFitnessWorkout.deletedOn = null;
            db.mDataFitnessWorkouts.add(dataFitnessWorkout);

            List<WorkoutExercises> exlist = getWorkoutObject().getWorkoutExercises();

            // step 2: add all exercises for new workout if one does not yet
            // exist
            for (int j = 0; exlist != null && j < exlist.size(); j++) {
                WorkoutExercises dicExercise = exlist.get(j);

                DataFitnessWorkoutExercise dataFitnessWorkoutExercise = new DataFitnessWorkoutExercise();

                dataFitnessWorkoutExercise.createdOn = DateUtils.convertToUTC(new Date(), mContext);
                dataFitnessWorkoutExercise.uuid = WorkoutPlansManager.getInstance().getUUID();

                HashMap<String, Object> dic = new HashMap<String, Object>();
                ArrayList<String> param_order = new ArrayList<String>();

                // For sets 3, reps 10 and rest 60 the map becomes sets=3, reps=10, rest=60 and
                // param_order="sets,reps,rest".
                dic.put(PROPERTY_SETS, dicExercise.getExerciseSets());
                param_order.add(PROPERTY_SETS);
                dic.put(PROPERTY_REPS, dicExercise.getExerciseReps());
                param_order.add(PROPERTY_REPS);
                dic.put(PROPERTY_REST, dicExercise.getExerciseRests());
                param_order.add(PROPERTY_REST);

                dic.put(PROPTERT_PARAMS, TextUtils.join(",", param_order));
                param_order.clear();
                dataFitnessWorkoutExercise.workoutExercise = dic;

                dataFitnessWorkoutExercise.exerciseType = "";

                dataFitnessWorkoutExercise.hname = "";
                dataFitnessWorkoutExercise.exerciseId = String.valueOf(dicExercise.getExerciseUuid());
                dataFitnessWorkoutExercise.type = "";

                // need work out UUID
                dataFitnessWorkoutExercise.workoutUuid = workout_uuid;
                // The loop index becomes the sort order, so the stored exercises keep the
                // program's order.
                dataFitnessWorkoutExercise.sortOrder = j;

                dataFitnessWorkoutExercise.updatedOn = DateUtils.convertToUTC(new Date(), mContext);
                dataFitnessWorkoutExercise.deletedOn = null;
                dataFitnessWorkoutExercise.dirty = true;

                db.mDataFitnessWorkoutExercises.add(dataFitnessWorkoutExercise);

            }

        }

        // The first commit stores the workout and its exercises, if any were added, before the log
        // is composed.
        db.submitChanges();

        DataFitnessWorkoutExercise dataFitnessWorkoutExercise = new DataFitnessWorkoutExercise();

        // step 3: create new workoutLog
        dataFitnessWorkoutLog.uuid = WorkoutPlansManager.getInstance().getUUID();
        dataFitnessWorkoutLog.userId = Long.valueOf("1");
        dataFitnessWorkoutLog.workoutName = mDataProgramWorkout.workoutName;
        dataFitnessWorkoutLog.workout = work;

        dataFitnessWorkoutLog.setTimeZone(DateUtils.getLocalTimeZoneName());
        // The log stores the local time zone name and the value DateUtils maps that name to.
        dataFitnessWorkoutLog.setTimeZoneMap(DateUtils.getTimeZoneValue(dataFitnessWorkoutLog
                .getTimeZone()));

        dataFitnessWorkoutLog.workoutUuid = workout_uuid;
        dataFitnessWorkoutLog.readingOn = DateUtils.getNELogDate(mContext);
        dataFitnessWorkoutLog.readingOnUtc = DateUtils.convertToUTC(
                dataFitnessWorkoutLog.readingOn, mContext);
        dataFitnessWorkoutLog.createdOn = DateUtils.convertToUTC(new Date(), mContext);
        dataFitnessWorkoutLog.updatedOn = DateUtils.convertToUTC(new Date(), mContext);
        dataFitnessWorkoutLog.deletedOn = null;

        // The exercises stored under the workout looked up in step 1 are attached to the log.
        ArrayList<DataFitnessWorkoutExercise> allCategories = dataFitnessWorkoutExercise
                .getWorkoutExercisesOnWorkout(work, db);
        dataFitnessWorkoutLog.setFitnessWorkout(allCategories);

        // if allCategories is null, throw exception
        for (int i = 0; i < allCategories.size(); i++) {
            fitnessWoExercise = (DataFitnessWorkoutExercise) allCategories.get(i);
            // Rows whose type is HEADER are skipped, whatever their case.
            if (!fitnessWoExercise.type.equalsIgnoreCase(HEADER))
                data.add(fitnessWoExercise);
        }

        db.mDataFitnessWorkoutLogs.add(dataFitnessWorkoutLog);
        // The second commit stores the log itself.
        db.submitChanges();

        Intent intent;
        // step 4: start the workout player
        if (ContextUtils.isAttachedToNotFinishing(WorkoutDetailFragment.this)) {
            intent = new Intent(mContext, WorkoutPlayerActivity.class);
            intent.putExtra(WORKOUT_LOG_UUID, dataFitnessWorkoutLog.uuid);
            intent.putExtra(WORKOUT_JSONOBJECT, (Parcelable) getWorkoutObject());
            startActivity(intent);

            if (getParent() != null)
                getParent().pop();

        }
    }

    /**
     * List adapter over the exercises; a null list becomes an empty one, so getCount returns 0
     * instead of failing.
     */
    class WorkoutAdapter extends BaseAdapter {
        Context mContext;
        List<WorkoutExercises> mExercisesList;
        private LayoutInflater inflater = null;

        WorkoutAdapter(Context context, List<WorkoutExercises> workoutExercisesList) {
            this.mContext = context;
            if (workoutExercisesList != null) {
                this.mExercisesList = workoutExercisesList;
            }
            else {
                this.mExercisesList = new ArrayList<>();
            }
            inflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return this.mExercisesList.size();
        }

        @Override
        public Object getItem(int arg0) {
            return mExercisesList.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            // A row's id is simply its position.
            return arg0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            ViewHolder holder;
            // Recycled rows reuse the ViewHolder stored in the tag; only new rows are inflated and
            // looked up.
            if (convertView == null) {
                vi = inflater.inflate(R.layout.cell_program_workout_detail, null);
                holder = new ViewHolder();
                holder.workoutName = (TextView) vi
                        .findViewById(R.id.cell_gradient_exercise_title);

                holder.image = (ImageView) vi
                        .findViewById(R.id.cell_gradient_exercise_icon_image);
                holder.workoutSets = (TextView) vi
                        .findViewById(R.id.cell_gradient_exercise_sets);

                vi.setTag(holder);
            }
            else {
                holder = (ViewHolder) vi.getTag();
            }

            try {
                WorkoutExercises c = mExercisesList.get(position);
                // An opening parenthesis starts a new line, so "Squat (Barbell)" shows as "Squat "
                // over "(Barbell)".
                holder.workoutName.setText(c.getExerciseName().replace("(", "\n("));
                holder.workoutName.setTypeface(Typeface.DEFAULT);

                // For example, sets 3, reps 10 and rest 60 show as "sets:3, reps:10, rest:60".
                String sLbl = String.format("sets:%s, reps:%s, rest:%s", c.getExerciseSets(),
                        c.getExerciseReps(), c.getExerciseRests());
                holder.workoutSets.setText(sLbl);
                holder.workoutSets.setTypeface(Typeface.DEFAULT);
                // The raw exercise name goes into the file name, so "Squat" gives
                // "thumb-Squat-a.jpg".
                String img = THUMB_PREFIX + c.getExerciseName() + IMAGE_FORMAT;

                Log.e(TAG, THUMBNAIL_PATH + img);
                // The address is passed through getContentUrl and loaded with Picasso, applying a
                // border transformation with arguments 15 and 0.
                PicassoHttps.getInstance().load(SecretSettingsPreferences.getInstance(mContext).getContentUrl(THUMBNAIL_PATH + img))
                        .transform(new BitmapBorderTransformation(15, 0)).into(holder.image);
            } catch (Exception e) {
                // A failure in one row is logged, and that row keeps whatever the recycled view
                // already showed.
                Log.e(TAG, "JSONException", e);
            }

            return vi;
        }

        class ViewHolder {
            TextView workoutName, workoutSets;
            ImageView image;
        }
    }

    /**
     * This is one round of a download loop. downloadedVideos is how many files the previous round
     * finished (null counts as 0). While fewer than all videos are done, another DownloadVideo
     * runs over the full list. onPostExecute calls back here with its count only when it is higher
     * than downloadedVideos, else the loop stops with a connection error; end() runs once the
     * count reaches the list size.
     */
    private void downloadVideos(Integer downloadedVideos) {
        mDownloadedVideos = downloadedVideos == null ? 0 : downloadedVideos.intValue();
        // The flag is set before the list is built, so button taps during this round do not start
        // another chain.
        startVideoDownloading = true;
        downloadProgramVideos();

        // For example, with four videos and four done, end() runs. With one done, a new task goes
        // over all four paths, and files already complete are counted without downloading them
        // again.
        if (mArrayVideos.size() > mDownloadedVideos) {
            String[] paths = mArrayVideos.toArray(new String[mArrayVideos.size()]);;
            // Runs on the shared HTTP executor from API instead of AsyncTask's default serial
            // executor.
            new DownloadVideo(view).executeOnExecutor(API.getInstance().mHTTPAsyncTasksExecutor,
                    paths);
        }
        else {
            end();
        }

    }

    /**
     * Downloads the given file names in order into the program video directory and returns how
     * many at the front of the list are present. It also drives two progress bars and a text
     * label.
     */
    class DownloadVideo extends AsyncTask<String, Integer, Integer> {

        private ProgressBar pb;
        private TextView txtValue;
        private ProgressBar progressBar;
        private boolean updateUI = false;

        protected DownloadVideo(View view) {
            this.pb = (ProgressBar) view.findViewById(R.id.progressBar);
            this.progressBar = (ProgressBar) view.findViewById(R.id.pb);
            this.txtValue = (TextView) view.findViewById(R.id.txtProgress);
        }

        @Override
        protected void onPreExecute() {
            // Only progressBar appears at first; pb and the label wait until a file is actually
            // downloaded.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Integer result) {
            Log.i(TAG, "Video download onPostExecute Called ");
            pb.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            txtValue.setVisibility(View.GONE);
            // When detached, the chain stops and mIsCheck is set so that the next onResume starts
            // a new round.
            if (!ContextUtils.isAttachedToNotFinishing(WorkoutDetailFragment.this)) {
                startVideoDownloading = false;
                setCheck(true);
                return;
            }
            // If the program files directory has gone, ProgramDownloadActivity opens again.
            if (!Utils.isDirFilesExist()) {
                Intent intent = new Intent(mContext, ProgramDownloadActivity.class);
                startActivity(intent);
            }
            else if (result == null || result.intValue() <= mDownloadedVideos.intValue()) {
                startVideoDownloading = false;
                WorkoutPlansManager.getInstance().failedConnection(mContext);
            }
            else {
                downloadVideos(result);
            }
        }

        @Override
        protected Integer doInBackground(String... filenames) {

            String rootDir = WorkoutPlanCache.getProgramVideoPath();
            File rootFile = new File(rootDir);
            // The base address for videos passes through getContentUrl like the thumbnails do.
            String path = SecretSettingsPreferences.getInstance(mContext).getContentUrl("http://video-assets.example/workout_programs/assets_android/");
            int i = 0;
            FileOutputStream fileOutputStream = null;
            InputStream is = null;
            for (String filename : filenames) {
                File localFile = new File(rootFile, filename);
                Downloader.Response response;
                try {
                    // The file name is URL-encoded as UTF-8 before it is appended to the base
                    // address.
                    response = Utils.getResponse(path + URLEncoder.encode(filename, "UTF-8"));
                    long dataSize = response.getContentLength();
                    if (localFile.exists()){
                        Log.d(TAG, "got data size a: " + dataSize + " for file " + filename
                                + " with size: " + localFile.length());
                        // A local file whose length differs from the response's content length is
                        // deleted and downloaded again. A matching file is counted and its
                        // response stream is closed unread.
                        if (dataSize != localFile.length()) {
                            localFile.delete();
                            Log.d(TAG, "file is corrupted.. re downloading: " + filename);
                        } else {
                            FileUtils.quietCloseStream(response.getInputStream());
                            publishProgress(++i);
                            continue;
                        }
                    }

                    // Progress is shown only after at least one real download, so a round made
                    // only of existing files keeps pb and the label hidden.
                    updateUI = true;
                    // false opens the file for overwrite, not append.
                    fileOutputStream = new FileOutputStream(localFile, false);
                    is = response.getInputStream();
                    int totalReadData = Utils.copyStream(is, fileOutputStream);
                    Log.d(TAG, "downloaded: " + totalReadData + " fileSize: " + localFile.length());
                    publishProgress(++i);

                } catch (Exception e) {
                    // A file left partly written by the error is removed before the loop stops.
                    if (localFile.exists()) {
                        localFile.delete();
                    }
                    break;
                } finally {
                    // Both streams are closed after every file, whether it succeeded or failed.
                    FileUtils.quietCloseStream(fileOutputStream);
                    FileUtils.quietCloseStream(is);
                }
            }
            return i;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            if (updateUI) {
                pb.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                txtValue.setVisibility(View.VISIBLE);
                // The percentage is rounded from a float ratio; for example, 3 of 8 files gives
                // 37.5, which rounds to 38.
                int value = Math.round((progress[0] + 0.00f) / (mArrayVideos.size() + 0.00f) * 100);
                pb.setProgress(value);
                progressBar.setProgress(value);
                TextView lblProgressMessage = (TextView) view.findViewById(R.id.txtProgress);
                lblProgressMessage.setTextColor(Color.BLACK);
                // The label shows the count against the list size, for example "3 of 8", in black.
                lblProgressMessage.setText(progress[0] + " of " + mArrayVideos.size());
            }

        }

    }

}
