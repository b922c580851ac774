/*
 * Keeps the menu's open or closed state and turns toggles, dismissals and option clicks into view
 * calls. setupState always issues the same four view calls from isOpened, and onDestroy drops the
 * view, so no later call may reach setupState.
 */
package com.tellalio.android.argus.fab;

import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.authentication.UserProfileSources;
import com.tellalio.android.argus.utils.Log;

public class FloatingActionMenuPresenter implements FloatingActionMenuContract.Presenter {

    private static final String TAG = "Presenter";
    
    private FloatingActionMenuContract.View view;
    private boolean isOpened = false;
    private final UserProfileRetriever retriever;

    public FloatingActionMenuPresenter(FloatingActionMenuContract.View view) {
        this.view = view;
        retriever = new UserProfileRetriever();
        // Profile retrieval starts as soon as the presenter is built.
        retriever.retrieve(UserProfileSources.LOGGED);
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestroy() {
        view = null;
    }

    @Override
    public void onToggled() {
        Log.d(TAG, "On Toggled!");
        // Every toggle flips the state, and each flip issues exactly one relative fab rotation.
        // This keeps open and close rotations paired.
        isOpened = !isOpened;
        setupState();
    }

    private void setupState() {
        if (isOpened) {
            view.showMainButtonOpenAnimation();
        } else {
            view.showMainButtonClosedAnimation();
        }

        view.setBackgroundVisible(isOpened);
        view.showOptionButtonsVisible(isOpened);
    }

    @Override
    public void onOptionItemClicked(FabOptionMenuItem item) {
        // The menu closes before the action runs, so an action that opens another screen leaves
        // the menu already collapsed.
        onClose();

        item.executeAction();
    }

    @Override
    public void onClose() {
        // The guard stops a repeated close from running the closing animation again. That
        // animation rotates by -45 relative to the current angle, so it would leave the fab
        // turned.
        if (isOpened) {
            isOpened = false;
            setupState();
        }
    }
}
