/*
 * A check-in tile that also carries a photo URI, kept exactly as given, null included.
 */
package com.tellalio.android.argus.check_ins.timeline.objects;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ICheckIn;

/**
 * A tile showing a photo of a check-in.
 */
public class PhotoTimelineObject extends CheckInTimelineObject {
    private final String mPhotoUri;

    public PhotoTimelineObject(String remoteIdPrefix, String remoteIdSuffix, ICheckIn checkIn, String photoUri) {
        super(remoteIdPrefix, remoteIdSuffix, checkIn);
        mPhotoUri = photoUri;
    }

    public String getPhotoUri() {
        return mPhotoUri;
    }

    @Override
    public int getFactoryId() {
        // MapTimelineObject returns this same id, so one factory draws both photo and map tiles.
        return R.id.image_hexagon_view_factory;
    }
}
