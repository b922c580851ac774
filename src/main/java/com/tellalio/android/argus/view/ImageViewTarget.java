/*
 * Adapts Picasso's Target callbacks to an ImageView. Each callback sets the loaded, placeholder or
 * error drawable, requests a layout and posts an invalidate for the next animation frame. Results
 * are also forwarded to an optional Picasso Callback. Constructor flags decide whether placeholder
 * and error drawables are shown, and a null view is only logged.
 */
package com.tellalio.android.argus.view;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.widget.ImageView;

import com.tellalio.android.argus.utils.Log;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Class what represent a target image view for loading that image with picasso.
 */
public class ImageViewTarget implements Target {
	private ImageView mImageView;
	private boolean mAllowPlaceholderDrawable;
	private boolean mAllowErrorDrawable;
    private Callback mCallback;

	/**
	 * @param imageView
	 *            - image view for setting image.
	 */
	public ImageViewTarget(final ImageView imageView) {
		// Shows both the placeholder and the error drawable.
		this(imageView, true, true);
	}

	/**
	 * @param imageView
	 *            - image view for setting image.
	 * @param allowPlaceholder
	 *            - allows to set placeholder drawable before request completes.
	 * @param allowErrorDrawable
	 *            - allows to set error drawable if request missed.
	 */
	public ImageViewTarget(final ImageView imageView,
			final boolean allowPlaceholder, final boolean allowErrorDrawable) {
		mImageView = imageView;
		mAllowPlaceholderDrawable = allowPlaceholder;
		mAllowErrorDrawable = allowErrorDrawable;
	}
	
   private static final String LOG_TAG = "ImageViewTarget";

	@Override
	public void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom from) {
		if(mImageView != null) {
			// Wraps the bitmap with the view's resources, so the drawable uses the display
			// density.
			final BitmapDrawable bitmapDrawable = new BitmapDrawable(mImageView
					.getContext().getResources(), bitmap);
			mImageView.setImageDrawable(bitmapDrawable);
			// The new drawable can have a different size, so layout is requested before the
			// redraw.
			mImageView.requestLayout();
			ViewCompat.postInvalidateOnAnimation(mImageView);
            if (mCallback != null) {
                mCallback.onSuccess();
            }
		} else {
			Log.e(LOG_TAG, "onBitmapLoaded(bitmap, Picasso.LoadedFrom): mImageView is null!");
            if (mCallback != null) {
                // With no view to show it in, a loaded bitmap is reported to the callback as an
                // error.
                mCallback.onError();
            }
		}
	}

	@Override
	public void onBitmapFailed(final Drawable errorDrawable) {
		// When error drawables are disabled, the view keeps its current drawable, but the callback
		// is still told of the failure.
		if (mAllowErrorDrawable) {
			if (mImageView != null) {
				mImageView.setImageDrawable(errorDrawable);
				mImageView.requestLayout();
				ViewCompat.postInvalidateOnAnimation(mImageView);
			} else {
				Log.e(LOG_TAG, "onBitmapFailed(Drawable) " + "mImageView is null!");
			}
		}
		if (mCallback != null) {
			mCallback.onError();
		}
	}

	@Override
	public void onPrepareLoad(final Drawable placeHolderDrawable) {
		// No callback is invoked here; only load success and failure reach it.
		if (mAllowPlaceholderDrawable) {
			if (mImageView != null) {
				mImageView.setImageDrawable(placeHolderDrawable);
				mImageView.requestLayout();
				ViewCompat.postInvalidateOnAnimation(mImageView);
			} else {
				Log.e(LOG_TAG, "onPrepareLoad(Drawable): mImageView is null!");
			}
		}
	}

    /**
     * Must be set before Picasso finishes the load to receive the result. Null removes it.
     */
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public ImageView getImageView() {
        return mImageView;
    }
}
