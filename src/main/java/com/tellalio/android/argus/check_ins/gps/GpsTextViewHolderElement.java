/*
 * Parcelable model of one GPS tile: an id, a label, a sample value and unit, and selected,
 * selectable, enabled and pager-flow flags. Ordinary tiles come from the public constructor, and
 * the two factories make empty placeholders and "more"/"back" navigation tiles. Elements are
 * parcelled field by field in one fixed order.
 */
package com.tellalio.android.argus.check_ins.gps;

import android.os.Parcel;
import android.os.Parcelable;

public class GpsTextViewHolderElement implements Parcelable
{
    public static final Parcelable.Creator<GpsTextViewHolderElement> CREATOR = new Parcelable.Creator<GpsTextViewHolderElement>(){
        @Override
        public GpsTextViewHolderElement createFromParcel(Parcel source)
        {
            // Reads the four strings, then the three flag bytes in the order writeToParcel
            // wrote them, so a restored element keeps the saved flags.
            String id = source.readString();
            String description = source.readString();
            String mockValue = source.readString();
            String mockUnit = source.readString();
            // The rebuilt element goes through the public constructor, and isPagerFlowButton is
            // not written to the parcel, so a restored element always has that flag false.
            GpsTextViewHolderElement element = new GpsTextViewHolderElement(id, description, mockValue, mockUnit);
            element.isSelected = source.readByte() != 0;
            element.selectable = source.readByte() != 0;
            element.isEnabled = source.readByte() != 0;
            return element;
        }

        @Override
        public GpsTextViewHolderElement[] newArray(int size)
        {
            return new GpsTextViewHolderElement[size];
        }
    };
    private String id;
    private String description;
    private boolean isSelected;
    private boolean selectable;
    private boolean isEnabled;
    private String mockValue;
    private String mockUnit;
    private boolean isPagerFlowButton;

    public GpsTextViewHolderElement(String id, String description, String mockValue, String mockUnit)
    {
        this(id, description, mockValue, mockUnit, false);
    }

    /**
     * New elements start unselected, selectable and enabled; GpsTagElementFactory may disable them
     * later.
     */
    private GpsTextViewHolderElement(String id, String description, String mockValue, String mockUnit,boolean isPagerFlowButton)
    {
        this.id          = id;
        this.description = description;
        this.isSelected = false;
        this.selectable = true;
        this.isEnabled  = true;
        this.mockValue = mockValue;
        this.mockUnit = mockUnit;
        this.isPagerFlowButton = isPagerFlowButton;
    }

    /**
     * Every placeholder shares the id "GPS_TILE_PLACEHOLDER" and has empty texts, so lookups by id
     * cannot tell placeholders apart.
     */
    public static GpsTextViewHolderElement createPlaceholder()
    {
        return new GpsTextViewHolderElement("GPS_TILE_PLACEHOLDER","","","");
    }

    /**
     * The only way to set isPagerFlowButton; GpgViewHolder gives such tiles the flow background.
     */
    public static GpsTextViewHolderElement createPagerFlow(String id,String description)
    {
        return new GpsTextViewHolderElement(id, description, "", "", true);
    }

    public boolean isPagerFlowButton()
    {
        return isPagerFlowButton;
    }

    public String getId()
    {
        return id;
    }

    public String getMockValue()
    {
        return mockValue;
    }

    public void setMockValue(String mockValue)
    {
        this.mockValue = mockValue;
    }

    public String getMockUnit()
    {
        return mockUnit;
    }

    public void setMockUnit(String mockUnit)
    {
        this.mockUnit = mockUnit;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public boolean isSelected()
    {
        return isSelected;
    }

    public void setSelected(boolean selected)
    {
        isSelected = selected;
    }

    public boolean isSelectable()
    {
        return selectable;
    }

    public void setSelectable(boolean selectable){this.selectable = selectable;}

    public boolean isEnabled()
    {
        return isEnabled;
    }

    public void setEnabled(boolean enabled)
    {
        isEnabled = enabled;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Strings first, then the three flags as single 1/0 bytes; the order must stay in step with
     * createFromParcel, or fields would be read into the wrong members.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeString(this.id);
        parcel.writeString(this.description);
        parcel.writeString(this.mockValue);
        parcel.writeString(this.mockUnit);
        parcel.writeByte((byte)(isSelected?1:0));
        parcel.writeByte((byte)(selectable?1:0));
        parcel.writeByte((byte)(isEnabled?1:0));
    }
}
