/*
 * Builds the timeline tiles for a blood pressure check-in: an optional photo tile, followed by one
 * tile reading systolic over diastolic. The subtitle is the matching activity definition's short
 * title, or the upper-cased check-in type when no definition matches. The units type is stored and
 * returned but plays no part in building the tiles.
 */
package com.tellalio.android.argus.check_ins.timeline.transformers;

import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.timeline.PhotoTimelineObjectCreator;
import com.tellalio.android.argus.check_ins.timeline.TimelineObjectsFactory;
import com.tellalio.android.argus.check_ins.timeline.decorators.UpperCaseDecorator;
import com.tellalio.android.argus.check_ins.timeline.objects.PhotoTimelineObject;
import com.tellalio.android.argus.check_ins.timeline.objects.TimelineObject;
import com.tellalio.android.argus.check_ins.timeline.objects.TitleSubtitleTimelineObject;

import java.util.List;

/**
 * Creates timeline objects for blood pressure.
 */
public class BloodPressureTransformer implements TimelineObjectsFactory.TransformingFactory {
	private UnitsType mUnitsType;

	@Override
	public void setUnitsType(UnitsType unitsType) {
		mUnitsType = unitsType;
	}

	@Override
	public UnitsType getUnitsType() {
		return mUnitsType;
	}

	private PhotoTimelineObjectCreator mPhotoTimelineObjectCreator;

	public BloodPressureTransformer() {

		this.mPhotoTimelineObjectCreator = new PhotoTimelineObjectCreator();
	}

	@Override
	public void createTimelineObjects(ICheckIn checkIn,
			List<TimelineObject> outTimelineObjects) {

		PhotoTimelineObject photoTimelineObject = mPhotoTimelineObjectCreator
				.createPhotoTimelineObjectIfPossible(checkIn);

		if (photoTimelineObject != null) {
			outTimelineObjects.add(photoTimelineObject);
		}

		// A missing reading stays 0 rather than aborting, so systolic 120 with no diastolic shows
		// as "120/0"; intValue drops any fraction.
		Number diastolic = checkIn.getPropertyAsNumber("diastolic");
		Number systolic = checkIn.getPropertyAsNumber("systolic");

		int d = 0;
		int s = 0;

		if (diastolic != null) {
			d = diastolic.intValue();
		}

		if (systolic != null) {
			s = systolic.intValue();
		}

		CharSequence title;

		// Systolic comes first, as in the usual "120/80" notation.
		title = String.format("%d/%d", s, d);

		CharSequence subtitle;

		ActivityDefinitionsProvider activityDefinitionsProvider = ActivityDefinitionsProvider
				.getInstance();
		ActivityDefinition activityDefinition = activityDefinitionsProvider
				.getActivityForType(checkIn.getType(), checkIn.getSubtype());

		// The short title from the definition takes precedence; the decorated type is used only
		// when no definition exists for this type and subtype.
		if (activityDefinition != null) {
			subtitle = activityDefinition.getShortTitle();
		} else {
			// All small => upper case.
			subtitle = UpperCaseDecorator.INSTANCE.decorate(checkIn.getType());
		}

		outTimelineObjects.add(new TitleSubtitleTimelineObject("", "", checkIn,
				title, subtitle));
	}
}
