/*
 * Shows the oldest check-in's photo in a panel half the screen tall. The photo is loaded with
 * PicassoHttps, with this fragment as the load callback. A spinner is posted with a delay when
 * loading starts. onSuccess and onError both cancel or hide it, then make the image view lay out
 * and redraw. Loading starts from onViewCreated, after onCreate has built the handler and
 * onCreateView has found the views.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.check_ins.details.DetailsBackgroundColorResolver;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.view.ImageViewTarget;
import com.squareup.picasso.Callback;

import java.util.List;

/**
 * {@link android.support.v4.app.Fragment} that is used to show activity/ food photo on CheckInDetailsActivity
 */
public class NonScrollablePhotoFragment extends CheckinDetailFragment implements Callback {

    public static final String TAG = NonScrollablePhotoFragment.class.getSimpleName();

    /**
     * An amount of milliseconds to delay for showing progressbar.
     * If the photo is loaded before the delay passes, the progressbar is never shown.
     */
    private static final int PROGRESSBAR_SHOW_DELAY = 1000;

    /**
     * For setting photo to this imageView
     */
    private ImageView imageView;
    /**
     * Indicator that data to populate fragment is fetching
     */
    private ProgressBar progressBar;

    private ImageViewTarget mImageViewTarget;

    /**
     * Created in onCreate; refresh posts to it without a null check, so refresh relies on onCreate
     * having run.
     */
    private Handler handler;

    @Override
    public boolean isScrollable() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_food, container, false);
        imageView = (ImageView) view.findViewById(R.id.fragment_food_imageview);
        progressBar = (ProgressBar) view.findViewById(R.id.fragment_food_progressbar);
        mImageViewTarget = new ImageViewTarget(imageView);
        mImageViewTarget.setCallback(this);

        WindowManager wm = (WindowManager) inflater.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        // Height is half the screen height, truncated, e.g. 1920 px gives 960 px.
        view
          .setLayoutParams(
            new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.MATCH_PARENT,
              (int) (point.y / 2.0)
            )
          );

        return view;
    }

    @Override
    public int getBackgroundColor() {
        final int color = DetailsBackgroundColorResolver.getBackgroundColor(getActivityDefinition());
        // Fills the image view with a solid ColorDrawable of the background color, besides
        // returning it.
        if (imageView != null) {
            imageView.setImageDrawable(new ColorDrawable(color));
        }
        return color;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refresh(getCheckIns());
    }

    @Override
    public void onSuccess() {
        // Clearing all callbacks cancels the delayed spinner, so a fast load never shows it.
        if (handler != null){
            handler.removeCallbacksAndMessages(null);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
      // The view is re-measured and redrawn on the next animation frame so the loaded bitmap's
      // size takes effect.
      imageView.requestLayout();
      ViewCompat.postInvalidateOnAnimation(imageView);

  }

    @Override
    public void onError() {
        if (handler != null){
            handler.removeCallbacksAndMessages(null);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
      // Same relayout as on success, so the view is redrawn even when loading fails.
      imageView.requestLayout();
      ViewCompat.postInvalidateOnAnimation(imageView);
    }

    @Override
    public void refresh(List<ICheckIn> checkIns) {
        // The passed list is ignored; the photo always comes from the oldest check-in.
        final ICheckIn mainCheckIn = getOldestCheckIn();
        final String checkInPhoto = APIObjectUtils.getPhotoUri(mainCheckIn);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        }, PROGRESSBAR_SHOW_DELAY);

        PicassoHttps.loadMeassuredImage(checkInPhoto, imageView, this);
    }

    @Override
    public String getDetailFragmentTag() {
        return TAG;
    }

    @Override
    public boolean shouldShowFragment() {
      final ICheckIn checkIn = getOldestCheckIn();
      // Shown only when the oldest check-in has a "photos" property.
      return checkIn != null && checkIn.containsProperty("photos");
    }

    @Override
    public boolean isFabAttached() {
        return true;
    }
}
