/*
 * Shows the fitness test results for the current schedule as a table. Each row is one test
 * exercise with up to four rep counts, the header holds up to four test dates, and the footer
 * holds up to four per-test totals. refreshData loads the exercises and each one's history through
 * DataFitnessTestLog and a new Database, pairs them in FittestData and hands the list to
 * WorkoutFittestAdapter. Header dates come from the first exercise's logs, and each footer total
 * sums one test position over all exercises. The inflated view is cached in a field; the back
 * arrow and back press both pop through the parent.
 */
package com.tellalio.android.argus.workoutplan;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.calories.common.BaseFragment;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.utils.datetime.DateUtils;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.workoutplan.data.Database;
import com.tellalio.android.argus.workoutplan.data.programs.DataFitnessExercise;
import com.tellalio.android.argus.workoutplan.data.programs.DataFitnessTestLog;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlansManager;

import java.util.ArrayList;

public class TPFitnessTestFragment extends BaseFragment {
    /**
     * Removed from every exercise name before it is shown in a row.
     */
    private static final String BODYWEIGHT = "Bodyweight";
    private static String TAG = TPFitnessTestFragment.class.getSimpleName();
    WorkoutFittestAdapter mWorkoutFittestAdapter;
    private ListView mDetailList;
    private View mHeader;
    private View mFooter;
    private TextView mFittestDate;
    private TextView mFittestDate2;
    private TextView mFittestDate3;
    private TextView mFittestDate4;
    private TextView mOverallCount;
    private TextView mOverallCount2;
    private TextView mOverallCount3;
    private TextView mOverallCount4;
    /**
     * Root view cached across onCreateView calls so an attached instance can be reused.
     */
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // A cached view that still has a parent is detached and returned as is, skipping inflation
        // and refreshData. A cached view with no parent falls through and is inflated again.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
                return view;
            }
        }
        view = inflater.inflate(R.layout.fragment_fitnesstest, null);
        initBackArrow();
        mDetailList = (ListView) view.findViewById(R.id.listview_workout_fitnessworkout);
        // The header is inflated with a null root and added with isSelectable false, so list taps
        // never treat it as a row.
        mHeader = this.getActivity().getLayoutInflater().inflate(R.layout.header_fittest, null);
        mFittestDate = (TextView) mHeader.findViewById(R.id.cell_fittest_date);
        mFittestDate2 = (TextView) mHeader.findViewById(R.id.cell_fittest_date2);
        mFittestDate3 = (TextView) mHeader.findViewById(R.id.cell_fittest_date3);
        mFittestDate4 = (TextView) mHeader.findViewById(R.id.cell_fittest_date4);
        mDetailList.addHeaderView(mHeader, null, false);
        mHeader.setClickable(false);
        mFooter = this.getActivity().getLayoutInflater().inflate(R.layout.footer_fittest, null);
        mOverallCount = (TextView) mFooter.findViewById(R.id.cell_overall_count);
        mOverallCount2 = (TextView) mFooter.findViewById(R.id.cell_overall_count2);
        mOverallCount3 = (TextView) mFooter.findViewById(R.id.cell_overall_count3);
        mOverallCount4 = (TextView) mFooter.findViewById(R.id.cell_overall_count4);

        // The footer is added with default arguments, after the header, so it appears below all
        // rows.
        mDetailList.addFooterView(mFooter);
        mHeader.setClickable(false);
        // Runs only after the header and footer exist, since it writes dates and totals into their
        // text views.
        refreshData();
        return view;
    }

    private void initBackArrow() {
        CenteredCustomFontView arrow = (CenteredCustomFontView) view.findViewById(R.id.toolbar_back_arrow);
        arrow.setText(MaterialDesignIconMap.getInstance().get("arrow_left"));
        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The back arrow pops through the parent, the same as onBackPressed.
                getParent().pop();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onBackPressed() {
        getParent().pop();
        return false;
    }

    void refreshData() {
        ArrayList<FittestData> data = new ArrayList<>();
        // One Database instance serves the exercise query and every history query of this refresh.
        Database database = new Database();
        DataFitnessTestLog log = new DataFitnessTestLog();
        ArrayList<DataFitnessExercise> exercises = log.getExercisesForSchedule(WorkoutPlansManager.getInstance().getScheduleId(), database);
        // A null exercise list leaves the ListView without an adapter and the header and footer
        // cells unchanged.
        if (exercises != null) {
            for (DataFitnessExercise ex : exercises) {
                // One history query per exercise, keyed by schedule id and exercise id; log index
                // i becomes test column i.
                ArrayList<DataFitnessTestLog> logs = log.getHistoryData(WorkoutPlansManager.getInstance().getScheduleId(), ex.exId, database);
                FittestData fittestData = new FittestData();
                fittestData.exercise = ex;
                fittestData.logs = logs;
                data.add(fittestData);
            }

            // Only the query's list is cleared; each DataFitnessExercise is still referenced from
            // its FittestData, so the rows keep it.
            exercises.clear();
            mWorkoutFittestAdapter = new WorkoutFittestAdapter(getActivity(), data);
            mDetailList.setAdapter(mWorkoutFittestAdapter);

            // header and footer are filled from the first exercise's history
            if (data.isEmpty()) {
                // With no exercises, the empty adapter is still set, so only the header and footer
                // show, and no dates or totals are written.
                return;
            }
            ArrayList<DataFitnessTestLog> dataFitnessTestLogs = data.get(0).logs;
            int i = 0;
            // Only the first four logs have a header cell. For example, with six logs, dates 0 to
            // 3 are written and logs 4 and 5 match no case.
            for (i = 0; i < dataFitnessTestLogs.size(); i++) {
                switch (i) {
                    case 0:
                        mFittestDate.setText(DateUtils.getFormattedDateString(dataFitnessTestLogs.get(i).readingOn, "MM/dd", dataFitnessTestLogs.get(i).timeZone));
                        break;
                    case 1:
                        mFittestDate2.setText(DateUtils.getFormattedDateString(dataFitnessTestLogs.get(i).readingOn, "MM/dd", dataFitnessTestLogs.get(i).timeZone));
                        break;

                    case 2:
                        mFittestDate3.setText(DateUtils.getFormattedDateString(dataFitnessTestLogs.get(i).readingOn, "MM/dd", dataFitnessTestLogs.get(i).timeZone));
                        break;

                    case 3:
                        mFittestDate4.setText(DateUtils.getFormattedDateString(dataFitnessTestLogs.get(i).readingOn, "MM/dd", dataFitnessTestLogs.get(i).timeZone));
                        break;
                }
            }
            // Column totals add the reps of test i across all exercises, e.g. 10, 12 and 8 reps
            // give 38; an exercise with fewer logs than the first adds nothing to the later
            // columns.
            for (i = 0; i < dataFitnessTestLogs.size(); i++) {
                // The number of columns totalled follows the first exercise's log count, capped at
                // four cells by the switch below.
                int repcount = 0;
                for (int j = 0; j < data.size(); j++) {
                    if (i < data.get(j).logs.size()) {
                        repcount += data.get(j).logs.get(i).reps;
                    }
                }
                switch (i) {
                    case 0:
                        mOverallCount.setText(String.format("%d", repcount));
                        break;
                    case 1:
                        mOverallCount2.setText(String.format("%d", repcount));
                        break;
                    case 2:
                        mOverallCount3.setText(String.format("%d", repcount));
                        break;
                    case 3:
                        mOverallCount4.setText(String.format("%d", repcount));
                        break;
                }
            }
        }
    }

    /**
     * Pairs an exercise with its test history in the order getHistoryData returns it.
     */
    private class FittestData {

        DataFitnessExercise exercise;
        ArrayList<DataFitnessTestLog> logs;
    }

    /**
     * One list row per FittestData, showing the exercise name and up to four rep counts.
     */
    class WorkoutFittestAdapter extends BaseAdapter {
        Context context;
        ArrayList<FittestData> fittestData;
        private LayoutInflater inflater = null;

        WorkoutFittestAdapter(Context ctx, ArrayList<FittestData> fittestData) {
            context = ctx;
            this.fittestData = fittestData;
            inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount() {
            // Header and footer are not counted here; the ListView wraps this adapter and adds
            // them itself.
            return fittestData.size();
        }

        @Override
        public Object getItem(int position) {
            // No item object or stable id is offered; getView reads fittestData directly by
            // position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            ViewHolder holder;
            // A new row is inflated only when none is recycled, and its five text views are cached
            // in a ViewHolder on the tag; a recycled row reuses its holder.
            if (convertView == null) {

                vi = inflater.inflate(R.layout.cell_program_fittest, null);
                holder = new ViewHolder();
                holder.workoutName = (TextView) vi.findViewById(R.id.cell_workout_name);
                holder.workoutCount = (TextView) vi.findViewById(R.id.cell_workout_count);
                holder.workoutCount2 = (TextView) vi.findViewById(R.id.cell_workout_count2);
                holder.workoutCount3 = (TextView) vi.findViewById(R.id.cell_workout_count3);
                holder.workoutCount4 = (TextView) vi.findViewById(R.id.cell_workout_count4);
                vi.setTag(holder);
            } else {

                holder = (ViewHolder) vi.getTag();
            }
            FittestData logs = fittestData.get(position);
            DataFitnessExercise exercise = logs.exercise;
            ArrayList<DataFitnessTestLog> dataFitnessTestLogs = logs.logs;
            // Log i fills count column i; logs after the fourth have no cell.
            for (int i = 0; i < dataFitnessTestLogs.size(); i++) {
                switch (i) {
                    case 0:
                        holder.workoutCount.setText(String.format("%d", dataFitnessTestLogs.get(i).reps));
                        break;
                    case 1:
                        holder.workoutCount2.setText(String.format("%d", dataFitnessTestLogs.get(i).reps));
                        break;
                    case 2:
                        holder.workoutCount3.setText(String.format("%d", dataFitnessTestLogs.get(i).reps));
                        break;
                    case 3:
                        holder.workoutCount4.setText(String.format("%d", dataFitnessTestLogs.get(i).reps));
                        break;
                }
            }

            // Every occurrence of the removed text is dropped but spaces are kept, e.g.
            // "Bodyweight Squat" shows as " Squat".
            holder.workoutName.setText(exercise.exerciseName.replace(BODYWEIGHT, ""));

            return vi;
        }

        class ViewHolder {
            TextView workoutName, workoutCount, workoutCount2, workoutCount3, workoutCount4;
        }
    }
}
