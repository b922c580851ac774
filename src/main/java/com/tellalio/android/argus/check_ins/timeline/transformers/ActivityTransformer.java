/*
 * Turns one activity check-in into timeline tiles. It adds an optional photo tile first, then up
 * to three metric tiles in a fixed priority order: map, duration, distance, pace or speed, steps,
 * calories. If no metric applies, it adds a single value tile so the timeline is never empty. The
 * constructor loads the subtitles from the application resources and builds the formatters.
 * setUnitsType passes the unit system on to the distance, speed and pace formatters, so it must be
 * called before createTimelineObjects for those units to take effect. hasPaceUnits uses the
 * activity definitions to decide whether the pace slot shows pace or speed.
 */
package com.tellalio.android.argus.check_ins.timeline.transformers;

import android.content.Context;
import android.text.SpannableString;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.timeline.PhotoTimelineObjectCreator;
import com.tellalio.android.argus.check_ins.timeline.TimelineObjectsFactory;
import com.tellalio.android.argus.check_ins.timeline.decorators.UpperCaseDecorator;
import com.tellalio.android.argus.check_ins.timeline.formatters.DistanceFormatter;
import com.tellalio.android.argus.check_ins.timeline.formatters.DurationFormatter;
import com.tellalio.android.argus.check_ins.timeline.formatters.DynamicDistanceFormatter;
import com.tellalio.android.argus.check_ins.timeline.formatters.ShortPaceFormatter;
import com.tellalio.android.argus.check_ins.timeline.formatters.ShortSpeedFormatter;
import com.tellalio.android.argus.check_ins.timeline.formatters.SpeedFormatter;
import com.tellalio.android.argus.check_ins.timeline.objects.MapTimelineObject;
import com.tellalio.android.argus.check_ins.timeline.objects.PhotoTimelineObject;
import com.tellalio.android.argus.check_ins.timeline.objects.TimelineObject;
import com.tellalio.android.argus.check_ins.timeline.objects.TitleSubtitleTimelineObject;
import com.tellalio.android.argus.utils.ApplicationContextProvider;

import java.util.List;

/**
 * Creates timeline objects for activities.
 */
public class ActivityTransformer implements TimelineObjectsFactory.TransformingFactory {
	/**
	 * Kept here and also pushed into the distance, speed and pace formatters by setUnitsType; the
	 * duration formatter never receives it.
	 */
	private UnitsType mUnitsType;

	@Override
	public void setUnitsType(UnitsType unitsType) {
		mUnitsType = unitsType;
		mDistanceFormatter.setUnitsType(mUnitsType);
		mSpeedFormatter.setUnitsType(mUnitsType);
		mPaceFormatter.setUnitsType(mUnitsType);
	}

	@Override
	public UnitsType getUnitsType() {
		return mUnitsType;
	}

	private CharSequence mDistanceSubtitle;

	private CharSequence mPaceSubtitle;

	private CharSequence mSpeedSubtitle;

	private CharSequence mStepsSubtitle;

	private CharSequence mCaloriesSubtitle;

	private DurationFormatter mDurationFormatter;

	private DistanceFormatter mDistanceFormatter;

	private SpeedFormatter mSpeedFormatter;

	/**
	 * Declared with the speed formatter type so setUnitsType and the pace branch can treat it the
	 * same way as the speed formatter.
	 */
	private SpeedFormatter mPaceFormatter;

	private PhotoTimelineObjectCreator mPhotoTimelineObjectCreator;

	/**
	 * Resources are read through ApplicationContextProvider, so the application context must be
	 * available before any transformer is constructed.
	 */
	public ActivityTransformer() {
		Context context = ApplicationContextProvider.getApplicationContext();

		mDistanceSubtitle = context.getResources().getText(
				R.string.timeline_hexagon_subtitle_distance);
		mPaceSubtitle = context.getResources().getText(
				R.string.timeline_hexagon_subtitle_pace);
		mSpeedSubtitle = context.getResources().getText(
				R.string.timeline_hexagon_subtitle_speed);
		mStepsSubtitle = context.getResources().getText(
				R.string.timeline_hexagon_subtitle_steps);
		mCaloriesSubtitle = context.getResources().getText(
				R.string.timeline_hexagon_subtitle_burned);

		mDurationFormatter = new DurationFormatter();
		mDistanceFormatter = new DynamicDistanceFormatter();
		mSpeedFormatter = new ShortSpeedFormatter(false);
		mPaceFormatter = new ShortPaceFormatter();
		mPhotoTimelineObjectCreator = new PhotoTimelineObjectCreator();
	}

	/**
	 * Determines whether pace units should be used.
	 */
	protected boolean hasPaceUnits(ICheckIn checkIn) {
		// Falls back to speed units when no activity definition matches the check-in's type and
		// subtype.
		boolean rv = false;

		String type = checkIn.getType();
		String subtype = checkIn.getSubtype();
		ActivityDefinitionsProvider activityDefinitionsProvider = ActivityDefinitionsProvider
				.getInstance();
		ActivityDefinition activityDefinition = activityDefinitionsProvider
				.getActivityForType(type, subtype);
		if (activityDefinition != null) {
			rv = activityDefinition.isPaceUnitsAvailable();
		}

		return rv;
	}

	@Override
	public void createTimelineObjects(ICheckIn checkIn,
			List<TimelineObject> outTimelineObjects) {

		// The photo tile is added ahead of the metrics and does not count toward the three-tile
		// limit.
		PhotoTimelineObject photoTimelineObject = mPhotoTimelineObjectCreator
				.createPhotoTimelineObjectIfPossible(checkIn);

		if (photoTimelineObject != null) {
			outTimelineObjects.add(photoTimelineObject);
		}

		// Every metric block checks count < 3 before adding, so earlier blocks win the slots; for
		// example, a check-in with a path, a duration, a distance and steps gets map, duration and
		// distance tiles, and steps is dropped.
		int count = 0;

		// The map appears only for check-ins that are not live (a null live flag counts as not
		// live) and that contain a "path" property fragment.
		if (count < 3
				&& (checkIn.getLive() == null || !checkIn.getLive())
				&& checkIn.containsProperty(APIObjectUtils
						.createFragmentForProperty("path"))) {
			outTimelineObjects.add(new MapTimelineObject(
					"map:", "", checkIn));
			++count;
		}

		if (count < 3
				&& (checkIn.getDuration() != null || checkIn
						.getActiveDuration() != null)) {
			double duration = 0;
			// When both are present, the active duration takes precedence over the total duration.
			if (checkIn.getActiveDuration() != null) {
				duration = checkIn.getActiveDuration();
			} else {
				duration = checkIn.getDuration();
			}
			// The formatted duration is the title, and the check-in's own title from
			// TimelineObjectsFactory becomes the subtitle.
			outTimelineObjects.add(new TitleSubtitleTimelineObject(
					"duration:", "", checkIn,
					mDurationFormatter.format(duration, null), TimelineObjectsFactory.getTitle(checkIn)));
			++count;
		}

		if (count < 3 && checkIn.getDistance() != null) {
			outTimelineObjects.add(new TitleSubtitleTimelineObject(
					"distance:", "", checkIn,
					mDistanceFormatter.format(checkIn.getDistance(), null),
					mDistanceSubtitle));
			++count;
		}

		Double paceBase;

		// Live check-ins use the current speed and the others use the average speed; a null result
		// skips the pace tile entirely.
		if (checkIn.getLive() != null && checkIn.getLive()) {
			paceBase = checkIn
					.getPropertyAsDouble("currentSpeed");
		} else {
			paceBase = checkIn
					.getPropertyAsDouble("averageSpeed");
		}

		if (count < 3 && paceBase != null) {
			CharSequence paceSubtitle;
			CharSequence paceTitle;
			// The activity definition picks pace or speed wording and formatter; both values are
			// rendered through the upper-case decorator.
			if (hasPaceUnits(checkIn)) {
				paceSubtitle = new SpannableString(mPaceSubtitle);
				paceTitle = mPaceFormatter.format(paceBase,
						UpperCaseDecorator.INSTANCE);
			} else {
				// Calculate speed
				paceSubtitle = new SpannableString(mSpeedSubtitle);
				paceTitle = mSpeedFormatter.format(paceBase,
						UpperCaseDecorator.INSTANCE);
			}
			outTimelineObjects.add(new TitleSubtitleTimelineObject(
					"pace:", "", checkIn,
					paceTitle, paceSubtitle));
			++count;
		}

		if (count < 3 && checkIn.getSteps() != null) {
			// Steps are shown as an integer via intValue, so any fractional part is dropped.
			String steps = String.valueOf(checkIn.getSteps().intValue());
			outTimelineObjects.add(new TitleSubtitleTimelineObject(
					"steps:", "", checkIn, steps,
					mStepsSubtitle));
			++count;
		}

		if (count < 3 && checkIn.getCalories() != null) {
			String calories = String.valueOf(checkIn.getCalories().intValue());
			outTimelineObjects.add(new TitleSubtitleTimelineObject(
					"calories:", "", checkIn,
					calories, mCaloriesSubtitle));
			++count;
		}

		// Case to prevent empty timeline.
		if (count == 0) {
			// Fallback when no metric tile was added: the check-in's value, cast to int (which
			// truncates), titled with the check-in's own title.
			outTimelineObjects.add(new TitleSubtitleTimelineObject(
					"", "", checkIn, String
							.valueOf((int) checkIn.getValue()),
					TimelineObjectsFactory.getTitle(checkIn)));
		}
	}

}
