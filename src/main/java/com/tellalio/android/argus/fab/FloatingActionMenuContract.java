package com.tellalio.android.argus.fab;

import java.util.List;

/**
 * Splits the floating menu into a view that forwards toggles, option clicks and dismissals, and a
 * presenter that drives the view's animation and visibility calls.
 */
public interface FloatingActionMenuContract {
    interface View {

        void createViewForMenuItems(List<FabOptionMenuItem> menuItem);

        void setBackgroundVisible(boolean show);

        void showMainButtonOpenAnimation();

        void showMainButtonClosedAnimation();

        void showOptionButtonsVisible(boolean visible);
    }

    interface Presenter {

        void onCreate();

        void onDestroy();

        void onToggled();

        void onOptionItemClicked(FabOptionMenuItem item);

        void onClose();
    }
}
