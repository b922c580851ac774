/*
 * Turns a food check-in into exactly one timeline entry. When PhotoTimelineObjectCreator can build
 * one, that entry is a photo entry; otherwise it is a title and subtitle made from the upper-cased
 * type and subtype. The creator is given its own factory, so the photo entry is built directly
 * from the check-in and a photo URI.
 */
package com.tellalio.android.argus.check_ins.timeline.transformers;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.check_ins.timeline.PhotoTimelineObjectCreator;
import com.tellalio.android.argus.check_ins.timeline.TimelineObjectsFactory;
import com.tellalio.android.argus.check_ins.timeline.decorators.UpperCaseDecorator;
import com.tellalio.android.argus.check_ins.timeline.objects.PhotoTimelineObject;
import com.tellalio.android.argus.check_ins.timeline.objects.TimelineObject;
import com.tellalio.android.argus.check_ins.timeline.objects.TitleSubtitleTimelineObject;

import java.util.List;

/**
 * Transforms {@link com.tellalio.android.argus.api.model.ICheckIn} 
 * to one of {@link com.tellalio.android.argus.check_ins.timeline.objects.TitleSubtitleTimelineObject} 
 * or {@link com.tellalio.android.argus.check_ins.timeline.objects.PhotoTimelineObject}, depending on if the 
 * proper photo provided.
 */
public class FoodTransformer implements TimelineObjectsFactory.TransformingFactory
{
	private UnitsType mUnitsType;
	
	final private PhotoTimelineObjectCreator mPhotoTimelineObjectCreator;

	public FoodTransformer()
	{
		// Supplying a factory lets this transformer decide how the photo entry is built; the
		// factory receives the check-in and a photo URI and wraps them in a plain
		// PhotoTimelineObject.
		mPhotoTimelineObjectCreator = new PhotoTimelineObjectCreator(new PhotoTimelineObjectCreator.PhotoTimelineObjectFactory() {

            @Override
            public PhotoTimelineObject newPhotoTimelineObject(
                ICheckIn checkIn,
                String photoUri
            )
            {
                return new PhotoTimelineObject("", "", checkIn, photoUri);
            }
		});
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
	 * Protected so a subclass can return a different icon per check-in; this version always
	 * returns the status drawable.
	 */
	protected int getBackgroundIconId(ICheckIn checkIn)
	{
		return R.drawable.status;
	}

	@Override
	public void createTimelineObjects(ICheckIn checkIn, List<TimelineObject> outTimelineObjects) {
        PhotoTimelineObject photoTimelineObject = mPhotoTimelineObjectCreator
                .createPhotoTimelineObjectIfPossible(checkIn);
        // Here the text entry is only a fallback: unlike the other transformers shown, a check-in
        // with a photo gets no title and subtitle entry.
        if (photoTimelineObject != null) {
            outTimelineObjects.add(photoTimelineObject);
        } else {
            ICheckIn timelineObjectCheckIn = checkIn;
            outTimelineObjects.add(new TitleSubtitleTimelineObject(
                "", "", timelineObjectCheckIn,
                UpperCaseDecorator.INSTANCE.decorate(checkIn.getType()),
                UpperCaseDecorator.INSTANCE.decorate(checkIn.getSubtype())
            ));
        }
    }
}
