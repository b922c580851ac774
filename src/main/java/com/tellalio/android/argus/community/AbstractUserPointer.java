package com.tellalio.android.argus.community;

import com.tellalio.android.argus.api.model.AbstractAPIObject;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A user shown in the community lists: an id and a display name, plus the list state of its row
 * (checked in a picker, hidden while a friend-request answer is pending). The row state is not
 * part of the JSON or the parcel.
 */
public abstract class AbstractUserPointer extends AbstractAPIObject {

    /**
     * Row state only; JsonIgnore keeps it out of the JSON.
     */
    @JsonIgnore
    private boolean selected;
    /**
     * Rows are shown until hidden.
     */
    @JsonIgnore
    private boolean visible = true;

    @JsonIgnore
    public abstract String getPointerId();

    @JsonIgnore
    public abstract String getPointerName();

    @JsonIgnore
    public boolean isSelected() {
        return selected;
    }

    @JsonIgnore
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @JsonIgnore
    public boolean isVisible() {
        return visible;
    }

    @JsonIgnore
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
