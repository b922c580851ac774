package com.tellalio.android.argus.mealplans.details;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Fragment that builds its UI only once it is shown to the user (at once when it is not in a
 * pager), and only once.
 */
public abstract class LazyFragment extends Fragment {

    protected boolean uiInitialized;

    protected abstract void setupUi(android.view.LayoutInflater inflater, View view);

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A recreated view, e.g. after coming back from the back stack, needs its UI built again.
        uiInitialized = false;
        if (getUserVisibleHint()) {
            initializeUi();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before the view exists; onViewCreated then builds the UI.
        if (isVisibleToUser && getView() != null) {
            initializeUi();
        }
    }

    private void initializeUi() {
        // Guards against building twice when both the hint and onViewCreated fire.
        if (!uiInitialized) {
            uiInitialized = true;
            setupUi(getLayoutInflater(), getView());
        }
    }
}
