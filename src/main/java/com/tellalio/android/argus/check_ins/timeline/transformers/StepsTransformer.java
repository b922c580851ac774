/*
 * Turns a step-count check-in into an optional photo entry followed by a tile that shows the step
 * count. The tile's icon is picked from the check-in's client id: each of three import sources has
 * its own icon, and every other id gets a generic one. The daily-steps subtitle appears only with
 * the generic icon.
 */
package com.tellalio.android.argus.check_ins.timeline.transformers;

import android.content.Context;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.check_ins.timeline.PhotoTimelineObjectCreator;
import com.tellalio.android.argus.check_ins.timeline.TimelineObjectsFactory;
import com.tellalio.android.argus.check_ins.timeline.objects.PhotoTimelineObject;
import com.tellalio.android.argus.check_ins.timeline.objects.TimelineObject;
import com.tellalio.android.argus.check_ins.timeline.objects.TitleSubtitleBackgroundIconTimelineObject;
import com.tellalio.android.argus.utils.ApplicationContextProvider;

import java.util.List;

public class StepsTransformer implements TimelineObjectsFactory.TransformingFactory
{
	private UnitsType mUnitsType;
	/**
	 * Compared against getClientId to choose the background icon; the match is exact and
	 * case-sensitive.
	 */
	private static final String CLIENT_ID_FITBIT = "_import.connect.fitbit";
	private static final String CLIENT_ID_UP = "_import.connect.jawbone";
	private static final String CLIENT_ID_SHINE = "_import.connect.misfit";

	final private PhotoTimelineObjectCreator mPhotoTimelineObjectCreator;
	final private String mDailyStepsSubtitle;

	public StepsTransformer()
	{
		final Context context = ApplicationContextProvider.getApplicationContext();

		// Read once at construction from the application context and reused for every check-in.
		mDailyStepsSubtitle = context.getResources()
				.getString(R.string.timeline_hexagon_subtitle_daily_steps);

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

	protected int getBackgroundIconId(final ICheckIn checkIn)
	{
		final int rv;

		final String clientId = checkIn.getClientId();

		// Calling equals on the constant means a null client id simply falls through to the
		// generic icon.
		if (CLIENT_ID_FITBIT.equals(clientId))
		{
			rv = R.drawable.steps_by_fitbit;
		}
		else if (CLIENT_ID_UP.equals(clientId))
		{
			rv = R.drawable.steps_by_up;
		}
		else if (CLIENT_ID_SHINE.equals(clientId))
		{
			rv = R.drawable.steps_by_shine;
		}
		else
		{
			rv = R.drawable.steps;
		}

		return rv;
	}

	@Override
	public void createTimelineObjects(final ICheckIn checkIn, final List<TimelineObject> outTimelineObjects)
	{
		PhotoTimelineObject photoTimelineObject = mPhotoTimelineObjectCreator
				.createPhotoTimelineObjectIfPossible(checkIn);
		if (photoTimelineObject != null)
		{
			outTimelineObjects.add(photoTimelineObject);
		}

		// Example: with getSteps null and a value of 1234.9, the cast truncates to 1234; a value
		// of -5 is then clamped to 0.
		int steps = (checkIn.getSteps() != null ? checkIn.getSteps().intValue() : (int) checkIn
				.getValue());
		steps = Math.max(steps, 0);
		int backgroundIconResourceId = getBackgroundIconId(checkIn);
		String subtitle = null;
		// Imported check-ins carry a source-specific icon and get a null subtitle; only the
		// generic icon gets the daily-steps text.
		if (backgroundIconResourceId == R.drawable.steps)
		{
			subtitle = mDailyStepsSubtitle;
		}
		ICheckIn timelineObjectCheckIn = checkIn;
		outTimelineObjects.add(new TitleSubtitleBackgroundIconTimelineObject(
			"", "",
			timelineObjectCheckIn, String.valueOf(steps), subtitle,
			backgroundIconResourceId
		));
	}
}
