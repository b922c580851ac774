/*
 * Contract for implementers that show a transparent view in a given integer state.
 */
package com.tellalio.android.argus.calories.common;

public interface TransparentViewStateManager {
    public void showTransparentView(int viewState);
}
