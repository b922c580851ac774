/*
 * Forwards each click on a view to the held MainViewGroupNew by calling its
 * _lambda$showCaloriesCircle$55 with the clicked view.
 */
package com.tellalio.android.instantheartrate.view;

import android.view.View;

final class ShowCaloriesCircleListener1 implements View.OnClickListener {
    private final MainViewGroupNew viewGroup;

    private ShowCaloriesCircleListener1(MainViewGroupNew viewGroup) {
        this.viewGroup = viewGroup;
    }

    private static View.OnClickListener newListener(MainViewGroupNew viewGroup) {
        return new ShowCaloriesCircleListener1(viewGroup);
    }

    /**
     * Returns a new listener on every call; the group is stored without a null check, so a null
     * one throws only once clicked.
     */
    public static View.OnClickListener lambdaFactory$(MainViewGroupNew viewGroup) {
        return new ShowCaloriesCircleListener1(viewGroup);
    }

    @Override
    public void onClick(View view) {
        viewGroup._lambda$showCaloriesCircle$55(view);
    }
}
