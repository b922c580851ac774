/*
 * Contract for a progress view built from segments of type T, with upper and lower labels, a color
 * range, a blank color, and progress that is set directly or animated over a duration.
 */
package com.tellalio.android.argus.view;

import android.support.annotation.ColorRes;
import android.widget.TextView;

public interface SegmentedProgressView<T> {

    TextView getUpperText();

    TextView getLowerText();

    void setBlankProgressColor(@ColorRes int color);

    void setColorFrom(int colorFrom);

    void setColorTo(int colorTo);

    void setTag(Object tag);

    void animateTo(float progress, int durationInMs);

    void setProgress(float progress);

    float getProgress();

    void setSegments(T ... mixedChartViewData);

    void invalidate();
}
