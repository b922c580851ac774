/*
 * Turns a check-in that holds a percentage into an optional photo entry followed by a title and
 * subtitle entry. The title is the check-in's value passed through PercentageFormatter with the
 * upper-case decorator. The subtitle comes from the activity definition for the check-in's type
 * and subtype, falling back to the upper-cased type.
 */
package com.tellalio.android.argus.check_ins.timeline.transformers;

import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.timeline.PhotoTimelineObjectCreator;
import com.tellalio.android.argus.check_ins.timeline.TimelineObjectsFactory;
import com.tellalio.android.argus.check_ins.timeline.decorators.UpperCaseDecorator;
import com.tellalio.android.argus.check_ins.timeline.formatters.PercentageFormatter;
import com.tellalio.android.argus.check_ins.timeline.objects.PhotoTimelineObject;
import com.tellalio.android.argus.check_ins.timeline.objects.TimelineObject;
import com.tellalio.android.argus.check_ins.timeline.objects.TitleSubtitleTimelineObject;

import java.util.List;

public class PercentageValueTransformer implements TimelineObjectsFactory.TransformingFactory
{
	/**
	 * Kept only for getUnitsType; nothing in the formatting here depends on it.
	 */
	private UnitsType mUnitsType;

	final private PhotoTimelineObjectCreator mPhotoTimelineObjectCreator;
	final private PercentageFormatter mPercentageFormatter;

	public PercentageValueTransformer()
	{
		mPhotoTimelineObjectCreator = new PhotoTimelineObjectCreator();
		mPercentageFormatter = new PercentageFormatter();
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
		PhotoTimelineObject photoTimelineObject = mPhotoTimelineObjectCreator
				.createPhotoTimelineObjectIfPossible(checkIn);
		// When a photo exists both entries are added, photo first, so callers should expect one or
		// two objects per check-in.
		if (photoTimelineObject != null)
		{
			outTimelineObjects.add(photoTimelineObject);
		}
		
		double percentageValue = checkIn.getValue();
		CharSequence title = mPercentageFormatter.format(
				Double.valueOf(percentageValue), UpperCaseDecorator.INSTANCE);
		CharSequence subtitle;
		ActivityDefinition activityDefinition = ActivityDefinitionsProvider
				.getInstance().getActivityForType(checkIn.getType(),
						checkIn.getSubtype());
		// Without a definition for this type and subtype pair, the subtitle falls back to the type
		// alone, upper-cased, and the subtype is not shown.
		if (activityDefinition != null)
		{
			subtitle = activityDefinition.getShortTitle();
		}
		else
		{
			subtitle = UpperCaseDecorator.INSTANCE.decorate(checkIn.getType());
		}
		outTimelineObjects.add(new TitleSubtitleTimelineObject("",
				"", checkIn, title, subtitle));
	}
}
