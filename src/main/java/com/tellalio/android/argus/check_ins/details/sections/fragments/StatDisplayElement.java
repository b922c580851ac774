package com.tellalio.android.argus.check_ins.details.sections.fragments;

/**
 * One statistic as shown on the details screen: the value (first line, may carry its unit after a
 * space), what it is (second line) and the name of its icon.
 */
public class StatDisplayElement {
    private final String mFirstLine;
    private final String mSecondLine;
    private final String mIcon;

    /**
     * firstLine holds the value with an optional unit, e.g. "5.2 km"; secondLine names it, e.g.
     * "Distance".
     */
    public StatDisplayElement(String firstLine, String secondLine, String icon) {
        mFirstLine = firstLine;
        mSecondLine = secondLine;
        mIcon = icon;
    }

    public String getFirstLine() {
        return mFirstLine;
    }

    public String getSecondLine() {
        return mSecondLine;
    }

    public String getIcon() {
        return mIcon;
    }
}
