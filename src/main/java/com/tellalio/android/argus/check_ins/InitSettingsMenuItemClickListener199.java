/*
 * Toolbar menu listener that hands each clicked MenuItem to the fragment's
 * _lambda$initSettings$199 and returns its answer.
 */
package com.tellalio.android.argus.check_ins;

final class InitSettingsMenuItemClickListener199 implements android.support.v7.widget.Toolbar.OnMenuItemClickListener {
    private final CheckInDetailsFragment fragment;

    private InitSettingsMenuItemClickListener199(final CheckInDetailsFragment fragment) {
        this.fragment = fragment;
    }

    private static android.support.v7.widget.Toolbar.OnMenuItemClickListener get$Lambda(final CheckInDetailsFragment fragment) {
        return new InitSettingsMenuItemClickListener199(fragment);
    }

    @Override
    public boolean onMenuItemClick(final android.view.MenuItem item) {
        // Under Toolbar.OnMenuItemClickListener, returning true marks the click as consumed, and
        // false lets other handling proceed. The fragment's boolean is passed back unchanged.
        return this.fragment._lambda$initSettings$199(item);
    }

    public static android.support.v7.widget.Toolbar.OnMenuItemClickListener lambdaFactory$(final CheckInDetailsFragment fragment) {
        return new InitSettingsMenuItemClickListener199(fragment);
    }
}
