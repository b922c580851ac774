/*
 * Shows the photo of the oldest check-in in a white detail section. onCreateView inflates the
 * layout, keeps the image view and calls refresh. refresh looks up the oldest check-in and hands
 * its photo URI to the Picasso HTTPS helper, which loads it into that view. shouldShowFragment
 * hides the section when there is no oldest check-in or when its photo URI is empty.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.view.RoundedImageViewWithShadow;

import java.util.List;

public class PhotosFragment extends CheckinDetailFragment {
    public static final String TAG = "PhotosFragment";
    private RoundedImageViewWithShadow imageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_photos, container, false);

        imageView = (RoundedImageViewWithShadow) root.findViewById(R.id.fragment_note_with_photo_image);

        root.setBackgroundColor(getBackgroundColor());
        // This must run after imageView is assigned, because refresh loads the photo straight into
        // that view.
        refresh(getCheckIns());
        return root;
    }

    @Override
    public void refresh(List<ICheckIn> checkIns) {
        // The oldest check-in is taken from this fragment's getCheckIns() result.
        ICheckIn oldestCheckIn = APIObjectUtils.getOldestCheckIn(this.getCheckIns());
        String checkInPhoto = APIObjectUtils.getPhotoUri(oldestCheckIn);
        PicassoHttps.loadMeassuredImage(checkInPhoto, imageView);
    }

    @Override
    public int getBackgroundColor() {
        return Color.WHITE;
    }

    @Override
    public String getDetailFragmentTag() {
        return TAG;
    }

    @Override
    public boolean shouldShowFragment() {
        ICheckIn oldestCheckIn = getOldestCheckIn();
        // TextUtils.isEmpty counts both null and an empty string as empty, so either one hides the
        // section.
        return oldestCheckIn != null && !TextUtils.isEmpty(APIObjectUtils.getPhotoUri(oldestCheckIn));
    }
}
