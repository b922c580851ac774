/*
 * Turns a temperature check-in into an optional photo entry followed by a title and subtitle
 * entry. The title is the check-in's value formatted by a TemperatureFormatter that follows the
 * units set through setUnitsType. The subtitle is the activity definition's short title or,
 * failing that, the upper-cased type.
 */
package com.tellalio.android.argus.check_ins.timeline.transformers;

import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.timeline.PhotoTimelineObjectCreator;
import com.tellalio.android.argus.check_ins.timeline.TimelineObjectsFactory;
import com.tellalio.android.argus.check_ins.timeline.decorators.UpperCaseDecorator;
import com.tellalio.android.argus.check_ins.timeline.formatters.TemperatureFormatter;
import com.tellalio.android.argus.check_ins.timeline.objects.PhotoTimelineObject;
import com.tellalio.android.argus.check_ins.timeline.objects.TimelineObject;
import com.tellalio.android.argus.check_ins.timeline.objects.TitleSubtitleTimelineObject;

import java.util.List;

public class TemperatureTransformer implements TimelineObjectsFactory.TransformingFactory
{
	private UnitsType mUnitsType;

	final private PhotoTimelineObjectCreator mPhotoTimelineObjectCreator;
	final private TemperatureFormatter mTemperatureFormatter;

	public TemperatureTransformer()
	{
		mPhotoTimelineObjectCreator = new PhotoTimelineObjectCreator();
		// Starts in metric, so until setUnitsType is called the formatter uses metric even though
		// getUnitsType still returns null.
		mTemperatureFormatter = new TemperatureFormatter(UnitsType.METRIC);
	}

	@Override
	public void setUnitsType(final UnitsType unitsType)
	{
		mUnitsType = unitsType;
		// Forwarding the units keeps the formatter in step with this transformer; call this before
		// createTimelineObjects for the change to reach the title.
		mTemperatureFormatter.setUnitsType(unitsType);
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
		if (photoTimelineObject != null)
		{
			outTimelineObjects.add(photoTimelineObject);
		}

		double temperatureValue = checkIn.getValue();
		// Null is passed as the decorator, so unlike the heart-rate title no upper-case decorator
		// is applied here.
		CharSequence title = mTemperatureFormatter.format(Double.valueOf(temperatureValue), null);
		CharSequence subtitle;
		ActivityDefinition activityDefinition = ActivityDefinitionsProvider
				.getInstance().getActivityForType(checkIn.getType(),
						checkIn.getSubtype());
		// A null definition means ActivityDefinitionsProvider does not know this type and subtype
		// pair, so the type alone is shown.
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
