/*
 * Builds one page of the plan overview pager. Each page shows three fixed asset images of sample
 * exercises and, when a program was supplied, the program's main image taken from the plan cache.
 * Pages are made with newInstance, which puts the page number into the arguments bundle and hands
 * the program to setValue. Tapping the main image opens PlanRecommendationActivity and writes two
 * log entries naming the program.
 */
package com.tellalio.android.argus.workoutplan;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.calories.common.BaseFragment;
import com.tellalio.android.argus.utils.picasso.BitmapBorderTransformation;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.view.ImageViewTarget;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgram;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlanCache;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlansManager;
import com.tellalio.android.argus.workoutplan.utils.ProgramImageHandler;

public class PlanLoadPagerFragment extends BaseFragment {
	private static final String TAG = PlanLoadPagerFragment.class.getSimpleName();

    /**
     * Frames read from the app's assets folder by URI; every page shows the same three regardless
     * of the program.
     */
    private static final String ASSETS_FILEPATH_HIGHT_KNEE = "file:///android_asset/video_frames/girl-Bodyweight High Knees - Loop_0.jpg";
    private static final String ASSETS_FILEPATH_BODYWEIGHT_PUSHUPS = "file:///android_asset/video_frames/boy-Bodyweight Pushup (Floor_Regular Grip_Crossed Leg_Left) - Loop_0.jpg";
    private static final String ASSETS_FILEPATH_BODYWEIGHT_SQUAT = "file:///android_asset/video_frames/girl-Bodyweight Squat (Cossack_Left) - Loop_0.jpg";

    /**
     * Each loaded image is delivered through an ImageViewTarget kept in a field; mImageViewTarget3
     * stays null when no program is set.
     */
    private ImageViewTarget mImageViewTarget;
	private ImageViewTarget mImageViewTarget1;
	private ImageViewTarget mImageViewTarget2;
	private ImageViewTarget mImageViewTarget3;
	
    private DataProgram mDataProgram;

    public void setValue(DataProgram dp)
    {
        mDataProgram = dp;
    }

    public DataProgram getValue()
    {
        return mDataProgram;
    }
    
    private static final String NUM = "num";

    /**
     * Only num goes into the arguments bundle; the program is held in a plain field through
     * setValue and is not part of the arguments.
     */
    public static PlanLoadPagerFragment newInstance(int num, DataProgram dp ) {
    	PlanLoadPagerFragment myFragment = new PlanLoadPagerFragment();

    	Bundle args = new Bundle();
        args.putInt(NUM, num);
        myFragment.setArguments(args);
        
        myFragment.setValue(dp);

        return myFragment;
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.cell_plan_overview, container,false);

        ImageView ivGirl1 = view.findViewById(R.id.imgGirl1);
        mImageViewTarget = new ImageViewTarget(ivGirl1);

		// Each sample frame is run through BitmapBorderTransformation with width 15 and a
		// transparent color before it is shown.
		PicassoHttps.getInstance().load(ASSETS_FILEPATH_HIGHT_KNEE)
			.transform(new BitmapBorderTransformation(15, Color.TRANSPARENT))
			.into(mImageViewTarget);

		ImageView ivBoy = view.findViewById(R.id.imgBoy);
        mImageViewTarget1 = new ImageViewTarget(ivBoy);

		PicassoHttps.getInstance().load(ASSETS_FILEPATH_BODYWEIGHT_PUSHUPS)
				.transform(new BitmapBorderTransformation(15, Color.TRANSPARENT))
				.into(mImageViewTarget1);

		ImageView ivGirl2 = view.findViewById(R.id.imgGirl2);
        mImageViewTarget2 = new ImageViewTarget(ivGirl2);

		PicassoHttps.getInstance().load(ASSETS_FILEPATH_BODYWEIGHT_SQUAT)
				.transform(new BitmapBorderTransformation(15, Color.TRANSPARENT))
				.into(mImageViewTarget2);

		final DataProgram program = getValue();
        ImageView mainImg = view.findViewById(R.id.mainImg);

		// With no program the main image keeps its layout default and gets no click handler.
		if (program != null)
		{
			mImageViewTarget3 = new ImageViewTarget(mainImg);
			// The main image is loaded from whatever WorkoutPlanCache.loadFromCache returns for
			// the program's file name from ProgramImageHandler, with getParent() passed alongside.
			PicassoHttps.getInstance().load(WorkoutPlanCache.loadFromCache(ProgramImageHandler.getProgramFileName(getValue()),getParent())).into(mImageViewTarget3);

			mainImg.setOnClickListener(new View.OnClickListener() {

				private static final String TAB_PRESSED = "Plan Tab Program Pressed";

				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getActivity(), PlanRecommendationActivity.class);
					startActivity(intent);

					WorkoutPlansManager.getInstance().addToLog(TAB_PRESSED, true);
					// Each tap writes the fixed tab event with the flag true, then the program
					// name as e.g. "Program:(Beginner)" with the flag false.
					WorkoutPlansManager.getInstance().addToLog(String.format("Program:(%s)", program.programName), false);
				}
			});
		}

        return view;
	}
}
