/*
 * Pairs a layout resource id with the tile elements shown in it; the list reference is stored as
 * given, so later changes by the caller show through getElements.
 */
package com.tellalio.android.argus.check_ins.gps;

import java.util.ArrayList;

public class GpsLayoutDescriptor
{
    private int layoutId;
    private ArrayList<GpsTextViewHolderElement> elements;

    public GpsLayoutDescriptor(int layoutId, ArrayList<GpsTextViewHolderElement> elements)
    {
        this.layoutId = layoutId;
        this.elements = elements;
    }

    public int getLayoutId()
    {
        return layoutId;
    }

    public ArrayList<GpsTextViewHolderElement> getElements()
    {
        return elements;
    }
}
