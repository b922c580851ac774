/*
 * Mutable, parcelable model of a tag: its text, icon name and server tag, plus selected,
 * selectable, enabled and placeholder flags. The three-string constructor makes a selectable,
 * enabled, unselected tag. The no-argument constructor makes an empty, non-selectable placeholder.
 * The seven-argument constructor sets every field, and CREATOR uses it to rebuild a tag from a
 * parcel.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.os.Parcel;
import android.os.Parcelable;

public class TagElement implements Parcelable {
    private String text;
    private String iconName;
    private boolean isSelected;
    private boolean selectable;
    private boolean isEnabled;
    /**
     * Set by the no-argument constructor for an empty filler tag.
     */
    private boolean isPlaceHolder;
    private String serverTag;
    
    public TagElement(String text, String iconName, String serverTag) {
        this.text = text;
        this.iconName = iconName;
        this.isSelected = false;
        this.selectable = true;
        this.isEnabled = true;
        this.isPlaceHolder = false;
        this.serverTag = serverTag;
    }
    
    /**
     * Same defaults as the three-string constructor, except for the enabled flag.
     */
    public TagElement(String text, String iconName, String serverTag, boolean isEnabled) {
        this(text, iconName, serverTag);
        this.isEnabled = isEnabled;
    }
    
    public TagElement() {
        // A placeholder has empty strings and cannot be selected; it stays enabled and unselected.
        this("", "", "");
        this.selectable = false;
        this.isPlaceHolder = true;
    }

	public TagElement(String text, String iconName, String serverTag,
			boolean isSelected, boolean selectable, boolean isEnabled,
			boolean isPlaceHolder) {
		this.text = text;
		this.iconName = iconName;
		this.isSelected = isSelected;
		this.selectable = selectable;
		this.isEnabled = isEnabled;
		this.isPlaceHolder = isPlaceHolder;
		  this.serverTag = serverTag;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getIconName() {
		return iconName;
	}

	public void setIconName(String iconName) {
		this.iconName = iconName;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public boolean isSelectable() {
		return selectable;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	public boolean isPlaceHolder() {
		return isPlaceHolder;
	}

	public void setPlaceHolder(boolean isPlaceHolder) {
		this.isPlaceHolder = isPlaceHolder;
	}
	
	public void setServerTag(String serverTag) {
		this.serverTag = serverTag;
	}
	
	public String getServerTag() {
		return this.serverTag;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The strings are written first, then the four flags as single bytes (1 for true, 0 for
		// false), in the same order as the seven-argument constructor's parameters.
		dest.writeString(text);
		dest.writeString(iconName);
		dest.writeString(serverTag);
		dest.writeByte((byte) (isSelected ? 1 : 0));
		dest.writeByte((byte) (selectable ? 1 : 0));
		dest.writeByte((byte) (isEnabled ? 1 : 0));
		dest.writeByte((byte) (isPlaceHolder ? 1 : 0));
	}
	
    public static final Creator<TagElement> CREATOR = new Creator<TagElement>() {
        @Override
        public TagElement createFromParcel(Parcel source) {
            // Arguments are evaluated left to right, so the three strings and four bytes are read
            // back in write order, and any non-zero byte counts as true.
            return new TagElement(source.readString(), source.readString(), source.readString(), 
            		source.readByte() != 0, source.readByte() != 0, source.readByte() != 0, source.readByte() != 0);
        }

        @Override
        public TagElement[] newArray(int size) {
            return new TagElement[size];
        }
    };
}
