package com.tellalio.android.argus.check_ins.details.sections.sleeptime;

/**
 * One cell of the sleep details grid: a caption and its value, both as display text.
 */
public class GridElement {
    /**
     * Both start null until set; the value is display text, not a number.
     */
    private String mName;
    private String mValue;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }
}
