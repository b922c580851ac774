/*
 * Mutable holder for one drawable chart item: its label text, ARGB colour and rectangle in view
 * pixels. BarGraph paints bars from the colour and rectangle, and labels from the text and the
 * rectangle's left edge.
 */
package com.tellalio.android.argus.view.charts;

import android.graphics.RectF;
import android.support.annotation.ColorInt;

/**
 * The basic class for displaying in BarGraph
 */
public class ChartDisplayElement {

    private String label;
    @ColorInt
    private int colorInt;
    private RectF rectangle;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @ColorInt
    public int getColor() {
        return colorInt;
    }

    public void setColor(@ColorInt int colorInt) {
        this.colorInt = colorInt;
    }

    public RectF getRectangle() {
        return rectangle;
    }

    public void setRectangle(RectF rectangle) {
        this.rectangle = rectangle;
    }
}
