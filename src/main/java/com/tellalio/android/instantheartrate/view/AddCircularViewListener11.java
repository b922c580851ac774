/*
 * Relays each click on a view to the held MainViewGroupNew, handing the clicked view to its
 * _lambda$addCircularView$46.
 */
package com.tellalio.android.instantheartrate.view;

import android.view.View;

final class AddCircularViewListener11 implements View.OnClickListener {
    private final MainViewGroupNew viewGroup;

    private AddCircularViewListener11(MainViewGroupNew viewGroup) {
        this.viewGroup = viewGroup;
    }

    private static View.OnClickListener newListener(MainViewGroupNew viewGroup) {
        return new AddCircularViewListener11(viewGroup);
    }

    /**
     * Each call builds a separate instance bound to the given group; a null group goes unchecked
     * until onClick dereferences it.
     */
    public static View.OnClickListener lambdaFactory$(MainViewGroupNew viewGroup) {
        return new AddCircularViewListener11(viewGroup);
    }

    @Override
    public void onClick(View view) {
        viewGroup._lambda$addCircularView$46(view);
    }
}
