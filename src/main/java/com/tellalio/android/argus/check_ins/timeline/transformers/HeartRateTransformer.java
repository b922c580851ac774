/*
 * Turns a heart-rate check-in into an optional photo entry followed by a title and subtitle entry.
 * The title is the check-in's value formatted by HeartRateFormatter with the upper-case decorator.
 * The subtitle is the short title of the activity definition that matches the type and subtype, or
 * the upper-cased type when none is found.
 */
package com.tellalio.android.argus.check_ins.timeline.transformers;

import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.timeline.PhotoTimelineObjectCreator;
import com.tellalio.android.argus.check_ins.timeline.TimelineObjectsFactory;
import com.tellalio.android.argus.check_ins.timeline.decorators.UpperCaseDecorator;
import com.tellalio.android.argus.check_ins.timeline.formatters.HeartRateFormatter;
import com.tellalio.android.argus.check_ins.timeline.objects.PhotoTimelineObject;
import com.tellalio.android.argus.check_ins.timeline.objects.TimelineObject;
import com.tellalio.android.argus.check_ins.timeline.objects.TitleSubtitleTimelineObject;

import java.util.List;

/**
 * Transforms {@link com.tellalio.android.argus.api.model.ICheckIn} 
 * into {@link com.tellalio.android.argus.check_ins.timeline.objects.TitleSubtitleTimelineObject}.
 */
public class HeartRateTransformer implements TimelineObjectsFactory.TransformingFactory
{
	/**
	 * Stored only so getUnitsType can return it; the formatter here is not told about units.
	 */
	private UnitsType mUnitsType;
	
	final private PhotoTimelineObjectCreator mPhotoTimelineObjectCreator;
	final private HeartRateFormatter mHeartRateFormatter;
	
	public HeartRateTransformer()
	{
		mPhotoTimelineObjectCreator = new PhotoTimelineObjectCreator();
		mHeartRateFormatter = new HeartRateFormatter();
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
		// When there is a photo entry, it is added in addition to the text entry rather than
		// instead of it, so one or two objects come out per check-in.
		if (photoTimelineObject != null)
		{
			outTimelineObjects.add(photoTimelineObject);
		}
		
		double bpm = checkIn.getValue();
		CharSequence title = mHeartRateFormatter.format(Double.valueOf(bpm), UpperCaseDecorator.INSTANCE);
		CharSequence subtitle;
		// A null result means no definition is registered for this type and subtype pair, and the
		// type alone is shown instead.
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
