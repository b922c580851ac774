/*
 * Builds a photo timeline object for a check-in that has a "photos" property. It takes the photo
 * URI from APIObjectUtils.getPhotoUri and hands the check-in and URI to a pluggable factory. The
 * no-argument constructor uses DEFAULT_FACTORY, which passes "photo:" and an empty string as the
 * first two constructor arguments.
 */
package com.tellalio.android.argus.check_ins.timeline;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.check_ins.timeline.objects.PhotoTimelineObject;

public class PhotoTimelineObjectCreator {

    private static final String LOG_TAG = "PhotoTimelineObjectCreator";

    public static final PhotoTimelineObjectFactory DEFAULT_FACTORY = new PhotoTimelineObjectFactory() {
        @Override
        public PhotoTimelineObject newPhotoTimelineObject(ICheckIn checkIn, String photoUri) {
            return new PhotoTimelineObject("photo:", "", checkIn, photoUri);
        }
    };

    private PhotoTimelineObjectFactory mPhotoTimelineObjectFactory;

    public PhotoTimelineObjectCreator() {
        mPhotoTimelineObjectFactory = DEFAULT_FACTORY;
    }

    public PhotoTimelineObjectCreator(@NonNull PhotoTimelineObjectFactory timelineObjectFactory) {
        mPhotoTimelineObjectFactory = timelineObjectFactory == null ? null : timelineObjectFactory;
    }

    /**
     * Returns null when the check-in is null or has no "photos" property, so callers must handle a
     * missing result. Otherwise the result is whatever the configured factory returns.
     */
    public PhotoTimelineObject createPhotoTimelineObjectIfPossible(ICheckIn checkIn) {
        PhotoTimelineObject photoTimelineObject = null;
        if (checkIn != null && checkIn.containsProperty("photos")) {
            photoTimelineObject = mPhotoTimelineObjectFactory.newPhotoTimelineObject(checkIn, APIObjectUtils.getPhotoUri(checkIn));
        }
        return photoTimelineObject;
    }

    public interface PhotoTimelineObjectFactory {
        PhotoTimelineObject newPhotoTimelineObject(ICheckIn checkIn, String photoUri);
    }
}
