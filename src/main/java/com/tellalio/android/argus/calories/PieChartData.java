/*
 * Per-slice state for PieChartView: caller-set value, colour, title and selection, plus the
 * angles, percentage, radius and path the view fills in.
 */
package com.tellalio.android.argus.calories;

import android.graphics.Path;

public class PieChartData {
    public int color;
    public float value;
    public String title;
    public float endAngle;
    public float startAngle;
    public float currentAngle;
    public float percentage;
    public boolean selected;
    public float radius;
    public Path path;
}
