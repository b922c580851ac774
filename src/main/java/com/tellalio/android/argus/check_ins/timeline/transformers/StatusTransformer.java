/*
 * Turns a status check-in into a photo entry, a text entry with the status icon, or both. The text
 * is the check-in's note, and the text entry is skipped only when a photo exists and the note is
 * null.
 */
package com.tellalio.android.argus.check_ins.timeline.transformers;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.check_ins.timeline.PhotoTimelineObjectCreator;
import com.tellalio.android.argus.check_ins.timeline.TimelineObjectsFactory;
import com.tellalio.android.argus.check_ins.timeline.objects.PhotoTimelineObject;
import com.tellalio.android.argus.check_ins.timeline.objects.TextWithBackgroundIconTimelineObject;
import com.tellalio.android.argus.check_ins.timeline.objects.TimelineObject;

import java.util.List;

/**
 * Transforms {@link com.tellalio.android.argus.api.model.ICheckIn} 
 * to one of {@link com.tellalio.android.argus.check_ins.timeline.objects.TextWithBackgroundIconTimelineObject} 
 * or {@link com.tellalio.android.argus.check_ins.timeline.objects.PhotoTimelineObject}. It gets text from 
 * {@link com.tellalio.android.argus.api.model.ICheckIn#getNote()}.
 */
public class StatusTransformer implements TimelineObjectsFactory.TransformingFactory
{
	private UnitsType mUnitsType;
	
	final private PhotoTimelineObjectCreator mPhotoTimelineObjectCreator;

	public StatusTransformer()
	{
		mPhotoTimelineObjectCreator = new PhotoTimelineObjectCreator();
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
	
	/**
	 * Protected so a subclass can vary the icon per check-in; this version always returns the
	 * status drawable.
	 */
	protected int getBackgroundIconId(ICheckIn checkIn)
	{
		return R.drawable.status;
	}
	@Override
	public void createTimelineObjects(ICheckIn checkIn, List<TimelineObject> outTimelineObjects)
	{
		PhotoTimelineObject photoTimelineObject = mPhotoTimelineObjectCreator.createPhotoTimelineObjectIfPossible(checkIn);
		if (photoTimelineObject != null)
		{
			outTimelineObjects.add(photoTimelineObject);
		}
		
		// Photo and note give both entries; a photo without a note gives only the photo; no photo
		// always gives the text entry, even when the note is null.
		if ((photoTimelineObject == null) || (checkIn.getNote() != null))
		{
			outTimelineObjects.add(new TextWithBackgroundIconTimelineObject("", "", checkIn, checkIn.getNote(), 
																 getBackgroundIconId(checkIn)));
		}
	}
}
