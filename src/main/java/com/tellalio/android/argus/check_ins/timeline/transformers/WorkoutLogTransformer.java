/*
 * Turns a workout-log check-in into timeline items: an optional photo item followed by one text
 * item that has a background icon. The text is the check-in's "workout_name" property, and the
 * icon id comes from getBackgroundIconId, which subclasses can override to pick an icon for each
 * check-in. Units are only stored, for getUnitsType to return.
 */
package com.tellalio.android.argus.check_ins.timeline.transformers;

import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.timeline.PhotoTimelineObjectCreator;
import com.tellalio.android.argus.check_ins.timeline.TimelineObjectsFactory;
import com.tellalio.android.argus.check_ins.timeline.decorators.UpperCaseDecorator;
import com.tellalio.android.argus.check_ins.timeline.formatters.DurationFormatter;
import com.tellalio.android.argus.check_ins.timeline.objects.PhotoTimelineObject;
import com.tellalio.android.argus.check_ins.timeline.objects.TextWithBackgroundIconTimelineObject;
import com.tellalio.android.argus.check_ins.timeline.objects.TimelineObject;

import java.util.List;

public class WorkoutLogTransformer implements TimelineObjectsFactory.TransformingFactory {
    private UnitsType mUnitsType;
    private PhotoTimelineObjectCreator mPhotoTimelineObjectCreator = new PhotoTimelineObjectCreator();
    private DurationFormatter mDurationFormatter = new DurationFormatter();

    @Override
    public void setUnitsType(UnitsType unitsType) {
        mUnitsType = unitsType;
    }

    @Override
    public UnitsType getUnitsType() {
        return mUnitsType;
    }

    /**
     * Supplies the icon id passed to the text item; this class returns 0 for every check-in, and a
     * subclass can override it to choose a different id from the check-in.
     */
    protected int getBackgroundIconId(ICheckIn checkin) {
        return 0;
    }

    /**
     * Creates a {@link TextWithBackgroundIconTimelineObject} with the workout name as text,
     * preceded by a photo timeline object when the check-in has one.
     */
    @Override
    public void createTimelineObjects(ICheckIn checkIn, List<TimelineObject> outTimelineObject) {
        // The photo item, when the check-in has one, is added first so it comes before the workout
        // item.
        PhotoTimelineObject photoCheckIn = this.mPhotoTimelineObjectCreator.createPhotoTimelineObjectIfPossible(checkIn);
        if (photoCheckIn != null) {
            outTimelineObject.add(photoCheckIn);
        }

        Double duration;
        if (checkIn.getActiveDuration() != null) {
            duration = checkIn.getActiveDuration();
        } else {
            duration = checkIn.getDuration();
        }

        if (duration == null) {
            if (checkIn.getStart() != null && checkIn.getEnd() != null) {
                duration = (checkIn.getEnd() - checkIn.getStart()) / 1000.0;
            }
        }

        // Taken as is, without a decorator; if the property is absent, whatever
        // getPropertyAsString returns is passed on as the text.
        CharSequence title = checkIn.getPropertyAsString("workout_name");
        CharSequence subTitle;
        //Getting short title for checkin activity provided by ActivityDefinitionsProvider
        ActivityDefinition definition = ActivityDefinitionsProvider.getInstance().getActivityForType(checkIn.getType(), checkIn.getSubtype());
        if (definition != null) {
            subTitle = definition.getShortTitle();
        } else {
            subTitle = UpperCaseDecorator.INSTANCE.decorate(checkIn.getType());
        }
        // Empty id prefix and suffix are passed, and the icon id is read through the overridable
        // method on each call.
        outTimelineObject.add(new TextWithBackgroundIconTimelineObject("", "", checkIn, title, getBackgroundIconId(checkIn)));
    }
}
