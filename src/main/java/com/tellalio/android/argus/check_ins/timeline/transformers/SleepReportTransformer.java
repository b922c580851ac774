/*
 * Turns a sleep check-in into an optional photo entry followed by a title and subtitle entry. The
 * title is the check-in's duration, or its value when the duration is null, formatted by
 * HoursDurationFormatter. The subtitle is the short title of the activity definition for the type
 * and subtype, or the upper-cased type when there is none.
 */
package com.tellalio.android.argus.check_ins.timeline.transformers;

import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.timeline.PhotoTimelineObjectCreator;
import com.tellalio.android.argus.check_ins.timeline.TimelineObjectsFactory;
import com.tellalio.android.argus.check_ins.timeline.decorators.UpperCaseDecorator;
import com.tellalio.android.argus.check_ins.timeline.formatters.HoursDurationFormatter;
import com.tellalio.android.argus.check_ins.timeline.formatters.TimeFormatter;
import com.tellalio.android.argus.check_ins.timeline.objects.PhotoTimelineObject;
import com.tellalio.android.argus.check_ins.timeline.objects.TimelineObject;
import com.tellalio.android.argus.check_ins.timeline.objects.TitleSubtitleTimelineObject;

import java.util.List;

public class SleepReportTransformer implements TimelineObjectsFactory.TransformingFactory
{
	private UnitsType mUnitsType;
	
	final private PhotoTimelineObjectCreator mPhotoTimelineObjectCreator;
	/**
	 * Declared as a TimeFormatter, so a different duration formatter can be swapped in here
	 * without touching createTimelineObjects.
	 */
	final private TimeFormatter mDurationFormatter;
	
	public SleepReportTransformer()
	{
		mPhotoTimelineObjectCreator = new PhotoTimelineObjectCreator();
		mDurationFormatter = new HoursDurationFormatter();
	}

	@Override
	public void setUnitsType(final UnitsType unitsType)
	{
		mUnitsType = unitsType;
	}

	@Override
	public UnitsType getUnitsType()
	{
		return mUnitsType;
	}
	
	@Override
	public void createTimelineObjects(ICheckIn checkIn,
			List<TimelineObject> outTimelineObjects)
	{
		PhotoTimelineObject photoTimelineObject = mPhotoTimelineObjectCreator.createPhotoTimelineObjectIfPossible(checkIn);
		if (photoTimelineObject != null)
		{
			outTimelineObjects.add(photoTimelineObject);
		}
		
		double durationInSeconds;
		// The explicit duration field wins; the generic value is used only when the duration is
		// null, so a check-in carrying both shows the duration.
		if (checkIn.getDuration() != null)
		{
			durationInSeconds = checkIn.getDuration();
		}
		else
		{
			durationInSeconds = checkIn.getValue();
		}
		// Null is passed as the decorator, whereas the heart-rate and percentage transformers pass
		// the upper-case decorator.
		CharSequence title = mDurationFormatter.format(Double.valueOf(durationInSeconds), null);
		CharSequence subtitle;
		ActivityDefinition activityDefinition = ActivityDefinitionsProvider.getInstance().getActivityForType(checkIn.getType(), checkIn.getSubtype());
		if (activityDefinition != null)
		{
			subtitle = activityDefinition.getShortTitle();
		}
		else
		{
			subtitle = UpperCaseDecorator.INSTANCE.decorate(checkIn.getType());
		}
		outTimelineObjects.add(new TitleSubtitleTimelineObject("", "", checkIn, title, subtitle));
	}
}
