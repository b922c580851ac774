/*
 * Turns a location accuracy reading in meters into a four-bar display, a status line and a colored
 * label. onCreateViews inflates the layout into this view, collects the four bar images and paints
 * them all with the empty status color. Each call to onLocationAccuracyChanged then repaints every
 * bar, sets the status text and rebuilds mAccuracyCharSequence. The values 0 and -1 select the
 * awaiting-data and provider-disabled states, and any other value is graded by distance
 * thresholds. setTextVisibility only stores a value that the next accuracy update applies to the
 * status TextView.
 */
package com.tellalio.android.argus.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.Log;

/**
 * Accuracy indicator for the location provider.  Given the location accuracy in meters (as reported
 * by the location manager), displays how many bars would muster to display the accuracy on
 * a four-bar horizontal indicator.
 */
public class LocationAccuracyIndicator extends LinearLayout {

    private static final String LOG_TAG = LocationAccuracyIndicator.class.getCanonicalName();

    /**
     * Constant signifying that the location provider is currently disabled.
     */
    public static final int LOCATION_ACCURACY_PROVIDER_DISABLED = -1;

    /**
     * Constant signifying that no location accuracy was reported as of yet.
     */
    public static final int LOCATION_ACCURACY_NO_RESULTS = 0;

    /**
     * Bars in fill order: indices below the computed bar count get the filled color and the rest
     * get the empty one.
     */
    private ImageView[] mLocationAccuracyBars;
    private TextView mLocationAccuracyStatus;

    /**
     * Char sequence label describing the location accuracy range.
     */
    public CharSequence mAccuracyCharSequence;
    /**
     * Applied to the status TextView at the start of each accuracy update, not when set; defaults
     * to visible.
     */
    private int textVisibility = View.VISIBLE;

    public LocationAccuracyIndicator(Context context) {
        super(context);
        onCreateViews(context);
    }

    public LocationAccuracyIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        onCreateViews(context);
    }

    public LocationAccuracyIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        onCreateViews(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LocationAccuracyIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        onCreateViews(context);
    }

    private void onCreateViews(Context context) {
        // Attaching the inflated layout to this view lets the findViewById lookups below resolve
        // its children; if an id is absent from that layout the lookup yields null and the loop
        // below throws.
        LayoutInflater.from(context).inflate(R.layout.view_location_accuracy_indicator, this, true);

        // Getting references to our location accuracy bars
        mLocationAccuracyBars = new ImageView[4];
        mLocationAccuracyBars[0] = (ImageView) findViewById(R.id.image_view_gps_status_bar0);
        mLocationAccuracyBars[1] = (ImageView) findViewById(R.id.image_view_gps_status_bar1);
        mLocationAccuracyBars[2] = (ImageView) findViewById(R.id.image_view_gps_status_bar2);
        mLocationAccuracyBars[3] = (ImageView) findViewById(R.id.image_view_gps_status_bar3);

        // reference to the accuracy title TextView
        mLocationAccuracyStatus = (TextView) findViewById(R.id.text_view_gps_status);

        // setting the default location status state
        int defaultAccuracyBackground = ContextCompat.getColor(context, R.color.location_service_status_empty);
        // One drawable instance is shared by all four bars, since they show the same solid color.
        ColorDrawable whiteColorDrawable = new ColorDrawable(defaultAccuracyBackground);
        for (int i = 0; i < mLocationAccuracyBars.length; i++) {
            mLocationAccuracyBars[i].setImageDrawable(whiteColorDrawable);
        }
    }

    /**
     * Takes effect only on the next onLocationAccuracyChanged call, which is where the value
     * reaches the status TextView.
     */
    public void setTextVisibility(int visibility) {
        this.textVisibility = visibility;
    }

    /**
     * Accuracy is compared exactly against 0 and -1, so only those two values select the special
     * states; for example, 0.5 falls through to the thresholds and gives four bars.
     */
    public void onLocationAccuracyChanged(float accuracy) {
        try {
            Log.i(LOG_TAG, "Location accuracy: " + accuracy);
            // Colors and label strings are resolved through the application context fetched here,
            // while the status text uses this view's own context.
            Context context = ApplicationContextProvider.getApplicationContext();
            mLocationAccuracyStatus.setVisibility(textVisibility);
            String accuracyString;
            // colorPositive is the filled-bar color and also tints the label span;
            // colorPositiveEmpty colors unfilled bars. Every branch below assigns both.
            int colorPositive = ContextCompat.getColor(context, R.color.location_service_status_negative);
            int colorPositiveEmpty = ContextCompat.getColor(context, R.color.location_service_status_negative_empty);
            if (accuracy == LOCATION_ACCURACY_NO_RESULTS) {
                accuracyString = context.getString(R.string.location_service_status_awaiting_data);
                colorPositive = ContextCompat.getColor(context, R.color.location_service_status_negative);
                colorPositiveEmpty = ContextCompat.getColor(context, R.color.location_service_status_negative_empty);
                // In the awaiting-data state no bar is filled; all four show the empty negative
                // color.
                ColorDrawable usedColorDrawable = new ColorDrawable(colorPositiveEmpty);
                for (int i = 0; i < mLocationAccuracyBars.length; i++) {
                    mLocationAccuracyBars[i].setImageDrawable(usedColorDrawable);
                }

                mLocationAccuracyStatus.setText(getContext().getString(R.string.location_service_status_awaiting_data));
            } else if (accuracy == LOCATION_ACCURACY_PROVIDER_DISABLED) {
                accuracyString = context.getString(R.string.location_service_status_disabled);
                colorPositive = ContextCompat.getColor(context, R.color.location_service_status_negative);
                colorPositiveEmpty = ContextCompat.getColor(context, R.color.location_service_status_negative_empty);
                // In the disabled state all four bars are painted the same way as in the
                // awaiting-data state; only the text differs.
                ColorDrawable usedColorDrawable = new ColorDrawable(colorPositiveEmpty);
                for (int i = 0; i < mLocationAccuracyBars.length; i++) {
                    mLocationAccuracyBars[i].setImageDrawable(usedColorDrawable);
                }

                mLocationAccuracyStatus.setText(getContext().getString(R.string.location_service_status_disabled));
            } else { // something resembling a sane accuracy reading has been received

                // Stays 0 in the final else branch, so every bar then gets the empty color.
                int bars = 0;
                int colorResource;

                // Upper bounds are exclusive: 5.9 m gives four bars, 6 m gives three, 11 m gives
                // two, 26 m gives one and 65 m or more gives none. One bar and no bars switch to
                // the negative palette.
                if (accuracy < 6) {
                    bars = 4;
                    colorResource = R.color.location_service_status_positive;
                    colorPositive = ContextCompat.getColor(getContext(), colorResource);
                    colorPositiveEmpty = ContextCompat.getColor(context, R.color.location_service_status_positive_empty);
                    accuracyString = context.getString(R.string.location_service_status_signal_very_good);
                } else if (accuracy < 11) {
                    bars = 3;
                    colorResource = R.color.location_service_status_positive;
                    colorPositive = ContextCompat.getColor(getContext(), colorResource);
                    colorPositiveEmpty = ContextCompat.getColor(context, R.color.location_service_status_positive_empty);
                    accuracyString = context.getString(R.string.location_service_status_signal_good);
                } else if (accuracy < 26) {
                    bars = 2;
                    colorResource = R.color.location_service_status_positive;
                    colorPositive = ContextCompat.getColor(getContext(), colorResource);
                    colorPositiveEmpty = ContextCompat.getColor(context, R.color.location_service_status_positive_empty);
                    accuracyString = context.getString(R.string.location_service_status_signal_ok);
                } else if (accuracy < 65) {
                    bars = 1;
                    colorResource = R.color.location_service_status_negative;
                    colorPositive = ContextCompat.getColor(getContext(), colorResource);
                    colorPositiveEmpty = ContextCompat.getColor(context, R.color.location_service_status_negative_empty);
                    accuracyString = context.getString(R.string.location_service_status_signal_poor);
                } else {
                    accuracyString = context.getString(R.string.location_service_status_signal_bad);
                    colorPositive = ContextCompat.getColor(context, R.color.location_service_status_negative);
                    colorPositiveEmpty = ContextCompat.getColor(context, R.color.location_service_status_negative_empty);
                }

                // Filled bars take colorPositive and the rest take colorPositiveEmpty; for
                // example, accuracy 8 m gives bars 3, so indices 0 to 2 are filled and index 3 is
                // empty.
                ColorDrawable usedColorDrawable = new ColorDrawable(colorPositive);
                ColorDrawable colorPositiveDrawable = new ColorDrawable(colorPositiveEmpty);
                for (int i = 0; i < mLocationAccuracyBars.length; i++) {
                    if (i < bars)
                        mLocationAccuracyBars[i].setImageDrawable(usedColorDrawable);
                    else
                        mLocationAccuracyBars[i].setImageDrawable(colorPositiveDrawable);
                }

                // Location title
                mLocationAccuracyStatus.setText(getContext().getString(R.string.motion_processor_fragment_location_service_gps_bars_title));
                // Text color is only set on this branch, so after a special state the status text
                // keeps the color from the last graded reading.
                mLocationAccuracyStatus.setTextColor(colorPositive);
            }
            // setting up the accuracy char sequence
            SpannableString spannableString = new SpannableString(accuracyString);
            // The span covers the whole label so it renders entirely in colorPositive; the field
            // is replaced with a new object on each call rather than modified.
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(colorPositive);
            spannableString.setSpan(colorSpan, 0, accuracyString.length(), 18);
            mAccuracyCharSequence = spannableString;
        } catch (Throwable t) {
            // Any failure, such as a missing resource, is logged and swallowed, so the bars or
            // text may be left partly updated.
            Log.w(LOG_TAG, "Could not update accuracy string!", t);
        }
    }
}
