/*
 * Turns a weight check-in into timeline items: an optional photo item followed by a title/subtitle
 * item. The title is the weight formatted in the units set through setUnitsType, and the subtitle
 * is the activity's short title when ActivityDefinitionsProvider knows the check-in's type and
 * subtype, or else the upper-cased type.
 */
package com.tellalio.android.argus.check_ins.timeline.transformers;

import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.timeline.PhotoTimelineObjectCreator;
import com.tellalio.android.argus.check_ins.timeline.TimelineObjectsFactory;
import com.tellalio.android.argus.check_ins.timeline.decorators.UpperCaseDecorator;
import com.tellalio.android.argus.check_ins.timeline.formatters.WeightFormatter;
import com.tellalio.android.argus.check_ins.timeline.objects.PhotoTimelineObject;
import com.tellalio.android.argus.check_ins.timeline.objects.TimelineObject;
import com.tellalio.android.argus.check_ins.timeline.objects.TitleSubtitleTimelineObject;

import java.util.List;

public class WeightTransformer implements TimelineObjectsFactory.TransformingFactory {
    private UnitsType mUnitsType;
    private PhotoTimelineObjectCreator mPhotoTimelineObjectCreator = new PhotoTimelineObjectCreator();
    private WeightFormatter mWeightFormatter = new WeightFormatter(UnitsType.DEFAULT);

    /**
     * Precise formatting is switched on once here and stays on for every weight this instance
     * formats.
     */
    public WeightTransformer() {
        mWeightFormatter.setPreciseFormat(true);
    }

    @Override
    public void setUnitsType(UnitsType unitsType) {
        mUnitsType = unitsType;
        // Also pushed to the formatter, which otherwise keeps UnitsType.DEFAULT; getUnitsType
        // returns null until this is called.
        mWeightFormatter.setUnitsType(unitsType);
    }

    @Override
    public UnitsType getUnitsType() {
        return mUnitsType;
    }

    /**
     * Creates a {@link TitleSubtitleTimelineObject} with the formatted weight as title,
     * preceded by a photo timeline object when the check-in has one.
     */
    @Override
    public void createTimelineObjects(ICheckIn checkIn, List<TimelineObject> outTimelineObject) {
        // The default creator is used, so the photo item has the base photo type; it is added
        // before the weight item.
        PhotoTimelineObject photoCheckIn = this.mPhotoTimelineObjectCreator.createPhotoTimelineObjectIfPossible(checkIn);
        if(photoCheckIn!=null){
            outTimelineObject.add(photoCheckIn);
        }
        double weight;
        // An explicit weight takes priority over the generic value.
        if (checkIn.getWeight() != null) {
            weight = checkIn.getWeight();
        } else {
            weight = checkIn.getValue();
        }
        // No decorator is passed, so the title is left as the formatter returns it.
        CharSequence title = mWeightFormatter.format(weight, null);
        CharSequence subTitle;
        //Getting short title for checkin activity provided by ActivityDefinitionsProvider
        ActivityDefinition definition = ActivityDefinitionsProvider.getInstance().getActivityForType(checkIn.getType(), checkIn.getSubtype());
        // Without a matching definition, the subtitle falls back to the raw check-in type in upper
        // case.
        if (definition != null) {
            subTitle = definition.getShortTitle();
        }else{
            subTitle = UpperCaseDecorator.INSTANCE.decorate(checkIn.getType());
        }
        // Empty id prefix and suffix are passed, so the item's id depends only on what the base
        // class derives from the check-in.
        TitleSubtitleTimelineObject timelineObject = new TitleSubtitleTimelineObject("", "", checkIn, title, subTitle);
        outTimelineObject.add(timelineObject);
    }
}
