/*
 * Shows one fitness exercise as a vertical run of full-width cards, which refreshData rebuilds on
 * every resume. For catalog exercises (categoryId other than -1) each step gets its own card. When
 * there is more than one step, an extra first card is added and a timer cycles it through the
 * steps. For custom exercises (categoryId -1) a single card shows a placeholder image and the
 * exercise description. The exercise must be set before the fragment resumes. The first card's
 * views are kept in fields so that updateCountdown, started by lastPage and cancelled in onStop,
 * can rewrite them.
 */
package com.tellalio.android.argus.workoutplan;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.calories.common.BaseFragment;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.secret_settings.SecretSettingsPreferences;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.workoutplan.data.programs.DataExerciseStep;
import com.tellalio.android.argus.workoutplan.data.programs.DataFitnessExercise;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlansManager;
import com.tellalio.android.instantheartrate.utils.Utils;

import java.io.File;

public class FitnessExerciseViewFragment extends BaseFragment {
    private static final String TAG = FitnessExerciseViewFragment.class.getSimpleName();
    /**
     * Prefix for step image addresses: the step's imageName is appended and the result goes
     * through getContentUrl before loading.
     */
    private static final String FILEPATH = "http://static.exercise-images.example/images/v5.0/";

    private View mMainView;
    private LinearLayout mScrollView;

    private TextView mLblMessage;

    private DataFitnessExercise mExercise;

    private boolean mValue = false;
    /**
     * Built with no arguments, so it posts to the looper of the thread that created the fragment;
     * it only carries the updateCountdown ticks.
     */
    private Handler mHandler = new Handler();
    /**
     * Index into mExercise.steps of the step the first card shows on the next tick; lastPage sets
     * it to 1 and updateCountdown wraps it back to 0 after the last step.
     */
    private int mStepCount = 0;
    private boolean mHideControls = false;

    public FitnessExerciseViewFragment() {
        super();

        setHasOptionsMenu(true);
    }

    public DataFitnessExercise getExercise() {
        return mExercise;
    }

    public void setExercise(DataFitnessExercise exercise) {
        mExercise = exercise;
    }

    public void setValue(boolean value) {
        mValue = value;
    }

    public boolean getValue() {
        return mValue;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is cached in mMainView; if it is still attached to an old parent it is
        // detached and returned as is, skipping inflation and the storage checks. A cached view
        // with no parent falls through and is inflated again.
        if (mMainView != null) {
            ViewGroup parent = (ViewGroup) mMainView.getParent();
            if (parent != null) {
                parent.removeView(mMainView);
                return mMainView;
            }
        }
        mMainView = inflater.inflate(R.layout.activity_fitnessexerciseview, null);

        initBackArrow();

        mScrollView = (LinearLayout) mMainView.findViewById(R.id.scrollview_exercise);
        mLblMessage = (TextView) mMainView.findViewById(R.id.label_message);

        // The warning is shown first when the storage root can't be written; both directories are
        // still attempted either way, and the label is hidden again at the end only when the root
        // is writable.
        File root = Environment.getExternalStorageDirectory();
        if (!root.canWrite()) {
            mLblMessage.setText(getString(R.string.sd_card_required));
            mLblMessage.setVisibility(View.VISIBLE);
        }

        String dirPath = root.getAbsolutePath() + File.separator + getResources().getString(R.string.fitness_root_path);
        File projDir = new File(dirPath);
        if (!projDir.exists())
            projDir.mkdir();

        // The second directory is resolved from its own string resource against the storage root,
        // not against projDir.
        dirPath = root.getAbsolutePath() + File.separator + getResources().getString(R.string.fitness_images_path);
        File imagesDir = new File(dirPath);
        if (!imagesDir.exists())
            imagesDir.mkdir();

        if (root.canWrite())
            mLblMessage.setVisibility(View.GONE);
        return mMainView;
    }

    private void initBackArrow() {
        CenteredCustomFontView arrow = (CenteredCustomFontView) mMainView.findViewById(R.id.toolbar_back_arrow);
        arrow.setText(MaterialDesignIconMap.getInstance().get("arrow_left"));
        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the arrow calls pop() on the object returned by getParent().
                getParent().pop();
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancels any pending tick so the first card stops changing while the fragment is stopped;
        // onResume restarts the chain through refreshData and lastPage.
        mHandler.removeCallbacks(updateCountdown);
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshData();
    }

    /**
     * Views of the first card, captured in refreshData and rewritten by updateCountdown on every
     * tick.
     */
    private ImageView mLastStepImage;
    private TextView mLastStepLabel;
    private TextView mLastStepView;

    /**
     * Rebuilds every card from mExercise; removeAllViews comes first so that repeated resumes
     * don't stack duplicate cards.
     */
    void refreshData() {
        //setup current screen width
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay()
                .getMetrics(displaymetrics);

        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;

        //remove all scroll view items
        mScrollView.removeAllViews();

        if (mExercise.categoryId != -1) {

            //check the amount of views
            int numberOfPages = mExercise.steps.size();

            // With several steps one extra page is put in front for the animated card: three steps
            // give four pages, page 0 cycling and pages 1 to 3 showing steps 1 to 3. A single step
            // gives just one page, and an empty list gives none.
            if (numberOfPages > 1)
                numberOfPages++;

            for (int i = 0; i < numberOfPages; i++) {

                //get the data
                DataExerciseStep step = null;

                boolean lastStep = false;
                // Page 0 gets a new step object holding the first step's number, description and
                // image name, and is flagged so that its views are captured for the timer.
                if (i == 0) {
                    step = new DataExerciseStep();
                    lastStep = true;

                    DataExerciseStep first = mExercise.steps.get(0);

                    step.step = first.step;
                    step.description = first.description;
                    step.imageName = first.imageName;

                } else {
                    // Later pages are shifted by one because page 0 is the extra card.
                    step = mExercise.steps.get(i - 1);
                }

                RelativeLayout container = new RelativeLayout(getActivity());

                // Each card takes 80% of the screen height with integer math, e.g. a 1920 px
                // screen gives 1536 px cards; the width is the full screen width.
                int containerHeight = height * 80 / 100;

                RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(width, containerHeight);
                containerParams.setMargins(0, 0, 0, 0);
                mScrollView.addView(container, containerParams);

                ImageView iv = new ImageView(getActivity());
                iv.setImageResource(R.drawable.exercise_view_bg);
                iv.setScaleType(ImageView.ScaleType.FIT_XY);
                RelativeLayout.LayoutParams ivParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                ivParams.setMargins(WorkoutPlansManager.getInstance().convertToPixels(5), 0, WorkoutPlansManager.getInstance().convertToPixels(5), 0);
                container.addView(iv, ivParams);

                // set an image
                ImageView ivEx = new ImageView(getActivity());

                ivEx.setScaleType(ImageView.ScaleType.FIT_XY);

                // The step image has a fixed 280 by 312 size, converted through
                // WorkoutPlansManager, and is centered horizontally 40 below the card top.
                RelativeLayout.LayoutParams exParams = new RelativeLayout.LayoutParams(
                        WorkoutPlansManager.getInstance().convertToPixels(280),
                        WorkoutPlansManager.getInstance().convertToPixels(312));

                exParams.setMargins(0, WorkoutPlansManager.getInstance().convertToPixels(40), 0, 0);
                exParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                container.addView(ivEx, exParams);

                //load the step image
                PicassoHttps.getInstance().load(SecretSettingsPreferences.getInstance(getActivity()).getContentUrl(FILEPATH + step.imageName)).into(ivEx);

                TextView lblStep = new TextView(getActivity());
                lblStep.setTypeface(null, Typeface.NORMAL);

                lblStep.setTextSize(Utils.getInstance(getParent()).dp2px(5));
                lblStep.setTextColor(Color.argb(255, 78, 87, 96));

                // A step number of 0 or below leaves the label empty. The total is always the full
                // steps count, so the first card starts at e.g. "Step: 1 of 3".
                if (step.step > 0)
                    lblStep.setText(String.format("Step: %d of %d", step.step, mExercise.steps.size()));

                LayoutParams lpTv = new LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);

                lpTv.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                // The top margin is converted through convertToPixels, but the right margin of 40
                // is used as raw pixels.
                lpTv.setMargins(convertToPixels(0), convertToPixels(10), 40, 0);

                container.addView(lblStep, lpTv);

                //setup the exercise name
                TextView lblname = new TextView(getActivity());
                lblname.setMaxLines(2);
                lblname.setTypeface(null, Typeface.BOLD);
                lblname.setTextSize(Utils.getInstance(getParent()).dp2px(5));
                lblname.setTextColor(Color.argb(255, 78, 87, 96));
                // The name is upper-cased and every opening parenthesis starts a new line, so
                // "Squat (Cossack)" shows as SQUAT with (COSSACK) on the second of at most two
                // lines.
                lblname.setText(getExercise().exerciseName.toUpperCase().replace("(", "\n("));

                LayoutParams lp = new LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);

                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                lp.addRule(RelativeLayout.LEFT_OF, 606);
                lp.setMargins(convertToPixels(20), convertToPixels(10), 20, 0);
                container.addView(lblname, lp);

                //setup the step description
                final TextView desc = new TextView(getActivity());
                desc.setBackgroundColor(Color.WHITE);
                desc.setTypeface(null, Typeface.NORMAL);
                desc.setTextSize(Utils.getInstance(getParent()).dp2px(5));
                desc.setTextColor(Color.argb(255, 78, 87, 96));

                desc.setSingleLine(false);

                desc.setText(step.description);

                // The description sits in a scroll box of fixed converted height 90 at the card
                // bottom, so long texts scroll inside it instead of growing the card.
                LayoutParams descParams = new LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        convertToPixels(90));
                descParams.setMargins(convertToPixels(22), convertToPixels(2), convertToPixels(20), convertToPixels(25));
                descParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                LayoutParams descPa = new LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);

                ScrollView sv = new ScrollView(getActivity());
                sv.setPadding(0, 0, 20, 0);
                sv.setBackgroundColor(Color.TRANSPARENT);
                sv.addView(desc, descPa);

                container.addView(sv, descParams);

                // Only page 0 sets lastStep, so after each rebuild these fields point at the new
                // first card.
                if (lastStep) {
                    mLastStepImage = ivEx;
                    mLastStepLabel = lblStep;
                    mLastStepView = desc;
                }
            }
        } else {

            // Custom exercise: one card with a placeholder drawable and exerciseDesc instead of
            // per-step content, and no step label.
            RelativeLayout container = new RelativeLayout(getActivity());

            int containerHeight = height * 80 / 100;

            RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(width, containerHeight);
            containerParams.setMargins(0, 0, 0, 0);
            mScrollView.addView(container, containerParams);

            ImageView iv = new ImageView(getActivity());
            iv.setImageResource(R.drawable.exercise_view_bg);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            RelativeLayout.LayoutParams ivParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            ivParams.setMargins(WorkoutPlansManager.getInstance().convertToPixels(10), WorkoutPlansManager.getInstance().convertToPixels(8), WorkoutPlansManager.getInstance().convertToPixels(10), 0);
            container.addView(iv, ivParams);

            // set an image
            ImageView ivEx = new ImageView(getActivity());

            ivEx.setScaleType(ImageView.ScaleType.FIT_XY);

            RelativeLayout.LayoutParams exParams = new RelativeLayout.LayoutParams(
                    WorkoutPlansManager.getInstance().convertToPixels(280),
                    WorkoutPlansManager.getInstance().convertToPixels(312));

            // Here the image is placed by a left margin of 37 instead of horizontal centering.
            exParams.setMargins(WorkoutPlansManager.getInstance().convertToPixels(37), WorkoutPlansManager.getInstance().convertToPixels(35), 0, 0);
            container.addView(ivEx, exParams);

            //placeholder image for custom exercises
            ivEx.setImageResource(R.drawable.custom_exercise_holder);

            //setup the exercise name
            TextView lblname = new TextView(getActivity());
            lblname.setMaxLines(2);
            lblname.setTypeface(null, Typeface.BOLD);
            lblname.setTextSize(Utils.getInstance(getParent()).dp2px(5));
            lblname.setTextColor(Color.argb(255, 78, 87, 96));
            lblname.setText(getExercise().exerciseName.toUpperCase().replace("(", "\n("));

            LayoutParams lp = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);

            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.setMargins(convertToPixels(20), convertToPixels(10), 20, 0);
            container.addView(lblname, lp);

            //setup the exercise description
            final TextView desc = new TextView(getActivity());
            desc.setBackgroundColor(Color.WHITE);
            desc.setTypeface(null, Typeface.NORMAL);
            desc.setTextSize(Utils.getInstance(getParent()).dp2px(5));
            desc.setTextColor(Color.argb(255, 78, 87, 96));

            desc.setSingleLine(false);

            desc.setText(getExercise().exerciseDesc);

            // The description box has a fixed converted size of 275 by 70.
            LayoutParams descParams = new LayoutParams(
                    convertToPixels(275),
                    convertToPixels(70));
            descParams.setMargins(convertToPixels(22), 0, 15, 15);
            descParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            LayoutParams descPa = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);

            ScrollView sv = new ScrollView(getActivity());
            sv.setBackgroundColor(Color.TRANSPARENT);
            sv.addView(desc, descPa);

            container.addView(sv, descParams);

        }
        // The timer starts only when there is more than one step, the same condition
        // updateCountdown checks before each reschedule.
        if (getExercise().steps.size() > 1)
            lastPage();
    }

    /**
     * Delegates to WorkoutPlansManager's conversion, giving refreshData a shorter call for layout
     * sizes.
     */
    int convertToPixels(int dimen) {
        return WorkoutPlansManager.getInstance().convertToPixels(dimen);
    }

    /**
     * Removing any pending tick first keeps a single chain across repeated resumes. The first tick
     * comes one second later and shows index 1, since page 0 already shows index 0.
     */
    void lastPage() {
        mHandler.removeCallbacks(updateCountdown);
        mHandler.postDelayed(updateCountdown, 1 * 1000);

        mStepCount = 1;
    }

    // needed for step change timer
    private Runnable updateCountdown = new Runnable() {
        @Override
        public void run() {
            // When steps is null or has one entry nothing is posted, so the chain ends here.
            if (mExercise.steps != null && mExercise.steps.size() > 1) {
                DataExerciseStep step = mExercise.steps.get(mStepCount);

                PicassoHttps.getInstance().load(SecretSettingsPreferences.getInstance(getActivity()).getContentUrl(FILEPATH + step.imageName)).into(mLastStepImage);

                mLastStepLabel.setText(String.format("ANIMATE: %d of %d", step.step, mExercise.steps.size()));
                mLastStepView.setText(step.description);

                mStepCount++;

                // Wrap-around: with three steps the indices shown run 1, 2, 0, 1, and so on.
                if (mStepCount >= mExercise.steps.size())
                    mStepCount = 0;

                // schedule the next tick at the next whole second of uptime
                int uptimeSeconds = (int) (SystemClock.uptimeMillis() / 1000L);
                // Splitting into minutes and remainder and then recombining gives back the same
                // whole seconds plus one. For example, uptime 125,400 ms gives 125 s, which splits
                // into 2 min and 5 s and recombines to 126; the next tick is then posted at uptime
                // 126,000 ms, 600 ms later, on the uptime clock postAtTime uses.
                int minutes = uptimeSeconds / 60;
                uptimeSeconds = uptimeSeconds % 60;

                int seconds = minutes * 60 + uptimeSeconds + 1;

                mHandler.postAtTime(updateCountdown, seconds * 1000L);
            }
        }
    };

    public void setHideControls(boolean hideControls) {
        mHideControls = hideControls;
    }
}
