package com.tellalio.android.argus.check_ins.split;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.check_ins.timeline.formatters.DurationFormatter;
import com.tellalio.android.argus.check_ins.timeline.formatters.ShortPaceFormatter;
import com.tellalio.android.argus.check_ins.timeline.formatters.ShortSpeedFormatter;
import com.tellalio.android.argus.check_ins.timeline.formatters.SpeedFormatter;
import com.tellalio.android.argus.utils.UnitsConversionUtils;
import com.tellalio.android.argus.view.ArrayAdapter;
import com.tellalio.android.argus.view.RoundedCornersProgressBar;

import java.util.ArrayList;
import java.util.List;

/**
 * This class control splits.
 * 
 */
public class SplitController {
	
	private UserProfile mUserProfile ;

	private ArrayList<Split> mSplits;

	private SplitArrayAdapter mSplitArrayAdapter;

	private DurationFormatter mDurationFormatter;

	private SpeedFormatter mSpeedFormatter;

	private SpeedFormatter mPaceFormatter;

	/**
	 * Constructor of the class
	 * 
	 * @param userProfile
	 * @param context
	 */
	public SplitController(UserProfile userProfile, Context context) {
		
		this.mUserProfile=userProfile;
		mDurationFormatter = new DurationFormatter(false);
		// Units are read once here, so a later change to the profile's units is not reflected in
		// these formatters.
		mSpeedFormatter =new ShortSpeedFormatter(true, getUserUnits());
		mPaceFormatter = new ShortPaceFormatter(getUserUnits(),true);
		mSplits = new ArrayList<Split>();
		mSplitArrayAdapter = new SplitArrayAdapter(context, mSplits);

	}

	/**
	 * Method is used to add new event and update all the splits.
	 * 
	 * @param timestampOfEvent
	 * @param cummulativeDistance
	 */
	public void addNewEvent(long timestampOfEvent, double cummulativeDistance) {

		if (mSplits.isEmpty()) {
			// create first split
			Split lastSplit = new Split();
			lastSplit.setDistance(cummulativeDistance);
			lastSplit.setStartTimeStamp(timestampOfEvent);
			// A fresh split starts at one second so speed is never computed over a zero duration.
			lastSplit.setDurationInSeconds(1);
			mSplits.add(lastSplit);

		} else {
			// get the last split
			Split lastSplit = mSplits.get(mSplits.size() - 1);
			// update last split duration and distance
			lastSplit.setDurationInSeconds((timestampOfEvent - lastSplit
					.getStartTimeStamp()) / 1000);
			// Only the last split grows; its distance is the total minus every earlier split's
			// distance.
			lastSplit
					.setDistance(cummulativeDistance - distanceSumInPreviousSplits());
			// if last split's distance exceeds split length then we need create new split
			double splitLength=splitLength();
			// Only one new split is added per event, even if the overshoot exceeds a whole split
			// length.
			if (lastSplit.getDistance() > splitLength) {

				Split newSplit = new Split();
				// The new split begins with the overshoot, for example 1100 m against 1000 m gives
				// 100 m.
				newSplit.setDistance(lastSplit.getDistance()- splitLength);
				lastSplit.setDistance(splitLength);
				newSplit.setDurationInSeconds(1);
				newSplit.setStartTimeStamp(timestampOfEvent);

				mSplits.add(newSplit);

			}

		}
		// calculate max pace between splits
		double potentialMax= -1;
		for (Split split : mSplits) {
			if(potentialMax<split.getPace()){
				potentialMax=split.getPace();
			}
		}
		// set percentage of progress bars in splits
		if (potentialMax != 0) {
			for (Split split: mSplits) {
				// The slowest split gets 1.0 and the rest are scaled relative to it.
				split.setPercent((float) (split.getPace() / potentialMax));
			}
		}

	}

	/**
	 * Getter for Split Array Adapter
	 * 
	 * @return
	 */
	public SplitArrayAdapter getSplitArrayAdapter() {

		return mSplitArrayAdapter;
	}

	/**
	 * @return length of split in meters
	 * 
	 */
	private double splitLength(){
		
		double lengthInMeters = 1000;
		if (getUserUnits() == UnitsType.IMPERIAL) {
			// Imperial users get one-mile splits; everyone else gets 1000 m.
			lengthInMeters = UnitsConversionUtils.milesToMeters(1);
		}

		return lengthInMeters;
	}
	/**
	 * @return UnitsType from UserProfile
	 */
	private UnitsType getUserUnits(){
		return mUserProfile.getUnitsOrDefault();
	}
	
	/**
	 * @return distance sum covered by user in all previous splits
	 */
	private float distanceSumInPreviousSplits() {
		// Summed in float, so large totals lose precision compared with the double distances.
		float temp = 0;

		// The last split is excluded because it is the one being recalculated.
		for (int i = 0; i < mSplits.size() - 1; i++) {
			temp += mSplits.get(i).getDistance();
		}

		return temp;
	}

	private class SplitViewHolder {
		/**
		 * Widget showing split's duration.
		 */
		private TextView mSplitDuration;
		/**
		 * Widget showing split's number.
		 */
		private TextView mSplitNumber;
		/**
		 * Widget showing split's distance.
		 */
		private TextView mDistance;
		private TextView mPace;

		/**
		 * Widget showing split's speed.
		 */
		private TextView mSpeed;
		/**
		 * Widget showing split's progress bar.
		 */
		private RoundedCornersProgressBar mProgressBar;

		/**
		 * Simple constructor storing reference to widgets.
		 * 
		 * @param root
		 *            View containing widgets.
		 */
		public SplitViewHolder(View root) {
			mProgressBar = (RoundedCornersProgressBar) root
					.findViewById(R.id.element_split_progress_bar);
			mSplitDuration = (TextView) root
					.findViewById(R.id.element_split_duration_textview);
			mSplitNumber = (TextView) root
					.findViewById(R.id.element_split_number_textview);
			mDistance = (TextView) root
					.findViewById(R.id.element_split_distance_textview);
			mSpeed = (TextView) root
					.findViewById(R.id.element_split_speed_textview);
			mPace = (TextView) root
					.findViewById(R.id.element_split_pace_textview);

		}

		/**
		 * Method puts values in widgets.
		 * 
		 * @param split
		 *            Split to show.
		 * @param splitNumber
		 *            Zero-based number of split.
		 */
		public void fill(Split split, int splitNumber) {

			// Capped at 100 so a bar never exceeds its full width.
			int percent = (int) Math.min(split.getPercent(), 100);
			mProgressBar.setProgress(percent);

			mSplitDuration.setText(mDurationFormatter.format(split
					.getDurationInSeconds(), null));
			mSplitNumber.setText(String.valueOf(splitNumber + 1));
			// don't show distance if more that length of split
			double distance = split.getDistance() > splitLength() ? splitLength()
					: split.getDistance();
			mDistance.setText(String.valueOf(Math.round(distance)));
			mSpeed.setText(mSpeedFormatter.format(split.getSpeed(), null));
			// The pace formatter is given speed, not pace, just as the decorators do.
			mPace.setText(mPaceFormatter.format(split.getSpeed(), null));

		}

	}

	/**
	 * This class is Adapter used for showing splits in ListView in
	 * SplitController
	 * 
	 */

	public class SplitArrayAdapter extends ArrayAdapter<Split> {
		private final static int LAYOUT_ID = R.layout.element_split;

		public SplitArrayAdapter(Context context, List<Split> objects) {
			super(context, LAYOUT_ID, objects);
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows are display-only and cannot be selected.
			return false;
		}

		private View getConvertView(View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(LAYOUT_ID, parent, false);
				// The holder is stored in the tag so recycled rows skip the lookups by id.
				convertView.setTag(new SplitViewHolder(convertView));
			}
			return convertView;
		}

		/** {@inheritDoc} */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// get current split
			final Split split = getItem(position);

			final View v = getConvertView(convertView, parent);
			SplitViewHolder holder = (SplitViewHolder) v.getTag();
			// set values in separate view's widgets
			holder.fill(split, position);
			return v;
		}
	}

	/**
	 * This method notifies when data in mSplits was changed. When all data will
	 * be added then we should call this method to update the widget.
	 */
	public void notifyData() {
		// The adapter shares the mSplits list, so added splits appear only after this call.
		mSplitArrayAdapter.notifyDataSetInvalidated();

	}
}
