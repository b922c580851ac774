/*
 * Holds a view group and a Class chosen at creation; each click hands both that Class and the
 * clicked view to the group's _lambda$launchActivity$36.
 */
package com.tellalio.android.instantheartrate.view;

import android.view.View;

final class LaunchActivityListener implements View.OnClickListener {
    private final MainViewGroupNew viewGroup;
    /**
     * Raw Class type, so any class object is accepted here with no compile-time check on what it
     * represents.
     */
    private final Class activityClass;

    private LaunchActivityListener(MainViewGroupNew viewGroup, Class activityClass) {
        this.viewGroup = viewGroup;
        this.activityClass = activityClass;
    }

    private static View.OnClickListener newListener(MainViewGroupNew viewGroup, Class activityClass) {
        return new LaunchActivityListener(viewGroup, activityClass);
    }

    public static View.OnClickListener lambdaFactory$(MainViewGroupNew viewGroup, Class activityClass) {
        return new LaunchActivityListener(viewGroup, activityClass);
    }

    @Override
    public void onClick(View view) {
        // The stored Class is passed first and the clicked view second, matching the parameter
        // order of the group's handler.
        viewGroup._lambda$launchActivity$36(activityClass, view);
    }
}
